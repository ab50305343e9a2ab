/*
 * Removes a camp from the watchlist on click and unticks the checkbox. It then puts back a
 * WatchlistToggleListener with the same camp data, so the next click runs the premium check and
 * adds the camp again.
 */
package de.calvavio.norcamps.ui.click;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.database2.WatchlistStore;

public class WatchlistUntoggleListener implements View.OnClickListener {
    private AppCompatActivity activity;
    private Integer campId;
    private String campName;
    private FirebaseAnalytics analytics;

    public WatchlistUntoggleListener(AppCompatActivity activity, Integer campId, String campName, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.campId = campId;
        this.campName = campName;
        this.analytics = analytics;
    }

    @Override
    public void onClick(View v) {
        WatchlistStore watchlistStore = new WatchlistStore(activity);
        watchlistStore.open();
        // The store is opened and closed around this single removal, with no premium check on this
        // path.
        watchlistStore.removeEntry(campId, false, true);
        watchlistStore.close();
        ((CheckBox) v).setChecked(false);
        v.setOnClickListener(new WatchlistToggleListener(activity, campId, campName, analytics));
    }
}
