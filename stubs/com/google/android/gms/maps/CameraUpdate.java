// Plain stand-in for the Google Maps SDK: a change of the camera, applied by GoogleMap in memory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
