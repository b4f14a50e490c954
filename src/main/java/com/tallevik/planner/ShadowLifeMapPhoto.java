/*
 * Shows nearby places as map markers grouped by category, driven by a panel of category
 * checkboxes. One instance, built by create(), wires each category's row, checkbox and label
 * colour into the static categoryToConfiguration map. It also installs listeners on the settings
 * button, the hide/show switch, the clear and all texts, and map camera moves. Checking a
 * category, or panning past a delay, starts a PhotoTask that fetches places in the background,
 * loads each image and adds a coloured marker. The marker is stored in its category's markers map
 * by photo reference, so each reference is placed once per category. Every task registers in the
 * static tasks map, the settings button spins while any task is unfinished, and destroy() must run
 * before create() can build a fresh instance.
 */
package com.tallevik.planner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.db.planner.Database;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.api.PhotoReferenceClient;
import com.tallevik.mobile.connector.google.place.api.PlaceSearchClient;
import com.tallevik.mobile.connector.google.place.data.result.Result;
import com.tallevik.planner.photo.CategoryMapping;
import com.tallevik.util.AnimateUtil;
import com.tallevik.util.ConfigUtil;
import com.tallevik.util.DateTimeUtil;
import com.tallevik.util.ImageUtil;
import com.tallevik.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import util.ExecutorUtil;
import util.ObjectUtil;

public class ShadowLifeMapPhoto {

    /**
     * Shared by the instance and every PhotoTask. It is keyed by the localized category name,
     * which is also sent as the Places "types" value and used for the icon lookup. Each
     * setupCategory call adds one entry, and a repeated name would replace the earlier one.
     * Iteration order is not the order the categories were set up. destroy() clears it.
     */
    public static final Map<String, Configuration> categoryToConfiguration = new ConcurrentHashMap<String, Configuration>();
    /**
     * Registry of started PhotoTasks, keyed by each task's own AtomicInteger counter.
     * AtomicInteger keeps identity equality, so every task gets a distinct key. Entries are added
     * in the PhotoTask constructor and removed only by stopAllAsyncTasks, so updateAnimation also
     * sees tasks that already finished.
     */
    private static final Map<AtomicInteger, PhotoTask> tasks = new ConcurrentHashMap<AtomicInteger, PhotoTask>();
    /**
     * Pixel edge sent as both maxheight and maxwidth when building photo URLs. create overwrites
     * this default with the rounded round_image_size dimension, so 48.6 px becomes "49".
     */
    private static String thumbnailSize = "100";
    /**
     * Radius string sent with every Places text search and nearby search.
     */
    private static String searchRadius = "10000";
    /**
     * Non-null between create and destroy.
     */
    private static ShadowLifeMapPhoto instance = null;
    private final PlannerMapActivity activity;
    private final GoogleMap googleMap;
    private Switch hideShowSwitch;
    private ClusterManager clusterManager;
    private ImageView categorySettingButton;
    private View categoryListView;

    /**
     * Builds the instance only when none exists, so a second call before destroy is ignored and
     * the first activity is kept. The thumbnail size is likewise set only on that first build.
     */
    public static void create(PlannerMapActivity activity) {
        if (instance == null) {
            instance = new ShadowLifeMapPhoto(activity);

            int thumbSize = Math.round(activity.getResources().getDimension(R.dimen.round_image_size));
            instance.thumbnailSize = String.valueOf(thumbSize);
        }
    }

    /**
     * Expects a live instance from create, since it calls stopAllAsyncTasks on it. Clearing the
     * static category map drops every Configuration, including its marker references.
     */
    public static void destroy() {
        categoryToConfiguration.clear();
        instance.stopAllAsyncTasks();
        instance = null;
    }

    /**
     * Order matters here. initCategorySetting assigns categorySettingButton and categoryListView,
     * which the later listeners read. clearText() and allText() are evaluated before initHideShow
     * runs, so their click handlers are bound before it may hide those texts.
     */
    private ShadowLifeMapPhoto(final PlannerMapActivity activity) {
        this.activity = activity;
        this.googleMap = activity.getGoogleMap();

        initCategorySetting();
        initHideShow(clearText(), allText());
        initClearAll();

        // Each call wires one category: the expand toggle for its group header, a Configuration
        // registered under the localized name, and the row and checkbox listeners. Only this call
        // passes true, so checking sightseeing runs a text query while every other category runs a
        // nearby search by type. Categories that share a group set a listener on the same header
        // again, and each call replaces the previous listener with one that toggles the same group
        // layout.
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_sightseeing), R.id.sightseeing_layout, R.id.sightseeing, R.id.sightseeing_text, true);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_family), R.id.theme_park_layout, R.id.theme_park, R.id.theme_park_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_todo_zoo), R.id.zoo_layout, R.id.zoo, R.id.zoo, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_todo_aquarium), R.id.aquarium_layout, R.id.aquarium, R.id.aquarium_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_museum), R.id.museum_layout, R.id.museum, R.id.museum_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_artgallery), R.id.art_gallery_layout, R.id.art_gallery, R.id.art_gallery_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_todo_stadium), R.id.sport_layout, R.id.sport, R.id.sport_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_outdoor), R.id.park_layout, R.id.park, R.id.park_text, false);
        setupCategory(R.id.where_to_go, R.id.where_to_go_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_outdoor_camping), R.id.camping_layout, R.id.camping, R.id.camping, false);

        setupCategory(R.id.where_to_eat, R.id.where_to_eat_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_food_drink), R.id.restaurant_layout, R.id.restaurant, R.id.restaurant_text, false);
        setupCategory(R.id.where_to_eat, R.id.where_to_eat_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_cafe_bakery), R.id.cafe_layout, R.id.cafe, R.id.cafe_text, false);

        setupCategory(R.id.where_to_drink, R.id.where_to_drink_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_nightlife), R.id.clubs_bars_layout, R.id.clubs_bars, R.id.clubs_bars_text, false);
        setupCategory(R.id.where_to_drink, R.id.where_to_drink_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_drink), R.id.liquor_stores_layout, R.id.liquor_stores, R.id.liquor_stores_text, false);

        setupCategory(R.id.where_to_sleep, R.id.where_to_sleep_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_lodging), R.id.hotels_layout, R.id.hotels, R.id.hotels_text, false);

        setupCategory(R.id.where_to_entertain, R.id.where_to_entertain_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_entertainment), R.id.movies_layout, R.id.movies, R.id.movies_text, false);
        setupCategory(R.id.where_to_entertain, R.id.where_to_entertain_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_enter_bowling), R.id.bowlings_layout, R.id.bowlings, R.id.bowlings_text, false);
        setupCategory(R.id.where_to_entertain, R.id.where_to_entertain_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_enter_casino), R.id.casinos_layout, R.id.casinos, R.id.casinos_text, false);

        setupCategory(R.id.where_to_relax, R.id.where_to_relax_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_spa), R.id.spas_layout, R.id.spas, R.id.spas_text, false);
        setupCategory(R.id.where_to_relax, R.id.where_to_relax_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_beauty_salon), R.id.beauty_salons_layout, R.id.beauty_salons, R.id.beauty_salons_text, false);

        setupCategory(R.id.where_to_shop, R.id.where_to_shop_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_shopping), R.id.stores_layout, R.id.stores, R.id.stores_text, false);
        setupCategory(R.id.where_to_shop, R.id.where_to_shop_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_shopping_jewelry), R.id.jewerly_layout, R.id.jewerly, R.id.jewerly_text, false);
        setupCategory(R.id.where_to_shop, R.id.where_to_shop_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_shopping_florist), R.id.florist_layout, R.id.florist, R.id.florist_text, false);

        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_transportation), R.id.car_rentals_layout, R.id.car_rentals, R.id.car_rentals_text, false);
        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_trans_gas_station), R.id.gas_stations_layout, R.id.gas_stations, R.id.gas_stations_text, false);
        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_trans_bus), R.id.bus_stations_layout, R.id.bus_stations, R.id.bus_stations_text, false);
        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_trans_train), R.id.train_stations_layout, R.id.train_stations, R.id.train_stations_text, false);
        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_trans_taxi), R.id.taxis_layout, R.id.taxis, R.id.taxis_text, false);
        setupCategory(R.id.transportation, R.id.transportation_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_trans_car_service), R.id.car_repairs_layout, R.id.car_repairs, R.id.car_repairs_text, false);

        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_airport), R.id.airports_layout, R.id.airports, R.id.airports_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_atm), R.id.atms_layout, R.id.atms, R.id.atms_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_doctor), R.id.doctors_layout, R.id.doctors, R.id.doctors_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_gym), R.id.gyms_layout, R.id.gyms, R.id.gyms_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_travel_agency), R.id.travel_agency_layout, R.id.travel_agency, R.id.travel_agency_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_post_office), R.id.post_offices_layout, R.id.post_offices, R.id.post_offices_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.sub_cat_others_police), R.id.polices_layout, R.id.polices, R.id.polices_text, false);
        setupCategory(R.id.others, R.id.others_group_layout, ConfigUtil.getString(MainActivity.context, R.string.category_others), R.id.others_layout, R.id.others1, R.id.others_text, false);

        // Installed last, when categoryToConfiguration already holds every category that
        // camera-triggered searches loop over.
        initCameraListener();

    }

    /**
     * Reloads photos when the map centre moves, throttled by a delay in seconds read from
     * resources. The delay is passed to DateTimeUtil in milliseconds.
     */
    private void initCameraListener() {
        final int googleMapTouchDelaySecond = activity.getResources().getInteger(R.integer.category_photo_map_touch_delay_in_second);
        // lastChange is backdated so the first camera change already counts as past the delay; a
        // 3-second delay starts it 3*3*1000 = 9000 ms in the past. It stays a final Date changed
        // through setTime because the anonymous listener can only capture a final reference.
        final Date lastChange = new Date(new Date().getTime() - googleMapTouchDelaySecond * googleMapTouchDelaySecond * 1000); // to force : time difference between the now and 'lastChange' > googleMapTouchDelaySecond
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // important to make sure to detect at least one target location
            LatLng lastCenter = null;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The delay is measured from the last change that actually started a search, not
                // from the last camera event.
                final Date now = new Date();
                boolean afterDelay = DateTimeUtil.isAfter(now, lastChange, googleMapTouchDelaySecond * 1000);
                if (cameraPosition.target != null
                        && afterDelay) {
                    // The first change that passes the check only records the centre, so a search
                    // needs two qualifying changes with different centres.
                    if (lastCenter == null) {
                        Log.d(PlannerMapActivity.class.getSimpleName(), "googleMapCenter == null");
                    } else if (lastCenter.latitude != cameraPosition.target.latitude
                            || lastCenter.longitude != cameraPosition.target.longitude) {
                        Log.d(getClass().getSimpleName(), "onCameraChange() executed");
                        // Searches each checked category around the new centre, then restarts the
                        // delay window from now. A change whose centre equals the previous one
                        // searches nothing and leaves the window unchanged.
                        displayPhotosByCategoryFromCurrentLocation(cameraPosition.target);
                        lastChange.setTime(now.getTime());
                    }
                    // Updated on every change that passes the check, including the first one and
                    // unchanged ones.
                    lastCenter = cameraPosition.target;
                }
            }
        });
    }

    /**
     * The settings button's selected state is also the on/off flag for photo searching:
     * displayPhotosByCategoryFromCurrentLocation does nothing unless the button is selected.
     */
    private void initCategorySetting() {
        categorySettingButton = (ImageView) activity.findViewById(R.id.category_setting);
        // The initial state comes from a boolean resource. When it is true, the button and the
        // list are shown and the activity's autocomplete search view is hidden.
        categorySettingButton.setSelected(activity.getResources().getBoolean(R.bool.category_setting));
        categoryListView = activity.findViewById(R.id.category_list);
        if (categorySettingButton.isSelected()) {
            categorySettingButton.setVisibility(View.VISIBLE);
            categoryListView.setVisibility(View.VISIBLE);

            UiUtil.setViewVisibility(activity.getAutoCompleteSearch(), View.GONE);
        }

        categorySettingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (categorySettingButton.isSelected()) {
                    // Turning the mode off cancels in-flight tasks and hides the list. Markers
                    // already on the map stay where they are.
                    stopAllAsyncTasks();
                    categoryListView.setVisibility(View.INVISIBLE);
                    categorySettingButton.setSelected(false);
                } else {
                    refreshPhotos();
                    categoryListView.setVisibility(View.VISIBLE);
                    categorySettingButton.setSelected(true);
                }
            }
        });
    }

    private void initClearAll() {
        final View clearAllView = activity.findViewById(R.id.clear_all_pictures);
        // Clear-all is wired only when its boolean resource enables it; otherwise the view keeps
        // its layout visibility and has no listener.
        if (ConfigUtil.getBoolean(activity.getBaseContext(), R.bool.category_clearall_enabled)) {
            UiUtil.setViewVisibility(clearAllView, View.VISIBLE);
            clearAllView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View buttonClearAll) {
                    // Cancels the tasks first, so image loads still pending find their task
                    // cancelled and add no marker after the overlay drawer drops its search stops
                    // and category stops.
                    stopAllAsyncTasks();
                    activity.getOverlayDrawerForSearchData().clearStopsForSearch();
                    activity.getOverlayDrawerForSearchData().clearStopsForCategory();
                }
            });
        }
    }

    /**
     * Cancels every registered task with interruption, empties the registry and stops the button
     * spinner. A task cancelled before its result is delivered gets onCancelled instead of
     * onPostExecute, and onCancelled clears its active flag. Image callbacks already queued check
     * isCancelled and add nothing.
     */
    public void stopAllAsyncTasks() {
        for (AsyncTask asyncTask : tasks.values()) {
            asyncTask.cancel(true);
        }
        tasks.clear();
        categorySettingButton.setAnimation(null);
    }

    /**
     * The switch overlays the checkboxes. Flipping it re-applies isVisibleFor to every stored
     * marker of every category, so markers of unchecked categories stay hidden whichever way the
     * switch goes.
     */
    private void initHideShow(final TextView clearText, final TextView allText) {
        hideShowSwitch = (Switch) activity.findViewById(R.id.hide_show);

        // With hide/show enabled, the switch replaces the clear and all texts; otherwise both
        // texts keep their layout visibility.
        if (ConfigUtil.getBoolean(activity.getBaseContext(), R.bool.category_hideshow_enabled)) {
            hideShowSwitch.setVisibility(View.VISIBLE);
            clearText.setVisibility(View.GONE);
            allText.setVisibility(View.GONE);
        }

        hideShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Map.Entry<String, Configuration> entry : categoryToConfiguration.entrySet()) {
                    Configuration configuration = entry.getValue();
                    for (ClusterMarker clusterMarker : configuration.markers.values()) {
                        clusterMarker.marker.setVisible(isVisibleFor(configuration, isChecked));
                    }
                }
            }
        });
    }

    /**
     * Uses the activity's current location rather than the map's camera centre.
     */
    private void refreshPhotos() {
        displayPhotosByCategoryFromCurrentLocation(activity.getCurrentLatLng());
    }

    /**
     * Called by the camera listener and by refreshPhotos. It does nothing unless the settings
     * button is selected, and it searches checked categories by distance only, sightseeing
     * included, whose checkbox path uses a text query instead. A null location is passed on and
     * dropped by startSearch.
     */
    public void displayPhotosByCategoryFromCurrentLocation(final LatLng currentLocation) {
        if (categorySettingButton.isSelected()) {
            for (String categoryName : categoryToConfiguration.keySet()) {
                if (categoryToConfiguration.get(categoryName).checkBox.isChecked()) {
                    searchByDistance(currentLocation, categoryName);
                }
            }
        }
    }

    /**
     * Switches photo mode without a click. Turning it off hides the list and cancels tasks;
     * turning it on only shows the list and starts no search.
     */
    public void setCategorySettingSelectivity(boolean visibility) {
        if (visibility) {
            categoryListView.setVisibility(View.VISIBLE);
        } else {
            categoryListView.setVisibility(View.INVISIBLE);
            stopAllAsyncTasks();
            categorySettingButton.setAnimation(null);
        }
        categorySettingButton.setSelected(visibility);
    }

    /**
     * expListId is the group header that toggles expLayoutId between VISIBLE and GONE. layoutId is
     * the clickable row, checkBoxId its checkbox, and textId the label whose text colour becomes
     * the category colour for marker tint or border. isKeyword chooses a text query over a nearby
     * search when the box is checked.
     */
    private void setupCategory(int expListId, final int expLayoutId, final String categoryName, int layoutId, int checkBoxId, int textId, final boolean isKeyword) {
        activity.findViewById(expListId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View foldLayout = activity.findViewById(expLayoutId);
                if (foldLayout.getVisibility() == View.VISIBLE) {
                    foldLayout.setVisibility(View.GONE);
                } else {
                    foldLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        final View layout = activity.findViewById(layoutId);
        final CheckBox checkBox = (CheckBox) activity.findViewById(checkBoxId);
        // The colour is read once, at setup.
        int color = ((TextView) activity.findViewById(textId)).getCurrentTextColor();
        // Each category starts with its own empty markers map, which PhotoTask callbacks fill.
        final Configuration configuration = new Configuration(color, checkBox, new ConcurrentHashMap<String, ClusterMarker>());

        categoryToConfiguration.put(categoryName, configuration);

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click anywhere on the row flips the checkbox, which fires the checkbox
                // listener below.
                boolean nextStatus = !checkBox.isChecked();
                checkBox.setChecked(nextStatus);
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The category's markers follow the box directly, without consulting the hide/show
                // switch. Unchecking only hides them and starts nothing.
                Map<String, ClusterMarker> markers = categoryToConfiguration.get(categoryName).markers;
                for (ClusterMarker clusterMarker : markers.values()) {
                    clusterMarker.marker.setVisible(isChecked);
                }

                if (isChecked) {
                    LatLng currentLocation = activity.getCurrentLatLng();
                    // Checking searches around the activity's current location and turns the
                    // switch on. If the switch was off, its listener then re-applies isVisibleFor
                    // to every category's markers.
                    searchForCategory(currentLocation, categoryName, isKeyword);
                    hideShowSwitch.setChecked(isChecked);
                }
            }
        });
    }

    /**
     * Nearby search that sends the category name as the place type, with the configured marker
     * style.
     */
    private void searchByDistance(final LatLng currentLocation, final String category) {
        startSearch(currentLocation, category, "distance", ConfigUtil.getString(activity, R.string.map_marker_type));
    }

    /**
     * searchText true maps to the "query" search type, which doInBackground sends as a text
     * search; false maps to "distance".
     */
    private void searchForCategory(final LatLng currentLocation, final String category, final Boolean searchText) {
        String markerType = ConfigUtil.getString(activity, R.string.map_marker_type);
        if (searchText) {
            startSearch(currentLocation, category, "query", markerType);
        } else {
            startSearch(currentLocation, category, "distance", markerType);
        }
    }

    /**
     * Binds the text that unchecks every category and hides all markers.
     */
    private TextView clearText() {
        return bindToggleText(R.id.clear_text, false);
    }

    /**
     * Binds the text that checks every category and shows all markers.
     */
    private TextView allText() {
        return bindToggleText(R.id.all_text, true);
    }

    /**
     * Setting each checkbox fires its listener when the state actually changes. For true, that
     * starts one search per newly checked category. The loop also sets marker visibility directly,
     * bypassing the hide/show switch.
     */
    private TextView bindToggleText(final int textId, final boolean newStatus) {
        final TextView clearAllText = (TextView) activity.findViewById(textId);
        clearAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (Map.Entry<String, Configuration> entry : categoryToConfiguration.entrySet()) {
                    String categoryName = entry.getKey();
                    final Configuration configuration = entry.getValue();
                    Configuration value = categoryToConfiguration.get(categoryName);
                    if (value != null) {
                        value.checkBox.setChecked(newStatus);
                    }
                    for (ClusterMarker clusterMarker : configuration.markers.values()) {
                        clusterMarker.marker.setVisible(newStatus);
                    }
                }
            }
        });
        return clearAllText;
    }

    /**
     * A null location starts nothing. The task registers itself in tasks from its constructor,
     * before it is queued on the shared executor, so updateAnimation and stopAllAsyncTasks see it
     * straight away.
     */
    private void startSearch(final LatLng currentLocation, String category, final String googleSearchParamType, final String mapMarkerType) {
        if (currentLocation != null) {
            new PhotoTask(currentLocation, category, googleSearchParamType, mapMarkerType).executeOnExecutor(ExecutorUtil.getExecutor());
        }
    }

    /**
     * With hide/show enabled, a marker is visible only when both its checkbox and the switch are
     * on; otherwise the checkbox alone decides. For example, enabled with the box checked and the
     * switch off gives hidden, while disabled in the same state gives shown.
     */
    private boolean isVisibleFor(Configuration configuration, boolean hideShowSwitchChecked) {
        boolean showHideEnabled = ConfigUtil.getBoolean(activity, R.bool.category_hideshow_enabled);
        if (showHideEnabled) {
            return configuration.checkBox.isChecked() && hideShowSwitchChecked;
        } else {
            return configuration.checkBox.isChecked();
        }
    }

    /**
     * Per-category state: label colour, checkbox, and the markers placed so far.
     */
    public class Configuration {

        public final Integer color;
        /**
         * Keyed by photo reference so a place photo is added once per category. PhotoTask writes
         * to it only inside synchronized(markers).
         */
        final Map<String, ClusterMarker> markers; // <PhotoReference, ClusterMarker>
        final CheckBox checkBox;

        Configuration(Integer color, CheckBox checkBox, Map<String, ClusterMarker> markers) {
            this.color = color;
            this.markers = markers;
            this.checkBox = checkBox;
        }

        public Integer getColor() {
            return color;
        }
    }

    /**
     * Gives a map Marker the ClusterItem interface, keeping its position alongside it. Title and
     * snippet are always null.
     */
    class ClusterMarker implements ClusterItem {

        private final Marker marker;
        private final LatLng position;

        ClusterMarker(Marker marker, LatLng position) {
            this.marker = marker;
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Runs one search for one category at one location. doInBackground fetches results off the
     * main thread, onPostExecute starts one image load per result, and each load's callback adds
     * the marker. status is this class's own field, separate from AsyncTask.getStatus(), and it is
     * what updateAnimation reads.
     */
    class PhotoTask extends AsyncTask<Void, Void, List<Result>> {

        /**
         * For the photo marker type, this counts image loads started and not yet finished. For the
         * category type it is only incremented, so it counts markers started. In both cases
         * onPostExecute stops at category_number_of_thumbnail. It is also this task's key in
         * tasks.
         */
        final AtomicInteger counter = new AtomicInteger(0);

        public AsyncTask.Status status = AsyncTask.Status.PENDING;
        /**
         * Cleared by onCancelled and checked under the markers lock before a marker is added.
         */
        final AtomicBoolean active = new AtomicBoolean(true);
        final int repeatCount = ConfigUtil.getInteger(activity, R.integer.category_spin_repeat_count);
        final int cycleDuration = ConfigUtil.getInteger(activity, R.integer.category_per_cycle_duration_in_millisecond);
        /**
         * Spinner for the settings button, restarted by updateAnimation while any task is
         * unfinished.
         */
        final RotateAnimation rotateAnimation = AnimateUtil.makeRotateAnimation(repeatCount, cycleDuration);
        final String categoryName;
        final String searchType;
        final LatLng location;
        final String markerType;

        PhotoTask(LatLng location, String categoryName, String searchType, String markerType) {
            this.location = location;
            this.categoryName = categoryName;
            this.searchType = searchType;
            this.markerType = markerType;
            tasks.put(counter, this);
            Log.d("animate", "adding task");
        }

        @Override
        protected void onPreExecute() {
            // Starts spinning on the main thread before the background search begins.
            categorySettingButton.startAnimation(rotateAnimation);
        }

        @Override
        protected List<Result> doInBackground(Void... params) {
            // Written on the background thread; updateAnimation reads it on the main thread.
            status = AsyncTask.Status.RUNNING;
            List<Result> results;
            try {
                String lodgings = ConfigUtil.getString(MainActivity.context, R.string.category_lodging);
                // The text-query string comes from the plan's city name, so "Oslo" gives "Oslo
                // city point of interest"; the category name is not part of it. It is built for
                // every branch, so a null plan or city name throws here and the catch below turns
                // that into an empty list.
                String destination = activity.getPlanDto().getCityName().concat(" ").concat("city").concat(" ").concat("point of interest");
                // Lodging is tested first, so hotels come from the local database with latitude,
                // longitude and a km distance, whatever the search type.
                if (StringUtils.equalsIgnoreCase(lodgings, categoryName)) {
                    results = ObjectUtil.buildObjects(Database.getHotel(new HashMap<String, String>() {{
                        put("latitude", String.valueOf(location.latitude));
                        put("longitude", String.valueOf(location.longitude));
                        put("distance", ConfigUtil.getString(MainActivity.context, R.string.distance_in_km));
                    }}), ConfigUtil.getString(MainActivity.context, R.string.language), "hotels");
                } else if (StringUtils.equalsIgnoreCase(this.searchType, "query")) {
                    HashMap<String, String> queryParam = new HashMap<String, String>() {{
                        // Doubles format as Double.toString, so the value looks like
                        // "59.91,10.75".
                        put("location", String.format("%s,%s", location.latitude, location.longitude));
                        put("radius", searchRadius);
                        put("query", destination);
                    }};
                    results = PlaceSearchClient.getInstance().searchText(queryParam);
                } else {
                    HashMap<String, String> queryParam = new HashMap<String, String>() {{
                        put("location", String.format("%s,%s", location.latitude, location.longitude));
                        put("radius", searchRadius);
                        put("types", categoryName);
                    }};
                    // Nearby search with types set to the category name; the search type is passed
                    // along.
                    results = PlaceSearchClient.getInstance().searchNearByForCategory(queryParam, searchType);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                results = new ArrayList<Result>();
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<Result> results) {
            try {
                // null or empty results only refresh the spinner. The finally block then marks the
                // task FINISHED because counter is still 0.
                if (results != null && results.size() != 0) {
                    // Looked up once; image callbacks lock on this same markers map.
                    final Configuration configuration = categoryToConfiguration.get(categoryName);
                    Log.d("mapPhoto", String.format("size %d ", results.size()));
                    for (final Result result : results) {
                        Log.d("mapPhoto", String.format("counter %d ", counter.get()));
                        // The limit is re-read for each result, and the loop breaks once it is
                        // reached. With a limit of 10 and the photo type, ten loads still pending
                        // make the eleventh result end the loop.
                        if (counter.get() < ConfigUtil.getInteger(activity, R.integer.category_number_of_thumbnail)) {

                            final String placePhotoReference = result.getPhotoReference();
                            // Results without a photo reference are skipped and not counted.
                            if (StringUtils.isBlank(placePhotoReference)) {
                                Log.d("mapPhoto blank", result.getName());
                                continue;
                            }
                            // Places the overlay drawer already holds by name are skipped.
                            if (activity.getOverlayDrawerForSearchData().getResultByName(result.getName()) != null) {
                                Log.d("mapPhoto already", result.getName());
                                continue;
                            }
                            Log.d("mapPhoto", "photoReference " + placePhotoReference);
                            // Checked outside the lock only to avoid starting a load for a
                            // reference already placed; it is checked again under the lock before
                            // adding.
                            if (configuration.markers.get(placePhotoReference) == null) {
                                final ImageView imageView = new ImageView(activity);

                                // Placeholder bitmap. afterLoad later reads the view's drawable as
                                // a BitmapDrawable.
                                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                                imageView.setImageBitmap(bitmap);

                                // Runs when setupImageView completes and turns the loaded image
                                // into a map marker.
                                final Runnable afterLoad = new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            if (!isCancelled()) { // which means the task is being killed whereas onPostExecute can still be executed

                                                Log.d("mapPhoto", "write image on map");

                                                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                                                // The category style tints the icon with the
                                                // category colour at the configured scale. The photo
                                                // style makes a rounded bitmap of round_image_size
                                                // width, bordered in that colour.
                                                if (StringUtils.equalsIgnoreCase(markerType, ConfigUtil.getString(MainActivity.context, R.string.map_marker_category))) {
                                                    Integer categoryColor = categoryToConfiguration.get(categoryName).color;
                                                    Float imageScaling = ConfigUtil.getFloat(MainActivity.context, R.fraction.category_image_scaling);
                                                    bitmap = ImageUtil.tintBitmap(bitmap, categoryColor, imageScaling);
                                                } else {
                                                    final int photoBorderSizePixel = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_border_thickness);
                                                    final int desiredWidth = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_size);
                                                    bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, categoryToConfiguration.get(categoryName).color, desiredWidth, photoBorderSizePixel);
                                                }

                                                // Tags the result with its category before the
                                                // overlay drawer stores it with the marker.
                                                result.setCategory(categoryName);
                                                MarkerOptions markerOptions = new MarkerOptions();
                                                LatLng markerLatLong = new LatLng(result.getGeometry().getLocation().getLat(), result.getGeometry().getLocation().getLng());
                                                markerOptions.position(markerLatLong);
                                                markerOptions.title(result.getName());
                                                markerOptions.snippet(result.getVicinity());
                                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                                // Two tasks for the same category can load the same
                                                // reference. Locking the category's map and
                                                // re-checking keeps it to one marker, and a
                                                // cancelled task adds none.
                                                synchronized (configuration.markers) {
                                                    if (configuration.markers.get(placePhotoReference) == null
                                                            && active.get()) {
                                                        Marker pictureToMap = googleMap.addMarker(markerOptions);

                                                        // Initial visibility comes from the current checkbox
                                                        // and switch, so a marker arriving after its box was
                                                        // unchecked stays hidden.
                                                        boolean isVisibleInitial = isVisibleFor(configuration, hideShowSwitch.isChecked());
                                                        pictureToMap.setVisible(isVisibleInitial);

                                                        activity.getOverlayDrawerForSearchData().putMarkerResultInCategory(pictureToMap, result);

                                                        ClusterMarker clusterMarker = new ClusterMarker(pictureToMap, markerLatLong);
                                                        configuration.markers.put(placePhotoReference, clusterMarker);
                                                    }
                                                }
                                            }
                                        } finally {
                                            // Runs even when the task was cancelled or building
                                            // the marker threw. Only the photo type decrements,
                                            // and reaching 0 marks the task FINISHED before the
                                            // spinner is updated.
                                            if (StringUtils.equalsIgnoreCase(markerType, ConfigUtil.getString(activity, R.string.map_marker_photo))) {
                                                counter.decrementAndGet();
                                                if (counter.get() == 0) {
                                                    status = AsyncTask.Status.FINISHED;
                                                }
                                            }
                                            updateAnimation();
                                        }
                                    }
                                };

                                // Incremented before setupImageView starts the load, so the count
                                // already includes this load when its callback decrements it.
                                counter.incrementAndGet();

                                if (StringUtils.equalsIgnoreCase(markerType, ConfigUtil.getString(MainActivity.context, R.string.map_marker_category))) {

                                    // Category style: the category's icon drawable at
                                    // image_corner_0, square at round_image_size.
                                    int defaultBorder = activity.getResources().getInteger(R.integer.image_corner_0);
                                    int desiredWidth = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_size);
                                    int desiredHeight = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_size);
                                    ImageUtil.setupImageView(imageView, CategoryMapping.getDrawableByIcon(categoryName), defaultBorder, desiredWidth, desiredHeight, afterLoad);

                                } else {
                                    String photoUrl = "";
                                    // Lodging references from the database are used as the image
                                    // URL directly. One containing "no_image" falls back to the
                                    // lodging icon string resource.
                                    if (StringUtils.equalsIgnoreCase(activity.getResources().getString(R.string.category_lodging), categoryName)) {
                                        if (StringUtils.containsIgnoreCase(placePhotoReference, "no_image") || StringUtils.isBlank(placePhotoReference)) {
                                            photoUrl = activity.getResources().getString(R.string.category_lodging_icon);
                                        } else {
                                            photoUrl = placePhotoReference;
                                        }
                                    } else {
                                        // Other categories get a URL from PhotoReferenceClient,
                                        // bounded to thumbnailSize on both sides.
                                        HashMap<String, String> photoRefParam = new HashMap<String, String>() {{
                                            put("photoreference", placePhotoReference);
                                            put("maxheight", thumbnailSize);
                                            put("maxwidth", thumbnailSize);
                                        }};
                                        photoUrl = PhotoReferenceClient.getInstance().getPhotoUrl(photoRefParam);
                                    }

                                    int defaultBorder = activity.getResources().getInteger(R.integer.image_corner__1);
                                    int desiredWidth = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_size);
                                    int desiredHeight = ConfigUtil.getDimension(MainActivity.context, R.dimen.round_image_size);
                                    ImageUtil.setupImageView(imageView, photoUrl, defaultBorder, desiredWidth, desiredHeight, afterLoad);
                                }

                            } else {
                                Log.d(ShadowLifeMapPhoto.class.getCanonicalName(), "photoReference exist !");
                            }
                        } else {
                            // Stops the loop at the limit; later results are dropped for this
                            // task.
                            break;
                        }
                    }
                } else {
                    updateAnimation();
                }
            } finally {
                // Category-marker tasks finish here whether or not any results arrived, and so do
                // photo-marker tasks that started no image load.
                String markerCategoryId = ConfigUtil.getString(MainActivity.context, R.string.map_marker_category);
                if (StringUtils.equalsIgnoreCase(markerType, markerCategoryId) || counter.get() == 0) {
                    status = AsyncTask.Status.FINISHED;
                    updateAnimation();
                }
            }
        }

        @Override
        protected void onCancelled(List<Result> results) {
            // Called on the main thread instead of onPostExecute. Image callbacks already started
            // see active false and add nothing.
            active.set(false);
        }

        /**
         * Locks the shared button, then sets the spinner from every registered task's status. It
         * restarts this task's rotateAnimation while any task is unfinished and clears the
         * animation once all are FINISHED. It is called after each image load and at the end of
         * onPostExecute.
         */
        private void updateAnimation() {
            synchronized (categorySettingButton) {
                Log.d("mapPhoto counter", String.format("<<< %d ", counter.get()));
                Log.d("mapPhoto asyncTasks", String.format("<<< %d ", tasks.size()));
                boolean anyUnfinished = false;
                for (PhotoTask photoTask : tasks.values()) {
                    Log.d("mapPhoto status", String.format("<<< %s ", photoTask.status));
                    // Once any registered task is not FINISHED, anyUnfinished stays true for the rest
                    // of the loop, so the spinner keeps running while even one task is
                    // outstanding.
                    anyUnfinished = photoTask.status == AsyncTask.Status.FINISHED ? anyUnfinished : true;
                }

                Log.d("mapPhoto anyUnfinished", String.format("<<< %b ", anyUnfinished));
                if (anyUnfinished) {
                    categorySettingButton.startAnimation(rotateAnimation);
                } else {
                    categorySettingButton.setAnimation(null);
                }
            }
        }

    }
}
