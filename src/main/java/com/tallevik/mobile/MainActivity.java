package com.tallevik.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.db.Queries;
import com.facebook.FacebookSdk;
import com.jalvibex.library.Jalvibex;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.tallevik.util.LocationService;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * The app's launcher: starts Parse, the image loader, the local store, the location service and the
 * bug-reporting SDK, and hosts the screens of its menu in {@code R.id.frame_container}.
 */
public class MainActivity extends SwipeRefreshActivity {
    private static final String TAG = "MainActivity";

    public static Context context;
    public static LocationService locationService;
    /** Where the "no result" notifier shows below the action bar. */
    public static int offsetY;

    private static DisplayImageOptions displayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        locationService = new LocationService(this);
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(getString(R.string.parse_app_id))
                .server(System.getProperty("parse.server", getString(R.string.parse_server_url)))
                .build());
        FacebookSdk.sdkInitialize(context);
        ParseFacebookUtils.initialize(context);
        getImageLoaderInstance(this);
        getQueries().syncCategories(this);
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", System.getProperty("jalvibex.endpoint", getString(R.string.jalvibex_endpoint)));
        Jalvibex.launch(this, getString(R.string.jalvibex_app_token), options);

        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showMainView();
        }
    }

    public static ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return getImageLoaderInstance(context);
    }

    public static DisplayImageOptions getDisplayImageOptionsInstance() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.slider_placeholder)
                    .showImageForEmptyUri(R.drawable.slider_placeholder)
                    .showImageOnFail(R.drawable.slider_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return displayImageOptions;
    }

    public Queries getQueries() {
        return Queries.getInstance(this);
    }

    /** Logs the key hash of the app's signature, which the Facebook app settings ask for. */
    public String getDebugKey() {
        String keyHash = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    Log.d(TAG, "KeyHash: " + keyHash);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no key hash", e);
        }
        return keyHash;
    }

    /** Shows the home screen (after start and after logout). */
    public void showMainView() {
        showScreen(R.id.menuHome);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Opens the screen of a menu entry: a fragment in the frame, or an activity of its own. */
    private boolean showScreen(int menuId) {
        switch (menuId) {
            default:
                return false;
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment that started the activity through this one (getActivity().startActivityForResult)
        // gets its result here; those started through Fragment.startActivityForResult are already handed on.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment != null && (requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
