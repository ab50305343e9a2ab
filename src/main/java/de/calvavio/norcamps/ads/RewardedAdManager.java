package de.calvavio.norcamps.ads;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.l;
import com.google.android.gms.ads.m;
import com.google.android.gms.ads.q;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.util.Logger;

/**
 * Loads one rewarded ad at a time and shows it on request, with a progress dialog while loading.
 */
public class RewardedAdManager {

    private static final Logger LOG = Logger.forClass(RewardedAdManager.class);

    private RewardListener listener;
    /**
     * Set while a load is in flight so loadAndShowAd2 does not start a second load.
     */
    boolean adIsLoading = false;
    /**
     * Once set it is never cleared, so every later successful load also shows the ad right away.
     */
    boolean showAdAfterLoading = false;

    private final Activity activity;
    private final String adUnitId;

    private com.google.android.gms.ads.f0.b rewardedAd;
    private ProgressDialog progressDialog;


    public RewardedAdManager(Activity activity, RewardListener listener, String adUnitId) {
        this.activity = activity;
        this.listener = listener;
        this.adUnitId = adUnitId;
    }

    /**
     * Shows the loaded ad; with no ad loaded it reports an error instead of waiting.
     */
    private void showAd2() {
        if (rewardedAd != null) {
            rewardedAd.c(activity, new q() {
                @Override
                public void a(com.google.android.gms.ads.f0.a rewardItem) {
                    int rewardAmount = rewardItem.b();
                    String rewardType = rewardItem.a();

                    // The reward is passed on before logging, so the listener hears of it even if
                    // logging fails.
                    listener.onUserEarnedReward(rewardAmount, rewardType);
                    LOG.debugFormat("showAd() The user earned the reward. %s %s", rewardType, rewardAmount);
                }
            });
        } else {
            LOG.debug("showAd() The rewarded ad wasn't ready yet.");
            listener.onAdError("could not load ad");
        }
    }

    /**
     * Starts a load without showing; a failure is reported to the listener only if
     * showAdAfterLoading is set.
     */
    public void loadAd2() {
        LOG.debugFormat("loadAd() called showAdAfterLoading=%s", showAdAfterLoading);
        adIsLoading = true;

        f_2 adRequest = AdRequestFactory.buildAdRequest(activity, null);

        com.google.android.gms.ads.f0.b.a(activity, adUnitId,
                adRequest, new com.google.android.gms.ads.f0.c_2() {
                    @Override
                    public void a(m loadAdError) {
                        LOG.debugFormat("onAdFailedToLoad() %s", loadAdError);
                        // Clearing the ad makes the next loadAndShowAd2 start a fresh load.
                        rewardedAd = null;
                        DialogHelper.dismissSafely(progressDialog);
                        adIsLoading = false;

                        if (showAdAfterLoading) {
                            listener.onAdError(loadAdError.c());
                        }
                    }

                    @Override
                    public void b(com.google.android.gms.ads.f0.b ncRewardedAd) {
                        rewardedAd = ncRewardedAd;
                        adIsLoading = false;
                        LOG.debug("onAdLoaded() ad loaded");
                        DialogHelper.dismissSafely(progressDialog);


                        // The ad is cleared on dismissal, so each loaded ad is shown at most once.
                        rewardedAd.b(new l() {
                            /** Called when the ad is showing. */
                            @Override
                            public void d() {
                                LOG.debug("onAdLoaded() ad is showing");
                            }

                            /** Called when the ad could not be shown. */
                            @Override
                            public void b(com.google.android.gms.ads.a adError) {
                                LOG.debugFormat("onAdLoaded() %s", adError.c());
                            }

                            /** Called when the ad is dismissed. */
                            @Override
                            public void a() {
                                LOG.debug("onAdLoaded() ad was dismissed");
                                rewardedAd = null;
                            }
                        });

                        if (showAdAfterLoading) {
                            showAd2();
                        }
                    }
                });
    }

    /**
     * Shows a loaded ad at once; otherwise shows the progress dialog and joins or starts a load
     * that will show the ad.
     */
    public void loadAndShowAd2() {
        LOG.debugFormat("loadAndShowAd() called ncRewardedAd=%s adIsLoading=%s", rewardedAd, adIsLoading);
        if (rewardedAd == null) {
            progressDialog = DialogHelper.showProgressDialog(activity, activity.getString(R.string.loading));
            showAdAfterLoading = true;

            // A load already in flight will show the ad itself because showAdAfterLoading is now
            // set.
            if (!adIsLoading) {
                loadAd2();
            }
        } else {
            DialogHelper.dismissSafely(progressDialog);
            showAd2();
        }
    }

}
