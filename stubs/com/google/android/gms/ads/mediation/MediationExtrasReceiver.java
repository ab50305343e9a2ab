// Stand-in for Google Mobile Ads' MediationExtrasReceiver (marker interface of adapter classes), own code.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
