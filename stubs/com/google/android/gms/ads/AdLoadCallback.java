// Stand-in for Google Mobile Ads' AdLoadCallback, own code. The stand-in loaders only ever call
// onAdFailedToLoad: no ad loads.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
