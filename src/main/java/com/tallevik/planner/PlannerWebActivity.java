/*
 * Shows a hotel's booking search in a WebView that fills the screen. The stop's name is
 * URL-encoded into the booking_url format string and also becomes the title, and the up arrow
 * closes the activity.
 */
package com.tallevik.planner;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dto.planner.StopDTO;
import com.tallevik.mobile.R;

/**
 * The booking page of the "stop" extra's hotel (setting booking_url, the hotel's name as its
 * search), shown in the app.
 */
public class PlannerWebActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StopDTO stop = (StopDTO) getIntent().getSerializableExtra("stop");
        setTitle(stop.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getString(R.string.booking_url, Uri.encode(stop.getName())));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
