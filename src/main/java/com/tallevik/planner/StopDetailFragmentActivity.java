/*
 * Shows the detail screen for one planner stop, read from the launching intent or built from a
 * shared link's query parameters. onCreate fills the stop, plan and day-position fields, and
 * onStart then calls loadDetails on every start. loadDetails either fetches hotel data for a
 * link-opened hotel or goes straight to populateViews. populateViews draws the stored data or
 * starts an asynchronous Google place lookup whose callback changes the stop and redraws the
 * views. Clicks lead to Facebook sharing through a link stored on a share server, or to a booking
 * page. Leaving the screen always returns RESULT_OK with the current day position.
 */
package com.tallevik.planner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.config.UIConfig;
import com.db.planner.Database;
import com.dto.CloudModuleDtoResponse;
import com.dto.planner.GPS;
import com.dto.planner.ItemDTO;
import com.dto.planner.PhotoDTO;
import com.dto.planner.PlaceDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.libraries.slider.MGSlider;
import com.libraries.slider.MGSliderAdapter;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.projects.activities.ImageViewerActivity;
import com.projects.activities.LoginActivityModule;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.communication.review.google.ViewReviewsFromGoogleFragment;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.api.PlaceDetailClient;
import com.tallevik.mobile.connector.google.place.data.result.CloseAndOpening;
import com.tallevik.mobile.connector.google.place.data.result.Location;
import com.tallevik.mobile.connector.google.place.data.result.OpeningHours;
import com.tallevik.mobile.connector.google.place.data.result.Period;
import com.tallevik.mobile.connector.google.place.data.result.Result;
import com.tallevik.mobile.connector.google.place.data.result.Review;
import com.tallevik.planner.util.BusinessUtil;
import com.tallevik.util.ConfigUtil;
import com.tallevik.util.DateTimeUtil;
import com.tallevik.util.UiUtil;
import com.tallevik.util.progression.ProgressDialogData;
import com.tallevik.util.progression.UiProgressionUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import util.MapUtil;
import util.Util;

/**
 * Besides the screen logic, the class implements SavePosition and MapUtil.GoogleMapInterface,
 * whose accessors below expose the stop, the plan, both day positions and a map field; the
 * activity passes itself to BusinessUtil.setupAddButton when the add-to-plan button is set up.
 */
public class StopDetailFragmentActivity extends SwipeRefreshActivity implements View.OnClickListener, SavePosition, MapUtil.GoogleMapInterface {

    private static final Logger logger = Logger.getLogger(StopDetailFragmentActivity.class.getName());
    /**
     * Created once in onCreate and used only in the share callback, after the server has returned
     * the link id.
     */
    private ShareDialog shareDialog;

    /**
     * True only when the "isLoadFromAppLink" extra is present and true, which onCreate itself sets
     * for a launch with URI data; it picks the hotel reload path in loadDetails and suppresses the
     * add-to-plan button.
     */
    private boolean loadedFromAppLink;
    /**
     * Set only through setGoogleMap; the map-ready callback in setupMap hands its map straight to
     * MapUtil.setupLocation and does not store it here.
     */
    private GoogleMap googleMap;
    private StopDTO stop;
    /**
     * Day index from the "position" extra, 0 when the extra is absent; it can be changed through
     * setDayPositionForPlannerActivity and is what callNextActivity returns to the caller.
     */
    private int dayPosition;
    /**
     * Copy of the day index as the screen was opened; unlike dayPosition, nothing in this class
     * changes it later.
     */
    private int dayPositionForMap;

    /**
     * The initializer reads the static plan when the object is constructed; onCreate and onResume
     * assign it again, with a fallback to the intent extra when the static plan is null.
     */
    private PlanDTO plan = PlannerActivity.planDTO;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri appLink = getIntent().getData();
        if (appLink != null) {
            // A shared deep link, scheme://host/path?origin=..&type=..&objectId=.., names the stop
            // by its place: the type is the place origin and the objectId the place id.
            getIntent().putExtra("stop", StopDTO.builder().place(PlaceDTO.builder()
                    .placeOrigin(appLink.getQueryParameter("type")).placeId(appLink.getQueryParameter("objectId")).build()).build());
            getIntent().putExtra("isLoadFromAppLink", true);
        }
        // The stop extra is required: if it is missing, stop is null and the toolbar title call
        // below throws a NullPointerException.
        stop = (StopDTO) getIntent().getSerializableExtra("stop");
        if (PlannerActivity.planDTO == null) {
            plan = (PlanDTO) getIntent().getSerializableExtra("plan");
        } else {
            plan = PlannerActivity.planDTO;
        }

        // Read as Serializable and checked for null first because an absent extra returns null,
        // and unboxing null into the boolean would throw.
        Serializable loadedFromaAppLinkBundle = getIntent().getSerializableExtra("isLoadFromAppLink");
        if (null != loadedFromaAppLinkBundle) {
            loadedFromAppLink = (boolean) loadedFromaAppLinkBundle;
        }

        // Same null guard for the day index; without the extra both positions stay 0.
        Serializable positionBundle = getIntent().getSerializableExtra("position");
        if (null != positionBundle) {
            dayPosition = (int) positionBundle;
            dayPositionForMap = dayPosition;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.planner_stop_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(stop.getName());
        setSupportActionBar(toolbar);

        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shareDialog = new ShareDialog(this);
    }


    /**
     * The toolbar's up arrow goes through onBackPressed, so it returns the same result as the back
     * key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The default back behaviour is replaced, so leaving this screen always goes through
     * callNextActivity and never finishes without a result.
     */
    @Override
    public void onBackPressed() {
        callNextActivity();
    }

    /**
     * The caller receives RESULT_OK and the current dayPosition, which the add-to-plan flow may
     * have changed through setDayPositionForPlannerActivity.
     */
    private void callNextActivity() {
        Intent intent = new Intent();
        intent.putExtra("position", dayPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Details load on each start, not only on creation, so returning from the login, viewer or
     * booking screens redraws the views and repeats any Google lookup.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadDetails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart runs before onResume, so loadDetails always sees the values from before this
        // reload. The plan falls back to the "plan" intent extra as in onCreate.
        stop = (StopDTO) getIntent().getSerializableExtra("stop");
        plan = PlannerActivity.planDTO != null ? PlannerActivity.planDTO : (PlanDTO) getIntent().getSerializableExtra("plan");
    }

    /**
     * These helpers return this activity or its support fragment manager; the view and fragment
     * lookups in this class go through them.
     */
    private FragmentActivity getFragmentActivity() {
        return this;
    }

    private Activity getActivity() {
        return this;
    }

    private FragmentManager getSupportFragments() {
        return getSupportFragmentManager();
    }

    /**
     * Only a link-opened hotel needs a fetch first, because the stop built from the link carries
     * just a place origin and id. For example, a link with type=hotels leads to loadHotelDetails,
     * while type=google or a normal launch goes straight to populateViews.
     */
    private void loadDetails() {
        if (loadedFromAppLink) {
            if (stop.getPlace() !=null  && StringUtils.equalsIgnoreCase(stop.getPlace().getPlaceOrigin(), "hotels")) {
                loadHotelDetails();
            } else {
                populateViews();
            }
        } else {
            populateViews();
        }
    }

    /**
     * Requests the shared item by the same "type" and "objectId" keys that the share link carries,
     * then copies the item's fields onto the stop before anything is drawn.
     */
    private void loadHotelDetails() {
        HashMap<String, String> data = new HashMap<String, String>() {{
            put("type", stop.getPlace().getPlaceOrigin());
            put("objectId", stop.getPlace().getPlaceId());
        }};

        // The swipe progress stays visible until the post-execute callback hides it, after the
        // views are populated.
        showSwipeProgress();

        TallevikAsyncTask<ItemDTO> getShareDataAsyncTask = new TallevikAsyncTask<>(this);
        getShareDataAsyncTask.setCallback(new OnAsyncTaskListenerImp<ItemDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<ItemDTO> task) {
                ItemDTO item = task.getObject();
                stop.setItemObjectId(item.getObjectId());
                stop.setImageUrl(item.getDefaultPhoto());
                stop.setName(item.getName());
                // The description is chosen by the app's language resource string, so the item can
                // supply text per language.
                stop.setDescription(item.getDescription(StopDetailFragmentActivity.this.getResources().getString(R.string.language)));
                stop.setCurrency(item.getCurrency());
                // Price and rating are stored as strings; for example, a minimum rate of 120
                // becomes "120", and the hotel price text later uses that string.
                stop.setPrice(String.valueOf(item.getMinrate()));
                stop.setRating(String.valueOf(item.getRating()));
                stop.setAddress(item.getAddress());
                stop.setGps(item.getGps());
                // Replacing the place means populateViews branches on the fetched item's place, so
                // an item whose origin is not "hotels" takes one of the other paths.
                stop.setPlace(item.getPlace());
                populateViews();
                hideSwipeProgress();
            }
        });
        // Database.getShareData is handed the request map and the configured task; the callback
        // above runs when it finishes.
        Database.getShareData(data, getShareDataAsyncTask);
    }

    /**
     * The gallery, name and description come first from the stored stop, so they show at once even
     * when the Google lookup later replaces the name and image.
     */
    private void populateViews() {
        setupGallery();
        setupName();
        setupDescription();
        // Three paths. Hotels use the stored rating, price, address and GPS and also get a booking
        // button. No place or an empty place id uses the stored address and GPS. Anything else
        // fetches Google place details asynchronously, and those details later fill the address,
        // hours, rating, reviews and map.
        if (stop.getPlace() !=null  && StringUtils.equalsIgnoreCase(stop.getPlace().getPlaceOrigin(), "hotels")) {
            setupHotelRatingAndPrice();
            showBookNowButton();
            setupAddress(stop.getAddress());
            setupMap();
        } else if (stop.getPlace() == null || StringUtils.equalsIgnoreCase(stop.getPlace().getPlaceId(),"")){
            setupAddress(stop.getAddress());
            setupMap();
        } else {
            loadGooglePlaceDetail();
        }

        // Share and add-to-plan are set up on every path, before any asynchronous Google result
        // arrives, so they use the place and name the stop had at this point.
        setupShareButton();
        setupAddToPlanButton();
    }

    /**
     * A click on the booking button reaches onClick, which opens the booking page; the button is
     * revealed only on the hotel path.
     */
    private void showBookNowButton() {
        Button bookNowButton = (Button)getFragmentActivity().findViewById(R.id.btnBookNow);
        bookNowButton.setVisibility(View.VISIBLE);
        bookNowButton.setOnClickListener(this);

    }

    /**
     * The share frame is made visible only when PlaceDTO accepts the origin and id as a valid
     * "google" or "hotels" pair; otherwise this method leaves the frame as the layout has it.
     */
    private void setupShareButton() {
        final PlaceDTO place = stop.getPlace();
        if (place != null && (place.isPlaceOriginAndPlaceIdValid("google") ||
                place.isPlaceOriginAndPlaceIdValid("hotels"))) {
            FrameLayout shareToFacebookView = (FrameLayout) getFragmentActivity().findViewById(R.id.layout_shareToFacebook);
            shareToFacebookView.setOnClickListener(this);
            UiUtil.setViewVisibility(shareToFacebookView, View.VISIBLE);
        }
    }

    /**
     * Three states are checked in order: with no Parse user, offer the login screen; with a user
     * whose Facebook account is not linked, offer to link it; with a linked account, create and
     * share the link, but only when the share dialog can show link content.
     */
    private void shareToFacebook() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            DialogInterface.OnClickListener loginFacebookListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getActivity(), LoginActivityModule.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("INTENT_TYPE", "SHARE_FACEBOOK");
                    intent.putExtras(bundle);
                    // The login screen is opened with INTENT_TYPE "SHARE_FACEBOOK" and no result
                    // is awaited here; the share has to be started again afterwards.
                    startActivity(intent);
                }
            };
            UiUtil.showAlertView(getActivity(), R.string.login_error, R.string.login_error_shareFB, loginFacebookListener);
        } else if (!ParseFacebookUtils.isLinked(currentUser)) {
            DialogInterface.OnClickListener loginFacebookListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // After linking succeeds, linkFacebookAccount calls shareToFacebook again,
                    // which then reaches the sharing branch.
                    linkFacebookAccount(ParseUser.getCurrentUser());
                }
            };
            UiUtil.showAlertView(getActivity(), R.string.login_error, R.string.login_error_shareFB, loginFacebookListener);
        } else if (ShareDialog.canShow(ShareLinkContent.class)) {
            // A "share.server" system property overrides the share server endpoint from resources.
            final String endPoint = System.getProperty("share.server", getResources().getString(R.string.share_server));
            Log.d("endPoint", endPoint);
            final String scheme = getResources().getString(R.string.scheme);
            final String host = getResources().getString(R.string.host);
            final String path = getResources().getString(R.string.path);
            String type = stop.getPlace().getPlaceOrigin();
            // Google places send their Google place id with origin "google". Every other type,
            // hotels included, sends the stop's item object id with origin "tallevik". For example,
            // type "hotels" gives "origin=tallevik&type=hotels&objectId=" followed by the item
            // object id.
            String params = StringUtils.equalsIgnoreCase(type, "google") ? String.format("origin=%s&type=%s&objectId=%s", "google", type, stop.getPlace().getPlaceId()) :
                    StringUtils.equalsIgnoreCase(type, "hotels") ? String.format("origin=%s&type=%s&objectId=%s", "tallevik", type, stop.getItemObjectId()) :
                            String.format("origin=%s&type=%s&objectId=%s", "tallevik", type, stop.getItemObjectId());
            final String url = String.format("%s://%s%s?%s", scheme, host, path, params);
            // This map is posted as JSON to the share server; the iOS and Android targets are the
            // same deep-link URL, with the app package and display name added.
            final Map data = new HashMap<String, String>() {{
                put("ios_url", url);
                put("android_url", url);
                put("android_package", getResources().getString(R.string.package_name));
                put("name", getResources().getString(com.tallevik.util.R.string.app_name));
                put("version", "2016-02-04");
            }};

            // The progress dialog records timeout and user-cancel flags in this object, and the
            // post-execute step reads them to decide whether to share at all.
            final ProgressDialogData progressDialogData = new ProgressDialogData();
            final ProgressDialog progressDialog = UiProgressionUtil.showProgressionDialog(this, progressDialogData,
                    R.drawable.tallevik_progress_bar,
                    ConfigUtil.getInteger(this, R.integer.pull_to_refresh_timeout_in_milliseconds));
            OnAsyncTaskListenerImp<String> callback = new OnAsyncTaskListenerImp<String>() {
                @Override
                public void onAsyncTaskDoInBackground(TallevikAsyncTask<String> task) {
                    try {
                        URL endPointUrl = new URL(endPoint);
                        HttpURLConnection connection = (HttpURLConnection) endPointUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoOutput(true);
                        connection.connect();
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                        ObjectMapper mapper = new ObjectMapper();
                        String jsonData = mapper.writeValueAsString(data);
                        bw.write(jsonData);
                        // Closing the writer sends the body before getResponseCode waits for the
                        // server's reply.
                        bw.close();

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                            InputStream in = connection.getInputStream();
                            CloudModuleDtoResponse cloudModuleDtoResponse = mapper.readValue(in, CloudModuleDtoResponse.class);
                            task.setObject(cloudModuleDtoResponse.getId());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAsyncTaskPostExecute(TallevikAsyncTask<String> task) {
                    UiProgressionUtil.hideProgressDialog(progressDialog);
                    // A result that arrives after a timeout or a user cancel is dropped without
                    // sharing; a failed store of the link shares nothing and says so.
                    if (!progressDialogData.isSystemTimeout() && !progressDialogData.isUserCancelled()) {
                        String id = task.getObject();
                        if (id == null) {
                            UiUtil.showAlertView(getActivity(), R.string.share, R.string.action_error);
                            return;
                        }
                        // The id from the server is appended to a fixed short-link prefix, and
                        // that short link becomes the shared content URL.
                        String generatedUrl = "https://fb.me/" + id;
                        Log.d(getActivity().getClass().getName(), generatedUrl);

                        String imageUrl = stop.getImageUrl();

                        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                        // The post uses the stop's current name, description and image URL, so
                        // values that a Google lookup has already written onto the stop are
                        // included.
                        ShareLinkContent shareLinkContent = builder
                                .setContentTitle(stop.getName())
                                .setContentDescription(stop.getDescription())
                                .setImageUrl(Uri.parse(imageUrl))
                                .setContentUrl(Uri.parse(generatedUrl))
                                .build();
                        shareDialog.show(shareLinkContent);
                        ShareApi.share(shareLinkContent, null);
                    }
                }
            };


            // The builder's task uses the modal progress dialog, which carries the timeout and
            // cancel state, and showSwipeProgress(false) keeps the swipe indicator off.
            TallevikAsyncTask.builder().activity(getActivity()).dialog(progressDialog).showSwipeProgress(false).callback(callback).build().execute();
        }
    }

    /**
     * Links the current Parse user to Facebook with an empty read-permission list. When the
     * callback finds the user linked, it retries the share and asks MainActivity to refresh.
     */
    private void linkFacebookAccount(ParseUser user) {
        List<String> permissions = new ArrayList<String>();
        ParseFacebookUtils.linkWithReadPermissionsInBackground(user, StopDetailFragmentActivity.this, permissions, new SaveCallback() {

            @Override
            public void done(ParseException ex) {
                // Success is judged by re-reading the link state of the user rather than by the
                // exception argument.
                if (user != null && ParseFacebookUtils.isLinked(user)) {
                    logger.log(Level.INFO, "user logged in with Facebook!");
                    shareToFacebook();
                    Util.refreshAt(StopDetailFragmentActivity.this, new Class[]{MainActivity.class});
                }
            }
        });
    }

    private void setupAddToPlanButton() {
        // A stop opened from a deep link has no plan. Otherwise the button is shown only when a
        // Parse user is logged in and that user's object id matches the plan owner id, ignoring
        // case. The short-circuit means the plan is read only when a user exists.
        if (loadedFromAppLink) {
            return;
        }
        boolean showButton = ParseUser.getCurrentUser() != null &&
                StringUtils.equalsIgnoreCase(plan.getOwnerId(), ParseUser.getCurrentUser().getObjectId());
        if (!showButton) {
            return;
        }

        final FrameLayout view = (FrameLayout) getFragmentActivity().findViewById(R.id.layout_addToPlan);
        view.setVisibility(View.VISIBLE);
        final Button addToPlanButton = (Button) view.findViewById(R.id.btnAddtoPlan);
        // The button's state shows whether a stop of the same name is already in the plan, as
        // decided by isStopExist.
        Util.AddToPlan.getInstance().setState(addToPlanButton, isStopExist());

        // The button and its frame are handed to BusinessUtil.setupAddButton together with this
        // activity, which provides the plan, stop and day-position accessors below.
        BusinessUtil.setupAddButton(this, this, addToPlanButton, view, null);
    }

    /**
     * Changes only the position returned to the caller on back; dayPositionForMap keeps the value
     * the screen was opened with.
     */
    @Override
    public void setDayPositionForPlannerActivity(int position) {
        this.dayPosition = position;
    }

    @Override
    public int getDayPositionForPlannerActivity() {
        return this.dayPosition;
    }

    @Override
    public PlanDTO getPlanDto() {
        return plan;
    }

    @Override
    public StopDTO getStopDto() {
        return stop;
    }

    /**
     * Matching is by stop name through the plan, so another stop with the same name counts as
     * present; false whenever the stop or the plan is null.
     */
    @Override
    public boolean isStopExist() {
        return this.stop != null && this.plan != null && this.plan.isStopExist(this.stop.getName());
    }


    @Override
    public int getDayPositionForPlannerMapActivity() {
        return this.dayPositionForMap;
    }


    /**
     * Builds the gallery from exactly one photo, the stop's image URL, so the count reads "1",
     * slideSize is 1, the offscreen page limit becomes 0 and the thumbnail row is never shown. It
     * is called again from updateFromGoogleResult when a Google image fills an empty URL.
     */
    private void setupGallery() {
        LinearLayout editLayout = (LinearLayout) getFragmentActivity().findViewById(R.id.linearEdit);
        // The edit controls that share this layout are hidden on this screen.
        editLayout.setVisibility(View.GONE);

        final List<PhotoDTO> photos = new ArrayList<PhotoDTO>();
        photos.add(PhotoDTO.builder().url(stop.getImageUrl()).build());

        ImageView imageView = (ImageView) getFragmentActivity().findViewById(R.id.imgViewGallery);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (photos != null && photos.size() > 0) {
                    Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                    intent.putExtra("photoList", (ArrayList<PhotoDTO>) photos);
                    startActivity(intent);
                } else {
                    UiUtil.showAlertView(getActivity(), R.string.action_error, R.string.no_image_to_display);
                }
            }
        });

        TextView galleryCount = (TextView) getFragmentActivity().findViewById(R.id.tvGalleryCount);
        galleryCount.setText("" + photos.size());

        MGSlider slider_image = (MGSlider) getFragmentActivity().findViewById(R.id.sliderImages);
        final int slideSize = photos.size();
        slider_image.setMaxSliderThumb(slideSize);

        // The adapter gets the slide entry layout and the slide count twice; each created slide is
        // bound by the listener below.
        MGSliderAdapter adapter = new MGSliderAdapter(R.layout.slider_item_entry, slideSize, slideSize);

        adapter.setOnMGSliderAdapterListener(new MGSliderAdapter.OnMGSliderAdapterListener() {

            @Override
            public void onOnMGSliderAdapterCreated(MGSliderAdapter sliderAdapter, View v, final int position) {

                // position indexes the same list that the viewer intents receive, so a slide and
                // its viewer index always match.
                final PhotoDTO item = photos.get(position);

                // {slider_item_entry} root ViewGroup
                ImageView profileImage = (ImageView) v.findViewById(R.id.profileImage);

                // setting imagebitmap
                if (item != null) {
                    MainActivity.getImageLoaderInstance(getActivity()).displayImage(item.getUrl(), profileImage, MainActivity.getDisplayImageOptionsInstance());
                } else {
                    profileImage.setImageResource(UIConfig.SLIDER_PLACEHOLDER);
                }

                // Setting tag
                profileImage.setTag(position);

                profileImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap on a slide opens ImageViewerActivity at that slide's index,
                        // while a tap on the main image opens it without an index.
                        Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                        intent.putExtra("photoList", (ArrayList<PhotoDTO>) photos);
                        intent.putExtra("index", position);
                        startActivity(intent);
                    }
                });

            }
        });

        slider_image.setOnMGSliderListener(new MGSlider.OnMGSliderListener() {

            @Override
            public void onItemThumbCreated(MGSlider slider, ImageView imgThumbView, int index) {

                // Every thumb starts unselected; selection is applied by the two callbacks further
                // down.
                imgThumbView.setImageResource(R.drawable.slider_thumb_unselected);
            }

            @Override
            public void onAllItemThumbCreated(MGSlider slider, LinearLayout thumbHolderLayout) {

                // The slider builds the thumb row itself, and this frame in the screen layout only
                // hosts it.
                FrameLayout frameThumbHolder = (FrameLayout) getActivity().findViewById(R.id.frameSliderThumb);
                frameThumbHolder.addView(thumbHolderLayout);

            }

            @Override
            public void onItemThumbSelected(MGSlider slider, ImageView[] all_imgThumbView, ImageView selectedImgThumbView, int selectedIndex) {

                // All thumbs are reset first, so exactly one ends up marked, and the slider then
                // moves to the chosen slide.
                if (all_imgThumbView != null) {
                    for (int i = 0; i < all_imgThumbView.length; i++) {
                        ImageView imgThumbView = all_imgThumbView[i];
                        imgThumbView.setImageResource(R.drawable.slider_thumb_unselected);
                    }
                    selectedImgThumbView.setImageResource(R.drawable.slider_thumb_selected);
                    slider.setSlideAtIndex(selectedIndex);
                }
            }

            @Override
            public void onItemPageScrolled(MGSlider slider, ImageView[] all_imgThumbView, int pageIndex) {
                if (all_imgThumbView != null) {
                    if (all_imgThumbView.length > 0) {
                        for (int i = 0; i < all_imgThumbView.length; i++) {
                            ImageView imgThumbView = all_imgThumbView[i];
                            imgThumbView.setImageResource(R.drawable.slider_thumb_unselected);
                        }
                        // Assumes the page index lies within the thumb array, which holds one
                        // thumb per slide.
                        all_imgThumbView[pageIndex].setImageResource(R.drawable.slider_thumb_selected);

                    }
                }
            }

            @Override
            public void onItemMGSliderToView(MGSlider slider, int index) {
            }

            @Override
            public void onItemMGSliderViewClick(AdapterView<?> adapter, View v, int index, long id) {
            }
        });

        // One fewer than the slide count keeps the other slides loaded; with a single photo this
        // is 0.
        slider_image.setOffscreenPageLimit(slideSize - 1);
        slider_image.setAdapter(adapter);
        slider_image.setActivity(getActivity());
        // Thumbs appear only for more than one slide.
        if (slideSize > 1) {
            slider_image.showThumb();
        }

    }

    private void setupName() {
        UiUtil.setText((TextView) getFragmentActivity().findViewById(R.id.name), stop.getName());
    }

    /**
     * Shows the hotel's stored rating and a nightly price built from the currency and price
     * strings; for example, currency "EUR" and price "85" give "from EUR$85/night".
     */
    private void setupHotelRatingAndPrice() {
        UiUtil.setupSmartUi(getFragmentActivity().findViewById(R.id.rating_layout), getRatingBar(), String.valueOf(stop.getRating()));
        UiUtil.setupSmartUi(getFragmentActivity().findViewById(R.id.price_layout),
                (TextView)getFragmentActivity().findViewById(R.id.tvItemPrice),
                String.format("from %s$%s/night",
                        stop.getCurrency(),
                        stop.getPrice()));
    }

    /**
     * Places a green marker at the stop's GPS on the map fragment at the zoom level from
     * resources. The stop must have GPS; hotel and stored paths rely on the saved value, and the
     * Google path sets it just before this is called.
     */
    private void setupMap() {
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_map_green));

        CameraUpdate defaultZoom = CameraUpdateFactory.zoomTo(getResources().getInteger(R.integer.google_map_default_zoom));
        GPS gps = stop.getGps();
        // Copied into a final Location so the asynchronous map callback can capture it after this
        // method returns.
        final Location location = new Location(gps.getLatitude(), gps.getLongitude());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragments().findFragmentById(R.id.map);
        // Without the map fragment, the map is skipped and only an error is logged to Jalvibex.
        if (mapFragment == null) {
            Jalvibex.log("mapFragment is null", JalvibexLogLevel.Error);
        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    MapUtil.setupLocation(googleMap, location, markerIcon, defaultZoom);
                }
            });
        }
    }

    /**
     * Any non-null description reveals the section, including an empty one; with null the section
     * keeps its layout visibility.
     */
    private void setupDescription() {
        if (stop.getDescription() != null) {
            ((LinearLayout) findViewById(R.id.linear_description)).setVisibility(View.VISIBLE);
            UiUtil.setText((TextView) getFragmentActivity().findViewById(R.id.description), stop.getDescription());
        }
    }

    /**
     * Fetches Google place details in the background by "placeid". A NetworkException is only
     * printed, which leaves the result null, so post-execute changes nothing and the address,
     * hours and map stay undrawn.
     */
    private void loadGooglePlaceDetail() {
        if (stop.getPlace() != null && stop.getPlace().getPlaceOrigin() != null && stop.getPlace().getPlaceId() != null) {

            TallevikAsyncTask<Result> task = new TallevikAsyncTask<>(getActivity());
            task.setCallback(new OnAsyncTaskListenerImp<Result>() {

                @Override
                public void onAsyncTaskDoInBackground(TallevikAsyncTask<Result> task) {
                    PlaceDTO place = stop.getPlace();
                    HashMap<String, String> requestBodyMap = new HashMap<String, String>() {{
                        put("placeid", place.getPlaceId());
                    }};
                    try {
                        task.setObject(PlaceDetailClient.getInstance().getDetail(requestBodyMap));
                    } catch (NetworkException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAsyncTaskPostExecute(TallevikAsyncTask<Result> task) {
                    final Result result = task.getObject();
                    if (result != null) {
                        // Normalizes the result for drawing: the address falls back from formatted
                        // address to vicinity to "", a missing ratings total becomes "", and
                        // missing reviews become an empty list.
                        Map<String, Object> data = new HashMap<String, Object>() {{
                            put("address", result.getFormatted_address() != null ? result.getFormatted_address() :
                                    (result.getVicinity() == null ? "" : result.getVicinity()));
                            put("hours", result.getOpening_hours());
                            put("rating", result.getRating());
                            put("user_ratings_total", (result.getUser_ratings_total() == null ? "" : result.getUser_ratings_total()));
                            put("reviews", result.getReviews() == null ? new ArrayList<Review>() : result.getReviews());
                            put("gps", result.getGeometry());
                        }};
                        // The order matters: the stop's GPS, name and rating are updated first,
                        // the name is redrawn, and only then are the address, hours, rating and
                        // map drawn, so the map uses the new GPS.
                        updateFromGoogleResult(result);
                        setupName();
                        updateFromGooglePlace(data);
                    }
                }
            });
            task.execute();
        } else {
            Log.w("item detail","no place detail from g.");
        }
    }

    private void updateFromGoogleResult(final Result result) {
        // Requires the result to carry a geometry; its latitude and longitude replace the stop's
        // stored GPS.
        Location location = result.getGeometry().getLocation();
        stop.setGps(GPS.builder().latitude(location.getLat()).longitude(location.getLng()).build());
        // A Google image is used only when the stop had none, and the gallery is rebuilt so that
        // it shows.
        if (StringUtils.isEmpty(stop.getImageUrl())) {
            stop.setImageUrl(util.UiUtil.getUrl(result));
            setupGallery();
        }
        stop.setName(result.getName());
        stop.setRating(result.getRating());
    }

    private void updateFromGooglePlace(Map<String, Object> data) {
        // The address in the map is never null, so String.valueOf never yields the text "null"
        // here.
        setupAddress(String.valueOf(data.get("address")));
        setupOpeningHours((OpeningHours) data.get("hours"));
        setupGoogleRatingAndReviews(data);
        setupMap();
    }

    /**
     * Shared by all three populate paths; the address view and its layout are passed to
     * UiUtil.setupSmartUi together.
     */
    private void setupAddress(String address) {
        UiUtil.setupSmartUi(getFragmentActivity().findViewById(R.id.address_layout), (TextView)getFragmentActivity().findViewById(R.id.address), address);
    }

    /**
     * Hides the hours section when there are no hours or no periods. Each period whose open and
     * close fall on the same day fills that day's text; for example, open day "1" at "0900" and
     * close day "1" at "1700" put both times, formatted by DateTimeUtil.getHhMmA and joined by " -
     * ", into mon_hours. A period whose close falls on another day is skipped, so that day keeps
     * its layout text.
     */
    private void setupOpeningHours(OpeningHours openingHours) {
        View view = getFragmentActivity().findViewById(R.id.opening_hours_layout);
        if (openingHours == null) {
            view.setVisibility(View.GONE);
        } else {
            List<Period> periods = openingHours.getPeriods();
            if (periods == null || periods.isEmpty()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                // Keys "0" to "6" are the Places day numbers, Sunday through Saturday.
                Map<String, Integer> daysHoursMap = new HashMap<String, Integer>() {{
                    put("0", R.id.sun_hours);
                    put("1", R.id.mon_hours);
                    put("2", R.id.tue_hours);
                    put("3", R.id.wed_hours);
                    put("4", R.id.thu_hours);
                    put("5", R.id.fri_hours);
                    put("6", R.id.sat_hours);
                }};

                for (Period period : periods) {
                    CloseAndOpening close = period.getClose();
                    CloseAndOpening open = period.getOpen();
                    if (close != null && open != null && StringUtils.equalsIgnoreCase(open.getDay(), close.getDay())) {
                        Integer dayHoursViewId = daysHoursMap.get(open.getDay());
                        TextView hour = ((TextView) getFragmentActivity().findViewById(dayHoursViewId));
                        hour.setText(String.format("%s - %s", DateTimeUtil.getHhMmA(open.getTime()), DateTimeUtil.getHhMmA(close.getTime())));
                    }
                }
                ((TextView) getFragmentActivity().findViewById(R.id.now)).setText(String.format("now %s", StringUtils.equalsIgnoreCase(openingHours.getOpen_now(), "true") ? "open" : "close"));
            }
        }
    }

    /**
     * Parses the rating and ratings total and draws them; any parse or cast failure is only logged
     * and leaves the rating views as they were. Reviews are drawn either way. For example, rating
     * "4.5" with total "120" calls setupRating(4.5f, 120).
     */
    private void setupGoogleRatingAndReviews(Map<String, Object> data) {
        try {
            float rating = Float.valueOf(getRatingString(data));
            int user_ratings_total = Integer.parseInt(getUserRatingsTotalText(data));
            setupRating(rating, user_ratings_total);
        } catch (Throwable ex) {
            Log.w("parsing G", data.toString());
        }
        // A raw cast is used; the reviews entry always holds a list because a missing list was
        // replaced by an empty one.
        List<Review> reviews = (List) data.get("reviews");
        setupReviews(reviews);
    }

    private void setupReviews(List<Review> reviews) {
        if (reviews != null && !reviews.isEmpty()) {
            // The reviews replace those of an earlier load (the details load on every start), and
            // their section is revealed only when the reviews fragment exists in the layout.
            ViewReviewsFromGoogleFragment viewReviewsFromGoogleFragment = (ViewReviewsFromGoogleFragment) getSupportFragments().findFragmentById(R.id.view_reviews_from_google);
            if (viewReviewsFromGoogleFragment != null) {
                viewReviewsFromGoogleFragment.clearAllReviews();
                viewReviewsFromGoogleFragment.appendToReviewHistory(reviews);
                View view = getFragmentActivity().findViewById(R.id.view_reviews_from_google_layout);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The rating bar is filled first; then the rating and review layouts are shown only when both
     * numbers are non-zero. For example, rating 4.2 with a total of 0 hides both.
     */
    private void setupRating(float rating, int user_ratings_total) {
        UiUtil.setupSmartUi(getFragmentActivity().findViewById(R.id.rating_layout), getRatingBar(), String.valueOf(rating));
        if (user_ratings_total==0 || rating ==0){
            getFragmentActivity().findViewById(R.id.reviewLayout).setVisibility(View.GONE);
            getFragmentActivity().findViewById(R.id.rating_layout).setVisibility(View.GONE);
        } else {
            getFragmentActivity().findViewById(R.id.reviewLayout).setVisibility(View.VISIBLE);
            getFragmentActivity().findViewById(R.id.rating_layout).setVisibility(View.VISIBLE);
        }
    }

    private RatingBar getRatingBar() {
        return (RatingBar) getFragmentActivity().findViewById(R.id.plan_rating);
    }

    private TextView getPlanTotalView() {
        return (TextView) getFragmentActivity().findViewById(R.id.plan_total);
    }

    /**
     * Falls back to the review count when the total is missing: a null total was stored as "",
     * which is empty, so three reviews give "3".
     */
    private String getUserRatingsTotalText(Map<String, Object> data) {
        String user_ratings_total = String.valueOf(data.get("user_ratings_total"));
        if (StringUtils.equalsIgnoreCase(user_ratings_total, "null") || StringUtils.isEmpty(user_ratings_total)) {
            user_ratings_total = String.valueOf(((List) data.get("reviews")).size());
        }
        return user_ratings_total;
    }

    /**
     * A missing rating becomes "0", which setupRating treats as no rating; a non-String value
     * would throw a ClassCastException that the caller's catch absorbs.
     */
    private String getRatingString(Map<String, Object> data) {
        Object rating = data.get("rating");
        return rating == null ? "0" : (String) rating;
    }

    /**
     * Only the share frame and the booking button register this listener; any other view id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_shareToFacebook:
                shareToFacebook();
                break;
            case R.id.btnBookNow:
                openBookingPage();
                break;
            default:
                break;
        }
    }

    /**
     * The whole stop goes to PlannerWebActivity as a Serializable extra, and no result is expected
     * back.
     */
    private void openBookingPage() {
        Intent intent = new Intent(this, PlannerWebActivity.class);
        intent.putExtra("stop", stop);
        startActivity(intent);
    }

    /**
     * Accessors for the map field required by MapUtil.GoogleMapInterface.
     */
    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }


    /**
     * Forwarding activity results to ParseFacebookUtils lets the Facebook link started in
     * linkFacebookAccount complete and reach its SaveCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
