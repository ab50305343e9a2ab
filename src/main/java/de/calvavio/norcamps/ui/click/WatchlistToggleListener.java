/*
 * Adds a camp to the watchlist when the user has premium, either from the stored premium_enabled
 * flag or from membership. Otherwise it shows the premium dialog and unticks the box. On success
 * the box is ticked, the listener is swapped for WatchlistUntoggleListener and a select-item
 * analytics event is logged.
 */
package de.calvavio.norcamps.ui.click;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.dialogs.PremiumNeededDialog;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.AnalyticsEvents;

public class WatchlistToggleListener implements View.OnClickListener {
    private AppCompatActivity activity;
    private Integer campId;
    private String campName;
    private FirebaseAnalytics analytics;

    public WatchlistToggleListener(AppCompatActivity activity, Integer campId, String campName, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.campId = campId;
        this.campName = campName;
        this.analytics = analytics;
    }

    @Override
    public void onClick(View v) {
        // Same key that PremiumPresenterImpl writes.
        final Boolean hasPremium = Preferences.getGenericSetting(this.activity, "premium_enabled", Boolean.class, Defaults.defaultFalse);
        final boolean hasMemberPremium = Preferences.isMember(this.activity);

        WatchlistStore watchlistStore = new WatchlistStore(activity);
        // Opened before the branch and closed after it, on both paths.
        watchlistStore.open();
        if (hasPremium || hasMemberPremium) {
            watchlistStore.addEntry(campId, true);
            // The clicked view must be a CheckBox; setting the state explicitly keeps the box in
            // line with the store, whatever the click itself toggled.
            CheckBox checkBox = (CheckBox) v;
            checkBox.setChecked(true);
            // The swapped listener carries the on/off state, so the next click removes the entry.
            v.setOnClickListener(new WatchlistUntoggleListener(activity, campId, campName, analytics));
            AnalyticsEvents.logSelectItem(this.analytics, String.valueOf(this.campId), this.campName, "watchlist_entry");
        } else {
            // show premium dialog
            PremiumNeededDialog premiumNeededDialog = new PremiumNeededDialog(activity, "watchlist");
            premiumNeededDialog.show(activity.getSupportFragmentManager(), "PremiumNeededDialog");
            ((CheckBox) v).setChecked(false);
        }

        watchlistStore.close();
    }
}
