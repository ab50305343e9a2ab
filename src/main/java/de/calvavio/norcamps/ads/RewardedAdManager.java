/*
 * Loads and shows one rewarded ad for an activity and passes the reward or any error to a
 * RewardListener. loadAndShowAd shows a ready ad at once. Otherwise it opens a progress dialog,
 * marks that the ad should show once loaded, and starts loadAd unless a load is already running.
 * The load callbacks store the ad, close the dialog and either show it or report the failure to a
 * waiting request. The ad is dropped after it is dismissed, so the next request loads a new one.
 */
package de.calvavio.norcamps.ads;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.util.Logger;

public class RewardedAdManager {

    private static final Logger LOG = Logger.forClass(RewardedAdManager.class);

    private RewardListener listener;
    /**
     * Set while a load is in flight so loadAndShowAd does not start a second load.
     */
    boolean adIsLoading = false;
    /**
     * Set by a show request and cleared when that request is answered, so a later preload only
     * loads.
     */
    boolean showAdAfterLoading = false;

    private final Activity activity;
    private final String adUnitId;

    /**
     * The ready ad, or null when none is ready; it is set on load and cleared on load failure or
     * dismissal, and loadAndShowAd branches on it.
     */
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
    /**
     * Loading dialog opened by loadAndShowAd; each callback that ends the wait dismisses it.
     */
    private ProgressDialog progressDialog;


    public RewardedAdManager(Activity activity, RewardListener listener, String adUnitId) {
        this.activity = activity;
        this.listener = listener;
        this.adUnitId = adUnitId;
    }

    private void showAd() {
        if (rewardedAd != null) {
            // Only this reward callback reports a reward; closing the ad without earning it calls
            // no listener method.
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();

                    listener.onUserEarnedReward(rewardAmount, rewardType);
                    LOG.debugFormat("showAd() The user earned the reward. %s %s", rewardType, rewardAmount);
                }
            });
        } else {
            // With no ad to show, the listener gets an error so its caller does not wait for a
            // reward.
            LOG.debug("showAd() The rewarded ad wasn't ready yet.");
            listener.onAdError("could not load ad");
        }
    }

    /**
     * Starts an asynchronous load with a request that has no content URL; one of the two callbacks
     * below clears adIsLoading. Called alone while no show is pending, it only preloads.
     */
    public void loadAd() {
        LOG.debugFormat("loadAd() called showAdAfterLoading=%s", showAdAfterLoading);
        adIsLoading = true;

        AdRequest adRequest = AdRequestFactory.buildAdRequest(activity, null);

        com.google.android.gms.ads.rewarded.RewardedAd.load(activity, adUnitId,
                adRequest, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        LOG.debugFormat("onAdFailedToLoad() %s", loadAdError);
                        // Clearing the ad makes the next loadAndShowAd start a fresh load.
                        rewardedAd = null;
                        DialogHelper.dismissDialog(progressDialog);
                        adIsLoading = false;

                        // Only a waiting show request hears of the failure; a plain preload fails
                        // with just a log entry.
                        if (showAdAfterLoading) {
                            showAdAfterLoading = false;
                            listener.onAdError(loadAdError.getMessage());
                        }
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd loadedAd) {
                        rewardedAd = loadedAd;
                        adIsLoading = false;
                        LOG.debug("onAdLoaded() ad loaded");
                        DialogHelper.dismissDialog(progressDialog);


                        // The content callback is attached before any show, so show errors and
                        // dismissal of this ad reach the handlers below.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            /** Called when the ad is showing. */
                            @Override
                            public void onAdShowedFullScreenContent() {
                                LOG.debug("onAdLoaded() ad is showing");
                            }

                            /** Called when the ad could not be shown. */
                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                LOG.debugFormat("onAdLoaded() %s", adError.getMessage());
                                listener.onAdError(adError.getMessage());
                            }

                            /** Called when the ad is dismissed. */
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                LOG.debug("onAdLoaded() ad was dismissed");
                                // Dropping the shown ad makes the next loadAndShowAd load a new
                                // one.
                                rewardedAd = null;
                            }
                        });

                        // The flag is cleared before showing, so a later plain preload does not
                        // show by itself.
                        if (showAdAfterLoading) {
                            showAdAfterLoading = false;
                            showAd();
                        }
                    }
                });
    }

    public void loadAndShowAd() {
        LOG.debugFormat("loadAndShowAd() called ncRewardedAd=%s adIsLoading=%s", rewardedAd, adIsLoading);
        if (rewardedAd == null) {
            // A dialog still open from an earlier request is closed first, so progressDialog
            // tracks only one dialog.
            DialogHelper.dismissDialog(progressDialog);
            progressDialog = DialogHelper.showProgressDialog(activity, activity.getString(R.string.loading));
            showAdAfterLoading = true;

            // If a load is already running only the flag is set; that load's callback then shows
            // the ad or reports the failure.
            if (!adIsLoading) {
                loadAd();
            }
        } else {
            // A dialog left from an earlier wait is closed before the ready ad is shown.
            DialogHelper.dismissDialog(progressDialog);
            showAd();
        }
    }

}
