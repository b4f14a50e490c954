/*
 * Robolectric tests that drive MainActivity through its menu items and check what the planner
 * shows and what it stores in the Parse backend. Each test starts from a freshly set up
 * MainActivity with a signed-in user, and tearDown signs out and destroys the Parse test helper.
 * The helpers chain: openCity reaches a city's plans, openFirstPlan opens a plan from the list on
 * screen, next builds whichever activity the previous step launched, and storedDays reads what the
 * backend kept. Plans are read back through the static PlannerActivity.planDTO, which each opened
 * planner sets. Every asynchronous step is followed by TestSupport.idleUntil with the state it
 * must reach.
 */
package com.tallevik.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.etsy.android.grid.StaggeredGridView;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.TestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The planner's jobs as MainActivity opens them ("Plan a trip", "My plans"), against the Parse backend and its seed. */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {
    /**
     * Kept so the last test can pause and resume MainActivity to make it reload.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so it already holds during MainActivity's first
        // lifecycle calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Drops launches made during setup, so next() and getNextStartedActivity only see
        // activities started by a test's own steps.
        shadowOf(main).clearNextStartedActivities();
        // Signs in after setup, so each test starts as the seeded user.
        ParseUser.logIn("kari", "kari-pass");
    }

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestHelper.destroy();
    }

    /**
     * Builds the activity that `from` last started, through its full lifecycle and with that
     * intent. If nothing was started, the intent is null and the call fails before the assert.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens "Plan a trip" and picks the city of the grid's given row: its plans show. */
    private void openCity(int row) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuPlanTrip);
        // Waits until the grid exists and its adapter holds three entries.
        TestSupport.idleUntil(() -> main.findViewById(R.id.grid_view) != null && ((StaggeredGridView) main.findViewById(R.id.grid_view)).getCount() == 3);
        StaggeredGridView grid = main.findViewById(R.id.grid_view);
        // Builds a fresh row view from the adapter instead of using an on-screen child, so the row
        // need not be laid out. A click on its profileImage picks the city.
        grid.getAdapter().getView(row, null, grid).findViewById(R.id.profileImage).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.btnCreatePlan) != null);
    }

    /** Opens the first plan of the list on screen once it is (re)loaded. */
    private PlannerActivity openFirstPlan(ListAdapter loaded) throws Exception {
        TestSupport.idleUntil(() -> main.findViewById(R.id.listView) != null);
        ListView list = main.findViewById(R.id.listView);
        // `loaded` is the adapter seen before. Requiring a different instance makes this wait for
        // a reload; null accepts the first adapter that has rows.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter() != loaded && list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return next(main, PlannerActivity.class);
    }

    private static JSONArray storedDays(String planId) throws Exception {
        // The days as the backend stored them in the plan's detail JSON, not the in-memory copy.
        return ParseQuery.getQuery("Plan").get(planId).getJSONObject("detail").getJSONArray("days");
    }

    private static List<String> stopNames(PlanDTO plan) {
        List<String> names = new ArrayList<>();
        // Reads only day 0; a plan with no days throws here.
        for (StopDTO stop : plan.getDays().get(0).getStops()) names.add(stop.getName());
        return names;
    }

    @Test
    public void destinationsAreBrowsedSearchedAndFoundNearby() throws Exception {
        openCity(0);
        assertEquals("Paris", main.getTitle().toString());
        main.onBackPressed();
        // Runs the back navigation's pending main-thread work before the search menu is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The search entry of the fragment's options menu shows the search box.
        Menu menu = new PopupMenu(main, null).getMenu();
        // The fragment inflates its items into a standalone PopupMenu, since the test has no menu
        // of its own to pass.
        main.getSupportFragmentManager().findFragmentById(R.id.frame_container).onCreateOptionsMenu(menu, main.getMenuInflater());
        menu.performIdentifierAction(R.id.menuSearch, 0);
        AutoCompleteTextView search = main.findViewById(com.tallevik.util.R.id.text_search);
        search.setText("berg");
        // Moves main-looper time on by one second, so search work posted with a delay of up to a
        // second runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> search.getAdapter().getCount() == 1);
        ListView dropdown = new ListView(main);
        dropdown.setAdapter(search.getAdapter());
        // A ListView holding the suggestions adapter stands in for the popup's list as the parent
        // of the clicked row 0.
        search.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
        PlanDTO plan = (PlanDTO) shadowOf(main).getNextStartedActivity().getSerializableExtra("plan");
        assertEquals("Trip to Bergen", plan.getName());
        search.setText("atlantis");  // no match: no suggestions left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> search.getAdapter().getCount() == 0);

        // Fine location is granted only now, so the steps above ran without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.2);
        here.setLongitude(5.9);
        here.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        main.findViewById(R.id.linear_explore_nearby).performClick();
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        plan = (PlanDTO) shadowOf(main).getNextStartedActivity().getSerializableExtra("plan");
        assertEquals("Explore Bergen", plan.getName());
        // The plan carries the simulated latitude (60.2, to within 1e-9) rather than a stored city
        // position.
        assertEquals(60.2, plan.getCityGps().getLatitude(), 1e-9);
    }

    @Test
    public void aPullAfterThePlansListIsGoneLoadsNothing() throws Exception {
        openCity(0);
        // Reads SwipeRefreshLayout's private listener, since the layout has no getter for it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = main.getSwipeRefreshLayout();
        // Holds while the plans list is shown: the listener is not the activity itself.
        assertNotSame(main, listener.get(swipe));  // the plans list reloads on a pull
        // Leaving for "About us" removes the plans list, so the pull below reaches a listener
        // whose list is gone.
        shadowOf(main).clickMenuItem(R.id.menuAboutUs);
        shadowOf(Looper.getMainLooper()).idle();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aCreatedPlanKeepsItsAddedDayAndNewDescriptionWhenReopened() throws Exception {
        openCity(2);
        main.findViewById(R.id.btnCreatePlan).performClick();
        CreatePlannerFragmentActivity create = next(main, CreatePlannerFragmentActivity.class);
        ((EditText) create.findViewById(R.id.edit_name)).setText("Bergen weekend");
        create.findViewById(R.id.btnSave).performClick();
        TestSupport.idleUntil(create::isFinishing);

        PlannerActivity planner = next(create, PlannerActivity.class);
        String id = PlannerActivity.planDTO.getObjectId();
        // Pages are one more than days: a new plan with 1 day has 2 pages. Adding a day gives 3
        // pages and 3 tabs, and 2 stored days.
        assertEquals(2, planner.getAdapter().getCount());
        planner.getTabs().getTouchables().get(0).performClick();
        assertEquals(3, planner.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) planner.getTabs().getChildAt(0)).getChildCount());
        TestSupport.idleUntil(() -> storedDays(id).length() == 2);

        planner.getToolbar().performClick();
        EditPlannerActivity edit = next(planner, EditPlannerActivity.class);
        ((EditText) edit.findViewById(R.id.edit_description)).setText("Fjords and fish");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.idleUntil(edit::isFinishing);
        // Closes this planner so the one opened from "My plans" is a fresh instance.
        planner.finish();

        shadowOf(main).clickMenuItem(R.id.menuMyPlans);
        PlannerActivity reopened = openFirstPlan(null);
        // The newly created plan is expected first in "My plans".
        assertEquals(id, PlannerActivity.planDTO.getObjectId());
        assertEquals("Bergen weekend", reopened.getToolbar().getTitle().toString());
        assertEquals("Fjords and fish", PlannerActivity.planDTO.getDescription());
        assertEquals(3, reopened.getAdapter().getCount());
    }

    @Test
    public void reorderedStopsAndADeletedDayHoldWhenThePlanIsReopened() throws Exception {
        openCity(0);
        PlannerActivity planner = openFirstPlan(null);
        PlanDTO plan = PlannerActivity.planDTO;
        List<String> names = stopNames(plan);
        int days = plan.getDays().size();

        // The day's stops as its page lists them; drag the first one by its handle below the second.
        View page = planner.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.planner_tab_universal_pager + ":1").getView();
        ListView stops = page.findViewById(R.id.dynamic_listview);
        // Checks that the list's row order matches the plan's stop order before the drag.
        assertEquals(names.get(1), ((TextView) stops.getChildAt(1).findViewById(R.id.stop_name)).getText().toString());
        View row = stops.getChildAt(0);
        View handle = row.findViewById(R.id.profileImage);
        // Centre of the handle in list coordinates: the row's top plus the handle's offset within
        // the row. x assumes the row starts at the list's left edge.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stops.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Each move goes a quarter row further, minus 15 px. With 100 px rows that is y+10,
            // y+35 and so on up to y+185.
            stops.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 4f - 15, 0));
        }
        // Releases 1.5 rows down, between the second and third rows, so the first stop lands after
        // the second.
        stops.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 1.5f * row.getHeight(), 0));
        List<String> reordered = new ArrayList<>(names);
        reordered.set(0, names.get(1));
        reordered.set(1, names.get(0));
        // `plan` is the same PlanDTO read before the drag, and it changes at once. Only the
        // backend write below needs a wait.
        assertEquals(reordered, stopNames(plan));
        // Waits until the backend's day 0 also starts with the former second stop.
        TestSupport.idleUntil(() -> storedDays(plan.getObjectId()).getJSONObject(0).getJSONArray("stops").getJSONObject(0).getString("name").equals(names.get(1)));

        // Page `days` is the last day; with 3 days it is page 3.
        planner.getPager().setCurrentItem(days);
        planner.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.planner_tab_universal_pager + ":" + days)
                .getView().findViewById(R.id.btnDeleteDay).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the day takes the page count from days + 1 down to days.
        TestSupport.idleUntil(() -> planner.getAdapter().getCount() == days);
        planner.finish();

        ListAdapter loaded = ((ListView) main.findViewById(R.id.listView)).getAdapter();
        // The resume is expected to load a new adapter, which openFirstPlan tells apart from
        // `loaded`.
        controller.pause().resume();
        openFirstPlan(loaded);
        // A fresh load shows the deletion and the new stop order were both stored.
        assertEquals(days - 1, PlannerActivity.planDTO.getDays().size());
        assertEquals(reordered, stopNames(PlannerActivity.planDTO));
    }
}
