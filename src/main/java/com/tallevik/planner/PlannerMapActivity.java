/*
 * Shows one day of a plan on a Google map and lets the user search nearby places and pick one as a
 * stop. onCreate takes the plan from PlannerActivity's static field, or from the "plan" extra,
 * plus the day index, creates the overlay drawer, and wires the map, search, category and detail
 * views. When the map is ready it either centres on the plan's city or draws the day's stops
 * through the overlay drawer. A marker tap turns that marker's Result into selectedStop, which the
 * detail panel, the add button and the interface getters read. Back returns the day index as the
 * result.
 */
package com.tallevik.planner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dto.planner.DayDTO;
import com.dto.planner.GPS;
import com.dto.planner.PlaceDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.parse.ParseUser;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.api.PhotoReferenceClient;
import com.tallevik.mobile.connector.google.place.data.result.Geometry;
import com.tallevik.mobile.connector.google.place.data.result.Location;
import com.tallevik.mobile.connector.google.place.data.result.Photo;
import com.tallevik.mobile.connector.google.place.data.result.Result;
import com.tallevik.planner.map.OverlayDrawerForSearchData;
import com.tallevik.planner.util.BusinessUtil;
import com.tallevik.util.ConfigUtil;
import com.tallevik.util.ImageUtil;
import com.tallevik.util.KeyboardUtil;
import com.tallevik.util.LocationService;
import com.tallevik.util.UiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import util.MapUtil;
import util.Util;

/**
 * Implements SavePosition and MapUtil.GoogleMapInterface so helpers such as BusinessUtil and
 * MapUtil can read and change the day index, plan, selected stop and map through this activity.
 */
public class PlannerMapActivity extends SwipeRefreshActivity implements SavePosition,
		MapUtil.GoogleMapInterface {

	private LinearLayout searchLayout;

	private LinearLayout searchClearLayout;
	private ImageButton searchClearButton;

	private FrameLayout placeMarkerDetail;
	LinearLayout categoryLayout;

	private GoogleMap googleMap;
	private EditText searchField;

	/**
	 * Day index used for stop markers, the detail intent and the back result;
	 * setDayPositionForPlannerActivity can change it after onCreate.
	 */
	private int dayPosition;
	/**
	 * Day index fixed at onCreate; only the toolbar title reads it, so it does not follow later
	 * changes to dayPosition.
	 */
	private int mapDayPosition;
	/**
	 * Filled at construction from the static field and assigned again in onCreate, where a null
	 * static falls back to the intent extra.
	 */
	private PlanDTO plan = PlannerActivity.planDTO;
	private OverlayDrawerForSearchData overlayDrawer = null;

	/**
	 * Null until a marker is tapped or a result comes back from the detail screen; while null,
	 * isStopExist returns false.
	 */
	private StopDTO selectedStop;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(PlannerActivity.planDTO == null){
			plan = (PlanDTO) getIntent().getSerializableExtra("plan");
		}else{
			plan = PlannerActivity.planDTO;
		}


		// The "position" extra must be present, because the cast unboxes it into an int.
		dayPosition = (Integer) getIntent().getSerializableExtra("position");

		mapDayPosition = dayPosition;

		// Created before initViews because initPlaceDetail passes it to BusinessUtil and the map
		// callback draws markers through it.
		overlayDrawer = new OverlayDrawerForSearchData(this);

		setContentView(R.layout.planner_map);


		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is one-based: index 0 shows "Day 1 - " followed by the plan name.
		toolbar.setTitle("Day "+(getDayPositionForPlannerMapActivity()+1)+
				" - "+plan.getName());
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Markers are rebuilt on start only when Util reports that a refresh is due for this
		// activity class.
		if (Util.isRefreshAt(this, this.getClass())) {
			overlayDrawer.resetAllMarkers();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what createMapPhoto set up in the map-ready callback.
		ShadowLifeMapPhoto.destroy();
	}

	private void initViews() {
		initMap();
		initSearchViews();
		initCategoryLayout();
		initPlaceDetail();
	}

	/**
	 * Turns each stop of the current day into a Result for the overlay drawer and skips stops
	 * without GPS. A stop without a place gets "" as its origin and id. Hotel stops carry their
	 * URL, description, price, rating and currency. Any other stop gets a single photo whose
	 * reference is taken from its image URL.
	 */
	private void showStopMarkers() {
		DayDTO dayDTO = plan.getDays().get(dayPosition);
		List<Result> resultList = new ArrayList<Result>();
		for (StopDTO stopDTO : dayDTO.getStops()) {
			Result result = new Result();

			GPS gps = stopDTO.getGps();

			if(gps != null) {
				Location location = new Location(gps.getLatitude(), gps
						.getLongitude());

				Geometry geometry = new Geometry(location);

				result.setName(stopDTO.getName());
				result.setVicinity(stopDTO.getAddress());
				
				String origin = "";
				if (stopDTO.getPlace() != null) {
					origin = stopDTO.getPlace().getPlaceOrigin();

				}

				result.setPlace_origin(origin);
				
				String id = "";
				if (stopDTO.getPlace() != null) {
					id = stopDTO.getPlace().getPlaceId();
				}
				result.setPlace_id(id);

				result.setGeometry(geometry);

				List<Photo> photos = new LinkedList<Photo>();
				// The "hotels" comparison ignores case, so "Hotels" takes this branch as well.
				if (StringUtils.equalsIgnoreCase(origin, "hotels")) {
					result.setUrl(stopDTO.getImageUrl());
					result.setDescription(stopDTO.getDescription());
					result.setFormatted_address(stopDTO.getAddress());
					result.setPrice_level(stopDTO.getPrice());
					result.setRating(stopDTO.getRating());
					result.setCurrency(stopDTO.getCurrency());

				} else if (StringUtils.equalsIgnoreCase(origin, "google")) {

					Photo photo = Photo
							.builder()
							.photo_reference(
									PhotoReferenceClient.getPhotoReference(stopDTO.getImageUrl()))
							.build();
					photos.add(photo);
				} else {
					Photo photo = Photo
							.builder()
							.photo_reference(
									PhotoReferenceClient.getPhotoReference(stopDTO.getImageUrl()))
							.build();
					photos.add(photo);
				}
				result.setPhotos(photos);
				resultList.add(result);
			}
		}
		// The whole list is drawn in one call, so every stop with GPS on this day gets a marker.
		overlayDrawer.setMarkersOnMap(getGoogleMap(), getLayoutInflater(),
				resultList);
	}

	/**
	 * The search panel and the category bar are shown one at a time, and the keyboard follows the
	 * search panel.
	 */
	private void toggleSearchPanel() {

		if (searchLayout.isShown()) {
			searchLayout.setVisibility(LinearLayout.GONE);
			categoryLayout.setVisibility(View.VISIBLE);
			
			KeyboardUtil.hideSoftKeyboard(this);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			categoryLayout.setVisibility(LinearLayout.GONE);
			
			KeyboardUtil.showSoftKeyboard(this);
			searchField.requestFocus();
		}
	}

	/**
	 * Does nothing unless fine or coarse location permission is granted. With the category bar
	 * visible it hides the bar and turns the my-location layer on. Otherwise it hides search and
	 * detail, turns the layer off and shows the category bar again.
	 */
	private void toggleMyLocation() {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			if (categoryLayout.isShown()) {
				categoryLayout.setVisibility(LinearLayout.GONE);

				googleMap.setMyLocationEnabled(true);
			} else {
				searchLayout.setVisibility(LinearLayout.GONE);
				placeMarkerDetail.setVisibility(FrameLayout.GONE);

				googleMap.setMyLocationEnabled(false);

				categoryLayout.setVisibility(View.VISIBLE);

				KeyboardUtil.hideSoftKeyboard(this);
			}
		}
	}

	private void initSearchViews() {

		// This layout id comes from the com.tallevik.util R class, not the app's own R.
		searchLayout = (LinearLayout) findViewById(com.tallevik.util.R.id.layout_search);

		searchClearLayout = (LinearLayout) findViewById(R.id.layout_Searchx);
		searchClearButton = (ImageButton) findViewById(R.id.search_x);

		searchClearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing the text alone would keep the search markers, so the drawer is told to
				// drop the search stops and restore all markers.
				searchField.setText(null);
				overlayDrawer.clearStopsForSearch();
				overlayDrawer.resetAllMarkers();

			}
		});
		
		
		
		searchField = (EditText) findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed first, so whitespace-only input still shows the plain close
				// icon.
				if(s.toString().trim().isEmpty()) {
					searchClearButton.setImageResource(R.drawable.ic_planner_close);
				} else {
					searchClearButton.setImageResource(R.drawable.ic_planner_close_black);
				}
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnValue = false;
				// IME actions can arrive with a null event, hence the null check before the Enter
				// key test. Returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || 
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// The search is centred on the current camera target; see searchOverlay.
					searchOverlay("keywords", String.valueOf(searchField.getText()));
					
					returnValue = true;
				} 
				return returnValue;
			}
		});
	}

	/**
	 * Runs once at setup and again after each marker tap, so the listeners and the add button's
	 * added state reflect the current selectedStop.
	 */
	private void initPlaceDetail() {

		placeMarkerDetail = (FrameLayout) findViewById(R.id.frame_place_marker_detail);

		LinearLayout placeDetailLayout = (LinearLayout) findViewById(R.id.layout_place_detail);

		placeDetailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlannerMapActivity.this,
						StopDetailFragmentActivity.class);

				// The detail screen receives the selected stop, the plan and the day index.
				// FORWARD_RESULT hands this activity's caller the role of receiving that screen's
				// result.
				intent.putExtra("stop", selectedStop);

				intent.putExtra("plan", plan);

				intent.putExtra("position", dayPosition);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
					
			}
		});
		FrameLayout layoutAddToPlan  = (FrameLayout)findViewById(R.id.layout_addToPlan);
		final Button btnAdd = (Button) layoutAddToPlan.findViewById(R.id.btnAddtoPlan);


		// if other user's plan, hide the add button
		if(ParseUser.getCurrentUser() == null || !StringUtils.equalsIgnoreCase(plan.getOwnerId(),
				ParseUser.getCurrentUser().getObjectId())){
			// Without a signed-in user, or when the owner id differs (ignoring case), the
			// add-to-plan control is hidden.
			layoutAddToPlan.setVisibility(View.GONE);
		}

		// set inner button to Added State if already added
		Util.AddToPlan.getInstance().setStateMap(btnAdd, isStopExist());

		// Hands the button, its container and the overlay drawer to BusinessUtil, with this
		// activity as both context and callback.
		BusinessUtil.setupAddButton(this, this, btnAdd, layoutAddToPlan, overlayDrawer);
	}

	@Override
	public void setDayPositionForPlannerActivity(int dayPosition) {
		this.dayPosition = dayPosition;
	}

	@Override
	public int getDayPositionForPlannerActivity() {
		return dayPosition;
	}

	@Override
	public int getDayPositionForPlannerMapActivity() {
		return mapDayPosition;
	}

	@Override
	public PlanDTO getPlanDto() {
		return plan;
	}

	@Override
	public StopDTO getStopDto() {
		return selectedStop;
	}

	@Override
	public boolean isStopExist() {
		// Matching is by stop name only, so two different places with the same name count as one.
		return selectedStop != null
				&& plan.isStopExist(selectedStop.getName());
	}

	/**
	 * Builds a camera update that fits the city point into the full screen with a padding of 5% of
	 * the screen width, e.g. 1080 px wide gives 54 px. The map is loaded asynchronously, and
	 * listeners, location and markers are set up only inside onMapReady.
	 */
	private void initMap() {

		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		GPS cityGps = plan.getCityGps();
		final Location cityLocation = new Location(cityGps.getLatitude(),
				cityGps.getLongitude());

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		LatLngBounds.Builder builder = LatLngBounds.builder();

		builder.include(new LatLng(cityGps.getLatitude(), cityGps
				.getLongitude()));

		// Build the bounds to zoom map to
		int padding = (int) (width * 0.05);
		final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
				builder.build(), width, height, padding);

		// Register a callback on the fragment that fires when the map is ready
		// for use.
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				MapUtil.setupGoogleMap(PlannerMapActivity.this, googleMap);

				googleMap.setOnMarkerClickListener(createMarkerClickListener());
				googleMap.setOnMapClickListener(createMapClickListener());

				// The long-press search is wired only when the plan_map_is_long_click_enabled flag
				// is true.
				if (ConfigUtil.getBoolean(MainActivity.context, R.bool.plan_map_is_long_click_enabled)) {
					googleMap.setOnMapLongClickListener(createMapLongClickListener());// long click listener
				}


				enableMyLocation(googleMap);

				// With zero days the second test is skipped, so get(dayPosition) is never called
				// on an empty list. The camera centres on the city when there are no days or the
				// day has no GPS; otherwise the stop markers are drawn.
				if (plan.getDays().size() == 0
						|| !plan.getDays().get(dayPosition).isGpsExist()) {

					MapUtil.moveToLocation(googleMap, cameraUpdate,
							cityLocation);
				} else {
					showStopMarkers();
				}

				createMapPhoto();
			}

			// When neither location permission is granted, both are requested with request code 0.
			// It then returns without enabling the compass, the my-location layer or the button
			// listener.
			private void enableMyLocation(GoogleMap googleMap) {

				if (ActivityCompat.checkSelfPermission(PlannerMapActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(PlannerMapActivity.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {


					ActivityCompat.requestPermissions(PlannerMapActivity.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

					return;
				}

				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.setMyLocationEnabled(true);
				googleMap.setOnMyLocationButtonClickListener(createMyLocationListener(googleMap));
			}
		});
	}

	/**
	 * Tapping empty map hides the detail, category and search panels. INVISIBLE keeps their space
	 * in the layout, unlike the GONE used elsewhere.
	 */
	private GoogleMap.OnMapClickListener createMapClickListener() {

		// hide the detail, category and search panels
		return new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {

				placeMarkerDetail.setVisibility(FrameLayout.INVISIBLE);
				categoryLayout.setVisibility(LinearLayout.INVISIBLE);
				searchLayout.setVisibility(LinearLayout.INVISIBLE);
				
				KeyboardUtil.hideSoftKeyboard(PlannerMapActivity.this);
			}
		};
	}
	
	private GoogleMap.OnMapLongClickListener createMapLongClickListener() {

		// Reverse-geocodes the pressed point in English, asking for at most one address. An
		// IOException is only logged. The search that follows uses the "types" match and the
		// long_click_radius around the pressed point, not the camera target.
		return new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng latLng) {
				List<Result> resultList = new ArrayList<>();
				Result result = new Result();
				Location location = new Location(latLng.latitude, latLng.longitude);
				Geometry geometry = Geometry.builder().location(location).build();
				result.setGeometry(geometry);
				Geocoder geocoder = new Geocoder(PlannerMapActivity.this, Locale.ENGLISH);
				try {
					List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
					Address address = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
					if (address != null) {
						List<String> nonBlankAddressLines = new ArrayList<>();
						// The bound is inclusive; Address returns -1 when it has no lines, so the
						// loop is skipped. For lines "L0" and "L1" and country "C", the vicinity
						// becomes "L0, L1, C".
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							String addressLine = address.getAddressLine(i);
							if (StringUtils.isNoneBlank(addressLine)) {
								nonBlankAddressLines.add(addressLine);
							}
						}
						nonBlankAddressLines.add(address.getCountryName());
						result.setVicinity(StringUtils.join(nonBlankAddressLines.iterator(), ", "));
						String featureName = address.getFeatureName();
						// A missing feature name falls back to "Marked Location".
						result.setName(featureName != null ? featureName : "Marked Location");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				resultList.add(result);
				String radius = getResources().getString(R.string.long_click_radius);
				searchOverlayAt("types", getString(R.string.types), latLng, radius);
			}
		};
	}

	private GoogleMap.OnMarkerClickListener createMarkerClickListener() {

		// Fills the detail panel and builds selectedStop from the marker's Result. The Result is
		// looked up by the marker title, so titles must match the names the drawer stored. The
		// photo is shown only when the configured marker type equals the category marker type.
		// Results with origin "hotels" keep their id, price, rating, currency and description;
		// every other origin is stored as "google" with an image URL derived from the result.
		return new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				Util.animateBouncingMarker(googleMap, marker);
				marker.hideInfoWindow();
				placeMarkerDetail.setVisibility(FrameLayout.VISIBLE);
				categoryLayout.setVisibility(LinearLayout.INVISIBLE);
				searchLayout.setVisibility(LinearLayout.INVISIBLE);
				
				KeyboardUtil.hideSoftKeyboard(PlannerMapActivity.this);

				Result result = overlayDrawer.getResultByName(marker.getTitle());

				// title
				TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
				UiUtil.setText(txtTitle, result.getName(), View.VISIBLE, View.INVISIBLE);

				TextView txtSubTitle = (TextView) findViewById(R.id.txtSubTitle);
				UiUtil.setText(txtSubTitle, result.getVicinity(), View.VISIBLE, View.INVISIBLE);


				if (StringUtils.equalsIgnoreCase(ConfigUtil.getString(PlannerMapActivity.this, R.string.map_marker_type), ConfigUtil.getString(PlannerMapActivity.this, R.string.map_marker_category))) {
					findViewById(R.id.imgViewPhoto).setVisibility(View.VISIBLE);
					ImageUtil.setupImageView((ImageView) findViewById(R.id.imgViewPhoto), util.UiUtil.getPhotoUrl(result), -1, 0, 0, null);
				}

				if (StringUtils.equalsIgnoreCase(result.getPlace_origin(), "hotels")) {
					selectedStop = StopDTO
							.builder()
							.itemObjectId(result.getId())
							.name(result.getName())
							.address(result.getVicinity())
							.gps(GPS.builder()
									.latitude(
											result.getGeometry().getLocation()
													.getLat())
									.longitude(
											result.getGeometry().getLocation()
													.getLng()).build())
							.place(PlaceDTO.builder().placeOrigin("hotels")
									.placeId(result.getPlace_id()).build())
							.imageUrl(result.getUrl())
							.rating(result.getRating())
							.price(result.getPrice_level())
							.currency(result.getCurrency())
							.description(result.getDescription()).build();
				} else {
					// assuming google

					selectedStop = StopDTO
							.builder()
							.name(result.getName())
							.address(result.getVicinity())
							.gps(GPS.builder()
									.latitude(
											result.getGeometry().getLocation()
													.getLat())
									.longitude(
											result.getGeometry().getLocation()
													.getLng()).build())
							.place(PlaceDTO.builder().placeOrigin("google")
									.placeId(result.getPlace_id()).build())
							.imageUrl(util.UiUtil.getUrl(result)).build();
				}

				// Rebinds the detail tap and the add button so they act on the stop just selected.
				initPlaceDetail();

				// Returning true consumes the tap and suppresses the map's default camera move and
				// info window; false lets them run when animated markers are configured.
				if (!ConfigUtil.getBoolean(PlannerMapActivity.this, R.bool.plan_map_marker_is_animated)) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Searches around the current camera target using the google_search_radius string; nothing
	 * happens while no map has been stored through setGoogleMap.
	 */
	private void searchOverlay(String type, String match) {
		if (googleMap != null) {

			LatLng latLng = googleMap.getCameraPosition().target;

			String radius = getResources().getString(
					R.string.google_search_radius);
			Log.d(PlannerMapActivity.class.getSimpleName(), String.format(
					"lat[%s] lng [%s] radius[%s] match [%s]", latLng.latitude,
					latLng.longitude, radius, match));
			overlayDrawer.setOverlaySearchDataAsynchronous(
					this, latLng, radius, type, match);
		}
	}

	/**
	 * Like searchOverlay, but centred on the given point and radius.
	 */
	private void searchOverlayAt(String type, String match, LatLng latLng, String radius) {
		if (googleMap != null) {

			Log.d(PlannerMapActivity.class.getSimpleName(), String.format(
					"lat[%s] lng [%s] radius[%s] match [%s]", latLng.latitude,
					latLng.longitude, radius, match));
			overlayDrawer.setOverlaySearchDataAsynchronous(
					this, latLng, radius, type, match);
		}
	}

	private GoogleMap.OnMyLocationButtonClickListener createMyLocationListener(final GoogleMap googleMap) {

		// Without a last known location, the user is prompted to enable GPS and false lets the map
		// apply its default behaviour. Otherwise the camera animates to that location, and true
		// consumes the click.
		return new GoogleMap.OnMyLocationButtonClickListener() {


			@Override
			public boolean onMyLocationButtonClick() {

				boolean isCameraMoved = false;
				android.location.Location lastKnownLocation = MainActivity.locationService.lastKnownLocation();

				if (lastKnownLocation == null) {


					LocationService.promptForGeneralGps(PlannerMapActivity.this);
					isCameraMoved = false;
				} else {
					CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(
							lastKnownLocation.getLatitude(),
							lastKnownLocation.getLongitude()));
					googleMap.animateCamera(cu);
					isCameraMoved = true;
				}

				return isCameraMoved;
			}
		};
	}


	private void initCategoryLayout() {
		categoryLayout = (LinearLayout) findViewById(R.id.planner_map_category);

		// searchField button
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.search_layout);

		searchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSearchPanel();
			}
		});

	}

	private void createMapPhoto() {
		ShadowLifeMapPhoto.create(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 

		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Home goes through onBackPressed so the day index is still returned; the menuMap item
		// toggles the my-location layer.
		boolean handled = true;
		switch (menuItem.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menuMap:
			toggleMyLocation();
			break;
		default:
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {

		// The caller receives the current dayPosition, which may differ from the index this screen
		// was opened with.
		Intent intent = new Intent();
		intent.putExtra("position", dayPosition);
		setResult(RESULT_OK, intent);
		
		finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replaces selectedStop with the stop returned in the result; data must carry a "stop"
		// extra.
		selectedStop = (StopDTO) data.getSerializableExtra("stop");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	@Override
	public void setGoogleMap(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	public OverlayDrawerForSearchData getOverlayDrawerForSearchData() {
		
		return overlayDrawer;
	}

	public LatLng getCurrentLatLng() {
		
		// Returns the centre of the visible map area, or null when no map is stored or the
		// projection throws.
		LatLng latLng = null;
		try {
			if (getGoogleMap() != null) {
				VisibleRegion visibleRegion = getGoogleMap().getProjection()
						.getVisibleRegion();

				LatLngBounds latLngBounds = visibleRegion.latLngBounds;

				latLng = latLngBounds.getCenter();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return latLng;
	}
	
	/**
	 * Returns the search panel layout, not the button that opens it.
	 */
	public View getAutoCompleteSearch() {
		return searchLayout;
	}
}
