// Stand-in for the Google Maps SDK's UiSettings, own code: the stand-in map shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
