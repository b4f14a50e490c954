/*
 * Drives the item screens end to end under Robolectric against a Parse backend seeded with users
 * and items, with ItemTestSupport handling shared setup, teardown, item creation and lookups. Each
 * test logs in a seeded account, builds the screen it needs from an intent and steps into child
 * screens: it takes the recorded start request, builds that activity, then hands its result back
 * with returnResult. Where the parent is kept, its ActivityController is paused before the child
 * is built and resumed after, as Android would do. Titles carry System.nanoTime so runs against
 * one backend do not collide, objects a test creates are deleted in finally blocks even when an
 * assertion fails, and asynchronous loads are awaited with TestSupport.idleUntil.
 */
package com.projects.activities;

import static com.projects.activities.ItemTestSupport.homeItems;
import static com.projects.activities.ItemTestSupport.itemDto;
import static com.projects.activities.ItemTestSupport.latestAlertTitle;
import static com.projects.activities.ItemTestSupport.newItem;
import static com.projects.activities.ItemTestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.db.Database;
import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tallevik.mobile.R;
import com.tallevik.mobile.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The item jobs through their screens, against the seeded Parse backend. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    @Before
    public void setUp() {
        ItemTestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Undoes ItemTestSupport.setUp after every test, whether or not it passed.
        ItemTestSupport.tearDown();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list instead of failing, so this can sit inside
        // idleUntil conditions before the list has loaded; rows are inflated through the adapter,
        // so rows off screen count too.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(List<ItemDTO> items) {
        List<String> titles = new ArrayList<>();
        for (ItemDTO item : items) {
            // Keeps the list's order, so a title's index also indexes its ItemDTO, as in the
            // homeItems lookups.
            titles.add(item.getItem_title());
        }
        return titles;
    }

    /** Starts the activity that the screen asked for with startActivityForResult, and hands its result back. */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // Takes the most recent startActivityForResult call of from; checking the target first
        // gives a clear failure when a different screen was asked for.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static void returnResult(Activity from, Activity started) {
        // Delivers the child's result code and data to from as if the child had finished, keyed by
        // the intent from started.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    @Test
    public void addedItemWithPhotoShowsInMyItemsAndHomeUntilDeleted() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        // The nanoTime suffix keeps the title unique on the shared backend.
        String title = "Reading lamp " + System.nanoTime();
        MyItemsActivity myItems = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        ListView list = myItems.findViewById(R.id.listView);
        // My items must finish its first load before the add flow starts.
        TestSupport.idleUntil(() -> list.getAdapter() != null);

        shadowOf(myItems).clickMenuItem(R.id.menuAddNewItem);
        NewItemActivity newItem = startedForResult(myItems, NewItemActivity.class);
        // The description counter starts at 500; the rest of its text is not checked.
        assertTrue(((TextView) newItem.findViewById(R.id.tvMaxCharCount)).getText().toString().startsWith("500 "));
        newItem.findViewById(R.id.linearCategory).performClick();
        IntentForResult picker = shadowOf(newItem).getNextStartedActivityForResult();
        // The category picker is never built: its RESULT_OK with a Furniture CategoryDTO is
        // delivered straight to the new-item screen.
        shadowOf(newItem).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("category", new CategoryDTO("/", "Furniture", "/furniture", "lodging_71.png")));
        File photo = new File(newItem.getCacheDir(), "lamp.png");
        // The picked image must be a real file, so ItemTestSupport.PHOTO is copied into the cache
        // dir and handed back as a file URI.
        Files.copy(Paths.get(ItemTestSupport.PHOTO), photo.toPath());
        // The add-photo slot in the photo scroller is found by its view tag 9912.
        newItem.findViewById(R.id.scrollerPhotos).findViewWithTag(9912).performClick();
        IntentForResult gallery = shadowOf(newItem).getNextStartedActivityForResult();
        // The slot asks for an image with ACTION_PICK, and the answer is faked on the next line.
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(newItem).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) newItem.findViewById(R.id.txtItemName)).setText(title);
        ((EditText) newItem.findViewById(R.id.txtItemPrice)).setText("12.5");
        ((EditText) newItem.findViewById(R.id.txtItemDesc)).setText("Brass, with a green shade");
        newItem.findViewById(R.id.btnSend).performClick();
        // Saving goes to the backend asynchronously, so the test waits for the screen to finish
        // before reading its result.
        TestSupport.idleUntil(newItem::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(newItem).getResultCode());

        // Handing the result to My items makes it reload until the new title appears.
        returnResult(myItems, newItem);
        TestSupport.idleUntil(() -> titles(list).contains(title));
        // Home items are looked up by title because the new item can sit at any position.
        ItemDTO home = homeItems().get(titles(homeItems()).indexOf(title));
        assertEquals(12.5, home.getItem_price(), 0);
        assertEquals("/furniture", home.getItem_category().getCategory_id());
        assertEquals("Alice Hansen", home.getOwnerDTO().getOwnerName());
        assertEquals(1, home.getItem_photos().size());
        assertTrue(home.getItem_photos().get(0).getUrl().startsWith("http://127.0.0.1"));

        // a long press on the row deletes the item, once confirmed
        int row = titles(list).indexOf(title);
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible one.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        ItemTestSupport.confirmAlert();
        // Deletion is asynchronous: the row disappears from My items first, then home is checked.
        TestSupport.idleUntil(() -> !titles(list).contains(title));
        assertFalse(titles(homeItems()).contains(title));
    }

    @Test
    public void myItemIsEditedUnpublishedAndSoldFromItsDetail() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        // The assertions below expect this item to be featured, active and to have one photo.
        ParseObject object = newItem("Pine shelf " + System.nanoTime(), true);
        // The photo URL is kept so the test can check that editing keeps the same file; it stays
        // null if the item has no photos.
        String photoUrl = object.getList("imageFiles").isEmpty() ? null : ((com.parse.ParseFile) object.getList("imageFiles").get(0)).getUrl();
        String title = "Pine bookshelf " + System.nanoTime();
        try {
            MyItemsActivity myItems = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
            ItemTestSupport.syncCategories(myItems);
            ListView list = myItems.findViewById(R.id.listView);
            TestSupport.idleUntil(() -> titles(list).contains(object.getString("title")));
            // Clicking the inflated row opens the detail for a result, and the next line picks up
            // that request.
            list.getAdapter().getView(titles(list).indexOf(object.getString("title")), null, list).performClick();
            IntentForResult opened = shadowOf(myItems).getNextStartedActivityForResult();
            // The controller is kept, not just the activity, so the detail can be paused and
            // resumed around each edit.
            ActivityController<DetailItemActivity> detailController = Robolectric.buildActivity(DetailItemActivity.class, opened.intent).setup();
            DetailItemActivity detail = detailController.get();

            // edit: a new title; the photo, the featured mark and the phase stay
            EditItemActivity edit = openEdit(detailController);
            ((EditText) edit.findViewById(R.id.txtItemName)).setText(title);
            edit.findViewById(R.id.btnSend).performClick();
            backFromEdit(detailController, edit);
            assertEquals(title, ((TextView) detail.findViewById(R.id.tvItemName)).getText().toString());
            // itemDto reads the item back by id, so these checks see what the backend stored, not
            // the screen's copy.
            ItemDTO saved = itemDto(object.getObjectId());
            assertEquals(title, saved.getItem_title());
            assertEquals("featured", saved.getItem_featured());
            assertEquals("active", saved.getItem_phase());
            assertEquals(1, saved.getItem_photos().size());
            assertEquals(photoUrl, saved.getItem_photos().get(0).getUrl());

            edit = openEdit(detailController);
            // An active item's edit screen offers to unpublish it.
            assertEquals(string(R.string.unpublish_item), ((TextView) edit.findViewById(R.id.btnUnPublish)).getText().toString());
            edit.findViewById(R.id.btnUnPublish).performClick();
            backFromEdit(detailController, edit);
            assertEquals("inactive", itemDto(object.getObjectId()).getItem_phase());
            // An inactive item drops out of the home list.
            assertFalse(titles(homeItems()).contains(title));

            edit = openEdit(detailController);
            edit.findViewById(R.id.btnMarkSold).performClick();
            backFromEdit(detailController, edit);
            // The status is stored as the upper-case SOLD.
            assertEquals("SOLD", itemDto(object.getObjectId()).getItem_status());
            // a sold item can't be edited: the detail says so and stays open
            shadowOf(detail).clickMenuItem(R.id.menuEdit);
            assertEquals(string(R.string.edit_error), latestAlertTitle());
            assertFalse(detail.isFinishing());

            // back in My items the list shows the edit
            detailController.pause().stop();
            shadowOf(myItems).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
            TestSupport.idleUntil(() -> titles(list).contains(title));
        } finally {
            // Deleting in finally keeps the shared backend clean when an assertion fails midway.
            object.delete();
        }
    }

    private static EditItemActivity openEdit(ActivityController<DetailItemActivity> detailController) {
        // The edit menu must not close the detail; the detail is then paused, as it would be once
        // the edit screen comes on top, and the edit screen is built from the recorded request.
        shadowOf(detailController.get()).clickMenuItem(R.id.menuEdit);
        assertFalse(detailController.get().isFinishing());
        detailController.pause();
        return startedForResult(detailController.get(), EditItemActivity.class);
    }

    private static void backFromEdit(ActivityController<DetailItemActivity> detailController, EditItemActivity edit) throws Exception {
        // An alert at this point would mean saving failed, so none may be showing before the wait
        // for the edit screen to finish.
        assertNull(latestAlertTitle());
        TestSupport.idleUntil(edit::isFinishing);
        returnResult(detailController.get(), edit);
        // Resuming the detail after the result is delivered lets it refresh from the edited item.
        detailController.resume();
    }

    @Test
    public void reviewRaisesTheItemsRatingCountAndShowsOnTheSellersPage() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        // The item is created under the first account, so its parseUserId names that account as
        // the owner.
        ParseObject object = newItem("Oak stool " + System.nanoTime(), false);
        // A stored five-star review by another reviewer gives the item one rating before the new
        // review.
        ParseObject earlier = new ParseObject("Review");
        earlier.put("itemId", object.getObjectId());
        earlier.put("parseUserId", object.getString("parseUserId"));
        earlier.put("reviewerName", "Carl");
        earlier.put("review", "Sturdy");
        earlier.put("rating", 5.0);
        earlier.save();
        // Switching accounts before the detail opens makes the second account the reviewer.
        ParseUser.logIn("bob", "bob-pass");
        try {
            Intent intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            ActivityController<DetailItemActivity> controller = Robolectric.buildActivity(DetailItemActivity.class, intent).setup();
            DetailItemActivity detail = controller.get();
            TextView total = detail.findViewById(R.id.plan_total);
            // The rating total shows 1, from the earlier review, once it has loaded.
            TestSupport.idleUntil(() -> "1".equals(total.getText().toString()));

            detail.findViewById(R.id.btnWriteReview).performClick();
            controller.pause();
            NewReviewActivity review = startedForResult(detail, NewReviewActivity.class);
            ((RatingBar) review.findViewById(R.id.review_rating_bar)).setRating(3);
            ((EditText) review.findViewById(R.id.txtReview)).setText("Wobbly legs");
            // The review is posted from the menu, and the screen finishes when the save is done.
            shadowOf(review).clickMenuItem(R.id.menuPostReview);
            TestSupport.idleUntil(review::isFinishing);
            returnResult(detail, review);
            controller.resume();
            // After the result is delivered and the detail resumes, the total reaches 2, and the
            // average of 5 and 3 is 4.0.
            TestSupport.idleUntil(() -> "2".equals(total.getText().toString()));
            assertEquals(4.0, ((RatingBar) detail.findViewById(R.id.plan_rating)).getRating(), 0.01);
            assertEquals(View.VISIBLE, detail.findViewById(R.id.rating_layout).getVisibility());
            // The history fragment holds one child view per review, newest first.
            View history = detail.getSupportFragmentManager().findFragmentById(R.id.view_reviews_from_google).getView();
            assertEquals(2, ((android.view.ViewGroup) history).getChildCount());
            assertEquals("Wobbly legs", ((TextView) ((android.view.ViewGroup) history).getChildAt(0).findViewById(R.id.txtReview)).getText().toString());

            detail.findViewById(R.id.linearSellerInfo).performClick();
            // The seller's info opens the seller page with a plain start, not for a result.
            Intent seller = shadowOf(detail).getNextStartedActivity();
            SellerActivity sellerPage = Robolectric.buildActivity(SellerActivity.class, seller).setup().get();
            assertEquals("Alice Hansen", ((TextView) sellerPage.findViewById(R.id.ownerNameId)).getText().toString());
            ListView reviews = sellerPage.findViewById(R.id.listView);
            // The seller page loads the same two reviews, newest first, and shows the reviewer's
            // full name.
            TestSupport.idleUntil(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 2);
            View newest = reviews.getAdapter().getView(0, null, reviews);
            assertEquals("Bob Berg", ((TextView) newest.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals("Wobbly legs", ((TextView) newest.findViewById(R.id.txtReview)).getText().toString());
        } finally {
            // Every review on the item is deleted before the item, including the one posted
            // through the screen.
            for (ParseObject review : ParseQuery.getQuery("Review").whereEqualTo("itemId", object.getObjectId()).find()) {
                review.delete();
            }
            object.delete();
        }
    }

    @Test
    public void detailMergesThePlacesRatingAndReviewsWithTheItemsOwn() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        ParseObject object = newItem("Opera print " + System.nanoTime(), false);
        object.put("place", "{\"placeOrigin\":\"google\",\"placeId\":\"oslo-opera\"}");
        // The place is saved as JSON naming a google origin and a place id that the backend
        // answers with the details asserted below.
        object.save();
        // The item's own review has no parseUserId and a rating of 2.
        ParseObject own = new ParseObject("Review");
        own.put("itemId", object.getObjectId());
        own.put("reviewerName", "Carl");
        own.put("review", "Faded colours");
        own.put("rating", 2.0);
        own.save();
        try {
            Intent intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            DetailItemActivity detail = Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get();
            TextView total = detail.findViewById(R.id.plan_total);
            // the place's 1240 ratings of 4.7 and the item's one of 2, in whichever order they come
            TestSupport.idleUntil(() -> "1241".equals(total.getText().toString()));
            // Weighted mean: (4.7 × 1240 + 2) / 1241 = 5830 / 1241 ≈ 4.698.
            assertEquals((4.7f * 1240 + 2) / 1241, ((RatingBar) detail.findViewById(R.id.plan_rating)).getRating(), 0.01);
            assertEquals("Kirsten Flagstads plass 1, Oslo", ((TextView) detail.findViewById(R.id.address)).getText().toString());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.opening_hours_layout).getVisibility());
            View history = detail.getSupportFragmentManager().findFragmentById(R.id.view_reviews_from_google).getView();
            // Three review views hold the place's reviews and the item's own, merged.
            assertEquals(3, ((android.view.ViewGroup) history).getChildCount());

            // a place the server doesn't know: the item's own rating stays
            object.put("place", "{\"placeOrigin\":\"google\",\"placeId\":\"no-such-place\"}");
            // With a place id the backend does not know, only the item's own rating should count.
            object.save();
            intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            DetailItemActivity unplaced = Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get();
            // There is no change to wait for, so the test idles one wall-clock second and then
            // checks that the total stayed at the item's single rating.
            long settled = System.nanoTime() + 1_000_000_000L;
            TestSupport.idleUntil(() -> System.nanoTime() > settled);
            assertEquals("1", ((TextView) unplaced.findViewById(R.id.plan_total)).getText().toString());
        } finally {
            // The review goes first, then the item it points to.
            own.delete();
            object.delete();
        }
    }

    @Test
    public void favouriteShowsInStarredUntilRemoved() throws Exception {
        ParseUser.logIn("bob", "bob-pass");
        ParseObject object = newItem("Wicker chair " + System.nanoTime(), false);
        String title = object.getString("title");
        try {
            com.tallevik.mobile.MainActivity main = Robolectric.buildActivity(com.tallevik.mobile.MainActivity.class).setup().get();
            // Starred is shown by putting a new FavoriteFragment into main, so each call loads the
            // list afresh.
            ListView starred = showStarred(main);
            TestSupport.idleUntil(() -> starred.getAdapter() != null);
            assertFalse(titles(starred).contains(title));

            Intent intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            DetailItemActivity detail = Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get();
            android.widget.ToggleButton star = detail.findViewById(R.id.toggleButtonFave);
            // A new item starts unstarred.
            assertFalse(star.isChecked());
            star.performClick();
            // The toast text shows that the like was stored.
            TestSupport.idleUntil(() -> "Favorite Added!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertTrue(star.isChecked());
            // The favourite counter now shows one like.
            assertEquals("1", ((TextView) detail.findViewById(R.id.displayLabelFavorite)).getText().toString());
            ListView starredAgain = showStarred(main);
            TestSupport.idleUntil(() -> titles(starredAgain).contains(title));

            star.performClick();
            TestSupport.idleUntil(() -> "Favorite Removed!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertFalse(star.isChecked());
            ListView starredLast = showStarred(main);
            // The adapter must exist before an absent title means anything, since a missing
            // adapter also yields no titles.
            TestSupport.idleUntil(() -> starredLast.getAdapter() != null && !titles(starredLast).contains(title));
        } finally {
            // Likes are stored as ItemLike objects keyed by itemId and are removed before the
            // item.
            for (ParseObject like : ParseQuery.getQuery("ItemLike").whereEqualTo("itemId", object.getObjectId()).find()) {
                like.delete();
            }
            object.delete();
        }
    }

    private static ListView showStarred(com.tallevik.mobile.MainActivity main) {
        com.projects.fragments.FavoriteFragment fragment = new com.projects.fragments.FavoriteFragment();
        // commitNow runs the transaction at once, so the fragment's view exists when it is read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitNow();
        return fragment.getView().findViewById(R.id.listView);
    }

    @Test
    public void sharedItemLinkIsStoredAndHandedToFacebook() throws Exception {
        // ShareServer starts on port 0, so the system picks a free port; the share.server property
        // then points at that server's /links path.
        com.sun.net.httpserver.HttpServer links = share.ShareServer.start(0);
        System.setProperty("share.server", "http://127.0.0.1:" + links.getAddress().getPort() + "/links");
        ParseUser.logIn("dave", "dave-pass");
        ParseObject object = newItem("Birch cabinet " + System.nanoTime(), true);
        try {
            Intent intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            DetailItemActivity detail = Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get();
            detail.findViewById(R.id.btnShareToFacebook).performClick();
            // Sharing is asynchronous; ShareDialog.getLastShown returns the content last shown.
            TestSupport.idleUntil(() -> com.facebook.share.widget.ShareDialog.getLastShown() != null);
            Uri link = ((com.facebook.share.model.ShareLinkContent) com.facebook.share.widget.ShareDialog.getLastShown()).getContentUrl();
            assertEquals("fb.me", link.getHost());
            // The link's path is fetched from the same server, and what it stored for the link
            // must name the item's id.
            String stored = new String(new java.net.URL(System.getProperty("share.server") + link.getPath()).openStream().readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("\"itemId\":\"" + object.getObjectId() + "\""));

            // an item without photos is shared too, with no image
            object.remove("imageFiles");
            // The item is saved again and reread, so the second share sees it without imageFiles.
            object.save();
            intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            // The previous content is kept so the wait below can tell, by reference, when a new
            // share has been shown.
            Object first = com.facebook.share.widget.ShareDialog.getLastShown();
            Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get().findViewById(R.id.btnShareToFacebook).performClick();
            TestSupport.idleUntil(() -> com.facebook.share.widget.ShareDialog.getLastShown() != first);
        } finally {
            // The property, the server and the item are cleaned up even on failure, so no later
            // test reads a stale server address.
            System.clearProperty("share.server");
            links.stop(0);
            object.delete();
        }
    }

    @Test
    public void ownerIsCalledAndPhotosOpenInTheViewer() throws Exception {
        ParseUser.logIn("alice", "alice-pass");
        ParseObject object = newItem("Teak desk " + System.nanoTime(), true);
        try {
            Intent intent = new Intent().putExtra(Database.WithinApp.item, itemDto(object.getObjectId()));
            DetailItemActivity detail = Robolectric.buildActivity(DetailItemActivity.class, intent).setup().get();
            detail.findViewById(R.id.btnCall).performClick();
            // Without the telephony feature, the call button shows the action_error alert instead
            // of dialling.
            assertEquals(string(R.string.action_error), latestAlertTitle());
            shadowOf(detail.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
            detail.findViewById(R.id.btnCall).performClick();
            Intent call = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            // With telephony, the call goes out directly with ACTION_CALL and a tel: URI.
            assertEquals("tel:4791000001", call.getDataString());

            detail.findViewById(R.id.imgViewGallery).performClick();
            ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
            // The viewer shows the item's single photo.
            assertEquals(1, ((com.libraries.slider.MGSlider) viewer.findViewById(R.id.sliderImages)).getAdapter().getCount());
            // the planner hands over its own photos
            ArrayList<com.dto.planner.PhotoDTO> planned = new ArrayList<>();
            planned.add(com.dto.planner.PhotoDTO.builder().url("http://127.0.0.1:9/a.png").build());
            planned.add(com.dto.planner.PhotoDTO.builder().url("http://127.0.0.1:9/b.png").build());
            // Given photoList and index extras, the viewer opens at that index: 1 is the second
            // photo.
            viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent().putExtra("photoList", planned).putExtra("index", 1)).setup().get();
            assertEquals(1, ((com.libraries.slider.MGSlider) viewer.findViewById(R.id.sliderImages)).getCurrentItem());
        } finally {
            object.delete();
        }
    }

    @Test
    public void userLogsInSignsUpAndLogsOut() throws Exception {
        LoginActivityModule login = Robolectric.buildActivity(LoginActivityModule.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText("alice");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("wrong");
        // A wrong password must fail.
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(() -> latestAlertTitle() != null);
        // A failed login shows login_failed and leaves no current user.
        assertEquals(string(R.string.login_failed), latestAlertTitle());
        assertNull(ParseUser.getCurrentUser());
        ((EditText) login.findViewById(R.id.txtPassword)).setText("alice-pass");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(login::isFinishing);
        // A successful login closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice", ParseUser.getCurrentUser().getUsername());

        com.tallevik.mobile.MainActivity main = Robolectric.buildActivity(com.tallevik.mobile.MainActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profile).commitNow();
        // Logging out from the profile fragment clears the current user at once.
        profile.getView().findViewById(R.id.btnLogout).performClick();
        assertNull(ParseUser.getCurrentUser());

        // The nanoTime suffix makes the sign-up name unused on the backend.
        String name = "user" + System.nanoTime();
        login = Robolectric.buildActivity(LoginActivityModule.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(name);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        login.findViewById(R.id.btnSignUp).performClick();
        TestSupport.idleUntil(login::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // The new account is deleted so repeated runs do not leave test users behind.
        ParseUser.getCurrentUser().delete();
    }

    @Test
    public void profileShowsNameAndBadgesAndSavesThePhoneNumber() throws Exception {
        ParseUser.logIn("dave", "dave-pass");
        com.tallevik.mobile.MainActivity main = Robolectric.buildActivity(com.tallevik.mobile.MainActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profile).commitNow();
        View view = profile.getView();
        // The profile loads asynchronously; the full name showing marks that it has been filled
        // in.
        TestSupport.idleUntil(() -> "Dave Lie".equals(((EditText) view.findViewById(R.id.fullName)).getText().toString()));
        assertEquals("+4791000004", ((EditText) view.findViewById(R.id.phoneNumber)).getText().toString());
        // Badges show as drawables: this account has the regular and partnered ones but not the
        // trusted one.
        assertTrue(((android.widget.ImageView) view.findViewById(R.id.imgBadgeRegularHolder)).getDrawable() != null);
        assertNull(((android.widget.ImageView) view.findViewById(R.id.imgBadgeTrustedHolder)).getDrawable());
        assertTrue(((android.widget.ImageView) view.findViewById(R.id.imgBadgePartneredHolder)).getDrawable() != null);

        ((EditText) view.findViewById(R.id.phoneNumber)).setText("+4799000004");
        // The register button saves the edited phone number.
        view.findViewById(R.id.btnRegister).performClick();
        TestSupport.idleUntil(() -> "Phone Number Updated!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The number is read back from the _User class, so the check sees the stored value.
        assertEquals("+4799000004", ParseQuery.getQuery("_User").get(ParseUser.getCurrentUser().getObjectId()).getString("phoneNumber"));
        // The seeded number is restored so the test gives the same result on every run.
        ParseUser.getCurrentUser().put("phoneNumber", "+4791000004");
        ParseUser.getCurrentUser().save();
    }

    @Test
    public void aboutUsWritesToTheCompany() {
        com.tallevik.mobile.MainActivity main = Robolectric.buildActivity(com.tallevik.mobile.MainActivity.class).setup().get();
        com.projects.fragments.AboutUsFragment about = new com.projects.fragments.AboutUsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, about).commitNow();
        about.getView().findViewById(R.id.btnContactUs).performClick();
        // The started intent carries the email intent in EXTRA_INTENT, and its first recipient
        // must be Config.ABOUT_US_EMAIL.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(com.config.Config.ABOUT_US_EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
