// Stand-in for Google Mobile Ads' MobileAds, own code: initialize reports (on the main thread) a
// finished initialization whose one adapter, this stand-in, is never ready (no ad ever loads).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onInitializationComplete(() -> Collections.singletonMap(
                            MobileAds.class.getName(), (AdapterStatus) () -> AdapterStatus.State.NOT_READY)));
        }
    }
}
