/*
 * Launches MainActivity against the backend and waits until start-up has copied the root
 * categories into the local store. It then checks the first activity started and the home
 * fragment. Each menu id is clicked in insertion order. A click either starts an activity, read
 * from the shadow's started-activity queue, or swaps the fragment in frame_container, which shown
 * reads once pending transactions have run. setUp and tearDown both reset the SDK, so each run
 * launches it anew.
 */
package com.tallevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.db.Queries;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SdkTestSupport;
import com.parse.ParseTestHelper;
import com.projects.activities.LoginActivityModule;
import com.projects.fragments.AboutUsFragment;
import com.projects.fragments.CategoryFragment;
import com.projects.fragments.ContentFragment;
import com.projects.fragments.FavoriteFragment;
import com.projects.fragments.FeaturedFragment;
import com.projects.fragments.SearchItemFragment;
import com.tallevik.planner.ChooseDestinationFragment;
import com.tallevik.planner.MyPlansFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The app's start against the backend, and the screen each menu (and drawer) entry opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();  // the SDK launches once a process: let MainActivity launch it here
        // Only the network-state permission is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() throws Exception {
        ParseTestHelper.destroy();
        SdkTestSupport.reset();
    }

    @Test
    public void startsWithHomeAndTheSdkAndEachMenuEntryOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start-up: the categories come from Parse into the local store, the SDK asks for screen capture
        TestSupport.idleUntil(() -> !Queries.getInstance(main).getCategoriesByPID("/").isEmpty());
        // getNextStartedActivity takes this intent off the queue, so the menu loop below starts
        // with an empty queue.
        assertEquals(RequestPermissionsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ContentFragment.class, shown(main));

        // A LinkedHashMap keeps the clicks in insertion order, so the home entry comes just before
        // the trip planner, and the drawer check below runs from the destinations screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.menuCategories, CategoryFragment.class);
        screens.put(R.id.menuFeatured, FeaturedFragment.class);
        screens.put(R.id.menuStarred, FavoriteFragment.class);
        screens.put(R.id.menuSearch, SearchItemFragment.class);
        screens.put(R.id.menuProfile, LoginActivityModule.class);  // nobody is logged in
        screens.put(R.id.menuAboutUs, AboutUsFragment.class);
        screens.put(R.id.menuMyItems, LoginActivityModule.class);  // nor here
        screens.put(R.id.menuMyPlans, MyPlansFragment.class);
        screens.put(R.id.menuHome, ContentFragment.class);
        screens.put(R.id.menuPlanTrip, ChooseDestinationFragment.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            shadowOf(main).clickMenuItem(screen.getKey());
            Intent started = shadowOf(main).getNextStartedActivity();
            // Each pass takes at most one intent off the queue; with no intent, the fragment now
            // in the frame decides which screen opened.
            Class<?> opened = started != null ? Class.forName(started.getComponent().getClassName()) : shown(main);
            assertEquals(screen.getValue(), opened);
        }
        // the destinations screen puts its own search in place of the menu: the drawer still leads home
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menuHome, 0);
        assertEquals(ContentFragment.class, shown(main));
    }

    private static Class<?> shown(MainActivity main) {
        // Runs pending fragment transactions, so the click's replacement is in place; an empty
        // frame would make getClass throw NullPointerException.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass();
    }
}
