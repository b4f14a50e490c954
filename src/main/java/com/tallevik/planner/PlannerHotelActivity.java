/*
 * Shows a list of hotels near the current plan's city, lets the user search, sort and filter them,
 * and opens a stop-detail screen for the chosen hotel. On start the activity takes the plan from
 * PlannerActivity and the list slot from the intent extra "position", then loads hotels
 * asynchronously after a short delay. When the load finishes, the hotels list is replaced, a copy
 * is kept in allHotels, the list adapter is rebuilt, and setupFilters wires the sort toggles, the
 * price range bar and the rating bar. Sorting and filtering rewrite the hotels list in place and
 * then notify the adapter. Back navigation returns the same position to the caller.
 */
package com.tallevik.planner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.db.planner.Database;
import com.dto.planner.GPS;
import com.dto.planner.ItemDTO;
import com.dto.planner.PhotoDTO;
import com.dto.planner.PlaceDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.libraries.adapters.MGListAdapter;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.autocomplete.adapter.SearchAutoCompleteAdapter;
import com.tallevik.autocomplete.view.DelayAutoCompleteTextView;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.ImageUtil;
import com.tallevik.util.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import util.Util;

public class PlannerHotelActivity extends SwipeRefreshActivity {
    /**
     * Plan whose city GPS is used as the centre of every hotel query.
     */
    private PlanDTO plan;
    /**
     * Last stop built for the detail screen or returned from it.
     */
    private StopDTO stop;
    /**
     * Adapter over hotels; null until the first load completes, so filter listeners that call it
     * rely on setupFilters running only after createAdapter.
     */
    private BaseAdapter adapter;
    /**
     * Slot index passed in by the caller and passed back unchanged to the detail screen and on
     * back press.
     */
    private int position;
    /**
     * List the ListView shows; sort and filter code clears and refills this same list.
     */
    private List<ItemDTO> hotels = new ArrayList<>();
    /**
     * Unfiltered copy of the last load result, used as the source whenever a filter is applied.
     */
    private List<ItemDTO> allHotels = new ArrayList<>();
    private RangeSeekBar<Integer> priceRangeBar;
    private RatingBar ratingBar;
    private LinearLayout searchLayout;
    private ToggleButton sortNameToggle;
    private ToggleButton sortPriceToggle;
    private ToggleButton sortRatingToggle;

    /**
     * AsyncTask back to UI thread to get Hotel
     */
    protected TallevikAsyncTask<List<ItemDTO>> hotelTask;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plan = PlannerActivity.planDTO;
        // The caller must supply "position" as an Integer extra; a missing extra would fail when
        // the null is unboxed.
        position = (Integer) getIntent().getSerializableExtra("position");

        setContentView(R.layout.planner_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Hotels List");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // 100ms delay before doing the actual getting items job
        Handler progressHandler = new Handler();
        // The Handler is created on the main thread, so the load runs on the main looper after
        // onCreate has returned and the layout is in place.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHotels();
            }}, 100);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when Util.isRefreshAt reports a refresh is due for this class.
        if (Util.isRefreshAt(this, getClass()))
            loadHotels();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a load still in flight and restores the swipe state that createTask disabled.
        if (hotelTask != null) {
            hotelTask.cancel(true);
            hideSwipeProgress();
            enableSwipe();
        }
    }

    /**
     * Pull-to-refresh and search are wired here; sorting and filtering are wired later by
     * setupFilters, once data exists.
     */
    private void initViews() {
        setPullToRefresh();
        setupAutoComplete();
        initSortToggles();
    }

    /**
     * Starts all three toggles unchecked; name and price lose their sort icon, while rating gets
     * the icon back afterwards.
     */
    private void initSortToggles() {
        sortNameToggle = (ToggleButton) findViewById(R.id.sortingName);
        setSortNameChecked(false);

        sortPriceToggle = (ToggleButton) findViewById(R.id.sortingPrice);
        setSortPriceChecked(false);

        sortRatingToggle = (ToggleButton) findViewById(R.id.sortingRating);
        setSortRatingChecked(false);
        sortRatingToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
    }

    /**
     * Keeps the checked state and the sort icon in step: the icon shows only while the toggle is
     * checked.
     */
    private void setSortPriceChecked(boolean enabled) {
        sortPriceToggle.setChecked(enabled);
        if (enabled) {
            sortPriceToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
        }
        else {
            sortPriceToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void setSortNameChecked(boolean enabled) {
        sortNameToggle.setChecked(enabled);
        if (enabled) {
            sortNameToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
        }
        else {
            sortNameToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void setSortRatingChecked(boolean enabled) {
        sortRatingToggle.setChecked(enabled);
        if (enabled) {
            sortRatingToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
        }
        else {
            sortRatingToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Called after each completed load; it resets the toggles and builds a new sorter, so the
     * remembered sort key starts empty again.
     */
    private void setupFilters() {

        // Sorts by the key of the last clicked toggle. With no toggle set, every comparison
        // returns 0 and Arrays.sort, being stable for objects, keeps the existing order.
        class SortComparator implements Comparator {
            private Button toggle;

            @Override
            public int compare(Object left, Object right) {
                return compareItems((ItemDTO) left, (ItemDTO) right);
            }

            public int compareItems(ItemDTO left, ItemDTO right) {
                int c = 0;

                if (toggle == sortNameToggle) {
                    c = left.getName().compareTo(right.getName());
                }
                else if (toggle == sortPriceToggle) {
                    c = left.getMinrate().compareTo(right.getMinrate());
                }
                else if (toggle == sortRatingToggle) {
                    c = left.getRating().compareTo(right.getRating());
                }

                // A ToggleButton flips its checked state before its click listener runs, and each
                // click unchecks the other two toggles, so the clicked toggle decides the order:
                // checked sorts ascending, unchecked sorts descending. Clicking name twice gives A
                // to Z, then Z to A.
                if (!(sortNameToggle.isChecked() || sortPriceToggle.isChecked() || sortRatingToggle.isChecked()))
                    c *= -1;

                return c;
            }

            public void setToggle(Button toggle) {
                this.toggle = toggle;
            }

            /**
             * The items are copied into an array first because itemList is usually the hotels
             * field itself, which is cleared before being refilled.
             */
            public void sortList(List<ItemDTO> itemList) {
                final ItemDTO[] arrayItems = itemList.toArray(new ItemDTO[itemList.size()]);
                Arrays.sort(arrayItems, this);

                hotels.clear();
                hotels.addAll(new ArrayList<>(Arrays.asList(arrayItems)));

            }
        }
        final SortComparator sorter = new SortComparator();

        initSortToggles();
        sortNameToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set before the sort, and the other two toggles are then unchecked,
                // which also removes their icons.
                sortNameToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
                sortNameToggle.setSelected(!sortNameToggle.isSelected());
                sorter.setToggle(sortNameToggle);
                sorter.sortList(hotels);
                // The other toggles are only unchecked once an adapter exists.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    setSortPriceChecked(false);
                    setSortRatingChecked(false);
                    Log.d("sorting isChecked ", String.format("%b %b %b", sortNameToggle.isChecked(), sortPriceToggle.isChecked(), sortRatingToggle.isChecked()));
                    Log.d("sorting isSelected", String.format("%b %b %b", sortNameToggle.isSelected(), sortPriceToggle.isSelected(), sortRatingToggle.isSelected()));
                }
            }
        });
        sortPriceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortPriceToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
                sortPriceToggle.setSelected(!sortPriceToggle.isSelected());
                sorter.setToggle(sortPriceToggle);
                sorter.sortList(hotels);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    setSortNameChecked(false);
                    setSortRatingChecked(false);
                    Log.d("sorting isChecked ", String.format("%b %b %b", sortNameToggle.isChecked(), sortPriceToggle.isChecked(), sortRatingToggle.isChecked()));
                    Log.d("sorting isSelected", String.format("%b %b %b", sortNameToggle.isSelected(), sortPriceToggle.isSelected(), sortRatingToggle.isSelected()));
                }
            }
        });

        sortRatingToggle = (ToggleButton) findViewById(R.id.sortingRating);
        sortRatingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortRatingToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_toggle_sort_selector), null);
                sortRatingToggle.setSelected(!sortRatingToggle.isSelected());
                sorter.setToggle(sortRatingToggle);
                sorter.sortList(hotels);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    setSortNameChecked(false);
                    setSortPriceChecked(false);
                    Log.d("sorting isChecked ", String.format("%b %b %b", sortNameToggle.isChecked(), sortPriceToggle.isChecked(), sortRatingToggle.isChecked()));
                    Log.d("sorting isSelected", String.format("%b %b %b", sortNameToggle.isSelected(), sortPriceToggle.isSelected(), sortRatingToggle.isSelected()));
                }
            }
        });

        // The More button shows or hides the filter panel; isShown also requires all parent views
        // to be visible.
        final Button moreButton = (Button) findViewById(R.id.btnMore);
        final LinearLayout filterLayout = (LinearLayout) findViewById(R.id.layout_planner_filter);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterLayout.isShown())
                    filterLayout.setVisibility(View.GONE);
                else
                    filterLayout.setVisibility(View.VISIBLE);
            }
        });

        // set min and max price, handle MIN and MAX
        priceRangeBar = (RangeSeekBar<Integer>) findViewById(R.id.rangeBarPrice);
        priceRangeBar.setNotifyWhileDragging(true);
        priceRangeBar.setEnabled(true);
        // Starts from the extreme int values so the first price replaces both. Prices 80.4 and
        // 120.6 give a floor of 80 for the minimum and a ceiling of 121 for the maximum, so the
        // bar spans 80 to 121. With no hotels, the bounds stay at Integer.MAX_VALUE and
        // Integer.MIN_VALUE.
        Integer minPrice = Integer.MAX_VALUE;
        Integer maxPrice = Integer.MIN_VALUE;

        for(ItemDTO item: hotels){
            Double p = item.getMinrate();
            if(p < minPrice)
                minPrice = (int) Math.floor(p);
            // Int and Double are compared as doubles, so fractional prices are rounded outward and
            // still fall inside the range.
            maxPrice = (maxPrice < p) ? (int) Math.ceil(p) : maxPrice;
        }
        priceRangeBar.setRangeValues(minPrice, maxPrice);
        priceRangeBar.setSelectedMinValue(minPrice);
        priceRangeBar.setSelectedMaxValue(maxPrice);
        priceRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                filterByPrice(bar, (Integer) minValue, (Integer) maxValue);
            }

            // Rebuilds hotels from allHotels, not from the current list, keeping items whose
            // minrate lies within the inclusive bounds. It then reapplies the current sort key and
            // refreshes the list. Only the price bounds decide membership here.
            public void filterByPrice(RangeSeekBar bar, Integer minValue, Integer maxValue) {
                hotels.clear();
                for (ItemDTO item: allHotels) {
                    if ((minValue <= item.getMinrate()) && (item.getMinrate() <= maxValue)) {
                        hotels.add(item);
                    }
                }

                sorter.sortList(hotels);
                adapter.notifyDataSetChanged();
            }
        });

        // filter by minimum rating
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // Keeps hotels from allHotels whose rating is at least the selected stars; a rating of 0
        // keeps every hotel. The current sort key is then reapplied.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                hotels.clear();
                for(ItemDTO item: allHotels) {
                    if(rating <= item.getRating())
                        hotels.add(item);
                }

                sorter.sortList(hotels);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setupAutoComplete() {
        // setup autocomplete textview search
        searchLayout = (LinearLayout) findViewById(R.id.autocomplete_search);
        // The text view and loading symbol come from the autocomplete layout's own resource ids,
        // not this module's.
        final DelayAutoCompleteTextView searchText = (DelayAutoCompleteTextView) searchLayout.findViewById(com.tallevik.util.R.id.text_search);
        searchText.setDefaultThreshold();
        searchText.setHint("Enter hotel name");
        searchText.setAdapter(new SearchAutoCompleteAdapter(PlannerHotelActivity.this) {
            @Override
            public void populateDropdown(View view, Object item) {
                populateItemView(view, (ItemDTO) item);
            }

            public void populateItemView(View view, ItemDTO item) {
                ((TextView) view.findViewById(com.tallevik.util.R.id.text1)).setText(item.getName());
                ((TextView) view.findViewById(com.tallevik.util.R.id.text2)).setText(item.getDescription(PlannerHotelActivity.this.getResources().getString(R.string.language)));
            }

            // Runs the typed text as a "city" query, together with the plan city's coordinates and
            // the configured search radius. The GPS value is read at query time, inside the map
            // initializer.
            @Override
            public List<ItemDTO> findCities(String city) {
                return Database.getHotel(new HashMap<String, String>() {{
                    GPS gps = plan.getCityGps();
                    put("latitude", String.valueOf(gps.getLatitude()));
                    put("longitude", String.valueOf(gps.getLongitude()));
                    put("distance", PlannerHotelActivity.this.getResources().getString(R.string.distance_in_km));
                    put("city", city);
                }});
            }
        });

        searchText.setLoadingIndicator((ProgressBar) searchLayout.findViewById(com.tallevik.util.R.id.text_loading_busy_symbol));
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A search pick uses the hotel name as the description, whereas list rows pass the
                // localized description.
                ItemDTO item = (ItemDTO) parent.getItemAtPosition(position);
                final String rate = String.valueOf(item.getRating());
                List<PhotoDTO> photos = item.getPhotos();
                // Uses the first photo's URL when there is one; otherwise null, which is passed on
                // as the image.
                final String photo = (photos != null && photos.size() > 0) ? photos.get(0).getUrl() : null;
                searchText.setText(item.getName());

                // open Stop detail
                openStopDetail(item, item.getName(), rate, photo);
            }
        });
    }

    /**
     * Builds the StopDTO from the hotel's fields, including the minrate as text and a new PlaceDTO
     * holding only the place id and origin. The hotel must therefore have a place.
     */
    private void openStopDetail(ItemDTO item, String desc, String rate, String photo) {
        GPS itemGPS = item.getGps();
        stop = StopDTO.builder()
                .itemObjectId(item.getObjectId())
                .name(item.getName())
                .description(desc)
                .address(item.getAddress())
                .price(String.valueOf(item.getMinrate()))
                .rating(rate)
                .currency(item.getCurrency())
                .gps(itemGPS)
                .place(PlaceDTO.builder().placeId(item.getPlace().getPlaceId()).placeOrigin(item.getPlace().getPlaceOrigin()).build())
                .imageUrl(photo)
                .build();
        Intent intent = new Intent(this, StopDetailFragmentActivity.class);
        intent.putExtra("stop", stop);
        intent.putExtra("position", position);
        // FORWARD_RESULT passes this activity's result target on to the detail screen, so a result
        // set there goes back to whoever started this activity for a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    /*
    * get Hotel item
    */
    protected synchronized void loadHotels() {
        // Query keys match the search query; the distance comes from a string resource rather than
        // user input.
        Map<String, String> map = new HashMap<>();
        GPS gps = plan.getCityGps();
        map.put("latitude", String.valueOf(gps.getLatitude()));
        map.put("longitude", String.valueOf(gps.getLongitude()));
        map.put("distance", getResources().getString(R.string.distance_in_km));
        // createTask also disables swipe and shows the progress indicator, so each call here
        // starts a fresh task and replaces the stored one.
        hotelTask = createTask();
        Database.getHotels(map, hotelTask);
    }

    /**
     * Binds the current hotels list to the ListView and returns the adapter, or null when the load
     * produced no list.
     */
    private BaseAdapter createAdapter() {
        if (hotels == null)
            return null;

        final MGListAdapter adapter = new MGListAdapter(this, hotels, R.layout.planner_list_item);
        adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
            @Override
            public void OnMGListAdapterAdapterCreated(MGListAdapter mgListAdapter, View view, int index, ViewGroup viewGroup) {
                // Rows are filled by reading the hotels field by index, so in-place sorting and
                // filtering show up after notifyDataSetChanged.
                final ItemDTO item = hotels.get(index);
                final String rate = String.valueOf(item.getRating());
                List<PhotoDTO> photos = item.getPhotos();
                final String photo = (photos != null && photos.size() > 0) ? photos.get(0).getUrl() : null;
                final ImageView imageView = (ImageView) view.findViewById(R.id.imgViewPhoto);
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_item_entry);
                final String desc = item.getDescription(getResources().getString(R.string.language));

                // set listener for item
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStopDetail(item, desc, rate, photo);
                    }
                });

                MainActivity.getImageLoaderInstance(PlannerHotelActivity.this).displayImage(photo, imageView, ImageUtil.ROUND_DISPLAY_IMAGE_OPTIONS);
                UiUtil.setupSmartUi((TextView) view.findViewById(R.id.tvTitle), Html.fromHtml(item.getName()));
                UiUtil.setupSmartUi((TextView) view.findViewById(R.id.tvDesc), Html.fromHtml(desc));

                TextView cost = (TextView) view.findViewById(R.id.tvSubtitle);
                // A minrate of 0 hides the price line. Otherwise, currency "USD" and minrate 120.5
                // produce "from USD$120.5/night".
                if (item.getMinrate() == 0) {
                    cost.setVisibility(View.GONE);
                } else {
                    UiUtil.setupSmartUi(cost, String.format("from %s$%s/night", item.getCurrency(), String.valueOf(item.getMinrate())));
                }

                // The row's rating bar is only set for a non-zero rating.
                if (item.getRating() != 0) {
                    RatingBar ratingBar = (RatingBar) view.findViewById(R.id.plan_rating);
                    UiUtil.setupSmartUi(ratingBar, rate);
                }
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // The scroll listener is given the swipe layout, so scrolling in the list can interact
        // with pull-to-refresh.
        listView.setOnScrollListener(util.UiUtil.makeGridViewOnScrollListener(getSwipeRefreshLayout(), listView));
        // Lets UiUtil show its no-result state from the list contents.
        UiUtil.showIfNoResult(this, hotels);

        return adapter;
    }

    /**
     * Disables pulling and shows progress before the query starts. The task itself is built with
     * its own swipe progress turned off, so this activity controls the indicator.
     */
    protected TallevikAsyncTask<List<ItemDTO>> createTask() {
        disableSwipe();
        showSwipeProgress();
        OnAsyncTaskListenerImp listener = new OnAsyncTaskListenerImp<List<ItemDTO>>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ItemDTO>> task) {
                hotels = task.getObject();
                allHotels = new ArrayList<>(hotels);
                adapter = createAdapter();
                setupFilters();
                hideSwipeProgress();
                enableSwipe();
            }
        };

        hotelTask = TallevikAsyncTask.builder()
                .activity(this)
                .showSwipeProgress(false)
                .callback(listener)
                .build();
        return hotelTask;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ok = true;

        // The home arrow goes through onBackPressed, so it also returns the position result.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.id.menuSearch) {
            // The search menu item shows or hides the autocomplete search bar.
            if (searchLayout.isShown())
                searchLayout.setVisibility(View.GONE);
            else
                searchLayout.setVisibility(View.VISIBLE);
        }
        else {
            ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the unchanged position so the caller knows which slot this screen
        // served.
        Intent intent = new Intent();
        intent.putExtra("position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void setPullToRefresh() {
        // Pull-to-refresh reruns the same hotel query as the initial load.
        getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHotels();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stores the stop sent back by the detail screen; the result must carry intent data
        // holding the "stop" extra.
        stop = (StopDTO) data.getSerializableExtra("stop");
    }
}
