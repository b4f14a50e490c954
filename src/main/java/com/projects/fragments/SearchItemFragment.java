/*
 * Builds an item search form and turns it into a query for the results screen. onViewCreated wires
 * the text inputs, a nearby toggle that gates a radius range bar, and sort and price-group
 * spinners, with this fragment handling clicks. The category picker is started for result, and
 * when onActivityResult reaches this fragment the chosen category is kept in selectedCategory. On
 * search, startSearch gathers every field into a string map keyed by Database.WithinApp constants
 * and starts SearchResultActivity with it.
 */
package com.projects.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.config.Config;
import com.db.Database;
import com.dto.CategoryDTO;
import com.projects.activities.CategorySelectionActivity;
import com.projects.activities.SearchResultActivity;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Acts as the single click listener for the category image, the nearby toggle and the search
 * button; onClick tells them apart by view id.
 */
public class SearchItemFragment extends CommonFragment implements View.OnClickListener  {
    
    /**
     * Views
     */
    private EditText keywordsInput, sellerNameInput, priceMaxInput, priceMinInput;
    /**
     * Spinner positions, not labels, are read in startSearch, where position 0 of each means no
     * choice was made.
     */
    private Spinner sortSpinner, priceGroupSpinner;

    private TextView categoryText;
    private ImageView categoryImage;
    private ToggleButton nearbyToggle;
    /**
     * Only the selected maximum is used as the search radius; the selected minimum stays pinned to
     * the configured minimum.
     */
    private RangeSeekBar radiusBar;

    /**
     * Other Variables
     */
    private CategoryDTO selectedCategory;
    /**
     * Set in onCreateView and used for every view lookup, so onViewCreated and the later methods
     * depend on that inflation having run first.
     */
    private View rootView;

    /**
     * On Create View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes from XML are not applied
        // against the container; the same view is kept for the lookups below.
        rootView = inflater.inflate(R.layout.fragment_item_search, null);
        return rootView;
    }

    /**
     * On View Created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the hosting activity is MainActivity, whose setTitle and disableSwipe
        // are called next.
        MainActivity activity = ((MainActivity) getActivity());

        // Sets Title
        activity.setTitle("Search");
        activity.disableSwipe();
        
        //get Edit Text of Fragment
        keywordsInput= (EditText) rootView.findViewById(R.id.txtKeywords);
        sellerNameInput= (EditText) rootView.findViewById(R.id.txtSellerNameUserName);
        priceMaxInput= (EditText) rootView.findViewById(R.id.txtPriceMax);
        priceMinInput= (EditText) rootView.findViewById(R.id.txtPriceMin);

        categoryText= (TextView) rootView.findViewById(R.id.tvCategory);
        categoryImage= (ImageView) rootView.findViewById(R.id.imgViewCategory);
        categoryImage.setOnClickListener(this);

        nearbyToggle= (ToggleButton) rootView.findViewById(R.id.toggleButtonNearby);
        nearbyToggle.setOnClickListener(this);
        
        radiusBar= (RangeSeekBar) rootView.findViewById(R.id.rangeBarRadius);
        // Notifying while dragging lets updateRadiusText refresh the label live; the bar starts
        // disabled and is enabled only through updateNearbyState.
        radiusBar.setNotifyWhileDragging(true);
        radiusBar.setEnabled(false);
        radiusBar.setRangeValues(Config.SEARCH_RADIUS_MINIMUM_KILOMETERS, Config.SEARCH_RADIUS_MAXIMUM_KILOMETERS);
        radiusBar.setSelectedMinValue(Config.SEARCH_RADIUS_MINIMUM_KILOMETERS);
        radiusBar.setSelectedMaxValue(Config.SEARCH_RADIUS_KILOMETERS_DEFAULT);

        radiusBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Object>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Object minValue, Object maxValue) {
                //progress radius
                updateRadiusText();
                Log.e(minValue.toString(), maxValue.toString());
            }
        });
        // Fills the radius label and applies the toggle's current state once, before any user
        // input.
        updateRadiusText();
        updateNearbyState();

        // The order here fixes spinner positions 0 to 5, which startSearch maps to ordering
        // constants; reordering entries must be matched there.
        ArrayList<String> sortByList = new ArrayList<String>(){{
            add(getActivity().getResources().getString(R.string.no_sorting));
            add(getActivity().getResources().getString(R.string.rate_low_to_high));
            add(getActivity().getResources().getString(R.string.rate_high_to_low));
            add(getActivity().getResources().getString(R.string.date_posted));
            add(getActivity().getResources().getString(R.string.name));
            add(getActivity().getResources().getString(R.string.distance));
        }};

        ArrayAdapter sortAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_right_item, sortByList);
        sortAdapter.setDropDownViewResource(R.layout.spinner_right_item);
        sortSpinner = (Spinner) rootView.findViewById(R.id.spinnerSortBy);
        sortSpinner.setAdapter(sortAdapter);

        // Search button
        Button search = (Button) rootView.findViewById(R.id.btnSearch);
        search.setOnClickListener(this);

        //Price spinner
        ArrayList<String> priceList = new ArrayList<String>(){{
            add(getResources().getString(R.string.underscore));
            add(getResources().getString(R.string.$));
            add(getResources().getString(R.string.$$));
            add(getResources().getString(R.string.$$$));
            add(getResources().getString(R.string.$$$$));
        }};

        ArrayAdapter priceAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_right_item, priceList);
        priceAdapter.setDropDownViewResource(R.layout.spinner_right_item);
        priceGroupSpinner = (Spinner) rootView.findViewById(R.id.spinnerPriceGroup);
        priceGroupSpinner.setAdapter(priceAdapter);
    }

    /**
     * Save Instance
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is added to the bundle, so selectedCategory is not written out here.
        super.onSaveInstanceState(outState);
    }

    /**
     * On Init
     */
    @Override
    protected void loadData() {
        //Nothing here
    }

    /**
     * Updates Radius TextView
     */
    private void updateRadiusText(){
        // Builds the label from two string resources around the selected maximum; with a maximum
        // of 25 the text reads "<radius label>: 25 <km label>".
        String radiusString= String.format("%s: %d %s",com.tallevik.util.ConfigUtil.getString(getActivity(), R.string.radius),radiusBar.getSelectedMaxValue(),com.tallevik.util.ConfigUtil.getString(getActivity(), R.string.km));
        ((TextView)rootView.findViewById(R.id.tvRadiusText)).setText(radiusString);
    }

    /**
     * On Clicks Listener
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.imgViewCategory:
                // The picker is started from the host activity, so its result is delivered to the
                // activity's onActivityResult first.
                Intent intent= new Intent(getActivity(), CategorySelectionActivity.class);
                intent.putExtra("willAddAllCategories", true);
                getActivity().startActivityForResult(intent, Config.CATEGORY_SELECTION_REQUEST_CODE);
                break;

            case R.id.toggleButtonNearby:
                updateNearbyState();
                break;
            case R.id.btnSearch:
                startSearch();
                break;
        }
    }

    /**
     * Nearby state
     */
    private void updateNearbyState(){

        // When the toggle is checked but the location service has no last known location, the
        // toggle is unchecked again and the bar stays disabled and dimmed to 0.6 alpha.
        if(nearbyToggle.isChecked()){

            //Last Known Location
            if(MainActivity.locationService.lastKnownLocation()!=null){
                radiusBar.setAlpha(1.f);
                radiusBar.setEnabled(true);
            }
            else{
                nearbyToggle.setChecked(false);
                radiusBar.setEnabled(false);
                radiusBar.setAlpha(.6f);
            }
        }
        else{
            radiusBar.setEnabled(false);
            radiusBar.setAlpha(.6f);
        }
    }

    private void startSearch(){
        Intent intent= new Intent(getActivity(), SearchResultActivity.class);

        // Built from the raw text, so a blank field is sent as an empty string rather than left
        // out of the map.
        HashMap<String, String> searchMap= new HashMap<String, String>(){{
            put(Database.WithinApp.keywords, keywordsInput.getText().toString());
            put(Database.WithinApp.ownerName, sellerNameInput.getText().toString());
            put(Database.WithinApp.priceLowerLimit, priceMinInput.getText().toString());
            put(Database.WithinApp.priceUpperLimit, priceMaxInput.getText().toString());
        }};

        // With no category picked yet, no category key is put at all.
        if(selectedCategory!=null) {
            searchMap.put(Database.WithinApp.category, selectedCategory.getCategory_id().toString());
        }

        //Nearby
        searchMap.put(Database.WithinApp.isNearBy, String.valueOf(nearbyToggle.isChecked()));
        // The location is read again here; if it is null at search time, only isNearBy is put and
        // no lat, lng or radius keys are added.
        if(nearbyToggle.isChecked()){
            if(MainActivity.locationService.lastKnownLocation()!=null){
                searchMap.put(Database.WithinApp.lat, String.valueOf(MainActivity.locationService.lastKnownLocation().getLatitude()));
                searchMap.put(Database.WithinApp.lng, String.valueOf(MainActivity.locationService.lastKnownLocation().getLongitude()));
                searchMap.put(Database.WithinApp.withinKilometers, String.valueOf(radiusBar.getSelectedMaxValue()));
            }
        }
        else{
            // With nearby off, fixed coordinates of 0 and a radius value of 350000 are sent.
            searchMap.put(Database.WithinApp.lat, String.valueOf(0));
            searchMap.put(Database.WithinApp.lng, String.valueOf(0));
            searchMap.put(Database.WithinApp.withinKilometers, String.valueOf(350000));
        }

        //Sort by
        if(sortSpinner.getSelectedItemPosition()!=0 || !nearbyToggle.isChecked()) {
            if (sortSpinner.getSelectedItemPosition()==1) {
                searchMap.put(Database.WithinApp.orderedBy, Database.WithinApp.priceLowToHigh);
            } else {
                if (sortSpinner.getSelectedItemPosition()==2) {
                    searchMap.put(Database.WithinApp.orderedBy, Database.WithinApp.priceHighToLow);
                } else {
                    if (sortSpinner.getSelectedItemPosition()==3) {
                        searchMap.put(Database.WithinApp.orderedBy, Database.WithinApp.createdAt);
                    }
                    else {
                        if (sortSpinner.getSelectedItemPosition()==4) {
                            searchMap.put(Database.WithinApp.orderedBy, Database.WithinApp.title);
                        }
                        else {
                            if (sortSpinner.getSelectedItemPosition()==5) {
                                searchMap.put(Database.WithinApp.orderedBy, Database.WithinApp.distance);
                            }
                        }
                    }
                }
            }
        }

        //PriceGroup
        if(priceGroupSpinner.getSelectedItemPosition()!=0) {
            if (priceGroupSpinner.getSelectedItemPosition()==1) {
                searchMap.put(Database.WithinApp.priceGroup, Database.WithinApp.price$);
            } else {
                if (priceGroupSpinner.getSelectedItemPosition()==2) {
                    searchMap.put(Database.WithinApp.priceGroup, Database.WithinApp.price$$);
                } else {
                    if (priceGroupSpinner.getSelectedItemPosition()==3) {
                        searchMap.put(Database.WithinApp.priceGroup, Database.WithinApp.price$$$);
                    }
                    else {
                        if (priceGroupSpinner.getSelectedItemPosition()==4) {
                            searchMap.put(Database.WithinApp.priceGroup, Database.WithinApp.price$$$$);
                        }
                    }
                }
            }
        }

        // HashMap is Serializable, so the whole map travels as one extra under the map key for
        // SearchResultActivity to read.
        intent.putExtra(Database.WithinApp.map, searchMap);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent result) {
        // Only a successful category selection is handled; the returned CategoryDTO is stored for
        // the next search and its name is shown.
        if (requestCode == Config.CATEGORY_SELECTION_REQUEST_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                selectedCategory=(CategoryDTO) result.getSerializableExtra("category");
                categoryText.setText(selectedCategory.getCategory());
            }
        }
    }

}
