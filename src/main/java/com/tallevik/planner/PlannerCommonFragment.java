/*
 * Base for list fragments hosted by MainActivity that load their items in the background with
 * pull-to-refresh. onViewCreated connects the host's refresh gesture to load(true) and then calls
 * load(false). Subclasses get their task from startLoadTask, whose callback stores the result in
 * items and calls showResult. While a task runs, the host's swipe is disabled and its progress is
 * shown. Both are restored when the task finishes or when the view or fragment is destroyed.
 */
package com.tallevik.planner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;

import java.util.List;

/**
 * Base for fragments that load a list of T through a TallevikAsyncTask, with pull-to-refresh on the
 * host. The host must be a MainActivity, or the cast in onViewCreated throws.
 */
public abstract class PlannerCommonFragment<T> extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected List<T> items;
    protected View view;
    protected TallevikAsyncTask<List<T>> task;
    protected MainActivity activity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();
        activity.enableSwipe();
        activity.getDebugKey();
        setupRefresh();

        load(false);
    }

    protected abstract void load(boolean isRefresh);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // view is never assigned in this class; when a subclass sets it, its parent is emptied
        // here.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        // A pull on the host no longer reaches this fragment once its view is gone; onViewCreated
        // sets the listener again.
        activity.getSwipeRefreshLayout().setOnRefreshListener(activity);
        // A pending load is cancelled, and the host's progress and swipe state are reset the way
        // the task's own callback would have reset them.
        if (task != null) {
            task.cancel(true);
            activity.hideSwipeProgress();
            activity.enableSwipe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
            activity.hideSwipeProgress();
            activity.enableSwipe();
        }
    }

    protected abstract void showResult();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Builds the task but does not run it; the field keeps it so onDestroyView and onDestroy can
     * cancel it.
     */
    protected TallevikAsyncTask startLoadTask() {
        activity.disableSwipe();
        activity.showSwipeProgress();
        task = new TallevikAsyncTask<>(getActivity());
        task.setCallback(new OnAsyncTaskListenerImp<List<T>>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<T>> task) {
                // The result replaces items before showResult reads it.
                items = task.getObject();
                showResult();
                activity.hideSwipeProgress();
                activity.enableSwipe();
            }
        });
        return task;
    }

    public abstract boolean onCreateOptionsMenu(Menu menu);

    private void setupRefresh() {
        activity.getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(true);
            }
        });
    }

    public void disableSwipe() {
        activity.disableSwipe();
    }
}
