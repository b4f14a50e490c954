/*
 * onCreate turns the JSON string extra into an ItemDTO array with Jackson before asking for the
 * map asynchronously, so items is already filled when onMapReady places the markers.
 */
package com.projects.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.db.Database;
import com.dto.ItemDTO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallevik.mobile.R;

import java.io.IOException;

/**
 * Shows the search results (the "items" extra: the items as a JSON array) as markers on a map,
 * centred on the first one.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Starts as an empty array, so a parse failure leaves onMapReady with nothing to draw rather
     * than a null to iterate.
     */
    private ItemDTO[] items = new ItemDTO[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(R.string.map);
        try {
            items = new ObjectMapper().readValue(getIntent().getStringExtra(Database.WithinApp.items), ItemDTO[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        for (ItemDTO item : items) {
            map.addMarker(new MarkerOptions().position(new LatLng(item.getLat(), item.getLng())).title(item.getItem_title()));
        }
        // The camera moves only when there is a first item; with no items the map keeps its
        // default view.
        if (items.length > 0) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(items[0].getLat(), items[0].getLng())));
        }
    }
}
