/*
 * Robolectric tests run com.db.Database's searches and category lists against a Parse server, and
 * check the device-local Queries store. Each Database call gets a task from newTask, built on the
 * activity that setUp creates. await then idles until the task's status is FINISHED and reads its
 * result. titles cuts every result list down to the known seeded titles, so order assertions hold
 * even when other tests have stored extra items on the same server. setUp must initialise Parse
 * before any call, and tearDown undoes it after each test.
 */
package com.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.parse.Parse;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTestHelper;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the directory's lists rest on: the search query, the item conversion, the local store. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryStoreTest {
    /**
     * Built fresh by setUp for each test; it is the context for Parse, for every task and for the
     * Queries store.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle to the resumed state, so it can serve
        // as a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parse watches connectivity (and so can be destroyed) only with this permission
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The server address comes from the parse.server system property, with a local Parse
        // server as the fallback when the property is unset.
        Parse.initialize(new Parse.Configuration.Builder(activity).applicationId("testAppId")
                .server(System.getProperty("parse.server", "http://127.0.0.1:1337/parse/")).build());
    }

    @After
    public void tearDown() {
        // Pairs with Parse.initialize in setUp, so each test starts with Parse set up once.
        ParseTestHelper.destroy();
    }

    /** The items of backend/seed/directory.json and this test's own: other tests may add items of their own. */
    public static final List<String> SEEDED = List.of("iPhone 8", "Samsung Galaxy S9", "Dell XPS 13",
            "Oak dining table", "Office chair", "Volvo V70", "Nokia 3310 phone", "Bike");

    /**
     * Collects titles in result order, then drops those not in SEEDED; retainAll keeps order and
     * duplicates. For example, results [Bike, X, Volvo V70], where X was stored by another test,
     * become [Bike, Volvo V70].
     */
    public static List<String> titles(List<ItemDTO> items) {
        List<String> titles = new ArrayList<>();
        for (ItemDTO item : items) {
            titles.add(item.getItem_title());
        }
        // Filtering after collecting means only the order among known items is compared; a seeded
        // item missing from the results still fails the equality.
        titles.retainAll(SEEDED);
        return titles;
    }

    /**
     * Runs one search on a new task and returns only once it has finished; criteria keys are
     * Database.WithinApp constants.
     */
    private List<ItemDTO> search(Map<String, String> criteria) throws Exception {
        TallevikAsyncTask<List<ItemDTO>> task = newTask();
        Database.getItemsBySearchCriteria(task, criteria);
        return await(task);
    }

    /**
     * The callback is an OnAsyncTaskListenerImp subclass that overrides nothing; results are read
     * through getObject after await, not through the callback.
     */
    private <T> TallevikAsyncTask<T> newTask() {
        TallevikAsyncTask<T> task = new TallevikAsyncTask<T>(activity);
        task.setCallback(new OnAsyncTaskListenerImp<T>() {});
        return task;
    }

    private <T> T await(final TallevikAsyncTask<T> task) throws Exception {
        // Waits until the AsyncTask status reaches FINISHED, so getObject is never read while the
        // task is still running.
        TestSupport.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return task.getObject();
    }

    /**
     * Four searches check that each criterion narrows the results and that orderedBy fixes their
     * order.
     */
    @Test
    public void searchFiltersActiveItemsByEachCriterionInTheAskedOrder() throws Exception {
        Map<String, String> criteria = new HashMap<>();
        // Keywords match regardless of case: PHONE finds both seeded phones. Nokia 3310 phone also
        // holds the word but is expected to be absent. With the 100 to 400 range and
        // priceLowToHigh, Samsung Galaxy S9 comes first.
        criteria.put(Database.WithinApp.keywords, "PHONE");
        criteria.put(Database.WithinApp.priceLowerLimit, "100");
        criteria.put(Database.WithinApp.priceUpperLimit, "400");
        criteria.put(Database.WithinApp.orderedBy, Database.WithinApp.priceLowToHigh);
        List<ItemDTO> phones = search(criteria);
        assertEquals(List.of("Samsung Galaxy S9", "iPhone 8"), titles(phones));
        assertTrue(phones.get(1).getItem_photos().get(0).getUrl().endsWith("_directory-item.png"));

        criteria.clear();
        // Ordering by title follows character codes: 'S' (83) sorts before 'i' (105), so Samsung
        // Galaxy S9 precedes iPhone 8.
        criteria.put(Database.WithinApp.category, "/electronics");
        criteria.put(Database.WithinApp.priceGroup, "$$");
        criteria.put(Database.WithinApp.orderedBy, Database.WithinApp.title);
        assertEquals(List.of("Samsung Galaxy S9", "iPhone 8"), titles(search(criteria)));

        criteria.clear();
        // A nearby search takes the owner, isNearBy "true", a point and a 25 km radius, ordered
        // highest price first. Each result carries its distance from the point, and the first must
        // lie between 1 and 5.
        criteria.put(Database.WithinApp.ownerName, "Bob Berg");
        criteria.put(Database.WithinApp.isNearBy, "true");
        criteria.put(Database.WithinApp.lat, "59.9139");
        criteria.put(Database.WithinApp.lng, "10.7522");
        criteria.put(Database.WithinApp.withinKilometers, "25");
        criteria.put(Database.WithinApp.orderedBy, Database.WithinApp.priceHighToLow);
        List<ItemDTO> near = search(criteria);
        assertEquals(List.of("Samsung Galaxy S9", "Oak dining table"), titles(near));
        assertTrue(near.get(0).getDistance() > 1 && near.get(0).getDistance() < 5);

        // the words are searched as typed, signs included
        criteria.clear();
        // Plus signs and parentheses must not break the query: the search still completes and
        // returns an empty list.
        criteria.put(Database.WithinApp.keywords, "c++");
        criteria.put(Database.WithinApp.ownerName, "Bob (Oslo)");
        assertEquals(List.of(), titles(search(criteria)));
    }

    /**
     * Saves a fresh Item holding every field getItem converts, reads it back by objectId, then
     * lists categories while it exists. The finally block deletes it, so later tests see only
     * seeded items.
     */
    @Test
    public void itemConversionAndCategoryListing() throws Exception {
        ParseObject object = new ParseObject("Item");
        object.put("title", "Bike");
        object.put("price", 120.5);
        object.put("priceGroup", 2);
        object.put("gps", new ParseGeoPoint(59.9, 10.7));
        object.put("phase", "active");
        object.put("group", "featured");
        object.put("item_category_path", "/vehicles");
        object.put("ownerName", "Carl");
        object.put("parseUserId", "ownerCarl");
        // place is stored as a JSON string; the conversion parses it into the PlaceDTO whose
        // placeId is checked below.
        object.put("place", "{\"placeOrigin\":\"google\",\"placeId\":\"pid-1\"}");
        object.save();
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put(Database.WithinApp.itemId, object.getObjectId());
            TallevikAsyncTask<ItemDTO> task = newTask();
            Database.getItem(task, parameters);
            ItemDTO item = await(task);
            assertEquals("Bike", item.getItem_title());
            assertEquals(120.5, item.getItem_price(), 0);
            assertEquals(2, item.getPriceGroup().intValue());
            assertEquals(59.9, item.getLat(), 1e-9);
            assertEquals("/vehicles", item.getItem_category().getCategory_id());
            assertEquals("Carl", item.getOwnerDTO().getOwnerName());
            assertEquals("ownerCarl", item.getOwnerDTO().getParseUserId());
            assertEquals("pid-1", item.getPlaceDTO().getPlaceId());
            // No photos were put on the object, so the photo list comes back empty, not null.
            assertTrue(item.getItem_photos().isEmpty());

            // a category lists the active items of its own path and below, newest first
            parameters.put(Database.WithinApp.category, "/vehicles");
            TallevikAsyncTask<List<ItemDTO>> listTask = newTask();
            Database.getItemsForCategory(listTask, parameters);
            assertEquals(List.of("Bike", "Volvo V70"), titles(await(listTask)));
            parameters.put(Database.WithinApp.category, "/electronics");
            listTask = newTask();
            Database.getItemsForCategory(listTask, parameters);
            assertEquals(List.of("Dell XPS 13", "Samsung Galaxy S9", "iPhone 8"), titles(await(listTask)));
            // ordered by distance: nearest first, also where two differ by less than a kilometre
            parameters.put(Database.WithinApp.lat, "59.915");
            parameters.put(Database.WithinApp.lng, "10.75");
            // Adding a point and orderedBy distance to the same parameters switches the list from
            // newest first to nearest the point first.
            parameters.put(Database.WithinApp.orderedBy, Database.WithinApp.distance);
            listTask = newTask();
            Database.getItemsForCategory(listTask, parameters);
            assertEquals(List.of("iPhone 8", "Dell XPS 13", "Samsung Galaxy S9"), titles(await(listTask)));
        } finally {
            // Runs even when an assertion fails, so the extra item never stays on the server.
            object.delete();
        }
    }

    /**
     * syncCategories fills the local store asynchronously, hence the idleUntil on the root list
     * before reading it.
     */
    @Test
    public void localStoreKeepsCategoriesFavouritesAndItems() throws Exception {
        Queries queries = Queries.getInstance(activity);
        queries.syncCategories(activity);
        TestSupport.idleUntil(() -> !queries.getCategoriesByPID("/").isEmpty());
        List<String> roots = new ArrayList<>();
        for (CategoryDTO category : queries.getCategoriesByPID("/")) {
            roots.add(category.getCategory());
        }
        // The root categories, whose parent id is "/", come back in name order.
        assertEquals(List.of("Electronics", "Furniture", "Vehicles"), roots);
        assertEquals(2, queries.getCategoriesByPID("/electronics").size());
        assertEquals("Phones", queries.getCategoryByCategoryId("/electronics/phones").getCategory());
        // An unknown category id gives null rather than an exception.
        assertNull(queries.getCategoryByCategoryId("/nothing"));

        // Adding the same favourite twice is accepted, and a single delete leaves none behind.
        queries.addFavourite("item1");
        queries.addFavourite("item1");
        assertNotNull(queries.getFavoriteByItemId("item1"));
        queries.deleteFavorite("item1");
        assertNull(queries.getFavoriteByItemId("item1"));

        ItemDTO featured = new ItemDTO();
        featured.setItem_id("item2");
        featured.setItem_featured(Database.FEATURED);
        PhotoDTO photo = new PhotoDTO(null, "http://127.0.0.1/photo.png", "KEEP");
        featured.getItem_photos().add(photo);
        ItemDTO normal = new ItemDTO();
        normal.setItem_id("item3");
        queries.insertItem(featured);
        queries.insertItem(normal);
        // Only the item set to Database.FEATURED counts as featured.
        assertEquals(1, queries.getItemDTOsFeatured().size());
        assertEquals("http://127.0.0.1/photo.png", queries.getPhotoByItemId("item2").getUrl());
        // An item inserted without photos has no photo to return, so the lookup gives null.
        assertNull(queries.getPhotoByItemId("item3"));
        // Emptying the items table leaves no featured items.
        queries.deleteTable("items");
        assertTrue(queries.getItemDTOsFeatured().isEmpty());
    }
}
