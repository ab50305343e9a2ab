// Stand-in for the Google Maps SDK's OnMapReadyCallback, own code.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
