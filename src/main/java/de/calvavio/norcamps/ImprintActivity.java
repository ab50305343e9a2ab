/*
 * Builds the screen in code with no layout file: the imprint and contact text in a padded text
 * view inside a scroll view, with e-mail addresses and web links made clickable.
 */
package de.calvavio.norcamps;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.gui.DialogHelper;

/**
 * Shows the app's imprint text with its contact address; no extras. Home closes the screen.
 */
public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView imprintText = new TextView(this);
        // One dimension resource, converted to pixels, pads all four sides alike.
        int padding = getResources().getDimensionPixelSize(R.dimen.content_margin_medium);
        imprintText.setPadding(padding, padding, padding, padding);
        imprintText.setText(getString(R.string.imprint_text) + "\n\n" + getString(R.string.imprint_email_contact));
        // Linkify scans the text already set, so it must run after setText; setting the text again
        // would drop the links.
        Linkify.addLinks(imprintText, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(imprintText);
        setContentView(scrollView);
        DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.label_imprint), getResources());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any item other than home is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
