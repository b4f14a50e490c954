package com.libraries.refreshlayout;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity whose content sits in a SwipeRefreshLayout: setContentView wraps the screen's layout,
 * and a pull calls {@link #onRefresh()}. The spinner and swipe controls may be called from any
 * thread.
 */
public class SwipeRefreshActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setOnRefreshListener(this);
        super.setContentView(swipeRefreshLayout);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /** Makes a pull call {@link #onRefresh()}; subclasses set their own refresh instead. */
    protected void setPullToRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        hideSwipeProgress();
    }

    public void showSwipeProgress() {
        setRefreshing(true);
    }

    public void hideSwipeProgress() {
        setRefreshing(false);
    }

    public void enableSwipe() {
        setSwipeEnabled(true);
    }

    public void disableSwipe() {
        setSwipeEnabled(false);
    }

    private void setRefreshing(final boolean refreshing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void setSwipeEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setEnabled(enabled);
            }
        });
    }
}
