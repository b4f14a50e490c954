/*
 * onCreate sets up the shared services in order, inflates the drawer layout, and sends both drawer
 * and options-menu selections through showScreen, which swaps a fragment into frame_container or
 * starts an activity. Static helpers hand the image loader, its display options and the
 * application context to other screens. onActivityResult forwards a result to the fragment now in
 * the frame when the request did not come through that fragment's own startActivityForResult.
 */
package com.tallevik.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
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
import com.projects.activities.LoginActivityModule;
import com.projects.activities.MyItemsActivity;
import com.projects.activities.ProfileFragment;
import com.projects.fragments.AboutUsFragment;
import com.projects.fragments.CategoryFragment;
import com.projects.fragments.ContentFragment;
import com.projects.fragments.FavoriteFragment;
import com.projects.fragments.FeaturedFragment;
import com.projects.fragments.SearchItemFragment;
import com.tallevik.planner.ChooseDestinationFragment;
import com.tallevik.planner.MyPlansFragment;
import com.tallevik.util.LocationService;

import util.UserUtil;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * The app's launcher: starts Parse, the image loader, the local store, the location service and the
 * bug-reporting SDK, and hosts the screens of its drawer and menu in {@code R.id.frame_container}.
 */
public class MainActivity extends SwipeRefreshActivity {
    private static final String TAG = "MainActivity";

    /**
     * Set to the application context in onCreate; getImageLoader depends on it, so it gives a
     * usable loader only after this activity has been created.
     */
    public static Context context;
    /**
     * Replaced with a new service each time onCreate runs.
     */
    public static LocationService locationService;
    /** Where the "no result" notifier shows below the action bar. */
    public static int offsetY;

    private static DisplayImageOptions displayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        locationService = new LocationService(this);
        // Parse is set up before the other services, since the Places clients read their settings
        // through Parse's application context; a parse.server system property, when set, takes the
        // place of the server string resource.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(getString(R.string.parse_app_id))
                .server(System.getProperty("parse.server", getString(R.string.parse_server_url)))
                .build());
        FacebookSdk.sdkInitialize(context);
        ParseFacebookUtils.initialize(context);
        // Called here so the image loader is set up before any fragment shows images.
        getImageLoaderInstance(this);
        getQueries().syncCategories(this);
        HashMap<String, Object> options = new HashMap<>();
        // As with the Parse server, a jalvibex.endpoint system property overrides the endpoint
        // resource.
        options.put("endpoint", System.getProperty("jalvibex.endpoint", getString(R.string.jalvibex_endpoint)));
        Jalvibex.launch(this, getString(R.string.jalvibex_app_token), options);

        setContentView(R.layout.activity_main);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigation = findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer closes before the screen changes, whichever entry was picked.
                drawer.closeDrawers();
                return showScreen(item.getItemId());
            }
        });
        // On recreation the fragment manager restores the fragment in the frame, so the home
        // screen is added only on a fresh start.
        if (savedInstanceState == null) {
            showMainView();
        }
    }

    public static ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Set up once with the default configuration on the application context; later calls
        // return the same loader unchanged.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return getImageLoaderInstance(context);
    }

    public static DisplayImageOptions getDisplayImageOptionsInstance() {
        // Built on the first request and reused afterwards; the placeholder stands in while an
        // image loads, when its URI is empty and when loading fails.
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

    /**
     * Looks the store up on each call rather than holding on to it.
     */
    public Queries getQueries() {
        return Queries.getInstance(this);
    }

    /** Logs the key hash of the app's signature, which the Facebook app settings ask for. */
    public String getDebugKey() {
        // Stays null when there are no signatures or the lookup fails; with several signatures
        // each one is logged and the last one's hash is returned.
        String keyHash = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // A SHA digest of the signature bytes, Base64-encoded on a single line.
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
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that showScreen does not handle fall through to the default handling.
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Opens the screen of a drawer or menu entry: a fragment in the frame, or an activity of its own. */
    private boolean showScreen(int menuId) {
        switch (menuId) {
            case R.id.menuHome:
                showFragment(new ContentFragment());
                return true;
            case R.id.menuCategories:
                showFragment(new CategoryFragment());
                return true;
            case R.id.menuFeatured:
                showFragment(new FeaturedFragment());
                return true;
            case R.id.menuSearch:
                showFragment(new SearchItemFragment());
                return true;
            case R.id.menuStarred:
                showFragment(new FavoriteFragment());
                return true;
            case R.id.menuProfile:
                // Profile and my-items need a logged-in user: with no Parse user id, the login
                // activity opens instead.
                if (UserUtil.getParseUserId() == null) {
                    startActivity(new Intent(this, LoginActivityModule.class));
                } else {
                    showFragment(new ProfileFragment());
                }
                return true;
            case R.id.menuAboutUs:
                showFragment(new AboutUsFragment());
                return true;
            case R.id.menuMyItems:
                startActivity(new Intent(this, UserUtil.getParseUserId() == null ? LoginActivityModule.class : MyItemsActivity.class));
                return true;
            case R.id.menuPlanTrip:
                showFragment(new ChooseDestinationFragment());
                return true;
            case R.id.menuMyPlans:
                showFragment(new MyPlansFragment());
                return true;
            // Unknown ids return false, so the caller can treat the selection as not handled.
            default:
                return false;
        }
    }

    private void showFragment(Fragment fragment) {
        // Replaces whatever is in the frame without adding to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment that started the activity through this one (getActivity().startActivityForResult)
        // gets its result here; those started through Fragment.startActivityForResult are already handed on.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Requests made through a fragment carry nonzero upper 16 bits: 0x10005 >> 16 is 1, so
        // that request is skipped, while a plain 5 >> 16 is 0, so it is forwarded.
        if (fragment != null && (requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
