/*
 * Shows the items that match the search criteria passed in the launching intent under the key
 * "map", in a list with an action that opens them on a map. loadItems hands an async task to
 * Database.getItemsBySearchCriteria. Its background step can rewrite the local items table. Its
 * post-execute step picks the final list, adds distances and rebuilds the list view.
 * getItemsFromGoogle is a second path that builds items from a nearby place search. The items
 * field is shared by both paths, the list adapter and the map action, which serializes it to JSON
 * for MapActivity.
 */
package com.projects.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.db.Database;
import com.db.Queries;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.libraries.adapters.MGListAdapter;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.mobile.connector.google.place.api.PhotoReferenceClient;
import com.tallevik.mobile.connector.google.place.api.PlaceSearchClient;
import com.tallevik.mobile.connector.google.place.data.result.Photo;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import util.UiUtil;
import util.Util;

public class SearchResultActivity extends SwipeRefreshActivity implements AdapterView.OnItemClickListener {

	private Map<String, String> searchCriteria;
	/**
	 * When true, fetched results are stored in the local items table and the shown list is read
	 * back from that table instead of from the task.
	 */
	private boolean useLocalDb;
	private Queries queries;
	/**
	 * Replaced as a whole by each load and read by updateListView and the map action.
	 */
	private List<ItemDTO> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before loadItems runs, because both callbacks branch on it.
		useLocalDb = getResources().getBoolean(R.bool.IS_USING_LOCAL_DB);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.fragment_search_result);
		UiUtil.setUpActionBar(R.string.search_result, this.getActionBar(), this.getResources());
		queries = Queries.getInstance(this);
		// The extra must be a HashMap of strings. The post-execute step calls get on it whenever a
		// location is known.
		searchCriteria = (HashMap<String, String>) getIntent().getSerializableExtra("map");
		// Only the swipe gesture is disabled. loadItems still shows and hides the refresh progress
		// itself.
		super.disableSwipe();
		loadItems();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; the list reloads only when Util.isRefreshAt
		// reports a pending refresh for this activity.
		if (Util.isRefreshAt(this, SearchResultActivity.class)) {
			loadItems();
		}
	}

	private void loadItems() {
		TallevikAsyncTask<List<ItemDTO>> asyncTask = new TallevikAsyncTask<List<ItemDTO>>(this);
		OnAsyncTaskListener<List<ItemDTO>> listener = new OnAsyncTaskListener<List<ItemDTO>>() {
			@Override
			public void onAsyncTaskPreExecute(TallevikAsyncTask<List<ItemDTO>> task) {}
			@Override
			public void onAsyncTaskDoInBackground(TallevikAsyncTask<List<ItemDTO>> task) {
				if (useLocalDb) {
					// Clearing first makes the table hold only this search's results; a null or
					// empty result leaves it empty.
					queries.deleteTable("items");
					List<ItemDTO> fetchedItems = task.getObject();
					if (fetchedItems != null && fetchedItems.size() > 0) {
						for (ItemDTO item : fetchedItems) {
							Util.saveItemToLocalCache(queries, item);
						}
					}
				}
			}
			@Override
			public void onAsyncTaskProgressUpdate(TallevikAsyncTask<List<ItemDTO>> task) {}
			@Override
			public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ItemDTO>> task) {
				// Undoes the disableAction call made before the task was handed off.
				UiUtil.enableAction(SearchResultActivity.this);
				if (useLocalDb) {
					// The list is whatever getItemDTOsByUserId returns from the cache just
					// written, not the raw task result.
					items = queries.getItemDTOsByUserId();
				} else {
					items = task.getObject();
				}

				// With a known location each item gets its distance, and the list is sorted by it
				// unless the search asked for another order.
				if (MainActivity.locationService.lastKnownLocation() != null) {
					Util.applyDistanceFromCurrentLocation(items);
					String orderedBy = searchCriteria.get(Database.WithinApp.orderedBy);
					// For example, orderedBy set to distance or absent sorts by distance. Any
					// other value keeps the received order, but distances are still filled in.
					if (orderedBy == null || Database.WithinApp.distance.equals(orderedBy)) {
						Util.sortByDistanceFromCurrentLocation(items);
					}
				}

				updateListView();
				hideSwipeProgress();
			}
		};
		asyncTask.setCallback(listener);
		// Progress is shown and actions disabled before the hand-off; onAsyncTaskPostExecute
		// reverses both.
		showSwipeProgress();
		UiUtil.disableAction(this);
		Database.getItemsBySearchCriteria(asyncTask, searchCriteria);
	}

	/**
	 * Unlike loadItems, this path never touches the local cache or action state, and it always
	 * sorts by distance when a location is known.
	 */
	public void getItemsFromGoogle() {
		TallevikAsyncTask<List<ItemDTO>> asyncTask = new TallevikAsyncTask<List<ItemDTO>>(this);
		OnAsyncTaskListener<List<ItemDTO>> listener = new OnAsyncTaskListener<List<ItemDTO>>() {
			@Override
			public void onAsyncTaskPreExecute(TallevikAsyncTask<List<ItemDTO>> task) {}

			@Override
			public void onAsyncTaskDoInBackground(TallevikAsyncTask<List<ItemDTO>> task) {
				// The field is set on the background step and read in the post-execute step that
				// follows.
				items = searchNearbyItems();
			}

			@Override
			public void onAsyncTaskProgressUpdate(TallevikAsyncTask<List<ItemDTO>> task) {}

			@Override
			public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ItemDTO>> task) {
				if (MainActivity.locationService.lastKnownLocation() != null) {
					Util.applyDistanceFromCurrentLocation(items);
					Util.sortByDistanceFromCurrentLocation(items);
				}
				updateListView();
				hideSwipeProgress();
			}
		};
		asyncTask.setCallback(listener);
		asyncTask.execute();
	}

	private List<ItemDTO> searchNearbyItems() {
		// Fixed query parameters for the nearby search; none come from searchCriteria.
		Map<String, String> params = new HashMap<>();
		params.put("location", "11.540,104.910");
		params.put("radius", "200000");
		params.put("keywords", "Russian Market");
		params.put("name", "Russian Market");

		List<ItemDTO> items = new LinkedList<>();
		try {
			List<Result> results = PlaceSearchClient.getInstance().searchNearBy(params);
			Log.e("size 1", String.valueOf(results.size()));
			for (Result res : results) {
				Log.e("result", res.getName());
				ItemDTO item = this.toItemDto(res);
				items.add(item);
			}
		} catch (NetworkException ex) {
			Log.d("network", ex.getMessage());
		}
		return items;
	}

	/**
	 * Copies the id and name, sets the price to 0.0 and the detail to a constant text, then turns
	 * each photo reference into a URL.
	 */
	private ItemDTO toItemDto(final Result result) {
		ItemDTO item = new ItemDTO();
		item.setItem_id(result.getId());
		item.setItem_title(result.getName());
		item.setItem_price(0.0);
		item.setItem_detail("detail");

		ArrayList<PhotoDTO> photos = new ArrayList<>();
		// Photos are set only when the result has some; otherwise item_photos stays as ItemDTO
		// leaves it.
		if (result.getPhotos() != null) {
			for (Photo photo : result.getPhotos()) {
				// Each reference becomes a photo URL that asks for at most 127 by 127 pixels.
				HashMap<String, String> params = new HashMap<String, String>() {{
					put("photoreference", photo.getPhoto_reference());
					put("maxheight", "127");
					put("maxwidth", "127");
				}};
				String photoUrl = PhotoReferenceClient.getInstance().getPhotoUrl(params);
				PhotoDTO photoDto = new PhotoDTO();
				photoDto.setPhoto_url(photoUrl);
				photos.add(photoDto);
			}
			item.setItem_photos(photos);
		}
		return item;
	}

	private void updateListView() {
		// A new adapter is built on every call, so the list is fully rebuilt from the current
		// items.
		MGListAdapter adapter = new MGListAdapter(this, items, R.layout.item_entry);
		adapter.setOnMGListAdapterAdapterListener(new CommonListAdapter(this, queries, items, false));
		adapter.notifyDataSetChanged();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		// This UiUtil comes from a different package than the imported one; it toggles the
		// empty-result display from items.
		com.tallevik.util.UiUtil.showIfNoResult(this, items);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuMap:
				// Items are passed to MapActivity as a JSON string. If serialization fails, the
				// stack trace is printed, no activity starts, and true is still returned.
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					Intent intent = new Intent(this, MapActivity.class);
					String jsonArray = objectMapper.writeValueAsString(items);
					intent.putExtra(Database.WithinApp.items, jsonArray);
					startActivity(intent);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				return true;
			default:
				// Finishes when the selected item's title equals the search_result text set as the
				// action bar title in onCreate, then defers to the superclass.
				if (StringUtils.equalsIgnoreCase(getResources().getText(R.string.search_result), item.getTitle())) {
					this.finish();
				}
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the menuMap action handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
