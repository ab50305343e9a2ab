// Stand-in for Google Play services' ConnectionResult (only the code the app compares with), own code.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
