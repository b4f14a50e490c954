// Plain stand-in for the Google Maps SDK: makes camera changes (plain Mercator sizes, 256 px tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, current.zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                // Latitude is scaled linearly here (180° per 256 px). The real map uses Mercator,
                // so zooms for tall bounds can differ from it.
                double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
                double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
                double zoomX = log2(Math.max(width - 2 * padding, 1) * 360 / (256 * lngSpan));
                double zoomY = log2(Math.max(height - 2 * padding, 1) * 180 / (256 * latSpan));
                return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY))));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
