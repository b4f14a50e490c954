/*
 * Shows a news item's web page in an embedded WebView with back, forward and refresh buttons. The
 * News object arrives as the "news" intent extra. onCreate shows the swipe progress and schedules
 * loadNewsPage 200 ms later, and the refresh button calls the same method. loadNewsPage checks
 * connectivity, adds a scheme when the URL has none, and installs a WebViewClient whose
 * onPageFinished hides both progress indicators.
 */
package com.projects.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.models.News;
import com.tallevik.mobile.R;

import util.UiUtil;
import util.Util;

public class NewsDetailActivity extends SwipeRefreshActivity implements View.OnClickListener {

	private News news;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.fragment_news_detail);
		UiUtil.setUpActionBar(R.string.news, getActionBar(), getResources());
		// Must be present: loadNewsPage dereferences it without a check.
		news = (News) getIntent().getSerializableExtra("news");
		webView = (WebView) findViewById(R.id.webView);
		((ImageView)findViewById(R.id.imgWebBack)).setOnClickListener(this);
		((ImageView)findViewById(R.id.imgWebForward)).setOnClickListener(this);
		((ImageView)findViewById(R.id.imgWebRefresh)).setOnClickListener(this);

		// Display progress when loading
		showSwipeProgress();

		// onCreate runs on the main thread, so this Handler posts the delayed load back to that
		// thread, where WebView calls must happen.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Load news page after 200ms
				loadNewsPage();
			}
		}, 200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.imgWebBack:
			if(webView.canGoBack()){
				webView.goBack();
			}
			break;
		case R.id.imgWebForward:
			if(webView.canGoForward()){
				webView.goForward();
			}
			break;
		case R.id.imgWebRefresh:
			loadNewsPage();
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadNewsPage(){
		if(!Util.hasConnection(this)){
			com.tallevik.util.UiUtil.showAlertView(this, R.string.network_error, R.string.no_network_connection);
			hideSwipeProgress();
		}else{
			// Show url for news
			String url = news.getNews_url();
			if (!news.getNews_url().contains("http")) {
				url = "http://" + news.getNews_url();
			}

			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

			// Handles to show progress bar while loading content
			webView.getSettings().setJavaScriptEnabled(true);
			// Each refresh installs a fresh client. A load error only shows a toast; the progress
			// indicators are hidden only when onPageFinished fires.
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(NewsDetailActivity.this, description, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					progressBar.setVisibility(View.GONE);
					hideSwipeProgress();
				}
			});

			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Every item, whatever its id, finishes the activity.
		default:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_default, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
