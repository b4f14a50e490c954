package util;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallevik.mobile.connector.google.place.data.result.Location;

public class MapUtil {
    /** A screen that shows a map and keeps the one it was handed. */
    public interface GoogleMapInterface {
        GoogleMap getGoogleMap();

        void setGoogleMap(GoogleMap googleMap);
    }

    /** Hands the ready map to its screen. */
    public static void setupGoogleMap(GoogleMapInterface screen, GoogleMap googleMap) {
        screen.setGoogleMap(googleMap);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }

    /** Centres the camera on the location, then applies the camera update. */
    public static void moveToLocation(GoogleMap googleMap, CameraUpdate cameraUpdate, Location location) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(toLatLng(location)));
        googleMap.animateCamera(cameraUpdate);
    }

    /** Marks the location with the icon, centres the camera on it and applies the zoom. */
    public static void setupLocation(GoogleMap googleMap, Location location, BitmapDescriptor icon, CameraUpdate zoom) {
        LatLng latLng = toLatLng(location);
        googleMap.addMarker(new MarkerOptions().position(latLng).icon(icon));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.animateCamera(zoom);
    }

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLat(), location.getLng());
    }
}
