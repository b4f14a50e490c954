// Plain stand-in for the Google Maps SDK: the map's controls; nothing is drawn, so the switches do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
