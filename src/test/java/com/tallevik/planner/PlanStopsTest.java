/*
 * Drives the planner screens under Robolectric against the seeded Parse data and the local places
 * server. setUp launches MainActivity, logs in the seeded owner of the test plan and clears the
 * static PlannerActivity.planDTO. tearDown destroys every controller in opened, logs out, drops
 * the Parse and SDK state and clears planDTO again. loadPlan reads the plan back through the
 * planner Database, so assertions see what was stored. openFromDay reaches a screen as a user
 * would: it launches PlannerActivity with the plan and follows the intent that a day button
 * starts.
 */
package com.tallevik.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.db.planner.Database;
import com.dto.planner.DayDTO;
import com.dto.planner.GPS;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvibex.library.SdkTestSupport;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.Util;

/**
 * The jobs of a plan's day against the Parse backend (seed planmap.json: sofie's plan "Oslo stops",
 * the hotels) and the Places replacement server (places.txt): the map, the hotels, the stop detail
 * and its deep link. Each test leaves the plan as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanStopsTest {
    /**
     * The launched main screen; it serves as the context for intents, tasks and string lookups.
     */
    private MainActivity main;
    /**
     * Controllers whose screens tearDown destroys; activities built with get() alone are not
     * added, so they are not destroyed there.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blocking login; the plan under test belongs to this user, and loadPlan filters by its
        // object id.
        ParseUser.logIn("sofie", "sofie-pass");
        // Cleared so that a plan left in the static field by an earlier run cannot carry over.
        PlannerActivity.planDTO = null;
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : opened) screen.destroy();
        ParseUser.logOut();
        ParseTestHelper.destroy();
        PlannerActivity.planDTO = null;
        SdkTestSupport.reset();
    }

    /** Sofie's plan as the store holds it now. */
    private PlanDTO loadPlan() throws Exception {
        // Unlike the item helpers' tasks, this task carries the main activity as its context.
        TallevikAsyncTask<List<PlanDTO>> task = new TallevikAsyncTask<>(main);
        task.setCallback(new OnAsyncTaskListenerImp<List<PlanDTO>>() {});
        Database.getPlansByOwner(Collections.singletonMap(Database.WithinApp.ownerId, ParseUser.getCurrentUser().getObjectId()), task);
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Gives the first plan with that name, and throws AssertionError if the user has none.
        for (PlanDTO plan : task.getObject()) {
            if (plan.getName().equals("Oslo stops")) return plan;
        }
        throw new AssertionError("no Oslo plan");
    }

    private static List<String> stopNames(DayDTO day) {
        List<String> names = new ArrayList<>();
        for (StopDTO stop : day.getStops()) names.add(stop.getName());
        return names;
    }

    /** Opens the plan as My plans does and taps a button of its first day; gives the screen it starts. */
    private <T extends Activity> T openFromDay(int buttonId, Class<T> screen) throws Exception {
        PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class,
                new Intent(main, PlannerActivity.class).putExtra("plan", loadPlan())).setup().get();
        // Runs the planner's queued start-up work before the day button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        planner.findViewById(buttonId).performClick();
        Intent next = shadowOf(planner).getNextStartedActivity();
        // Fails if the button opened another screen; a click that started nothing leaves next
        // null, and getComponent throws.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        opened.add(controller);
        // Lets the new screen's queued start-up work run before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Marker marker(GoogleMap map, String title) {
        // A linear search by title: the first match wins, and null means no marker has that title.
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    @Test
    public void mapTextSearchListsPlacesAndAddingOneSavesItToTheChosenDay() throws Exception {
        PlannerMapActivity map = openFromDay(R.id.btnAddViaMap, PlannerMapActivity.class);
        GoogleMap googleMap = map.getGoogleMap();
        // The plan's own stops are expected as markers before any search.
        assertNotNull("the day's stops are on the map", marker(googleMap, "Oslo Opera House"));

        map.findViewById(R.id.search_layout).performClick();
        EditText field = (EditText) map.findViewById(R.id.search_field);
        field.setText("museum");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);  // no key event: no search, no crash
        // The search action starts the text search; results come back asynchronously, hence the
        // wait below.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idleUntil(() -> marker(googleMap, "National Museum") != null);
        // Only places matching the query get markers, so a place that doesn't match must be
        // absent.
        assertTrue(marker(googleMap, "Fram Museum") != null && marker(googleMap, "Mathallen Oslo") == null);

        // A marker click fills the info panel, whose title is checked next.
        googleMap.performMarkerClick(marker(googleMap, "National Museum"));
        assertEquals("National Museum", ((TextView) map.findViewById(R.id.txtTitle)).getText().toString());
        Button add = (Button) map.findViewById(R.id.btnAddtoPlan);
        add.performClick();
        // Item 1 of the day chooser is the second day, which is why day index 1 of the plan is
        // read below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The button stays disabled while the save runs and is enabled when it ends; after that it
        // offers removal.
        TestSupport.idleUntil(add::isEnabled);
        assertEquals(main.getString(R.string.remove_from_plan), add.getText().toString());

        // Read back from the store: the new stop is last on that day and carries the place id from
        // the places server.
        List<StopDTO> secondDay = loadPlan().getDays().get(1).getStops();
        assertEquals("National Museum", secondDay.get(secondDay.size() - 1).getName());
        assertEquals("oslo-national-museum", secondDay.get(secondDay.size() - 1).getPlace().getPlaceId());

        // A second click removes the stop, so the plan is as it was for the other tests.
        add.performClick();
        TestSupport.idleUntil(add::isEnabled);
        assertFalse(stopNames(loadPlan().getDays().get(1)).contains("National Museum"));
    }

    @Test
    public void longPressSearchesThePlacesAroundThePressedPoint() throws Exception {
        PlannerMapActivity map = openFromDay(R.id.btnAddViaMap, PlannerMapActivity.class);
        GoogleMap googleMap = map.getGoogleMap();
        // The long-pressed point becomes the centre of a nearby search.
        googleMap.performMapLongClick(new LatLng(60.3971, 5.3245));
        TestSupport.idleUntil(() -> marker(googleMap, "Bryggen") != null);
        assertNotNull(marker(googleMap, "Bergen Fish Market"));
        // A place farther away than the search radius gets no marker.
        assertEquals("Ulriken 643 is 4 km away", null, marker(googleMap, "Ulriken 643"));
    }

    @Test
    public void categoryLayerPutsThePhotosOfTheCheckedCategoryOnTheMap() throws Exception {
        PlannerMapActivity map = openFromDay(R.id.btnAddViaMap, PlannerMapActivity.class);
        // Opens the category settings, then checks the museum layer.
        map.findViewById(R.id.category_setting).performClick();
        map.findViewById(R.id.museum_layout).performClick();
        // The overlay drawer's result appears, looked up by name, once the layer's search returns;
        // its marker is then on the map.
        TestSupport.idleUntil(() -> map.getOverlayDrawerForSearchData().getResultByName("National Museum") != null);
        Marker photo = marker(map.getGoogleMap(), "National Museum");
        // A marker from the photo layer carries its own icon.
        assertNotNull(photo.getIcon());
        assertEquals("museum", map.getOverlayDrawerForSearchData().getResultByName("National Museum").getCategory());
        // A second category adds its places without the first being cleared; hotels have the place
        // origin "hotels".
        map.findViewById(R.id.hotels_layout).performClick();
        TestSupport.idleUntil(() -> marker(map.getGoogleMap(), "Grand Hotel Oslo") != null);
        assertEquals("hotels", map.getOverlayDrawerForSearchData().getResultByName("Grand Hotel Oslo").getPlace_origin());
    }

    @Test
    public void theDayScreenOutlivesACanceledScreenARestartAFailedSaveAndARebuild() throws Exception {
        PlanDTO plan = loadPlan();
        plan.setObjectId("notStored");  // nothing this test does reaches the stored plan
        // Taken before any change; the failed delete below must leave this count in the static
        // plan.
        int days = plan.getDays().size();
        ActivityController<PlannerActivity> controller = Robolectric.buildActivity(PlannerActivity.class,
                new Intent(main, PlannerActivity.class).putExtra("plan", plan)).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        PlannerActivity planner = controller.get();
        // Opens the hotel screen and cancels it at once, so the planner gets a RESULT_CANCELED
        // result.
        planner.findViewById(R.id.btnAddViaHotel).performClick();
        shadowOf(planner).receiveResult(shadowOf(planner).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // Stops the screen, asks for the day fragments to be refreshed while it is stopped, and
        // brings it back.
        controller.pause().stop();
        Util.refreshAt(planner, PlannerDayDetailFragment.class);  // as a stop added on the map does
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Pages 1 to days hold the days; each day's list must still have exactly one footer after
        // the refresh and restart.
        for (int day = 1; day <= days; day++) {
            assertEquals(1, ((ListView) dayPage(planner, day).findViewById(R.id.dynamic_listview)).getFooterViewsCount());
        }

        // Deletes the first day and confirms in the dialog.
        dayPage(planner, 1).findViewById(R.id.btnDeleteDay).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is untouchable while the save runs; once the flag clears, the failed save has
        // finished.
        TestSupport.idleUntil(() -> (planner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        // The save fails because the object id matches no stored plan, so the static plan keeps
        // all its days, and the pager still has one page more than there are days.
        assertEquals(days, PlannerActivity.planDTO.getDays().size());
        assertEquals(days + 1, planner.getAdapter().getCount());

        PlannerActivity.planDTO = null;  // as after a process restore
        // Recreated with no static plan, the planner must still build its views.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.create_new));
        assertNotNull(controller.get().findViewById(R.id.dynamic_listview));
    }

    private static View dayPage(PlannerActivity planner, int day) {
        // Relies on the tag that FragmentPagerAdapter gives its fragments, made of
        // android:switcher, the pager id and the position; a page that doesn't exist makes getView
        // throw NullPointerException.
        return planner.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.planner_tab_universal_pager + ":" + day).getView();
    }

    @Test
    public void hotelsNearThePlanCitySortFilterSearchAndOpen() throws Exception {
        PlannerHotelActivity hotels = openFromDay(R.id.btnAddViaHotel, PlannerHotelActivity.class);
        // Moves the paused clock 100 ms on, so delayed work posted at start-up can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = (ListView) hotels.findViewById(R.id.listView);
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        // Three seeded hotels are near the plan's city.
        assertEquals(3, list.getAdapter().getCount());

        // Sorting by price puts the cheapest first.
        hotels.findViewById(R.id.sortingPrice).performClick();
        assertEquals("[City Box Oslo, Opera Harbour Hotel, Grand Hotel Oslo]", titles(list.getAdapter()));
        ((RatingBar) hotels.findViewById(R.id.ratingBar)).setRating(4);
        assertEquals("[Opera Harbour Hotel, Grand Hotel Oslo]", titles(list.getAdapter()));
        hotels.findViewById(R.id.btnMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View price = hotels.findViewById(R.id.rangeBarPrice);
        float y = price.getHeight() / 2f;
        // the highest price dragged to the middle (790 to 2100 a night: about 1450)
        price.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, price.getWidth() - 30, y, 0));
        price.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, price.getWidth() / 2f, y, 0));
        assertEquals("[City Box Oslo]", titles(list.getAdapter()));

        com.tallevik.autocomplete.view.DelayAutoCompleteTextView search =
                (com.tallevik.autocomplete.view.DelayAutoCompleteTextView) hotels.findViewById(com.tallevik.util.R.id.text_search);
        search.setText("grand");
        // The search waits before it filters; moving the clock 750 ms passes that wait, and
        // idleUntil then waits for the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        TestSupport.idleUntil(() -> search.getAdapter().getCount() > 0);
        assertEquals("[Grand Hotel Oslo]", titles(search.getAdapter()));

        // Builds the first row's view and clicks it, which opens the detail screen with the
        // StopDTO as a serializable extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent detail = shadowOf(hotels).getNextStartedActivity();
        StopDTO stop = (StopDTO) detail.getSerializableExtra("stop");
        assertEquals("City Box Oslo", stop.getName());
        assertEquals("hotels", stop.getPlace().getPlaceOrigin());
        assertEquals("790.0", stop.getPrice());
    }

    private static String titles(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Every item in these adapters must be a planner ItemDTO; any other type throws
            // ClassCastException.
            names.add(((com.dto.planner.ItemDTO) item).getName());
        }
        // List.toString gives the bracketed, comma-separated text that the assertions compare
        // against.
        return names.toString();
    }

    @Test
    public void stopDetailShowsThePlaceDetailsAndRemovesTheStop() throws Exception {
        PlanDTO plan = loadPlan();
        // Placed in the static field, where the detail screen finds the plan that the stop belongs
        // to.
        PlannerActivity.planDTO = plan;
        StopDTO opera = null;
        // Keeps the last stop of the first day with that name; it stays null if there is none.
        for (StopDTO stop : plan.getDays().get(0).getStops()) {
            if (stop.getName().equals("Oslo Opera House")) opera = stop;
        }
        StopDetailFragmentActivity detail = Robolectric.buildActivity(StopDetailFragmentActivity.class,
                new Intent(main, StopDetailFragmentActivity.class).putExtra("stop", opera).putExtra("position", 0)).setup().get();
        TextView address = (TextView) detail.findViewById(R.id.address);
        // The address is filled in when the place details arrive.
        TestSupport.idleUntil(() -> address.getText().length() > 0);
        assertEquals("Kirsten Flagstads plass 1, 0150 Oslo, Norway", address.getText().toString());
        assertEquals(4.7f, ((RatingBar) detail.findViewById(R.id.plan_rating)).getRating(), 0.01f);
        // Opening hours are shown per weekday in 12-hour time.
        assertEquals("10:00 AM - 11:00 PM", text(detail, R.id.mon_hours));
        assertEquals("11:00 AM - 11:00 PM", text(detail, R.id.sat_hours));
        assertEquals("12:00 PM - 10:00 PM", text(detail, R.id.sun_hours));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reviewLayout).getVisibility());
        assertTrue(viewText(detail.findViewById(R.id.view_reviews_from_google)).contains("Walk up the roof at sunset"));
        detail.findViewById(R.id.imgViewGallery).performClick();
        // The gallery intent carries the photos as a serializable list; the first photo's URL
        // holds the place's photo reference.
        List<?> photos = (List<?>) shadowOf(detail).getNextStartedActivity().getSerializableExtra("photoList");
        assertTrue(((com.dto.planner.PhotoDTO) photos.get(0)).getUrl().contains("photoreference=oslo-opera-1"));

        Button remove = (Button) detail.findViewById(R.id.btnAddtoPlan);
        assertEquals(main.getString(R.string.remove_from_plan), remove.getText().toString());
        // The stop is already in the plan, so this click removes it, and the button stays disabled
        // until the save ends.
        remove.performClick();
        TestSupport.idleUntil(remove::isEnabled);
        assertFalse(stopNames(loadPlan().getDays().get(0)).contains("Oslo Opera House"));

        // The next click adds the stop back, with item 0 of the day chooser, the first day, so the
        // plan is restored.
        remove.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idleUntil(remove::isEnabled);
        assertTrue(stopNames(loadPlan().getDays().get(0)).contains("Oslo Opera House"));
    }

    @Test
    public void aStopWithNoPlaceShowsItsOwnAddressAndKeepsThePlanOfItsExtraWhenRestarted() throws Exception {
        // A stop with no place, only a name, an address and a GPS point.
        StopDTO stop = StopDTO.builder().name("Harbour walk").address("Langkaia 1, Oslo")
                .gps(GPS.builder().latitude(59.9075).longitude(10.7531).build()).build();
        ActivityController<StopDetailFragmentActivity> controller = Robolectric.buildActivity(StopDetailFragmentActivity.class,
                new Intent(main, StopDetailFragmentActivity.class).putExtra("stop", stop).putExtra("plan", loadPlan()).putExtra("position", 0)).setup();
        opened.add(controller);
        assertEquals("Langkaia 1, Oslo", text(controller.get(), R.id.address));
        // After a full stop and restart the add-to-plan panel is still shown, so the screen kept
        // the plan from its intent.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_addToPlan).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String viewText(View view) {
        // A TextView gives its text, a group gives each child's text followed by a newline, and
        // any other view gives an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(viewText(group.getChildAt(i))).append('\n');
        }
        return text.toString();
    }

    @Test
    public void sharedDeepLinkOpensTheHotelAndItsBookingPage() throws Exception {
        // Looks the hotel up in Parse to put its objectId into the link.
        ParseObject hotel = ParseQuery.getQuery("Item").whereEqualTo("name", "Bryggen Wharf Hotel").getFirst();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tallevik://planner/stop?origin=tallevik&type=hotels&objectId=" + hotel.getObjectId()));
        // The manifest must route this URI to the stop detail screen.
        assertEquals(StopDetailFragmentActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        StopDetailFragmentActivity detail = Robolectric.buildActivity(StopDetailFragmentActivity.class, link).setup().get();
        TestSupport.idleUntil(() -> text(detail, R.id.name).length() > 0);
        assertEquals("Bryggen Wharf Hotel", text(detail, R.id.name));
        assertEquals("Bryggen 5, Bergen", text(detail, R.id.address));
        // A screen opened from a link offers no add-to-plan panel.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_addToPlan).getVisibility());

        detail.findViewById(R.id.btnBookNow).performClick();
        // Booking opens a web screen whose first content child is a WebView; the URL it loaded
        // holds the hotel name, percent-encoded.
        PlannerWebActivity web = Robolectric.buildActivity(PlannerWebActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        android.view.ViewGroup content = (android.view.ViewGroup) web.findViewById(android.R.id.content);
        assertTrue(shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl().contains("Bryggen%20Wharf%20Hotel"));
    }

    @Test
    public void sharedStopLinkIsStoredAndOpensTheStopAgain() throws Exception {
        // Port 0 lets the system choose a free port, which then goes into share.server.
        com.sun.net.httpserver.HttpServer links = share.ShareServer.start(0);
        System.setProperty("share.server", "http://127.0.0.1:" + links.getAddress().getPort() + "/links");
        ParseUser.logOut();
        ParseUser.logIn("dave", "dave-pass");  // linked to Facebook (seed items.json)
        try {
            // A link to a place from the places server rather than from Parse.
            Intent place = new Intent(Intent.ACTION_VIEW, Uri.parse("tallevik://planner/stop?origin=google&type=google&objectId=oslo-opera"));
            StopDetailFragmentActivity detail = Robolectric.buildActivity(StopDetailFragmentActivity.class, place).setup().get();
            TestSupport.idleUntil(() -> text(detail, R.id.name).length() > 0);
            // The last shared content before sharing; later checks compare by identity to tell
            // whether a new share dialog appeared.
            ShareContent before = ShareDialog.getLastShown();
            String endpoint = System.getProperty("share.server");
            System.setProperty("share.server", endpoint + "/none");  // answers 404: no link is stored
            detail.findViewById(R.id.layout_shareToFacebook).performClick();
            // Waits until either a new share dialog shows or the error alert appears; assertSame
            // then requires that it was the error.
            TestSupport.idleUntil(() -> ShareDialog.getLastShown() != before || ShadowAlertDialog.getLatestAlertDialog() != null
                    && main.getString(R.string.action_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertSame(before, ShareDialog.getLastShown());
            // The working endpoint again, so the second share stores the link and shows the
            // dialog.
            System.setProperty("share.server", endpoint);
            detail.findViewById(R.id.layout_shareToFacebook).performClick();
            TestSupport.idleUntil(() -> ShareDialog.getLastShown() != before);
            ShareLinkContent shared = (ShareLinkContent) ShareDialog.getLastShown();
            // Fetches the stored record from the link server at the shared URL's path; the record
            // is JSON with an android_url field.
            String stored = new String(new java.net.URL(System.getProperty("share.server") + shared.getContentUrl().getPath())
                    .openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);

            // Opening that stored URL must bring the same stop back.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(new org.json.JSONObject(stored).getString("android_url")));
            StopDetailFragmentActivity opened = Robolectric.buildActivity(StopDetailFragmentActivity.class, link).setup().get();
            TestSupport.idleUntil(() -> text(opened, R.id.name).length() > 0);
            assertEquals("Oslo Opera House", text(opened, R.id.name));
        } finally {
            // Runs even when an assertion fails, so later tests never see this server's address.
            System.clearProperty("share.server");
            links.stop(0);
        }
    }
}
