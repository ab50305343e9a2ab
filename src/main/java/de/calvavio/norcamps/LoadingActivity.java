/*
 * Shows a spinner for one second, then starts the activity whose fully qualified class name
 * arrives in the intent extras under "load_activity_class". All the original extras are passed
 * along, and this screen finishes itself.
 */
package de.calvavio.norcamps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity to be set as loading page.
 */
public class LoadingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        final Bundle extras = getIntent().getExtras();
        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        View actionbarLayout = getLayoutInflater().inflate(R.layout.bar_text_title, null);
        actionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        findViewById(R.id.mainSpinner1).setVisibility(View.VISIBLE);
        try {
            // Extras must be non-null. A name that does not resolve lands in the catch below:
            // nothing is scheduled, and this screen keeps showing its spinner.
            final Class targetClass = Class.forName(extras.getString("load_activity_class"));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(LoadingActivity.this, targetClass);
                    // The whole bundle is forwarded unchanged, including the class name entry.
                    i.putExtras(extras);
                    startActivity(i);
                    // Finishing takes the loading screen off the back stack, so pressing back in
                    // the target does not return here.
                    LoadingActivity.this.finish();
                }
            }, 1000);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


}
