// Plain stand-in for the Google Maps utility library: the app only declares a field of this type and never
// makes one, so it has no members.
package com.google.maps.android.clustering;

public class ClusterManager<T extends ClusterItem> {
}
