// Plain stand-in for the Google Maps SDK: a support Fragment (usable from <fragment> XML) whose view is a
// plain grey area; getMapAsync hands it a GoogleMap that keeps markers and camera in memory.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
    }

    // Like the real map, the callback comes later on the main thread, never inside this call.
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null) {
            View view = getView();
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            boolean laidOut = view != null && view.getWidth() > 0;
            map = new GoogleMap(laidOut ? view.getWidth() : metrics.widthPixels, laidOut ? view.getHeight() : metrics.heightPixels);
        }
        return map;
    }
}
