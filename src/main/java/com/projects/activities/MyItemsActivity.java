/*
 * Shows the current user's items in a pull-to-refresh list, loaded by passing the user's id to
 * Database.getItemsByUser. Each load turns swiping off and shows progress. When the task finishes,
 * the items come either from the local cache, which the background step has just rewritten, or
 * straight from the task result. Distances are applied and the list is sorted when a location is
 * known, and then the list is rebuilt. A long press offers to delete an item, and a finished
 * delete reloads the list; adding a new item or returning from an edit can also trigger a reload.
 */
package com.projects.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.config.Config;
import com.db.Database;
import com.db.Queries;
import com.dto.ItemDTO;
import com.libraries.adapters.MGListAdapter;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.UiUtil;
import util.UserUtil;
import util.Util;

public class MyItemsActivity extends SwipeRefreshActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Replaced as a whole on every load; the adapter, CommonListAdapter and the long-press handler
	 * all read this same list.
	 */
	private List<ItemDTO> items;
	private Queries queries;
	/**
	 * Read once from a resource, this flag decides both whether the background step rewrites the
	 * local table and where the finished task reads its items from.
	 */
	private boolean usingLocalDb;
	/**
	 * Load tasks are added here so that onDestroy can hand them to Util.cleanupActiveTasks.
	 */
	private List<TallevikAsyncTask<ItemDTO>> activeTasks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeTasks = new ArrayList<TallevikAsyncTask<ItemDTO>>();
		usingLocalDb = getResources().getBoolean(R.bool.IS_USING_LOCAL_DB);
		
		//Portrait orientation only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.fragment_list);

		UiUtil.setUpActionBar(R.string.my_items, getActionBar(), getResources());
		

		queries = Queries.getInstance(this);
		
		enableSwipe();

		setPullToRefresh();

		loadItems();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.cleanupActiveTasks(activeTasks);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Swiping stays off and progress stays visible until onAsyncTaskPostExecute turns them back,
	 * so a pull cannot start a second load mid-way.
	 */
	private synchronized void loadItems() {

		disableSwipe();
		showSwipeProgress();

		TallevikAsyncTask asyncTask = new TallevikAsyncTask<ItemDTO>(MyItemsActivity.this);
		asyncTask.setCallback(new OnAsyncTaskListener<List<ItemDTO>>() {

			@Override
			public void onAsyncTaskPostExecute(
					TallevikAsyncTask<List<ItemDTO>> tallevikAsyncTask) {

				// In local mode the list is read back from the table that doInBackground just
				// refilled, not taken from the raw task result.
				if (usingLocalDb) {
					items = queries.getItemDTOsByUserId();
				} else {
					items = tallevikAsyncTask.getObject();
				}

				// Without a known location, items keep the order they arrived in and get no
				// distance.
				if(MainActivity.locationService.lastKnownLocation() != null) {
					Util.applyDistanceFromCurrentLocation(items);
					Util.sortByDistanceFromCurrentLocation(items);
				}

				populateListView();

				hideSwipeProgress();
				enableSwipe();
			}


			@Override
			public void onAsyncTaskDoInBackground(
					TallevikAsyncTask<List<ItemDTO>> tallevikAsyncTask) {

				if (usingLocalDb) {

					// The table is cleared before saving, so items no longer returned do not stay
					// cached; a null or empty result leaves the table empty.
					queries.deleteTable("items");

					List<ItemDTO> itemDTOs = tallevikAsyncTask.getObject();
					if(itemDTOs != null && itemDTOs.size() > 0) {
						for (ItemDTO itemDTO : itemDTOs) {
							Util.saveItemToLocalCache(queries, itemDTO);
						}
					}
				}
			}

			@Override
			public void onAsyncTaskProgressUpdate(
					TallevikAsyncTask<List<ItemDTO>> tallevikAsyncTask) {


			}

			@Override
			public void onAsyncTaskPreExecute(
					TallevikAsyncTask<List<ItemDTO>> tallevikAsyncTask) {

			}

		});

		// Anonymous HashMap subclass whose initializer maps the parseUserId key to the signed-in
		// user's id.
		HashMap<String, String> params = new HashMap<String, String>() {
			{
				put(Database.WithinApp.parseUserId, UserUtil.getParseUserId());
			}
		};

		activeTasks.add(asyncTask);
		Database.getItemsByUser(asyncTask, params);
	}
	

	private void populateListView() {

		// A new adapter is built on every load and bound to the current items list.
		MGListAdapter adapter = new MGListAdapter(this, items, R.layout.item_entry_swipe);
		adapter.setOnMGListAdapterAdapterListener(new CommonListAdapter(this, queries, items, true));
		adapter.notifyDataSetChanged();
		
		

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// A long press on a row offers to delete that item.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes items directly, which matches because the adapter was built
				// from the same list.
				confirmDeleteItem(items.get(position));
				return true;
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(com.tallevik.util.UiUtil.makeOnScrollListener(getSwipeRefreshLayout(), listView));

		com.tallevik.util.UiUtil.showIfNoResult(this, items);

	}

	private void confirmDeleteItem(final ItemDTO item) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_item)
				.setMessage(R.string.delete_item_details)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TallevikAsyncTask<Boolean> task = new TallevikAsyncTask<Boolean>(MyItemsActivity.this);
						task.setCallback(new OnAsyncTaskListenerImp<Boolean>() {
							@Override
							public void onAsyncTaskPostExecute(TallevikAsyncTask<Boolean> task) {
								// Reloads after the delete finishes without checking the Boolean
								// result.
								loadItems();
							}
						});
						HashMap<String, String> params = new HashMap<String, String>();
						// The item is identified to the delete call by its item_id, under the
						// objectId key.
						params.put(Database.WithinApp.objectId, item.getItem_id());
						Database.deleteItem(params, task);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	@Override
	protected void setPullToRefresh() {

		getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// A pull runs the same full load as onCreate.
				loadItems();

			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {



	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean returnVal;
		switch (menuItem.getItemId()) {
		case R.id.menuAddNewItem:

			startActivityForResult(new Intent(this, NewItemActivity.class), Config.NEW_ITEM_REQUEST_CODE);

			returnVal = true;
			break;
		default:
			// Any menu item other than add, such as the home button, closes this screen before the
			// default handling runs.
			finish();
			returnVal = super.onOptionsItemSelected(menuItem);
		}

		return returnVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_item, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A new item triggers a reload only on RESULT_OK; after an edit, the reload depends only
		// on Util.isRefreshAt and ignores the result code.
		if(requestCode == Config.NEW_ITEM_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				loadItems();
			}
		} else if(requestCode == Config.EDIT_ITEM_REQUEST_CODE){
			if (Util.isRefreshAt(this, MyItemsActivity.class)) {
				loadItems();
			}
		}

	}

}
