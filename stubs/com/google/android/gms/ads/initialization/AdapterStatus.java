// Stand-in for Google Mobile Ads' AdapterStatus, own code.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY }

    State getInitializationState();
}
