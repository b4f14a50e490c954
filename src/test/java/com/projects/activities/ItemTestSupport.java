/*
 * Static helpers that the item tests call. setUp grants permissions, points Parse at the server
 * named by the parse.server property with retries switched off, and feeds one fixed GPS fix to the
 * shadow LocationManager. It then builds the LocationService that MainActivity keeps in a static
 * field. tearDown logs out and drops the Parse state, so the two bracket each test. newItem saves
 * an item owned by the current user, so a login must come first. The Database readers run through
 * a TallevikAsyncTask from newTask and are awaited with await, which runs the main looper until
 * the task finishes.
 */
package com.projects.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.db.Database;
import com.dto.ItemDTO;
import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.TestSupport;
import com.tallevik.util.LocationService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Parse, the location and the items that the item tests start from (on the seeded backend). */
final class ItemTestSupport {
    /**
     * A path relative to the test run's working directory; newItem reads the whole file, so a run
     * started elsewhere throws an I/O exception.
     */
    static final String PHOTO = "backend/seed/files/directory-item.png";

    /**
     * Only static helpers live here, so the constructor is private.
     */
    private ItemTestSupport() {
    }

    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before anything under test runs that could check them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // maxRetries(0) makes a failed request fail at once rather than be retried, so an
        // unreachable server shows up quickly as an error; the default address applies when
        // parse.server is unset.
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId("testAppId")
                .server(System.getProperty("parse.server", "http://127.0.0.1:1337/parse/")).maxRetries(0).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        // Without this the fix would carry time 0, the epoch.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on before the fix is simulated on it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        // MainActivity's static fields are set directly, so code that reads them works without
        // launching the activity; the LocationService is made after the fix is in place.
        MainActivity.context = app;
        MainActivity.locationService = new LocationService(app);
    }

    static void tearDown() {
        // Logged out first, so the next test starts with no current user.
        ParseUser.logOut();
        ParseTestHelper.destroy();
    }

    /** A furniture item of the logged-in user (so the directory's own lists and searches don't see it). */
    static ParseObject newItem(String title, boolean withPhoto) throws Exception {
        // Null when nobody is logged in, and then the owner reads below throw
        // NullPointerException.
        ParseUser owner = ParseUser.getCurrentUser();
        ParseObject item = new ParseObject("Item");
        item.put("title", title);
        item.put("detail", "Made for a test");
        item.put("price", 25.0);
        item.put("priceGroup", 1);
        item.put("condition", "Used");
        item.put("gps", new ParseGeoPoint(59.92, 10.76));
        item.put("phase", "active");
        item.put("status", "available");
        item.put("group", "featured");
        item.put("item_category_path", "/furniture");
        item.put("ownerOrigin", "parse");
        // The owner id and parseUserId both get the current user's object id.
        item.put("ownerId", owner.getObjectId());
        item.put("ownerName", owner.getString("name"));
        item.put("ownerPhoneNumber", owner.getString("phoneNumber"));
        item.put("parseUserId", owner.getObjectId());
        if (withPhoto) {
            // The photo file is saved on its own first, then attached as a one-element list.
            ParseFile photo = new ParseFile("photo.png", Files.readAllBytes(Paths.get(PHOTO)));
            photo.save();
            item.put("imageFiles", Arrays.asList(photo));
        }
        // A blocking save, so the returned object already has its objectId.
        item.save();
        return item;
    }

    static ItemDTO itemDto(String itemId) throws Exception {
        TallevikAsyncTask<ItemDTO> task = newTask();
        HashMap<String, String> parameters = new HashMap<>();
        // The only parameter is the item id, under the Database.WithinApp.itemId key.
        parameters.put(Database.WithinApp.itemId, itemId);
        Database.getItem(task, parameters);
        return await(task);
    }

    static <T> TallevikAsyncTask<T> newTask() {
        // The task gets a null context and an empty listener subclass; the result is read from the
        // task itself once it finishes.
        TallevikAsyncTask<T> task = new TallevikAsyncTask<T>(null);
        task.setCallback(new OnAsyncTaskListenerImp<T>() {
        });
        return task;
    }

    static <T> T await(TallevikAsyncTask<T> task) throws Exception {
        // Polls the task status while the main looper runs, and fails after the idleUntil limit;
        // getObject is read only after the status is FINISHED.
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task.getObject();
    }

    static List<ItemDTO> homeItems() throws Exception {
        TallevikAsyncTask<List<ItemDTO>> task = newTask();
        // An empty parameter map, unlike itemDto, which passes an item id.
        Database.getItems(task, new HashMap<String, String>());
        return await(task);
    }

    static String latestAlertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog has been shown; a dialog with a null title gives the
        // text "null", because String.valueOf is applied.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Fills the local categories from Parse, as MainActivity does at its start. */
    static void syncCategories(android.app.Activity activity) throws Exception {
        com.db.Queries queries = com.db.Queries.getInstance(activity);
        queries.syncCategories(activity);
        // Waits until the furniture category, which newItem files items under, exists in the local
        // store.
        TestSupport.idleUntil(() -> queries.getCategoryByCategoryId("/furniture") != null);
    }

    static void confirmAlert() {
        // Throws NullPointerException if no alert dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String string(int res) {
        // Resolves a string resource through the test application.
        return RuntimeEnvironment.getApplication().getString(res);
    }
}
