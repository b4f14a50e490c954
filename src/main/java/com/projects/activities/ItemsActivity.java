/*
 * Loads a category's items in the background and lists them. onCreate calls loadItems, which shows
 * the spinner and queries by category id. The task's callback stores the list, adds distances when
 * a location is known, builds the adapter in showItems and hides the spinner. Pull to refresh is
 * switched off, so the list loads only once per creation.
 */
package com.projects.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.db.Database;
import com.db.Queries;
import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.libraries.adapters.MGListAdapter;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.HashMap;
import java.util.List;

import util.Util;

/**
 * The items of a category (the "category" extra) and of its sub-categories, newest first.
 */
public class ItemsActivity extends SwipeRefreshActivity {

    private CategoryDTO category;
    private List<ItemDTO> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // SwipeRefreshActivity wraps this layout in its refresh view. disableSwipe must come after
        // this call, because that view is created here.
        setContentView(R.layout.fragment_list);
        category = (CategoryDTO) getIntent().getSerializableExtra(Database.WithinApp.category);
        setTitle(category.getCategory());
        disableSwipe();
        loadItems();
    }

    private void loadItems() {
        TallevikAsyncTask<List<ItemDTO>> task = new TallevikAsyncTask<List<ItemDTO>>(this);
        task.setCallback(new OnAsyncTaskListenerImp<List<ItemDTO>>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ItemDTO>> task) {
                items = task.getObject();
                // Distances are filled in only when a last known location exists. Without one, the
                // items keep whatever distance they already carry.
                if (MainActivity.locationService.lastKnownLocation() != null) {
                    Util.applyDistanceFromCurrentLocation(items);
                }
                showItems();
                hideSwipeProgress();
            }
        });
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(Database.WithinApp.category, category.getCategory_id());
        showSwipeProgress();
        Database.getItemsForCategory(task, parameters);
    }

    private void showItems() {
        // The adapter and the row binder share one list, so their positions match. Rows are not
        // editable here.
        MGListAdapter adapter = new MGListAdapter(this, items, R.layout.item_entry);
        adapter.setOnMGListAdapterAdapterListener(new CommonListAdapter(this, Queries.getInstance(this), items, false));
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        com.tallevik.util.UiUtil.showIfNoResult(this, items);
    }
}
