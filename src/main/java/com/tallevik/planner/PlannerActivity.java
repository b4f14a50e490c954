/*
 * Shows one plan as a pager of day tabs and lets the user add days, open a day, or open the plan
 * editor. The plan arrives as the "plan" intent extra and is kept in the static planDTO, which the
 * day fragments read and change in place. onStart builds PlannerActivityAdapter, whose tab 0 adds
 * a day and whose tabs 1 to n show days 0 to n-1. After each change to the tabs, bindTabClick(0)
 * sets the add-day click again, and onResume uses the position field to pick the tab to show.
 */
package com.tallevik.planner;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.db.planner.Database;
import com.dto.planner.DayDTO;
import com.dto.planner.PlanDTO;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import util.Util;

/**
 * PlannerActivity allows a user to navigate through the tabs of Planner,
 * and make edits to the Planner Itinerary.
 */
public class PlannerActivity extends SwipeRefreshActivity {

    Toolbar toolbar;

    /**
     * Static, so the day fragments and every instance of this activity share one plan, and a later
     * launch replaces it.
     */
    public static PlanDTO planDTO;
    public PlannerActivityAdapter getAdapter() {
        return adapter;
    }

    public PagerSlidingTabStrip getTabs() {
        return tabs;
    }

    public ViewPager getPager() {
        return pager;
    }

    private PagerSlidingTabStrip tabs;

    private ViewPager pager;
    public int getPosition() {
        return position;
    }

    /**
     * Zero-based day index, written by onActivityResult and by the day fragments on resume;
     * onResume adds one to it because tab 0 is the add-day tab.
     */
    int position = 0;
    private PlannerActivityAdapter adapter;

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The "plan" extra is required. Without it planDTO is null and the title lookup below
        // throws. It is read before super.onCreate, which restores the day fragments that read it.
        planDTO = (PlanDTO) getIntent().getSerializableExtra("plan");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.planner_tab);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(planDTO.getName());
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        // A new adapter is built on every start, so its tab titles match the number of days in
        // planDTO at that moment.
        super.onStart();

        // Init Day tabs with Day list
        adapter = new PlannerActivityAdapter(getPagerFragmentManager(), planDTO);
        tabs = (PagerSlidingTabStrip) getHostActivity().findViewById(R.id.planner_tab_universal_tabs);
        pager = (ViewPager) getHostActivity().findViewById(R.id.planner_tab_universal_pager);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // 4 dp converted to pixels for the screen density; at density 2.0 the margin is 8 px, and
        // the cast drops any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        bindTabClick(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result or "position" extra means day 0. A present one must be an Integer for
        // the unboxing cast.
        Serializable positionExtra = data != null ? data.getSerializableExtra("position") : null;
        position = positionExtra != null ? (int) positionExtra : 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When another screen has flagged this activity for refresh, the tabs and title are
        // redrawn from the changed planDTO.
        if (Util.isRefreshAt(this, PlannerActivity.class)) {
            adapter.notifyDataSetChanged();
            toolbar.setTitle(planDTO.getName());
        }

        // Position 0 gives tab 1, or tab 0 when the plan has no days. A valid index p gives tab
        // p+1. An index at or past the day count falls back to tab 1. Example: position 2 with 4
        // days selects tab 3, titled Day 3.
        int tab = position == 0 ?
                planDTO.getDays().size() == 0 ? 0 : 1
                : position < planDTO.getDays().size() ? position + 1 : 1;
        pager.setCurrentItem(tab);
        bindTabClick(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private FragmentActivity getHostActivity() {
        return this;
    }

    /**
     * Bind tab click to prompt for a new tab
     */
    private void bindTabClick(int tab) {
        // Callers pass 0, the add-day tab, and the strip must have a touchable view or get throws.
        // The handler adds a day and selects its tab, whose index equals the new day count. It
        // then binds itself again because notifyDataSetChanged rebuilds the strip.
        List<View> tabs = this.tabs.getTouchables();
        tabs.get(tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.addTab();
                adapter.notifyDataSetChanged();
                pager.setCurrentItem(planDTO.getDays().size());
                bindTabClick(0);
            }
        });
    }

    public void addNewDay() {
        adapter.addTab();
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(planDTO.getDays().size());
        bindTabClick(0);
    }

    /**
     * Saves the plan after a day is added, as the day screens do after their changes.
     */
    private void savePlan() {
        // The callback overrides nothing, so only the defaults of OnAsyncTaskListenerImp run when
        // the save ends; the plans list is flagged for refresh at once, without waiting for the
        // save.
        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
        });
        Database.updatePlan(planDTO, task);
        Util.refreshAt(this, MyPlansFragment.class);
    }

    private FragmentManager getPagerFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * PlannerActivityAdapter defines the day tabs of the pager
     */
    public class PlannerActivityAdapter extends FragmentPagerAdapter {
        /**
         * Index 0 holds the add-day title and index d+1 holds day d, so the list has one entry
         * more than plan has days.
         */
        final List<String> tabTitles;
        final PlanDTO plan;

        public PlannerActivityAdapter(FragmentManager fm, PlanDTO planDTO) {
            super(fm);
            plan = planDTO;
            tabTitles = new ArrayList<>();

            // Tab 1 is blank w a plus button
            // Default tabs are Day 1
            tabTitles.add("Add new day");
            for (int i = 0; i < planDTO.getDays().size(); i++) {
                tabTitles.add("Day " + (i + 1));
            }
        }

        public void addTab() {
            // Before the insert, days+1 equals the title count, so the new title goes at the end.
            // Example: with 2 days the titles are the add tab, Day 1 and Day 2; the new day gets
            // "Day 3" at tab 3.
            insertDay(plan.getDays().size() + 1);
        }

        private void insertDay(int i) {
            DayDTO dayDTO = DayDTO.builder().stops(new ArrayList<>()).build();
            plan.getDays().add(dayDTO);
            tabTitles.add(i, "Day " + plan.getDays().size());
            savePlan();
        }

        /**
         * The tab strip does not watch the adapter, so it is rebuilt with it.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            tabs.notifyDataSetChanged();
        }


        /**
         * Called by a day fragment after a save without that day succeeded, so plan no longer
         * holds the day; its title is at index+1.
         */
        public void removeDay(int index) {
            tabTitles.remove(index + 1);
            notifyDataSetChanged();
            pager.setAdapter(adapter);
            // If the removed day was the last one, index now equals the day count and tab index
            // shows the new last day; otherwise tab index+1 shows the day that took its place.
            // Example: with 3 days, deleting index 2 selects tab 2 (Day 2) and deleting index 0
            // selects tab 1. Deleting the only day selects tab 0.
            if (index == plan.getDays().size()) {
                pager.setCurrentItem(index);
            } else {
                pager.setCurrentItem(index + 1);
            }
            // Later titles keep their old numbers until renumbering sets tab i to "Day i". The
            // second notify shows the new titles, and bindTabClick restores the add-day click on
            // the rebuilt strip.
            renumberTabs();
            notifyDataSetChanged();
            bindTabClick(0);
        }


        private void renumberTabs() {
            for (int i = 1; i < tabTitles.size(); i++) {
                tabTitles.set(i, "Day " + (i));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        /**
         * Page p shows day p-1, the same offset the titles use.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return PlannerNewDayFragment.newInstance(PlannerActivity.this);
            } else {
                return PlannerDayDetailFragment.newInstance(position - 1, PlannerActivity.this);
            }
        }
    }

    /**
     * Sends user to Planner Trip Editor
     */
    private void openEditor() {
        Intent intent = new Intent(this, EditPlannerActivity.class);
        startActivity(intent);
    }


}
