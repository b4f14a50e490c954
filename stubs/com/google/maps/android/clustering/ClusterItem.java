// Plain stand-in for the Google Maps utility library (its clustering needs the real Maps SDK): an item a
// ClusterManager can group.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
