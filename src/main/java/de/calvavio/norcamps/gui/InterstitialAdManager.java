/*
 * Loads one interstitial ad while it is being constructed and later shows it on request. The load
 * runs asynchronously. Its callback stores the loaded ad in a field, and showAd reads that field.
 * A showAd call made before loading finishes, or after loading fails, does nothing visible.
 */
package de.calvavio.norcamps.gui;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.ads.AdRequestFactory;
import de.calvavio.norcamps.q0.Flags;
import de.calvavio.norcamps.r0.EncodedStrings;
import de.calvavio.norcamps.util.TextCodec;

public class InterstitialAdManager {

    /**
     * Stays null until onAdLoaded runs. It is set back to null when loading fails.
     */
    private InterstitialAd interstitial;
    private Activity activity;

    public InterstitialAdManager(Activity activity, Integer campId) {
        this.activity = activity;
        String contentUrl = activity.getString(R.string.admob_default_link);
        // With a camp id, the request's content URL is the camp share link followed by the id. For
        // example, id 42 gives the share link ending in "42".
        if (campId != null) {
            contentUrl = activity.getString(R.string.share_camp_link) + campId;
        }
        Log.d(InterstitialAdManager.class.getName(), "getNewInterstitial() using content url = " + contentUrl);
        AdRequest adRequest = AdRequestFactory.buildAdRequest(activity, contentUrl);

        String adsId;
        // The test flag switches to a fixed test unit. Otherwise the unit id is decoded from
        // EncodedStrings through TextCodec.
        if (Flags.useTestAds) {
            adsId = "ca-app-pub-3940256099942544/1033173712";
        } else {
            adsId = TextCodec.decodeText(TextCodec.xorDecode(EncodedStrings.blobOne));
        }
        // load returns at once, and these callbacks run later. Any showAd call made before the
        // callbacks run finds the field null.
        InterstitialAd.load(activity, adsId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(InterstitialAdManager.class.getName() + ".onAdFailedToLoad()", loadAdError.toString());
                interstitial = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                interstitial = loadedAd;
                Log.d(InterstitialAdManager.class.getName() + ".onAdLoaded()", "loaded");
            }
        });
    }

    public void showAd() {
        // There is no retry or queued show. A call that arrives too early is only logged.
        if (interstitial != null) {
            this.interstitial.show(this.activity);
        } else {
            Log.d(InterstitialAdManager.class.getName() + ".show()", "the interstitial ad wasn't ready yet");
        }
    }
}
