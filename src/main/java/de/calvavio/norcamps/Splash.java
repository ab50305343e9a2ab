/*
 * Startup screen. It counts app launches in Preferences and passes the directories MapCache
 * returns to osmdroid's Configuration when they exist. After one second it opens StartActivity and finishes.
 */
package de.calvavio.norcamps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.FirebaseApp;

import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.prefs.Preferences;

import java.io.File;

public class Splash extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splashscreen);

        // increase app start counter
        Preferences.setNativeSetting(this, "app_start_counter",
                Preferences.getLongSetting(this, "app_start_counter", 0L) + 1);
        FirebaseApp.initializeApp(this);

        File osmDir = MapCache.getOsmdroidDir(this);
        File osmTileDir = MapCache.getOsmdroidTilesDir(this);

        // Each directory is applied only when MapCache returns one; a null skips that call.
        if(osmDir != null) {
            org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(osmDir);
        }
        if(osmTileDir != null) {
            org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(osmTileDir);
        }

        // wait one second, then open StartActivity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Splash.this, StartActivity.class);
                startActivity(i);
                // Finishing keeps the splash screen off the back stack.
                Splash.this.finish();
            }
        }, 1000);
    }
}
