/*
 * Keeps the planner map's markers and the places behind them, keyed by place name. results holds
 * every drawn place in order of arrival, and markers holds its current marker. searchNames marks
 * which places came from the last search, so clearStopsForSearch drops only those. The category
 * layer is tracked apart in categoryResults and categoryMarkers; those markers are made elsewhere
 * and only registered here. addMarker builds the markers here, picking the green icon when the
 * plan already has a stop of that name, and resetAllMarkers reruns it after the plan changes.
 */
package com.tallevik.planner.map;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.api.PlaceSearchClient;
import com.tallevik.mobile.connector.google.place.category.CategoryUtil;
import com.tallevik.mobile.connector.google.place.data.result.Result;
import com.tallevik.planner.PlannerMapActivity;
import com.tallevik.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.ExecutorUtil;

/**
 * The places drawn on the planner map: the day's stops and the search hits, one marker each,
 * and the photo markers of the category layer. Places are found again by name (the marker title).
 * A stop of the plan is drawn with the plan's marker, any other place with its category icon.
 */
public class OverlayDrawerForSearchData {
    private final PlannerMapActivity activity;
    /**
     * Keyed by name: two places with the same name share one entry, and the later one replaces the
     * earlier.
     */
    private final Map<String, Result> results = new LinkedHashMap<>();
    private final Map<String, Marker> markers = new HashMap<>();
    /**
     * Holds names only. Day stops drawn by calling setMarkersOnMap directly are not in it, so a
     * new search leaves them on the map.
     */
    private final Set<String> searchNames = new HashSet<>();
    private final Map<String, Result> categoryResults = new HashMap<>();
    private final List<Marker> categoryMarkers = new ArrayList<>();

    public OverlayDrawerForSearchData(PlannerMapActivity activity) {
        this.activity = activity;
    }

    /** Draws the places and moves the camera to show them all. */
    public void setMarkersOnMap(GoogleMap googleMap, LayoutInflater inflater, List<Result> newResults) {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Result result : newResults) {
            results.put(result.getName(), result);
            bounds.include(addMarker(googleMap, result).getPosition());
        }
        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
        // when there is at least one place.
        if (!newResults.isEmpty()) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The padding is 5% of the screen width on each side; on a screen 1080 pixels wide
            // that is 54 pixels.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), metrics.widthPixels,
                    metrics.heightPixels, (int) (metrics.widthPixels * 0.05)));
        }
    }

    /** Draws every kept place again, so each shows whether it is in the plan now. */
    public void resetAllMarkers() {
        GoogleMap googleMap = activity.getGoogleMap();
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
        // Markers are removed even when there is no map, but results are kept, so a later call
        // with a map draws them all again.
        if (googleMap != null) {
            for (Result result : results.values()) {
                addMarker(googleMap, result);
            }
        }
    }

    public void clearStopsForSearch() {
        // Only the names from the last search leave results and markers; all other places stay
        // drawn.
        for (String name : searchNames) {
            results.remove(name);
            Marker marker = markers.remove(name);
            if (marker != null) {
                marker.remove();
            }
        }
        searchNames.clear();
    }

    public void clearStopsForCategory() {
        for (Marker marker : categoryMarkers) {
            marker.remove();
        }
        categoryMarkers.clear();
        categoryResults.clear();
    }

    public Result getResultByName(String name) {
        Result result = results.get(name);
        // Search hits and stops win over the category layer when both hold the same name.
        return result != null ? result : categoryResults.get(name);
    }

    public void putMarkerResultInCategory(Marker marker, Result result) {
        categoryMarkers.add(marker);
        categoryResults.put(result.getName(), result);
    }

    /**
     * Searches the places within radius metres of latLng whose "keywords" or "types" (the type
     * argument) match, off the main thread, and draws them in place of the previous hits.
     */
    public void setOverlaySearchDataAsynchronous(final PlannerMapActivity screen, final LatLng latLng, final String radius,
                                                 final String type, final String match) {
        new AsyncTask<Void, Void, List<Result>>() {
            @Override
            protected List<Result> doInBackground(Void... params) {
                Map<String, String> query = new HashMap<>();
                // %s formats each double with Double.toString, so the decimal point stays a dot in
                // every locale, e.g. "59.91,10.75".
                query.put("location", String.format("%s,%s", latLng.latitude, latLng.longitude));
                query.put("radius", radius);
                // The parameter name comes from the caller, so one method serves both keyword and
                // type searches.
                query.put(type, match);
                try {
                    return PlaceSearchClient.getInstance().searchNearBy(query);
                } catch (NetworkException e) {
                    e.printStackTrace();
                    // null stands for a failed request and is kept apart from an empty list, which
                    // means nothing was found.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Result> found) {
                if (found == null || found.isEmpty()) {
                    UiUtil.showToastMessage(screen, screen.getString(found == null ? R.string.search_failed : R.string.no_place_found));
                    return;
                }
                // Old hits are cleared only once new ones exist, so a failed or empty search
                // leaves the previous hits on the map.
                clearStopsForSearch();
                for (Result result : found) {
                    // Names are recorded before drawing so that the next search can remove exactly
                    // these hits.
                    searchNames.add(result.getName());
                }
                setMarkersOnMap(screen.getGoogleMap(), screen.getLayoutInflater(), found);
            }
        }.executeOnExecutor(ExecutorUtil.getExecutor());
    }

    private Marker addMarker(GoogleMap googleMap, Result result) {
        boolean inPlan = activity.getPlanDto().isStopExist(result.getName());
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(result.getGeometry().getLocation().getLat(), result.getGeometry().getLocation().getLng()))
                .title(result.getName())
                .snippet(result.getVicinity())
                .icon(BitmapDescriptorFactory.fromBitmap(inPlan
                        ? BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_map_green)
                        : CategoryUtil.getBitmap(activity.getResources(), result.getIcon()))));
        markers.put(result.getName(), marker);
        return marker;
    }
}
