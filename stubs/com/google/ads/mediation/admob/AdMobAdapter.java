// Stand-in for Google Mobile Ads' AdMobAdapter, own code: only the class the app names for its
// network extras.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
