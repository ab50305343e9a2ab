/*
 * Adds an adaptive banner ad to the bottom of an activity's RelativeLayout and moves a list view
 * so it sits above the banner. The banner is skipped when the premium setting is on.
 */
package de.calvavio.norcamps.gui;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.prefs.Preferences;

public class BannerAds {

    public static void addBanner(Activity activity, int mainLayoutId, int listViewId, int position, Location location) {
        // The setting falls back to Defaults.defaultFalse when it is unset, so ads show by
        // default.
        Boolean premiumEnabled = Preferences.getGenericSetting(activity, "premium_enabled", Boolean.class, Defaults.defaultFalse);

        if (premiumEnabled) {
            return;
        }

        View mainSurroundLayout = activity.findViewById(mainLayoutId);

        // Any other root layout type is only logged, and no banner is added.
        if (mainSurroundLayout != null && mainSurroundLayout instanceof RelativeLayout) {

            Display display = activity.getWindowManager().getDefaultDisplay();
            // A null campId makes the ad request use the default content link, not a camp link.
            AdView adView = DialogHelper.createAdView(activity, display, location, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(layoutParams);
            adView.setBackgroundColor(Color.BLACK);
            // An id is needed here because the list's ABOVE rule refers to the banner by id.
            int id = View.generateViewId();
            adView.setId(id);
            // The list view's params are cast to RelativeLayout.LayoutParams, so the list must be
            // a direct child of a RelativeLayout. Otherwise the cast throws.
            ListView listView = activity.findViewById(listViewId);
            RelativeLayout.LayoutParams listViewLayoutParams =
                    (RelativeLayout.LayoutParams) listView.getLayoutParams();
            listViewLayoutParams.addRule(RelativeLayout.ABOVE, adView.getId());
            ((RelativeLayout) mainSurroundLayout).addView(adView, position);

        } else {
            Log.d(BannerAds.class.getName(), "mainSurroundLayout not found or is no RelativeLayout");
        }
    }

}
