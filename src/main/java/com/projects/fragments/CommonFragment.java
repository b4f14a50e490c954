/*
 * Base for the list screens that load items through a TallevikAsyncTask. onViewCreated takes
 * MainActivity and its Queries, turns swipe on, links swipe-to-refresh to the subclass's loadData,
 * and then calls loadData. loadData is expected to call createLoadTask, which turns swipe off and
 * shows progress. In the background callback it may rebuild the local items table. In post-execute
 * it picks the items, sorts them by distance when a location is known, calls showItems and
 * restores swipe. onViewCreated must run before createLoadTask because mainActivity is assigned
 * there.
 */
package com.projects.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.db.Queries;
import com.dto.ItemDTO;
import com.libraries.adapters.MGListAnimatedAdapter;
import com.projects.activities.CommonListAdapter;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.UiUtil;

import java.util.List;

import util.Util;

public abstract class CommonFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Defaults to false; subclasses that use the local cache set it in onCreateView before loading
     * starts.
     */
    protected boolean usingLocalDb;
    protected View rootView;
    protected List<ItemDTO> items;
    protected Queries queries;
    /**
     * Holds only the most recent task; each loadData call replaces it, and the destroy callbacks
     * cancel this one.
     */
    protected TallevikAsyncTask<List<ItemDTO>> loadTask;
    protected MainActivity mainActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mainActivity = (MainActivity) getActivity();
        this.queries = mainActivity.getQueries();
        mainActivity.enableSwipe();
        mainActivity.getDebugKey();
        setupRefresh();
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every child of rootView's parent container, which detaches rootView once the
        // fragment's view is torn down.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
        // A cancelled task may not reach post-execute, so the spinner and swipe state it would
        // restore are reset here.
        if(loadTask != null){
            loadTask.cancel(true);
            mainActivity.hideSwipeProgress();
            mainActivity.enableSwipe();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null){
            loadTask.cancel(true);
            mainActivity.hideSwipeProgress();
            mainActivity.enableSwipe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Swipe is turned off and progress shown before the task exists; only post-execute or the
     * destroy callbacks turn them back.
     */
    protected TallevikAsyncTask createLoadTask() {
        this.mainActivity.disableSwipe();
        this.mainActivity.showSwipeProgress();
        loadTask = new TallevikAsyncTask<List<ItemDTO>>(getActivity());
        loadTask.setCallback(new OnAsyncTaskListener<List<ItemDTO>>() {
            @Override
            public void onAsyncTaskPreExecute(TallevikAsyncTask<List<ItemDTO>> task) {
            }

            @Override
            public void onAsyncTaskDoInBackground(TallevikAsyncTask<List<ItemDTO>> task) {
                // update local database
                if (usingLocalDb) {
                    // prevent duplication of new and old data
                    queries.deleteTable("items");
                    List<ItemDTO> itemDTOS = task.getObject();
                    if (itemDTOS != null && itemDTOS.size() > 0) {
                        for (ItemDTO itemDTO : itemDTOS) {
                            Util.saveItemToLocalCache(queries, itemDTO);
                        }
                    }
                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(TallevikAsyncTask<List<ItemDTO>> task) {
            }

            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ItemDTO>> task) {
                if (usingLocalDb) {
                    // With the local cache, the list is read back as featured items from the
                    // database instead of from the task's result.
                    items = queries.getItemDTOsFeatured();
                } else {
                    items = task.getObject();
                }
                // Distances are computed and sorted only when a location fix exists; otherwise the
                // items keep the order they arrived in.
                if (MainActivity.locationService.lastKnownLocation() != null) {
                    // Distances must be applied before sorting, because the sort orders by the
                    // distance just computed.
                    Util.applyDistanceFromCurrentLocation(CommonFragment.this.items);
                    Util.sortByDistanceFromCurrentLocation(CommonFragment.this.items);
                }

                showItems();
                mainActivity.hideSwipeProgress();
                mainActivity.enableSwipe();
            }
        });
        return loadTask;
    }

    protected void showItems() {
        // The animated adapter gets only the row count; CommonListAdapter, given the same items
        // list, fills each row.
        MGListAnimatedAdapter adapter = new MGListAnimatedAdapter(getActivity(), items.size(), R.layout.item_entry);
        final CommonListAdapter commonListAdapter = new CommonListAdapter(getActivity(), queries, items, false);
        adapter.setOnMGListAnimatedAdapter(commonListAdapter);
        adapter.notifyDataSetChanged();
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // The scroll listener ties the swipe-refresh layout to this list's scroll position.
        listView.setOnScrollListener(UiUtil.makeOnScrollListener(mainActivity.getSwipeRefreshLayout(), listView));
        UiUtil.showIfNoResult(getActivity(), items);
    }

    protected abstract void loadData();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

    }

    @Override
    public void onClick(View v) {
    }

    private void setupRefresh() {
        this.mainActivity.getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads through the subclass's loadData, which creates a new task and
                // replaces loadTask.
                loadData();
            }
        });
    }
}
