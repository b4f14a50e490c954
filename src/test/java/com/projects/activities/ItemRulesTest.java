/*
 * Robolectric tests of the item rules, driven through the app's activities and the Database job
 * methods against a Parse backend. Most tests log in a user, start a job with a task from
 * ItemTestSupport.newTask, block on await, then check the result or the stored row. Tests that
 * create backend rows delete them in finally blocks so that reruns don't match stale rows.
 * Validation tests read the title of the latest alert, so each click must be checked before the
 * next one.
 */
package com.projects.activities;

import static com.projects.activities.ItemTestSupport.await;
import static com.projects.activities.ItemTestSupport.latestAlertTitle;
import static com.projects.activities.ItemTestSupport.newTask;
import static com.projects.activities.ItemTestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.db.Database;
import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.dto.OwnerDTO;
import com.dto.PhotoDTO;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;
import com.tallevik.mobile.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/** The rules the item jobs rest on: rating merge, favourite toggling, item field mapping, checked errors. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {

    @Before
    public void setUp() {
        // Shared preparation from ItemTestSupport runs before every test and is paired with
        // tearDown after it.
        ItemTestSupport.setUp();
    }

    @After
    public void tearDown() {
        ItemTestSupport.tearDown();
    }

    @Test
    public void ratingBatchesMergeIntoOneWeightedAverage() throws Exception {
        ItemDTO item = new ItemDTO();
        // An id with no stored reviews, so the screen's own rating load settles at a total of "0"
        // before the reflective merges below.
        item.setItem_id("no-such-item");
        item.setItem_title("Nothing");
        item.setItem_detail("Nothing at all");
        DetailItemActivity detail = Robolectric.buildActivity(DetailItemActivity.class,
                new Intent().putExtra(Database.WithinApp.item, item)).setup().get();
        TextView total = detail.findViewById(R.id.plan_total);
        RatingBar rating = detail.findViewById(R.id.plan_rating);
        // the item's own reviews: none, so no rating shows
        TestSupport.idleUntil(() -> "0".equals(total.getText().toString()));
        // The review block stays hidden while the review total is zero.
        assertEquals(View.GONE, detail.findViewById(R.id.reviewLayout).getVisibility());

        // updateRating is private and is reached by reflection with the signature (float average,
        // int count), so renaming it or changing its parameter types fails here only at run time.
        Method merge = DetailItemActivity.class.getDeclaredMethod("updateRating", float.class, int.class);
        merge.setAccessible(true);
        // The first batch lands on an empty total, so the bar shows the batch average of 4.5
        // unchanged.
        merge.invoke(detail, 4.5f, 2);
        assertEquals(4.5, rating.getRating(), 0.01);
        // A batch with zero reviews must leave the total at 2 and the review block visible.
        merge.invoke(detail, 0f, 0);
        assertEquals("2", total.getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reviewLayout).getVisibility());
        // Weighted merge: (4.5 × 2 + 3.0 × 6) / 8 = 27 / 8 = 3.375, and the total becomes 2 + 6 =
        // 8.
        merge.invoke(detail, 3.0f, 6);
        assertEquals("8", total.getText().toString());
        // The wide tolerance allows for the rating bar rounding to its step size.
        assertEquals(3.375, rating.getRating(), 0.1);
    }

    @Test
    public void favouriteTogglesAndCountsALikeOnlyOnce() throws Exception {
        ParseUser.logIn("bob", "bob-pass");
        HashMap<String, String> like = new HashMap<>();
        like.put("ownerOrigin", Database.WithinApp.facebook);
        // The like is made by the logged-in user, so the owner id is that user's object id.
        like.put("ownerId", ParseUser.getCurrentUser().getObjectId());
        // The nanoTime suffix gives an item id that no earlier like row can match.
        like.put("itemId", "item-" + System.nanoTime());
        try {
            // Three calls in a row toggle the like on, off and on again. The first flag follows
            // the new state, and the second is true only for the first like, so liking again does
            // not count twice.
            for (Pair<Boolean, Boolean> expected : List.of(Pair.create(true, true), Pair.create(false, false), Pair.create(true, false))) {
                TallevikAsyncTask<Pair<Boolean, Boolean>> task = newTask();
                Database.updateItemLike(task, like);
                assertEquals(expected, await(task));
            }
        } finally {
            // The loop ends with the item liked, so one ItemLike row is left to delete.
            ParseQuery.getQuery("ItemLike").whereEqualTo("itemId", like.get("itemId")).getFirst().delete();
        }
    }

    @Test
    public void itemFieldsMapToTheirColumnsAndAnUpdateKeepsTheItemsState() throws Exception {
        ParseUser user = ParseUser.logIn("alice", "alice-pass");
        ItemDTO item = new ItemDTO();
        // The nanoTime suffix makes the title unique, so the lookup by title below finds only this
        // item.
        item.setItem_title("Maple Chest " + System.nanoTime());
        item.setItem_detail("Three Drawers");
        item.setItem_price(80);
        item.setItem_condition(Database.WithinApp.NEW);
        item.setPriceGroup(2.0);
        item.setLat(59.9);
        item.setLng(10.7);
        item.setItem_category(new CategoryDTO("/", "Furniture", "/furniture", null));
        OwnerDTO owner = item.getOwnerDTO();
        owner.setOwnerName("Alice Hansen");
        owner.setOwnerPhoneNumber("+4791000001");
        owner.setOwnerOrigin("parse");
        owner.setOwnerId(user.getObjectId());
        TallevikAsyncTask<ItemDTO> created = newTask();
        Database.createItem(item, created);
        await(created);
        // The raw row is read back so that column names and stored forms are checked, not the DTO.
        ParseObject saved = ParseQuery.getQuery("Item").whereEqualTo("title", item.getItem_title()).getFirst();
        try {
            assertEquals(80.0, saved.getDouble("price"), 0);
            assertEquals("New", saved.getString("condition"));
            assertEquals("/furniture", saved.getString("item_category_path"));
            // Keywords are the title, detail and category name, lowercased and joined by spaces,
            // for example "maple chest 42 three drawers furniture".
            assertEquals(item.getItem_title().toLowerCase() + " three drawers furniture", saved.getString("keywords"));
            assertEquals(59.9, saved.getParseGeoPoint("gps").getLatitude(), 1e-9);
            assertEquals("+4791000001", saved.getString("ownerPhoneNumber"));
            assertEquals("parse", saved.getString("ownerOrigin"));
            assertEquals(user.getObjectId(), saved.getString("ownerId"));
            assertEquals("Alice Hansen", saved.getString("ownerName"));
            // The owner id was set to the logged-in user's id, so parseUserId and ownerId hold the
            // same value here.
            assertEquals(user.getObjectId(), saved.getString("parseUserId"));
            assertEquals("Three Drawers", saved.getString("detail"));
            // A newly created item starts active, available and in the normal group.
            assertEquals("active", saved.getString("phase"));
            assertEquals("available", saved.getString("status"));
            assertEquals("normal", saved.getString("group"));
            assertEquals(2.0, saved.getDouble("priceGroup"), 0);
            assertTrue(saved.getList("imageFiles").isEmpty());

            // an unpublished, featured item keeps both when edited; a kept photo stays, an added one is uploaded
            ParseFile kept = new ParseFile("kept.png", Files.readAllBytes(Paths.get(ItemTestSupport.PHOTO)));
            // The file is saved first so that it has a URL the KEEP photo can point to.
            kept.save();
            saved.put("imageFiles", List.of(kept));
            // Changing the row directly makes the item unpublished and featured before the edit.
            saved.put("phase", "inactive");
            saved.put("group", "featured");
            saved.save();
            ItemDTO edited = ItemTestSupport.itemDto(saved.getObjectId());
            // Only the condition changes; the USED constant is expected back as "Used".
            edited.setItem_condition(Database.WithinApp.USED);
            File added = File.createTempFile("added", ".png");
            Files.copy(Paths.get(ItemTestSupport.PHOTO), added.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Photos are tagged by action: KEEP refers to the stored file by URL, and ADD refers
            // to a local file URI that the update has to upload.
            edited.setItem_photos(new java.util.ArrayList<>(List.of(new PhotoDTO(null, kept.getUrl(), "KEEP"),
                    new PhotoDTO(android.net.Uri.fromFile(added), added.getPath(), "ADD"))));
            TallevikAsyncTask<ItemDTO> updated = newTask();
            Database.updateItem(edited, updated);
            ItemDTO result = await(updated);
            assertEquals("inactive", result.getItem_phase());
            assertEquals("featured", result.getItem_featured());
            assertEquals("Used", result.getItem_condition());
            assertEquals(2, result.getItem_photos().size());
            // The kept photo keeps its URL and stays first, ahead of the added one.
            assertEquals(kept.getUrl(), result.getItem_photos().get(0).getUrl());
        } finally {
            // The row is deleted even when an assertion above fails.
            saved.delete();
        }
    }

    @Test
    public void screensRefuseWhatTheyCheck() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        // With external storage unmounted, the photo slot's action cannot run and reports
        // action_error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        NewItemActivity newItem = Robolectric.buildActivity(NewItemActivity.class).setup().get();
        newItem.findViewById(R.id.scrollerPhotos).findViewWithTag(9911).performClick();
        assertEquals(string(R.string.action_error), latestAlertTitle());
        View send = newItem.findViewById(R.id.btnSend);
        // Send checks category, name, price and description in that order, and each click reports
        // only the first check that fails.
        send.performClick();
        assertEquals(string(R.string.category_selection_error), latestAlertTitle());
        newItem.findViewById(R.id.linearCategory).performClick();
        // Clicking the category row starts a picker for a result; feeding back a category clears
        // the first check.
        IntentForResult picker = shadowOf(newItem).getNextStartedActivityForResult();
        shadowOf(newItem).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("category", new CategoryDTO("/", "Furniture", "/furniture", null)));
        send.performClick();
        assertEquals(string(R.string.error_title_item_name), latestAlertTitle());
        ((EditText) newItem.findViewById(R.id.txtItemName)).setText("Cupboard");
        send.performClick();
        assertEquals(string(R.string.error_title_price), latestAlertTitle());
        ((EditText) newItem.findViewById(R.id.txtItemPrice)).setText("10");
        send.performClick();
        assertEquals(string(R.string.error_title_desc), latestAlertTitle());
        // Failed checks keep the screen open.
        assertFalse(newItem.isFinishing());
        // the description holds at most 500 characters, and the label counts the edit just made
        EditText desc = newItem.findViewById(R.id.txtItemDesc);
        // 495 of the 500 allowed characters leave 5, and the label already counts this edit.
        desc.getText().append("a".repeat(495));
        assertEquals("5 " + string(R.string.chars_left), ((TextView) newItem.findViewById(R.id.tvMaxCharCount)).getText().toString());
        desc.getText().append("b".repeat(10));
        // Appending 10 more would exceed 500, and the length stays at 495, so the whole append is
        // refused rather than cut to fit.
        assertEquals(495, desc.length());

        Intent reviewIntent = new Intent().putExtra(Database.WithinApp.owner, new OwnerDTO()).putExtra(Database.WithinApp.itemId, "x");
        NewReviewActivity review = Robolectric.buildActivity(NewReviewActivity.class, reviewIntent).setup().get();
        ((EditText) review.findViewById(R.id.txtReview)).setText("   ");
        shadowOf(review).clickMenuItem(R.id.menuPostReview);
        assertEquals(string(R.string.empty_error), latestAlertTitle());
        assertFalse(review.isFinishing());

        HashMap<String, String> unknown = new HashMap<>();
        // The same unknown id is set under both the objectId and the itemId keys.
        unknown.put(Database.WithinApp.objectId, "noSuchItem");
        // an update, publish or sale of an item that isn't found changes nothing
        unknown.put(Database.WithinApp.itemId, "noSuchItem");
        unknown.put(Database.WithinApp.phase, Database.WithinApp.inactive);
        ItemDTO missing = new ItemDTO();
        missing.setItem_id("noSuchItem");
        // The update, publish and sale tasks are not awaited; only the delete result is checked.
        Database.updateItem(missing, newTask());
        Database.publishItem(newTask(), unknown);
        Database.markAsSold(newTask(), unknown);
        TallevikAsyncTask<Boolean> deleted = newTask();
        Database.deleteItem(unknown, deleted);
        // Deleting a missing item reports false.
        assertFalse(await(deleted));
        // About one second of idling (1,000,000,000 ns) lets the unawaited jobs finish before
        // tearDown runs.
        long settled = System.nanoTime() + 1_000_000_000L;
        TestSupport.idleUntil(() -> System.nanoTime() > settled);
    }
}
