/*
 * Shows a grid of cities loaded from the database and offers two other ways to start a trip plan:
 * a search-as-you-type box and a nearby button that asks the database for the city closest to the
 * device's last known location. Tapping a city in the grid opens ChoosePlanFragment for that city.
 * A searched or nearby city goes through startPlan, which needs a signed-in Parse user and opens
 * CreatePlannerFragmentActivity with a new one-day plan. The options-menu search item toggles
 * between the search box and the nearby button, and onPause hides the search box again; both
 * containers are looked up in onViewCreated, so the menu and onPause rely on that having run.
 */
package com.tallevik.planner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.config.UIConfig;
import com.db.planner.Database;
import com.dto.planner.CityDTO;
import com.dto.planner.DayDTO;
import com.dto.planner.GPS;
import com.dto.planner.PhotoDTO;
import com.dto.planner.PlanDTO;
import com.etsy.android.grid.StaggeredGridView;
import com.libraries.adapters.MGListAdapter;
import com.libraries.imageview.StaggeredImageView;
import com.parse.ParseUser;
import com.projects.activities.LoginActivityModule;
import com.tallevik.autocomplete.adapter.SearchAutoCompleteAdapter;
import com.tallevik.autocomplete.view.DelayAutoCompleteTextView;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.LocationService;
import com.tallevik.util.UiUtil;
import com.tallevik.util.progression.ProgressDialogData;
import com.tallevik.util.progression.UiProgressionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseDestinationFragment extends PlannerCommonFragment<CityDTO> implements View.OnClickListener {

    /**
     * Holds the autocomplete search box. It is assigned in setupSearch, toggled by the menu search
     * item and hidden in onPause.
     */
    private LinearLayout searchContainer;
    /**
     * Reassigned every time setupNearbyButton runs, which happens on view creation and on each
     * resume.
     */
    private View nearbyContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the two-argument onCreateOptionsMenu below is never called and the search
        // toggle never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and kept in the inherited view field, which setupSearch,
        // setupNearbyButton and showResult use to find their child views.
        this.view = inflater.inflate(R.layout.planner_choose_destination, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Choose Destination");

        setupRefresh();
    }

    /**
     * This single-argument overload returns false; the search menu is built in the two-argument
     * override at the end of the class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    private void setupRefresh() {
        setupSearch();
        setupNearbyButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the search box on pause, so the screen does not come back with the dropdown open.
        searchContainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the setup so the icon and text match whether a location is available now, since
        // one may have arrived while the fragment was paused.
        setupNearbyButton();
    }

    @Override
    protected synchronized void load(final boolean reload) {
        // If items are already loaded and no reload was asked for, the cached list is only redrawn
        // without a new query.
        if (!reload && items != null) {
            // Already loaded
            showResult();
        } else {
            // Reload or first time load
            task = startLoadTask();
            // The empty map applies no filter, so every city is requested; the started task
            // receives the result.
            Database.getCity(new HashMap<String, String>(), task);
        }
    }


    @Override
    protected void showResult() {
        // With no items yet, nothing is drawn and the previous grid, if any, stays.
        if (items != null) {
            // UI setup
            final MGListAdapter gridAdapter = new MGListAdapter(getActivity(), items, R.layout.item_grid_entry);

            gridAdapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
                @Override
                public void OnMGListAdapterAdapterCreated(final MGListAdapter adapter, final View view, final int position, final ViewGroup parent) {
                    // Called for each grid cell; it binds the city at that position to the cell's
                    // image, title and subtitle.
                    final CityDTO city = items.get(position);

                    final List<PhotoDTO> photos = city.getPhotos();
                    String url = null;
                    // Takes the URL of the first photo only; a city with no photos leaves url
                    // null, and that null is still passed to the image loader.
                    if (photos != null && photos.size() > 0) {
                        final PhotoDTO primaryPhoto = photos.get(0);
                        url = primaryPhoto.getUrl();
                    }
                    // FIXME - ONLY display the first photo
                    final StaggeredImageView profileImage = (StaggeredImageView) view.findViewById(R.id.profileImage);
                    profileImage.setCornerRadius(10f); // roundness
                    profileImage.setBorderWidth(UIConfig.BORDER_WIDTH_HOME);
                    // The click replaces frame_container with ChoosePlanFragment, passing the city
                    // as a Serializable under "city"; addToBackStack lets Back return to this
                    // grid.
                    profileImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment fragment = new ChoosePlanFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("city", city);
                            fragment.setArguments(args);
                            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                        }
                    });
                    profileImage.setHeightRatio(0.5);
                    MainActivity.getImageLoaderInstance(getActivity()).displayImage(url, profileImage, MainActivity.getDisplayImageOptionsInstance());

                    final TextView title = (TextView) view.findViewById(R.id.tvTitle);
                    // Name and country are parsed as HTML, so entities and simple markup in the
                    // stored values render as text styling.
                    UiUtil.setupSmartUi(title, Html.fromHtml(city.getName()));

                    final TextView subtitle = (TextView) view.findViewById(R.id.tvSubtitle);
                    UiUtil.setupSmartUi(subtitle, Html.fromHtml(city.getCountry()));
                }
            });

            final View gridViewCt = view.findViewById(R.id.grid_view);
            // If the layout has no grid view, the adapter built above is dropped and nothing is
            // shown.
            if (gridViewCt == null) return; // Cannot load the view

            StaggeredGridView gridView = (StaggeredGridView)gridViewCt;
            gridView.setAdapter(gridAdapter);
            // This helper comes from the util package, not the imported com.tallevik.util.UiUtil;
            // it receives the activity's swipe-refresh layout along with the grid.
            gridView.setOnScrollListener(util.UiUtil.makeGridViewOnScrollListener(activity.getSwipeRefreshLayout(), gridView));

            // Gets the same list that was just bound, so an empty list can be reported to the
            // user.
            UiUtil.showIfNoResult(getActivity(), items);
        }
    }

    private void setupSearch() {
        searchContainer = (LinearLayout) view.findViewById(R.id.autocomplete_search);
        final FragmentActivity activity = getActivity();
        DelayAutoCompleteTextView searchView = (DelayAutoCompleteTextView)searchContainer.findViewById(com.tallevik.util.R.id.text_search);
        searchView.setDefaultThreshold();
        searchView.setAdapter(new SearchAutoCompleteAdapter(activity) {
            @Override
            public void populateDropdown(View dropdownView, Object object) {
                // The cast holds because findCities below is the only source of dropdown items and
                // returns CityDTO objects.
                fillDropdownItem(dropdownView, (CityDTO)object);
            }

            public void fillDropdownItem(View view, CityDTO city) {
                TextView textView1 = (TextView) view.findViewById(com.tallevik.util.R.id.text1);
                textView1.setText(city.getName());
                TextView textView2 = (TextView) view.findViewById(com.tallevik.util.R.id.text2);
                textView2.setText(city.getCountry());
            }

            @Override
            public List<CityDTO> findCities(String city) {
                // Uses the overload of getCity that returns a list directly, with the typed text
                // under the "city" key; the double-brace map is an anonymous subclass that
                // captures the parameter.
                return Database.getCity(new HashMap<String, String>() {{ put("city", city); }});
            }
        });
        searchView.setLoadingIndicator((ProgressBar)searchContainer.findViewById(com.tallevik.util.R.id.text_loading_busy_symbol));
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View content, int position, long id) {
                // The selected CityDTO's name replaces the typed text, and the plan is titled from
                // it, e.g. "Trip to Oslo".
                CityDTO cityDTO = (CityDTO)parent.getItemAtPosition(position);
                searchView.setText(cityDTO.getName());
                String title = "Trip to " + cityDTO.getName();
                startPlan(cityDTO, title);
            }
        });
    }

    private void setupNearbyButton() {
        nearbyContainer = view.findViewById(R.id.linear_explore_nearby);
        ImageButton nearbyButton = (ImageButton) nearbyContainer.findViewById(R.id.btnExplore);
        TextView emptyText = (TextView)nearbyContainer.findViewById(R.id.txtEmptyPlan);

        // Sets only the icon and label; the click handler reads the location again when tapped.
        Location location = MainActivity.locationService.lastKnownLocation();

        // With no location the button is greyed and labelled noGPS but stays clickable; a tap then
        // prompts to turn on GPS.
        if (location == null) {
            // FIXME - Disable too
            nearbyButton.setBackgroundResource(R.drawable.ic_planner_target_gray);
            emptyText.setText(R.string.noGPS);
        } else {
            nearbyButton.setBackgroundResource(R.drawable.ic_planner_target);
            emptyText.setText(R.string.search_nearby);
        }

        nearbyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user is needed; otherwise an alert offers the login screen and no
                // search is sent.
                ParseUser user = ParseUser.getCurrentUser();
                if (user == null) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), LoginActivityModule.class);
                            getActivity().startActivity(intent);
                        }
                    };
                    UiUtil.showAlertView(getActivity(), R.string.login_error, R.string.login_error_favorite, clickListener);
                    return;
                }

                // Read again at click time, since the location may have changed or become
                // available after setup.
                Location location = MainActivity.locationService.lastKnownLocation();
                if (location == null) {
                    LocationService.promptForGeneralGps(getActivity());
                } else {
                    final Location finalLocation = location;
                    // Coordinates are sent as decimal strings, e.g. latitude 59.91 and longitude
                    // 10.75 become "59.91" and "10.75".
                    HashMap<String, String> params = new HashMap<String, String>() {{
                        put("latitude", String.valueOf(finalLocation.getLatitude()));
                        put("longitude", String.valueOf(finalLocation.getLongitude()));
                    }};

                    Log.d("location ", location.getLatitude() + " " + location.getLongitude());

                    TallevikAsyncTask<CityDTO> task = new TallevikAsyncTask<CityDTO>(getActivity());
                    task.setCallback(new OnAsyncTaskListenerImp<CityDTO>() {

                        // Shared by the pre- and post-execute callbacks: it carries the progress
                        // dialog to hide and the timeout flag checked afterwards.
                        final ProgressDialogData progressData = new ProgressDialogData();

                        @Override
                        public void onAsyncTaskPreExecute(TallevikAsyncTask<CityDTO> asyncTask) {
                            final Context context = ChooseDestinationFragment.this.getContext();
                            // The dialog's maximum progress is taken from the
                            // pull_to_refresh_timeout_in_milliseconds integer resource.
                            final int maxProgress = context.getResources().getInteger(R.integer.pull_to_refresh_timeout_in_milliseconds);
                            UiProgressionUtil.showProgressionDialog(context, progressData, R.drawable.tallevik_progress_bar, maxProgress);
                        }

                        @Override
                        public void onAsyncTaskPostExecute(TallevikAsyncTask<CityDTO> asyncTask) {
                            UiProgressionUtil.hideProgressDialog(progressData.getProgressDialog());
                            // The timeout flag is checked first; after a timeout any returned city
                            // is ignored and only an error is shown.
                            if (progressData.isSystemTimeout()) {
                                util.UiUtil.createAlertDialog(ChooseDestinationFragment.this.getContext(), "Error", "Timeout");
                            } else {
                                CityDTO city = asyncTask.getObject();
                                if (city != null) {
                                    // The found city's GPS is overwritten with the device's own
                                    // coordinates before the plan is built, so the plan carries
                                    // the user's position.
                                    city.setGps(GPS.builder().latitude(finalLocation.getLatitude()).longitude(finalLocation.getLongitude()).build());
                                    String title = "Explore " + city.getName();
                                    startPlan(city, title);
                                } else {
                                    util.UiUtil.createAlertDialog(ChooseDestinationFragment.this.getContext(), "Error", "Could not find nearest city");
                                }
                            }
                        }
                    });

                    // Starts the lookup; the callback above handles the progress dialog and the
                    // result.
                    Database.getNearestCity(params, task);
                }
            }
        });
    }

    private void startPlan(CityDTO cityDTO, String title) {
        // Same login gate as the nearby button, but it uses the inherited activity field and the
        // login_before_continue message.
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, LoginActivityModule.class);
                    startActivity(intent);
                }
            };
            UiUtil.showAlertView(activity, R.string.login, R.string.login_before_continue, clickListener);
        } else {
            // Each new plan starts with exactly one day with an empty stop list; name and
            // description both take the title, and the owner is the current user's objectId.
            List<DayDTO> days = new ArrayList<DayDTO>();
            DayDTO day = DayDTO.builder().stops(new ArrayList<>()).build();
            days.add(day);
            PlanDTO planDTO = PlanDTO.builder().days(days).name(title).description(title).ownerId(ParseUser.getCurrentUser().getObjectId()).cityDTO(cityDTO).build();

            Intent intent = new Intent(getActivity(), CreatePlannerFragmentActivity.class);
            // The new plan goes to the activity under the "plan" key; it is not saved here.
            intent.putExtra("plan", planDTO);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Cleared first so repeated menu creation does not add a second search item next to
        // earlier ones.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem item = menu.findItem(R.id.menuSearch);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Shows exactly one of the two containers at a time; returning true marks the
                // click as handled.
                if (searchContainer.isShown()) {
                    searchContainer.setVisibility(View.GONE);
                    nearbyContainer.setVisibility(View.VISIBLE);
                } else {
                    searchContainer.setVisibility(View.VISIBLE);
                    nearbyContainer.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }
}
