/*
 * Builds the AdMob request used for every ad. It adds three fixed keywords from string resources
 * and the non-personalized extras, then one keyword per saved county code, or a single fallback
 * keyword when none are saved. A content URL is set only when one is given.
 */
package de.calvavio.norcamps.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.prefs.Preferences;

import java.util.List;

public class AdRequestFactory {

    public static AdRequest buildAdRequest(Activity activity, String contentUrl) {
        Bundle extras = new Bundle();
        // The AdMob adapter's npa extra set to "1" asks for non-personalized ads; this bundle is
        // attached for that adapter below.
        extras.putString("npa", "1");

        List<String> countyList = Preferences.getStringList(activity, "county_list");
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addKeyword(activity.getString(R.string.ad_keyword_2));
        builder.addKeyword(activity.getString(R.string.ad_keyword_3));
        builder.addKeyword(activity.getString(R.string.ad_keyword_4));
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        if (countyList != null && countyList.size() > 0) {
            for (String countyCode : countyList) {
                // Each code is looked up as a string resource named country_ plus the code, so a
                // saved code XY adds the text of country_XY.
                int resId = activity.getResources().getIdentifier("country_" + countyCode, "string", activity.getPackageName());
                builder.addKeyword(activity.getString(resId));
            }
        } else {
            builder.addKeyword(activity.getString(R.string.ad_keyword_1));
        }

        if (contentUrl!=null) {
            builder.setContentUrl(contentUrl);
        }

        return builder.build();
    }
}
