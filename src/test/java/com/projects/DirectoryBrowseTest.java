/*
 * Walks the directory app's browse screens under Robolectric, each test starting from a
 * MainActivity whose seeded categories have loaded. Navigation is simulated: a click records the
 * next started intent, open checks that the intent names the expected screen and then builds that
 * activity from it, and picker results are handed back with receiveResult. rows reads a list's
 * titles through its adapter after waiting for rows to appear, and click fires an item click on a
 * row built by that adapter. After each test the Parse SDK is destroyed, so the next setUp
 * initializes it again.
 */
package com.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.DirectoryStoreTest;
import com.db.Queries;
import com.dto.ItemDTO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.models.News;
import com.parse.ParseTestHelper;
import com.projects.activities.CategorySelectionActivity;
import com.projects.activities.ItemsActivity;
import com.projects.activities.MapActivity;
import com.projects.activities.NewsDetailActivity;
import com.projects.activities.SearchResultActivity;
import com.projects.activities.SubCategoryActivity;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The directory's browse jobs through the screens, as MainActivity opens them, on the seeded backend. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryBrowseTest {
    /**
     * Built afresh in setUp for every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Network state and fine location are granted before MainActivity is created, so they
        // already hold when its startup code runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // setup drives the activity through create, start and resume before the test uses it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the local store holds root categories under the parent id "/", meaning the
        // backend data has arrived, before any test touches the screens.
        TestSupport.idleUntil(() -> !Queries.getInstance(main).getCategoriesByPID("/").isEmpty());
    }

    @After
    public void tearDown() {
        // Parse keeps static state, so destroying it lets the next test's MainActivity initialize
        // it again.
        ParseTestHelper.destroy();
    }

    /** The texts of a list's rows in the given view, once the list has rows. */
    private static List<String> rows(Activity activity, View root, int viewId) throws Exception {
        AdapterView<?> list = root.findViewById(viewId);
        // Lists fill asynchronously after a screen opens, so reading waits for a non-empty
        // adapter.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are inflated from the adapter rather than taken from the list's children, so
            // rows off screen are counted too; every row layout must have R.id.tvTitle.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        }
        return texts;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Robolectric records a started intent instead of launching it; the check makes sure the
        // intent targets the expected screen before that screen is built from it, extras included.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(Activity activity, int listId, int position) {
        AdapterView<?> list = activity.findViewById(listId);
        // The row view comes from the adapter and the position also serves as the id, which is
        // enough for listeners that read the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeListsTheNewestActiveItemsAndFeaturedTheFeaturedOnes() throws Exception {
        View frame = main.findViewById(R.id.frame_container);
        AdapterView<?> grid = frame.findViewById(R.id.grid_view);
        // The home grid loads asynchronously; the items are then compared in adapter order.
        TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        List<ItemDTO> home = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            home.add((ItemDTO) grid.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Volvo V70", "Office chair", "Oak dining table", "Dell XPS 13", "Samsung Galaxy S9",
                "iPhone 8"), DirectoryStoreTest.titles(home));

        shadowOf(main).clickMenuItem(R.id.menuFeatured);
        // Idling the main looper runs the menu's fragment change before rows looks up the list.
        ShadowLooper.idleMainLooper();
        // Featured rows are compared as sets, so only membership is checked, not order.
        assertEquals(new HashSet<>(Arrays.asList("iPhone 8", "Dell XPS 13", "Volvo V70")),
                new HashSet<>(rows(main, main.findViewById(R.id.frame_container), R.id.listView)));
    }

    @Test
    public void aCategoryShowsItsSubCategoriesAndThenOnlyItsActiveItems() throws Exception {
        // leaving the categories before their list shows
        shadowOf(main).clickMenuItem(R.id.menuCategories);
        // Switching to About us and back while the first categories list may still be loading;
        // each 300 ms idle runs the work posted within that time.
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.menuAboutUs);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(main).clickMenuItem(R.id.menuCategories);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // After the round trip, the categories list still fills with the three top categories.
        assertEquals(Arrays.asList("Electronics", "Furniture", "Vehicles"), rows(main, main.findViewById(R.id.frame_container), R.id.listView));
        click(main, R.id.listView, 0);

        // Clicking row 0, the first category, opens its subcategories.
        SubCategoryActivity electronics = open(SubCategoryActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Phones", "Computers"), rows(electronics, electronics.getWindow().getDecorView(), R.id.listView));
        // A location near Bergen is set before the items list opens, so that screen can compute
        // distances from it.
        Location bergen = new Location(LocationManager.GPS_PROVIDER);
        bergen.setLatitude(60.39);
        bergen.setLongitude(5.32);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(bergen);
        click(electronics, R.id.listView, 0);

        ItemsActivity phones = open(ItemsActivity.class, shadowOf(electronics).getNextStartedActivity());
        List<String> phoneTitles = rows(phones, phones.getWindow().getDecorView(), R.id.listView);
        AdapterView<?> phoneRows = phones.findViewById(R.id.listView);
        // The item is found by title rather than by position, and its distance is checked as 300
        // within 30.
        assertEquals(300, ((ItemDTO) phoneRows.getItemAtPosition(phoneTitles.indexOf("Samsung Galaxy S9"))).getDistance(), 30);  // Oslo
        // retainAll drops titles not in DirectoryStoreTest.SEEDED, such as items other tests
        // create, and keeps the order of the rest.
        phoneTitles.retainAll(DirectoryStoreTest.SEEDED);
        assertEquals(Arrays.asList("Samsung Galaxy S9", "iPhone 8"), phoneTitles);
    }

    @Test
    public void searchListsTheMatchingItemsInTheAskedOrderAndShowsThemOnTheMap() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuSearch);
        ShadowLooper.idleMainLooper();
        // The category image opens the picker for a result.
        main.findViewById(R.id.imgViewCategory).performClick();
        CategorySelectionActivity picker = open(CategorySelectionActivity.class, shadowOf(main).getNextStartedActivity());
        List<String> choices = rows(picker, picker.getWindow().getDecorView(), R.id.listView);
        // The picker lists All categories first, then each top category followed by its
        // subcategories.
        assertEquals(Arrays.asList("All categories", "Electronics", "Phones", "Computers", "Furniture", "Vehicles"), choices);
        // Position 2 is the first subcategory of the first category, which matches the Phones
        // label checked below.
        click(picker, R.id.listView, 2);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to main with the for-result intent it was started with.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Phones", ((TextView) main.findViewById(R.id.tvCategory)).getText().toString());

        ((EditText) main.findViewById(R.id.txtKeywords)).setText("phone");
        ((EditText) main.findViewById(R.id.txtPriceMin)).setText("100");
        ((EditText) main.findViewById(R.id.txtPriceMax)).setText("400");
        ((Spinner) main.findViewById(R.id.spinnerSortBy)).setSelection(1);
        // the device is next to the iPhone: the asked price order still wins over distance
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The device is placed at central Oslo coordinates for the search.
        here.setLatitude(59.9139);
        here.setLongitude(10.7522);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        main.findViewById(R.id.btnSearch).performClick();
        SearchResultActivity results = open(SearchResultActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Samsung Galaxy S9", "iPhone 8"), rows(results, results.getWindow().getDecorView(), R.id.listView));

        shadowOf(results).clickMenuItem(R.id.menuMap);
        MapActivity map = open(MapActivity.class, shadowOf(results).getNextStartedActivity());
        // A one-element array holds the map because the callback lambda can only write into an
        // effectively final variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        // getMapAsync answers later, so the test idles until the callback has run.
        TestSupport.idleUntil(() -> googleMap[0] != null);
        assertEquals(2, googleMap[0].getMarkers().size());
        // The first marker matches the first result row.
        assertEquals("Samsung Galaxy S9", googleMap[0].getMarkers().get(0).getTitle());
    }

    @Test
    public void aNewsPageOpensItsAddress() throws Exception {
        // The news extra carries an address without a scheme.
        Intent intent = new Intent(main, NewsDetailActivity.class).putExtra("news", new News("news.test/today"));
        NewsDetailActivity news = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        // A 300 ms idle lets the page load posted during setup run.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("http://news.test/today", shadowOf((android.webkit.WebView) news.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
