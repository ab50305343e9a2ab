// Stand-in for Google Mobile Ads' ResponseInfo, own code: only the type LoadAdError names.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {}
}
