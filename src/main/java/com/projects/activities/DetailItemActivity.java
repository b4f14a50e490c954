/*
 * Shows the detail screen for one item: photo slider, title, likes, price, category, description,
 * owner, map location, opening hours, a combined rating and a review list. The item comes from the
 * launching intent or is fetched by id, and renderItem then binds every view and starts two async
 * loads. One load is a Google place lookup; the other reads the app's own reviews. Both feed
 * rating batches into updateRating, which merges them under a lock into the item's averageRating
 * and ratingCounter. Buttons route through onClick to favoriting, Facebook sharing, calling,
 * reviewing and editing, and swipe-to-refresh resets the rating state and refetches the item.
 */
package com.projects.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.config.Config;
import com.config.UIConfig;
import com.db.Database;
import com.db.Queries;
import com.dto.CategoryDTO;
import com.dto.CloudModuleDtoResponse;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.dto.PlaceDTO;
import com.dto.ReviewDTO;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.libraries.html.MGHtml;
import com.libraries.imageview.RoundedImageView;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.libraries.slider.MGSlider;
import com.libraries.slider.MGSliderAdapter;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.projects.fragments.ContentFragment;
import com.projects.fragments.FavoriteFragment;
import com.projects.fragments.FeaturedFragment;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.communication.review.google.ViewReviewsFromGoogleFragment;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.api.PlaceDetailClient;
import com.tallevik.mobile.connector.google.place.data.result.CloseAndOpening;
import com.tallevik.mobile.connector.google.place.data.result.Geometry;
import com.tallevik.mobile.connector.google.place.data.result.Location;
import com.tallevik.mobile.connector.google.place.data.result.OpeningHours;
import com.tallevik.mobile.connector.google.place.data.result.Period;
import com.tallevik.mobile.connector.google.place.data.result.Result;
import com.tallevik.mobile.connector.google.place.data.result.Review;
import com.tallevik.util.ConfigUtil;
import com.tallevik.util.DateTimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import util.UiUtil;
import util.UserUtil;
import util.Util;

public class DetailItemActivity extends SwipeRefreshActivity implements android.view.View.OnClickListener, OnMapReadyCallback {
    /**
     * Facebook callback manager; onActivityResult forwards every result to it so the SDK sees the
     * outcome of its own dialogs.
     */
    CallbackManager callbackManager;
    /**
     * Dialog used by shareToFacebook's post step to show the link content.
     */
    ShareDialog shareDialog;
    /**
     * Review list fragment taken from the layout; both review sources append to it, and it is
     * cleared on each render and refresh so appended lists don't pile up.
     */
    ViewReviewsFromGoogleFragment reviewsFragment;
    /**
     * Stays null until onMapReady runs; showLocationOnMap adds no marker while it is null.
     */
    private GoogleMap map;
    /**
     * The item on display; its averageRating and ratingCounter also hold the running merge of all
     * rating batches.
     */
    private ItemDTO item;
    /**
     * Guards the read-merge-write of the item's rating fields in updateRating.
     */
    private final Object lock = new Object();
    /**
     * onClick only starts a Facebook share while this is false.
     */
    private boolean sharing = false;
    /**
     * Local database access, used for the category lookup.
     */
    private Queries queries;
    /**
     * Read from the "willEdit" extra; it decides which menu is inflated and whether the edit link
     * under the photos shows.
     */
    private boolean editable = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen in portrait, following the sensor between normal and reversed portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.fragment_item_detail);
        UiUtil.setUpActionBar(R.string.item_detail, getActionBar(), getResources());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; place details that come back before then get
        // no marker.
        mapFragment.getMapAsync(this);
        // Ties the pull-to-refresh gesture to the page's scroll view, so pulling at the top
        // triggers onRefresh.
        UiUtil.setPullToRefresh(this, getSwipeRefreshLayout(), (ScrollView) findViewById(R.id.scrollView1));
        // The SDK is initialized before the callback manager and share dialog below are created,
        // as the Facebook SDK expects.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        queries = Queries.getInstance(this);
        // The extra is turned into a string and parsed, so only a value reading "true" (any case)
        // enables editing; a missing extra becomes "null", which parses as false.
        editable = Boolean.valueOf(String.valueOf(getIntent().getSerializableExtra("willEdit")));
        reviewsFragment = (ViewReviewsFromGoogleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.view_reviews_from_google);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the whole screen is rebuilt each time the activity comes
        // back to the front (e.g. with a review just written). The item is taken from the launching
        // intent once; an accepted edit replaces it.
        if (item == null) {
            // The intent may carry a whole item or only its id; when only the id is there, item
            // stays null and loadItem fetches it.
            item = (ItemDTO) getIntent().getSerializableExtra(Database.WithinApp.item);
        }
        // Renders at once when an item is known, otherwise fetches it asynchronously first.
        loadItem();
        enableSwipe();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for showLocationOnMap, which checks it for null before placing a marker.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
    }

    /**
     * Chooses between fetching by the intent's item id and rendering the item already held; either
     * path ends in renderItem with the owner shown.
     */
    private void loadItem() {
        if (item == null) {
            final String itemId = (String) getIntent().getSerializableExtra(Database.WithinApp.itemId);
            fetchItem(itemId);
        } else {
            // render
            renderItem(true);
        }

    }

    /**
     * Loads one item by id through Database.getItem; the listener stores the result and renders
     * it, so this serves both the first load and every swipe refresh.
     */
    private void fetchItem(final String itemId) {
        TallevikAsyncTask<ItemDTO> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListener<ItemDTO>() {
            @Override
            public void onAsyncTaskPreExecute(TallevikAsyncTask<ItemDTO> task) {

            }

            @Override
            public void onAsyncTaskProgressUpdate(TallevikAsyncTask<ItemDTO> task) {

            }

            @Override
            public void onAsyncTaskDoInBackground(TallevikAsyncTask<ItemDTO> task) {
                // The progress spinner shown here is hidden again after the item is rendered in
                // the post step.
                showSwipeProgress();
            }

            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<ItemDTO> task) {
                // The fetched item replaces the one held, so a refresh shows the stored state
                // rather than the copy from the intent.
                item = task.getObject();
                renderItem(true);
                hideSwipeProgress();
            }
        });
        // Database.getItem fills the task's object and runs its callbacks; the lookup key is
        // passed as a one-entry map.
        Database.getItem(task, new HashMap<String, String>() {
            {
                put(Database.WithinApp.itemId, itemId);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on first so Facebook share dialog results reach the SDK whatever else this method
        // does.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // An accepted edit replaces the item and refreshes the owner's list. onResume, which
        // follows, renders it.
        if (requestCode == Config.EDIT_ITEM_REQUEST_CODE && resultCode == RESULT_OK) {
            // The edited item is only read when the edit screen reports RESULT_OK, so a cancelled
            // edit keeps the current item.
            item = (ItemDTO) data.getSerializableExtra(Database.WithinApp.item);
            // Asks the owner's item list screen to refresh so it shows the edited item.
            Util.refreshAt(this, new Class[]{MyItemsActivity.class});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuEdit:
                // Sold items can't be edited; the alert is shown and the edit screen is not
                // opened.
                if (Database.WithinApp.SOLD.equalsIgnoreCase(this.item.getItem_status())) {
                    com.tallevik.util.UiUtil.showAlertView(this, R.string.edit_error, R.string.edit_error_sold);
                    break;
                }
                Intent intent = new Intent(this, EditItemActivity.class);
                intent.putExtra(Database.WithinApp.item, this.item);
                // The result comes back through onActivityResult under EDIT_ITEM_REQUEST_CODE.
                startActivityForResult(intent, Config.EDIT_ITEM_REQUEST_CODE);
                break;

            default:
                // Any other menu item, including the action bar's home button, closes the screen.
                finish();
                break;
        }
        // The superclass result is returned for every item, after the switch has already acted.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Editable items get the detail-page menu (the one holding menuEdit handling in
        // onOptionsItemSelected); all others get the default menu.
        if (editable) {
            getMenuInflater().inflate(R.menu.menu_detail_page, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_default, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the whole page from item; every caller here passes true for fetchOwner, so the
     * owner block is always bound. The rating fields and review list are reset before
     * loadPlaceDetail and loadReviews start, because both merge into them when they finish.
     */
    private void renderItem(final boolean fetchOwner) {
        showSwipeProgress();
        // The rating sources below merge into the item's running average from zero.
        item.setAverageRating(0.0);
        item.setRatingCounter(0);
        // Cleared before the new loads append, so a second render does not show each review twice.
        reviewsFragment.clearAllReviews();
        bindPhotos();
        bindItemDetails();
        bindCategory();
        bindDescription();
        setupShareButton();
        setupCallButton();
        setupReviewButton();
        bindOwner(fetchOwner);
        // Both loads run asynchronously; the progress spinner hidden at the end of this method
        // does not wait for them.
        loadPlaceDetail();
        loadReviews();
        hideSwipeProgress();
    }

    /**
     * Looks up Google place details for the item's linked place and passes a normalized map to
     * applyPlaceDetail; with no linked place, the address, hours, map and Google ratings are left
     * as the layout has them.
     */
    private void loadPlaceDetail() {

        if (item.getPlaceDTO() == null) {
            Log.w("item detail","no place detail from g.");
            return;
        }
        final TallevikAsyncTask<Result> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListener<Result>() {
            @Override
            public void onAsyncTaskPreExecute(TallevikAsyncTask<Result> asyncTask) {

            }

            @Override
            public void onAsyncTaskProgressUpdate(TallevikAsyncTask<Result> asyncTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(TallevikAsyncTask<Result> asyncTask) {
                // Read inside the task, so the place id sent is the one on the item when the task
                // runs.
                final PlaceDTO placeDTO = item.getPlaceDTO();
                try {
                    Result result = PlaceDetailClient.getInstance().getDetail(new HashMap<String, String>() {{
                        // The place lookup takes its id under the "placeid" key.
                        put("placeid", placeDTO.getPlaceId());
                    }});
                    // Set only on success; on a NetworkException the trace is printed and the
                    // object is left unset.
                    task.setObject(result);
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<Result> asyncTask) {
                // Hidden whether or not a result came back.
                hideSwipeProgress();
                final Result result = task.getObject();
                // No result (a network error, or a place the server doesn't know): no place details.
                if (result == null) {
                    return;
                }
                // Nulls are replaced where later code needs a value: a missing vicinity becomes
                // "", a missing ratings total becomes "", missing reviews become an empty list.
                // Rating, hours and geometry may stay null; getRatingValue, showOpeningHours and
                // showLocationOnMap each handle null.
                Map<String, Object> map = new HashMap<String, Object>() {
                    {
                        put("address", result.getVicinity() == null ? "" : result.getVicinity());
                        put("hours", result.getOpening_hours());
                        put("rating", result.getRating());
                        put("user_ratings_total", result.getUser_ratings_total() == null ? "" : result.getUser_ratings_total());
                        put("reviews", result.getReviews() == null ? new ArrayList<Review>() : result.getReviews());
                        put("gps", result.getGeometry());
                    }
                };
                applyPlaceDetail(map);


            }
        });
        task.execute();
    }

    /**
     * Applies the normalized place details to the page: address, opening hours, ratings with
     * Google reviews, and the map marker.
     */
    private void applyPlaceDetail(Map<String, Object> placeDetailResult) {


        //address
        UiUtil.setupSmartUi(findViewById(R.id.address_layout), (TextView) findViewById(R.id.address), String.valueOf(placeDetailResult.get("address")));

        showOpeningHours((OpeningHours) placeDetailResult.get("hours"));

        //rating
        applyRatings(placeDetailResult);
        // Does nothing when the place has no geometry or the map is not ready yet.
        showLocationOnMap((Geometry) placeDetailResult.get("gps"));

    }

    /**
     * Puts a green marker on the place's coordinates, centres the camera there, then animates the
     * zoom to the level in the resource over 1000 ms.
     */
    private void showLocationOnMap(Geometry geometry) {
        if (map != null && geometry != null) {
            Location location = geometry.getLocation();
            LatLng latLng = new LatLng(location.getLat(), location.getLng());
            MarkerOptions options = new MarkerOptions();
            // The marker icon is built from a bitmap decoded from resources each time this runs.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_green);
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            options.position(latLng);
            map.addMarker(options);
            // The camera moves first without animation, so only the zoom step is animated.
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            map.animateCamera(CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.google_map_default_zoom)), 1000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Called with one batch of ratings from each source: Google place details via applyRatings and
     * the app's own reviews via updateAverageRating. Because the two may finish in either order,
     * the merge is order-independent.
     */
    private void updateRating(final float average, final int total) {
        synchronized (lock) {
            // merge the new ratings into the item's running weighted average
            double thisAverage = item.getAverageRating();
            int storedCount = item.getRatingCounter();
            // Merges the new batch into the item's running weighted average. For example, a stored
            // 4.0 over 10 ratings plus a batch of 3.0 over 5 gives (40 + 15) / 15 ≈ 3.667 over 15.
            // With no ratings at all the average stays 0.
            double mergedAverage = total + storedCount == 0 ? 0 : ((thisAverage * storedCount) + (average * total)) / (total + storedCount);
            int mergedCount = storedCount + total;

            // The combined count and average are written as strings through setupSmartUi, which
            // fills the rating row with them.
            UiUtil.setupSmartUi(findViewById(R.id.rating_layout), getRatingTotalView(), String.valueOf(mergedCount));
            UiUtil.setupSmartUi(findViewById(R.id.rating_layout), getRatingBarView(), String.valueOf(mergedAverage));
            // Written back so the next batch merges with this result rather than with the stored
            // values from before.
            item.setAverageRating(mergedAverage);
            item.setRatingCounter(mergedCount);

            // The section shows while the combined total has ratings.
            if (mergedCount == 0) {
                findViewById(R.id.reviewLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.reviewLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The label that shows the combined rating count.
     */
    private TextView getRatingTotalView() {
        return (TextView) findViewById(R.id.plan_total);
    }

    /**
     * The bar that shows the combined average rating.
     */
    private RatingBar getRatingBarView() {
        return (RatingBar) findViewById(R.id.plan_rating);
    }

    /**
     * Gives the Google ratings count as a string for Integer.parseInt in applyRatings. A missing
     * total was normalized to "", so the count of returned reviews is used instead; for example,
     * "" with 5 reviews gives "5".
     */
    private String getRatingsTotal(Map<String, Object> placeDetailResult) {
        String total = String.valueOf(placeDetailResult.get("user_ratings_total"));
        if (StringUtils.equalsIgnoreCase(total, "null") || StringUtils.isEmpty(total)) {
            // The reviews entry is never null here, since loadPlaceDetail replaces a missing list
            // with an empty one.
            return String.valueOf(((List<Review>) placeDetailResult.get("reviews")).size());
        }
        return total;
    }

    /**
     * Gives the Google rating as a string for Float.parseFloat; a missing rating gives "0". The
     * stored value is cast to String, so the result's rating must be a String.
     */
    private String getRatingValue(Map<String, Object> placeDetailResult) {
        Object rating = placeDetailResult.get("rating");
        return rating == null ? "0" : (String) rating;
    }

    /**
     * Fills the weekly opening-hours rows from the place's periods, and hides the whole section
     * when there are no hours or no periods.
     */
    private void showOpeningHours(OpeningHours openingHours) {

        View opening_hours = findViewById(R.id.opening_hours_layout);
        if (openingHours == null) {
            opening_hours.setVisibility(View.GONE);
            return;
        }
        List<Period> periods = openingHours.getPeriods();
        if (periods == null || periods.isEmpty()) {
            opening_hours.setVisibility(View.GONE);
            return;
        }
        opening_hours.setVisibility(View.VISIBLE);


        // Maps the place's day strings "0" to "6" to the seven row TextViews in the order listed.
        final Map<String, Integer> map = new HashMap<String, Integer>() {
            {
                put("0", R.id.mon_hours);
                put("1", R.id.tue_hours);
                put("2", R.id.wed_hours);
                put("3", R.id.thu_hours);
                put("4", R.id.fri_hours);
                put("5", R.id.sat_hours);
                put("6", R.id.sun_hours);
            }
        };
        for (Period period : periods) {
            CloseAndOpening close = period.getClose();
            CloseAndOpening open = period.getOpen();
            // Periods missing an open or a close time are skipped.
            if (close == null || open == null)
                continue;
            // Only periods that open and close on the same day string are written; one that closes
            // on a later day leaves that day's row as it was. For example, open and close both on
            // day "2" write into the row that "2" maps to.
            if (StringUtils.equalsIgnoreCase(open.getDay(), close.getDay())) {
                TextView hour = (TextView) findViewById(map.get(open.getDay()));
                // Both times are formatted by DateTimeUtil.getHhMmA and joined with " - ".
                hour.setText(String.format("%s - %s", DateTimeUtil.getHhMmA(open.getTime()), DateTimeUtil.getHhMmA(close.getTime())));
            }
        }

        TextView hour = (TextView) findViewById(R.id.now);
        // Shows "now open" only when open_now reads "true" in any case; any other value, including
        // null, shows "now close".
        hour.setText(String.format("now %s", StringUtils.equalsIgnoreCase(openingHours.getOpen_now(), "true") ? "open" : "close"));


    }

    /**
     * Reads the app's own reviews for the item and converts each one to the Google Review type, so
     * both sources share one rating merge and one review list.
     */
    private void loadReviews() {
        final TallevikAsyncTask<List<ReviewDTO>> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListener<List<ReviewDTO>>() {
            @Override
            public void onAsyncTaskPreExecute(TallevikAsyncTask<List<ReviewDTO>> task) {

            }

            @Override
            public void onAsyncTaskProgressUpdate(TallevikAsyncTask<List<ReviewDTO>> task) {

            }

            @Override
            public void onAsyncTaskDoInBackground(TallevikAsyncTask<List<ReviewDTO>> task) {

            }

            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ReviewDTO>> task) {

                //map review dto to google dto
                List<ReviewDTO> reviews = task.getObject();
                List<Review> onlineReview = new ArrayList<Review>();
                for (final ReviewDTO dto : reviews) {
                    // The rating becomes a string, parsed back by sumRatings, and the time is in
                    // seconds; for example, a createdAt of 1,500,000,000,123 ms gives
                    // 1,500,000,000.
                    onlineReview.add(Review.builder()
                            .author_name(dto.getReviewerFullName())
                            .rating(String.valueOf(dto.getRating()))
                            .text(dto.getReview())
                            .time(dto.getCreatedAt().getTime() / 1000)
                            .build());
                }
                onReviewsLoaded(onlineReview);
            }
        });
        Database.getReviewsForItem(task, new HashMap<String, String>() {
            {
                // The lookup key is the held item's id, read when the request is built.
                put(Database.WithinApp.itemId, item.getItem_id());
            }
        });
    }

    /**
     * Appends the Google reviews to the shared review list.
     */
    private void showReviews(List<Review> reviews) {
        reviewsFragment.appendToReviewHistory(reviews);
    }

    /**
     * Parses the Google rating and ratings count, merges them into the running rating, then shows
     * the Google reviews. A value that is not numeric makes parseFloat or parseInt throw
     * NumberFormatException.
     */
    private void applyRatings(Map<String, Object> placeDetailResult) {
        String ratingValue = getRatingValue(placeDetailResult);
        final float average = Float.parseFloat(ratingValue);
        String ratingsTotal = getRatingsTotal(placeDetailResult);

        int total = Integer.parseInt(ratingsTotal);
        //now update the rating
        updateRating(average, total);
        //now show the history


        List<Review> reviews = (List<Review>) placeDetailResult.get("reviews");
        // Never null, since loadPlaceDetail puts an empty list in for missing reviews.
        showReviews(reviews);
    }

    /**
     * Merges the app's reviews into the rating first, then appends them after any reviews already
     * in the list.
     */
    private void onReviewsLoaded(List<Review> onlineReview) {
        updateAverageRating(onlineReview);
        reviewsFragment.appendToReviewHistory(onlineReview);
    }

    /**
     * Turns a review list into one batch of average and count; for example, ratings "5", "4" and
     * "3" sum to 12, giving 4.0 over 3. An empty list gives 0 over 0, which leaves the merged
     * rating unchanged.
     */
    private void updateAverageRating(List<Review> onlineReview) {
        updateRating(averageOf(sumRatings(onlineReview), onlineReview.size()), onlineReview.size());
    }

    /**
     * Adds up the ratings, parsing each one from its string; a null list sums to 0, and a rating
     * that is not numeric throws NumberFormatException.
     */
    private float sumRatings(List<Review> onlineReview) {
        float total = 0;
        if (onlineReview != null) {
            for (final Review review : onlineReview) {
                total = total + Float.parseFloat(review.getRating());
            }
        }
        return total;
    }

    private float averageOf(float total, int size) {
        // Guards the empty case, since 0f / 0 would give NaN rather than 0.
        if (size == 0) {
            return 0.0f;
        }
        return total / size;
    }

    /**
     * Binds the title, likes count, distance, favorite toggle, price and Book Now button.
     */
    private void bindItemDetails() {
        ((TextView) findViewById(R.id.tvItemName)).setText(Html.fromHtml(item.getItem_title()));
        ((TextView) findViewById(R.id.displayLabelFavorite)).setText(String.valueOf(item.getItem_likes()));
        UiUtil.setDistance((TextView) findViewById(R.id.tvItemDistance), item);
        ToggleButton button = (ToggleButton) findViewById(R.id.toggleButtonFave);
        // The toggle starts checked when the local database holds a favorite for this item.
        button.setChecked(Queries.getInstance(this).getFavoriteByItemId(item.getItem_id()) != null);
        button.setOnClickListener(this);

        // A positive price is shown as text prefixed with "from $"; otherwise the price group is
        // shown on a rating bar in a separate row.
        if (item.getItem_price() > 0) {
            UiUtil.setupSmartUi(findViewById(R.id.price_layout), (TextView) findViewById(R.id.tvItemPrice), "from $" + item.getItem_price());
        } else {
            UiUtil.setupSmartUi(findViewById(R.id.price_range_layout), (RatingBar) findViewById(R.id.price_range_group), String.valueOf(item.getPriceGroup()));
        }
        ((Button) findViewById(R.id.btnBookNow)).setOnClickListener(this);

    }

    /**
     * Draws the description frame with rounded corners and a theme-coloured outline, and shows the
     * item text after MGHtml decoding.
     */
    private void bindDescription() {
        com.tallevik.util.UiUtil.smartRoundedCorner((FrameLayout) findViewById(R.id.descriptionLayout), 1, com.parse.ui.R.color.theme_main_color);
        String text = MGHtml.decodeText(item.getItem_detail());
        ((TextView) findViewById(R.id.itemDescriptionId)).setText(text);

    }


    /**
     * Shows the category name and icon from the local category table; when the id is not found
     * there, the row keeps its layout defaults.
     */
    private void bindCategory() {
        TextView category = (TextView) findViewById(R.id.tvItemCategory);
        ImageView icon = (ImageView) findViewById(R.id.imgItemCategory);
        // The item's category id is the only key used.
        CategoryDTO categoryByCategoryId = queries.getCategoryByCategoryId(item.getItem_category().getCategory_id());
        if (categoryByCategoryId != null) {
            UiUtil.setupSmartImage(findViewById(R.id.category_layout), icon, categoryByCategoryId.getCategoryIcon());
            category.setText(categoryByCategoryId.getCategory());
        }

    }

    /**
     * Shows the owner's name and Facebook profile picture, and makes the seller block open the
     * owner's page.
     */
    private void bindOwner(boolean fetchOwner) {
        if (fetchOwner) {
            ((TextView) findViewById(R.id.ownerNameId)).setText(item.getOwnerDTO()
                    .getOwnerName());
            RoundedImageView image = (RoundedImageView) findViewById(R.id.itemOwnerProfile);
            image.setCornerRadius(R.dimen.corner_radius_detail_seller);
            image.setBorderWidth(UIConfig.BORDER_WIDTH);
            image.setBorderColor(getResources().getColor(
                    UIConfig.THEME_MAIN_COLOR));

            // The picture URL is the facebook_img_url resource formatted with the owner's id.
            String imageUrl = getResources().getString(R.string.facebook_img_url, item.getOwnerDTO()
                    .getOwnerId());
            MainActivity
                    .getImageLoaderInstance(this).displayImage(imageUrl, image,
                    MainActivity.getDisplayImageOptionsInstance());

            final LinearLayout linearSellerInfo = (LinearLayout) findViewById(R.id.linearSellerInfo);
            linearSellerInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(DetailItemActivity.this,
                            SellerActivity.class);
                    // The seller screen gets the whole owner object under the "owner" key.
                    intent.putExtra("owner", item.getOwnerDTO());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Binds the photo area: the edit link, gallery button, photo count, featured badge and the
     * slider with its thumbnails.
     */
    private void bindPhotos() {

        LinearLayout linearEdit = (LinearLayout) findViewById(R.id.linearEdit);
        // Hidden first, so a non-editable render never keeps an earlier visible state.
        linearEdit
                .setVisibility(View.GONE);
        if (editable) {
            linearEdit
                    .setVisibility(View.VISIBLE);

            linearEdit
                    .setOnClickListener(this);
        }

        // Read once here; the slider adapter callbacks below use this captured list.
        final List<PhotoDTO> photos = item.getItem_photos();
        ImageView imgViewGallery = (ImageView) findViewById(R.id.imgViewGallery);

        imgViewGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (photos != null && photos.size() > 0) {
                    Intent intent = new Intent(DetailItemActivity.this,
                            ImageViewerActivity.class);
                    // The cast needs the list to really be an ArrayList; any other List type
                    // throws ClassCastException here.
                    ArrayList<PhotoDTO> photoList = (ArrayList<PhotoDTO>) photos;
                    intent.putExtra("photoList", photoList);
                    startActivity(intent);
                } else {
                    com.tallevik.util.UiUtil.showAlertView(DetailItemActivity.this, R.string.action_error, R.string.no_image_to_display);
                }
            }
        });
        TextView tvGalleryCount = (TextView) findViewById(R.id.tvGalleryCount);
        // Counts the photos, so the item must have a photo list, even an empty one.
        tvGalleryCount.setText("" + photos.size());

        ImageView imgViewFeatured = (ImageView) findViewById(R.id.imgViewFeatured);
        // Shown only when the featured field reads "featured" in any case; INVISIBLE keeps the
        // badge's space in the layout.
        if ("featured".equalsIgnoreCase(item.getItem_featured())) {
            imgViewFeatured.setVisibility(View.VISIBLE);
        } else {
            imgViewFeatured.setVisibility(View.INVISIBLE);
        }

        MGSlider sliderPhotos = (MGSlider) findViewById(R.id.sliderImages);
        // One thumbnail for each photo.
        sliderPhotos.setMaxSliderThumb(photos.size());
        MGSliderAdapter sliderPhotosDataAdapter = new MGSliderAdapter(
                R.layout.slider_item_entry, photos.size(), photos.size());
        sliderPhotosDataAdapter
                .setOnMGSliderAdapterListener(new MGSliderAdapter.OnMGSliderAdapterListener() {

                    @Override
                    public void onOnMGSliderAdapterCreated(
                            MGSliderAdapter adapter, View view, int position) {
                        // A null photo entry gets the slider placeholder image instead of a
                        // download.
                        PhotoDTO photo = photos.get(position);
                        ImageView image = (ImageView) view
                                .findViewById(R.id.profileImage);

                        if (photo != null) {
                            MainActivity
                                    .getImageLoaderInstance(
                                            DetailItemActivity.this).displayImage(
                                            photo.getPhoto_url(), image,
                                            MainActivity.getDisplayImageOptionsInstance());
                        } else {
                            image.setImageResource(UIConfig.SLIDER_PLACEHOLDER);

                        }
                        // Tags the view with its page position.
                        image.setTag(position);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                Intent intent = new Intent(
                                        DetailItemActivity.this,
                                        ImageViewerActivity.class);
                                // Reads the item's photo list at click time and opens the viewer
                                // at the tapped position under the "index" key.
                                List<PhotoDTO> list = item.getItem_photos();
                                intent.putExtra("photoList",
                                        (ArrayList<PhotoDTO>) list);
                                intent.putExtra("index", position);
                                DetailItemActivity.this.startActivity(intent);
                            }
                        });

                    }
                });

        sliderPhotos.setOnMGSliderListener(new MGSlider.OnMGSliderListener() {

            @Override
            public void onItemPageScrolled(MGSlider mgSlider,
                                           ImageView[] imageviews, int position) {

                // Resets every thumbnail to unselected, then marks the one at the scrolled
                // position.
                if (imageviews != null && imageviews.length > 0) {
                    for (int i = 0; i < imageviews.length; i++) {
                        imageviews[i]
                                .setImageResource(R.drawable.slider_thumb_unselected);
                    }
                    imageviews[position]
                            .setImageResource(R.drawable.slider_thumb_selected);
                }
            }

            @Override
            public void onItemMGSliderToView(MGSlider mgSlider, int defaultIndex) {
            }

            @Override
            public void onAllItemThumbCreated(MGSlider mgSlider,
                                              LinearLayout llSliderThumb) {
                // The thumbnail strip is placed into a frame outside the slider itself.
                FrameLayout frameSliderThumb = (FrameLayout) findViewById(R.id.frameSliderThumb);
                // Each render makes a new strip, which replaces the one before.
                frameSliderThumb.removeAllViews();
                frameSliderThumb.addView(llSliderThumb);

            }

            @Override
            public void onItemThumbCreated(MGSlider mgSlider,
                                           ImageView imageView, int position) {
                imageView.setImageResource(R.drawable.slider_thumb_unselected);

            }

            @Override
            public void onItemMGSliderViewClick(AdapterView<?> adapter,
                                                View view, int position, long id) {

            }

            @Override
            public void onItemThumbSelected(MGSlider mgSlider,
                                            ImageView[] imageViews, ImageView selectedImageView,
                                            int position) {
                if (imageViews != null) {
                    for (int i = 0; i < imageViews.length; i++) {
                        imageViews[i]
                                .setImageResource(R.drawable.slider_thumb_unselected);
                    }
                    selectedImageView
                            .setImageResource(R.drawable.slider_thumb_selected);
                    // Selecting a thumbnail moves the slider to that page, which in turn updates
                    // the thumbnails through onItemPageScrolled.
                    mgSlider.setSlideAtIndex(position);
                }

            }
        });
        int totalPhotos = photos.size();
        // With 4 photos the limit is 3, so every page stays loaded next to the one on view.
        sliderPhotos.setOffscreenPageLimit(totalPhotos - 1);
        sliderPhotos.setAdapter(sliderPhotosDataAdapter);
        sliderPhotos.setActivity(this);
        // Thumbnails are only shown when there is more than one photo to switch between.
        if (totalPhotos > 1) {
            sliderPhotos.showThumb(); // start the slider thumb
        }
    }


    /**
     * Styles the call button with rounded corners and sends its clicks to onClick.
     */
    private void setupCallButton() {
        ImageButton btnCall = (ImageButton) findViewById(R.id.btnCall);
        com.tallevik.util.UiUtil.smartRoundedCorner(btnCall, 1, com.tallevik.util.R.color.bg_dark_gray_color);
        btnCall.setOnClickListener(this);
    }

    /**
     * Styles the share frame with rounded corners and sends the share button's clicks to onClick.
     */
    private void setupShareButton() {
        final FrameLayout layout = (FrameLayout) findViewById(R.id.layout_shareToFacebook);
        com.tallevik.util.UiUtil.smartRoundedCorner(layout, 1, com.tallevik.util.R.color.bg_dark_gray_color);
        final Button share = (Button) findViewById(R.id.btnShareToFacebook);
        share.setOnClickListener(this);
    }

    /**
     * Styles the review button with rounded corners and sends its clicks to onClick.
     */
    private void setupReviewButton() {
        ImageButton btnWriteReview = (ImageButton) findViewById(R.id.btnWriteReview);
        com.tallevik.util.UiUtil.smartRoundedCorner(btnWriteReview, 1, com.tallevik.util.R.color.bg_dark_gray_color);
        btnWriteReview.setOnClickListener(this);
    }

    /**
     * Shared click handler for the page's buttons, chosen by view id.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnAddtoPlan:
                showGotoDialog();
                break;
            case R.id.toggleButtonFave:
                toggleFavorite((ToggleButton) v);
                break;
            case R.id.btnShareToFacebook:
                // A click while sharing is true is ignored.
                if (!sharing)
                    shareToFacebook();
                break;

            case R.id.btnCall:
                callOwner();

                break;
            case R.id.btnWriteReview:
                openNewReview();
                break;

            case R.id.btnBookNow:
                // Book Now only shows an alert built from the empty-text string for both title and
                // message.
                com.tallevik.util.UiUtil.showAlertView(this, R.string.text_empty, R.string.text_empty);
                break;
            case R.id.linearEdit:
                // Same sold check as the edit menu item: a sold item shows an alert and is never
                // opened for editing.
                if (Database.WithinApp.SOLD.equalsIgnoreCase(item.getItem_status())) {
                    com.tallevik.util.UiUtil.showAlertView(this, R.string.edit_error, R.string.edit_error_sold);
                    break;
                }
                Intent intent = new Intent(this, EditItemActivity.class);
                intent.putExtra(Database.WithinApp.item, item);
                startActivityForResult(intent, Config.EDIT_ITEM_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Adds or removes the item as the user's favorite on the server and mirrors the answer in the
     * local table and the toggle. Without a logged-in user nothing is sent; the user is offered
     * the login screen instead.
     */
    private void toggleFavorite(final ToggleButton button) {

        if (ParseUser.getCurrentUser() == null) {
            com.tallevik.util.UiUtil.showAlertView(this, R.string.login_error, R.string.login_error_favorite, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(DetailItemActivity.this, LoginActivityModule.class);
                    startActivity(intent);
                }
            });
            // The click has already flipped the toggle, so it is flipped back to match the
            // unchanged favorite state.
            button.setChecked(!button.isChecked());
        } else {
            // The same parameters are used for the like update and, when asked for, the like
            // increment.
            final Map<String, String> params = new HashMap<String, String>() {
                {
                    put("ownerOrigin", Database.WithinApp.facebook);
                    put("ownerId", UserUtil.getParseUserId());
                    put("itemId", item.getItem_id());
                }
            };
            TallevikAsyncTask<Pair<Boolean, Boolean>> task = new TallevikAsyncTask<>(
                    this);
            task.setCallback(new OnAsyncTaskListener<Pair<Boolean, Boolean>>() {
                @Override
                public void onAsyncTaskPreExecute(TallevikAsyncTask<Pair<Boolean, Boolean>> task) {

                }

                @Override
                public void onAsyncTaskProgressUpdate(TallevikAsyncTask<Pair<Boolean, Boolean>> task) {

                }

                @Override
                public void onAsyncTaskDoInBackground(TallevikAsyncTask<Pair<Boolean, Boolean>> task) {

                }

                @Override
                public void onAsyncTaskPostExecute(
                        final TallevikAsyncTask<Pair<Boolean, Boolean>> task) {
                    // The pair's first value tells whether the item is now a favorite; the second
                    // tells whether the likes count should go up.
                    Pair<Boolean, Boolean> p = task.getObject();


                    boolean favorite = p.first;
                    // Re-enables the actions that disableAction turned off before the request was
                    // sent.
                    UiUtil.enableAction(DetailItemActivity.this);
                    if (favorite) {
                        Toast.makeText(DetailItemActivity.this, "Favorite Added!",
                                Toast.LENGTH_SHORT).show();
                        Queries.getInstance(DetailItemActivity.this).addFavourite(item.getItem_id());
                    } else {
                        Toast.makeText(DetailItemActivity.this, "Favorite Removed!",
                                Toast.LENGTH_SHORT).show();
                        Queries.getInstance(DetailItemActivity.this).deleteFavorite(item.getItem_id());
                    }
                    // The toggle is set from the server's answer, not from the click.
                    button.setChecked(favorite);
                    Boolean increment = p.second;
                    if (increment) {
                        TextView likesTextView = ((TextView) findViewById(R.id.displayLabelFavorite));
                        // Only the label shows the higher count; the item's likes field is not
                        // changed, so the next render shows the stored count.
                        likesTextView.setText(String.valueOf((item.getItem_likes() + 1)));
                        Database.incrementLike(params);
                    }
                    // Asks the content, featured and favorite list screens to refresh so they
                    // reflect the change.
                    Util.refreshAt(DetailItemActivity.this, new Class[]{ContentFragment.class, FeaturedFragment.class, FavoriteFragment.class});

                }
            });
            // Actions are disabled until the post step runs, so the toggle can't send a second
            // request meanwhile.
            UiUtil.disableAction(this);
            Database.updateItemLike(task, params);
        }
    }

    /**
     * Shares the item to Facebook as a link; the user must be logged in with an account linked to
     * Facebook. When ShareDialog can't show link content, nothing happens. Otherwise an app-link
     * record is created on the share server and its id becomes part of the shared URL.
     */
    private void shareToFacebook() {
        if (ParseUser.getCurrentUser() != null
                && ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {

            if (ShareDialog.canShow(ShareLinkContent.class)) {
                // A "share.server" system property, when set, takes the place of the share_server
                // string resource.
                String endPoint = System.getProperty("share.server", getResources().getString(R.string.share_server));
                final String appLink = Util.buildAppLinkCloudModule(item.getItem_id(), new HashMap<String, String>() {
                    {
                        put("endPoint", endPoint);
                        put("ios_url", "vclm://app/detail?itemid");
                        put("android_package", "com.example.localmarket");
                        put("android_url", "vclm://app/detail?itemid");
                    }
                });
                Log.d("endPoint", appLink);
                final TallevikAsyncTask<String> task = new TallevikAsyncTask<>(this);
                task.setCallback(new OnAsyncTaskListener<String>() {
                    // Carries the id returned by the share server from the background step to the
                    // post step.
                    String shareId = null;

                    @Override
                    public void onAsyncTaskPreExecute(TallevikAsyncTask<String> task) {

                    }

                    @Override
                    public void onAsyncTaskProgressUpdate(TallevikAsyncTask<String> task) {

                    }

                    @Override
                    public void onAsyncTaskDoInBackground(TallevikAsyncTask<String> task) {
                        try {
                            HttpClient httpclient = new DefaultHttpClient();
                            // The task object was set to the app-link URL before execute, so this
                            // request goes to that URL.
                            HttpGet get = new HttpGet(task.getObject());
                            HttpResponse httpResponse = httpclient.execute(get);
                            // Only a 200 response is read; on any other status, or on a parse or
                            // IO error, shareId keeps its null start value.
                            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                InputStream is = httpResponse.getEntity().getContent();
                                CloudModuleDtoResponse response = new ObjectMapper().readValue(is, CloudModuleDtoResponse.class);
                                this.shareId = response.getId();
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAsyncTaskPostExecute(TallevikAsyncTask<String> task) {
                        // The server's id is appended to the short-link base to form the shared
                        // URL.
                        String shareUrl = "https://fb.me/" + this.shareId;
                        Log.d(DetailItemActivity.class.getSimpleName(), shareUrl);
                        // The first photo, if there is one, is used as the image.
                        String url = item.getItem_photos().isEmpty() ? null : item.getItem_photos().get(0).getUrl();
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentTitle(item.getItem_title())
                                .setContentDescription(item.getItem_detail())
                                .setImageUrl(url == null ? null : Uri.parse(url))
                                .setContentUrl(Uri.parse(shareUrl))
                                .build();
                        // The same content is shown in the share dialog and also passed to
                        // ShareApi.share with no callback.
                        shareDialog.show(content);
                        ShareApi.share(content, null);
                    }
                });
                // Must be set before execute, since the background step reads it as the URL to
                // request.
                task.setObject(appLink);
                task.execute();
            }
        } else {
            com.tallevik.util.UiUtil.showAlertView(this, R.string.login_error,
                    R.string.login_error_shareFB, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    DetailItemActivity.this,
                                    LoginActivityModule.class);
                            startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Opens the new-review screen for the item's owner and id, or offers the login screen when
     * nobody is logged in.
     */
    private void openNewReview() {
        if (ParseUser.getCurrentUser() == null) {
            com.tallevik.util.UiUtil.showAlertView(this, R.string.login_error, R.string.login_error_review,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    DetailItemActivity.this,
                                    LoginActivityModule.class);
                            startActivity(intent);
                        }
                    });
        } else {
            Intent intent = new Intent(this, NewReviewActivity.class);
            intent.putExtra(Database.WithinApp.owner, item.getOwnerDTO());
            intent.putExtra(Database.WithinApp.itemId, item.getItem_id());
            startActivityForResult(intent, Config.NEW_REVIEW_REQUEST_CODE);
        }
    }

    /**
     * Opens the messaging app addressed to the owner with a preset body. It checks, in order, that
     * there is a number, that the user is logged in, and that the device has telephony, and shows
     * a different alert for each failure.
     */
    private void sendSms() {
        String number = item.getOwnerDTO().getOwnerPhoneNumber();
        if (Util.isEmpty(number)) {
            // show alert dialog
            com.tallevik.util.UiUtil.showAlertView(this, R.string.action_error, R.string.no_phone_no);
        } else if (ParseUser.getCurrentUser() == null) {
            // user not logged
            com.tallevik.util.UiUtil.showAlertView(this, R.string.login_error, R.string.login_error_SMS);
        } else if (!getBaseContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)) {
            // handset not supported
            com.tallevik.util.UiUtil.showAlertView(this, R.string.action_error,
                    R.string.handset_not_supported);
        } else {

            // numbers might need to be cleaned up
            number = number.replaceAll("[^0-9]", "");

            final Intent smsIntent = new Intent(Intent.ACTION_VIEW);

            // Sets only the MIME type, with no data URI, so the messaging app reads the number
            // from the "address" extra.
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", ConfigUtil.getString(this, R.string.sms_body));
            startActivity(smsIntent);
        }
    }

    /**
     * Calls the owner's number after checking that there is a number and that the device has
     * telephony. Unlike sendSms, no login is needed.
     */
    private void callOwner() {
        String number = item.getOwnerDTO().getOwnerPhoneNumber();
        if (Util.isEmpty(number)) {
            com.tallevik.util.UiUtil.showAlertView(this, R.string.action_error, R.string.no_phone_no);
        } else if (!getBaseContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)) {
            // handset not supported
            com.tallevik.util.UiUtil.showAlertView(this, R.string.action_error, R.string.cannot_proceed);
        } else {
            // numbers might need to be cleaned up
            number = number.replaceAll("[^0-9]", "");

            final String url = "tel:" + number;
            // ACTION_CALL places the call directly without a dialer screen and requires the
            // CALL_PHONE permission.
            final Intent callOwnerIntent = new Intent(Intent.ACTION_CALL);
            callOwnerIntent.setData(Uri.parse(url));
            startActivity(callOwnerIntent);
        }
    }

    /**
     * Pull-to-refresh: hides the review section and resets the rating state and review list, then
     * refetches the item by its current id; fetchItem's post step renders it again.
     */
    @Override
    public void onRefresh() {
        findViewById(R.id.reviewLayout).setVisibility(View.GONE);
        item.setAverageRating(0.0);
        item.setRatingCounter(0);
        reviewsFragment.clearAllReviews();
        fetchItem(item.getItem_id());
    }

    /**
     * Builds a dialog with a five-column grid of the numbers 1 to 35, which makes seven rows,
     * under the title "Goto" with a yes button.
     */
    private void showGotoDialog() {
        GridView gridView = new GridView(this);
        List<Integer> integers = new ArrayList<>();
        // The upper bound is exclusive, so the list ends at 35.
        for (int i = 1; i < 36; i++) {
            integers.add(i);
        }
        gridView.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_1, integers));
        gridView.setNumColumns(5);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(gridView);

        alertDialog.setTitle("Goto");
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


            }

        });
        alertDialog.show();
    }
}
