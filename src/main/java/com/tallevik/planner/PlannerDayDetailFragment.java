/*
 * Shows the stops of one day of the shared plan as a list the user can reorder by dragging. It
 * also offers buttons to add stops from a map or a hotel search and to delete the day. The day
 * index comes from the "position" argument and the plan from the static PlannerActivity.planDTO,
 * so reordering and deletion act on the plan the activity shows. Each change is saved with
 * Database.updatePlan, and a deletion also removes the activity's tab once the save succeeds. On
 * resume the fragment writes its day index into the activity, which uses it to reselect this day.
 */
package com.tallevik.planner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.Config;
import com.db.planner.Database;
import com.dto.planner.DayDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.util.Swappable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.direction.ClientForDirectionalData;
import com.tallevik.mobile.connector.google.exceptions.NetworkException;
import com.tallevik.util.ImageUtil;
import com.tallevik.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import util.Util;

/**
 * PlannerDayDetailFragment shows day by day stop list.
 * Users will be able to navigate between tabs and also access Map and Hotel search.
 * Users can also delete a Day from the Planner
 */
public class PlannerDayDetailFragment extends Fragment implements View.OnClickListener {
    private DynamicListView listView;
    private PlannerActivity activity;
    private int dayIndex;
    private StopListAdapter adapter;
    private View view;
    private PlanDTO plan;

    public static PlannerDayDetailFragment newInstance(int dayIndex, PlannerActivity activity) {
        PlannerDayDetailFragment fragment = new PlannerDayDetailFragment();
        // A fragment recreated by the system does not pass through here, so onCreate reads the
        // activity again from getActivity.
        fragment.activity = activity;
        Bundle args = new Bundle();
        args.putInt("position", dayIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PlannerActivity) getActivity();
        // plan and dayIndex are read here from the static plan and the saved arguments, so a
        // recreated fragment gets them too.
        plan = PlannerActivity.planDTO;
        dayIndex = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.planner_tab_day_list, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start, so the list and buttons are set up again each time.
        setupList();
        bindAddButtons();
        bindHotelButton();
        bindDeleteButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt only when another screen has flagged this fragment class for
        // refresh.
        if (Util.isRefreshAt(activity, PlannerDayDetailFragment.class)) {
            setupList();
            bindAddButtons();
            bindDeleteButtons();
        }
        // PlannerActivity.onResume turns this into tab dayIndex+1.
        activity.position = dayIndex;
    }

    private void bindAddButtons() {
        // Each bind method makes its buttons visible and sends their clicks to onClick, which
        // tells them apart by view id.
        View layout_addSomethingNew = view.findViewById(R.id.layout_addSomethingNew);
        layout_addSomethingNew.setVisibility(View.VISIBLE);

        View btnAddViaMap = view.findViewById(R.id.btnAddViaMap);
        btnAddViaMap.setVisibility(View.VISIBLE);
        btnAddViaMap.setOnClickListener(this);
    }

    private void bindHotelButton() {
        View btnAddViaHotel = view.findViewById(R.id.btnAddViaHotel);
        btnAddViaHotel.setVisibility(View.VISIBLE);
        btnAddViaHotel.setOnClickListener(this);
    }

    private void bindDeleteButtons() {
        View layout_edit = view.findViewById(R.id.layout_edit);
        layout_edit.setVisibility(View.VISIBLE);

        View btnDeleteDay = view.findViewById(R.id.btnDeleteDay);
        btnDeleteDay.setVisibility(View.VISIBLE);
        btnDeleteDay.setOnClickListener(this);
    }

    private void setupList() {
        listView = (DynamicListView) view.findViewById(R.id.dynamic_listview);
        // The same list view serves later onStart calls, so the footer is added only the first
        // time.
        if (listView.getFooterViewsCount() == 0) {
            View footerView = getActivity().getLayoutInflater().inflate(R.layout.planner_tab_day_list_footer, null);
            listView.addFooterView(footerView);
        }

        // The adapter reorders the list passed here, and onItemMoved then saves plan.
        adapter = new StopListAdapter(plan.getDays().get(dayIndex).getStops());
        listView.setAdapter(adapter);

        listView.enableDragAndDrop();
        // Only touches on the row image start a drag, so a touch elsewhere on the row can still
        // open the stop.
        listView.setDraggableManager(new TouchViewDraggableManager(R.id.profileImage));
        listView.setOnItemMovedListener(new OnItemMovedListener() {
            @Override
            public void onItemMoved(int originalPosition, int newPosition) {
                Log.d("####", String.format("originalPosition %d newPosition %d", originalPosition, newPosition));
                Util.refreshAt(PlannerDayDetailFragment.this.activity, MyPlansFragment.class);

                Database.updatePlan(plan, createSaveTask());
            }
        });
    }

    private TallevikAsyncTask<PlanDTO> createSaveTask() {
        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(getActivity());
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<PlanDTO> task) {
                UiUtil.showToastMessage(activity, "Saved");
            }
        });
        return task;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Started from the activity, so the result goes to PlannerActivity.onActivityResult.
            case R.id.btnAddViaMap:
                intent = new Intent(activity, PlannerMapActivity.class);
                intent.putExtra("position", dayIndex);
                activity.startActivityForResult(intent, Config.EDIT_ITEM_REQUEST_CODE);
                break;
            case R.id.btnAddViaHotel:
                // Started from the fragment rather than the activity, with the same day index
                // extra.
                intent = new Intent(getActivity(), PlannerHotelActivity.class);
                intent.putExtra("position", dayIndex);
                startActivityForResult(intent, Config.EDIT_ITEM_REQUEST_CODE);
                break;
            case R.id.btnDeleteDay:
                confirmDeleteDay();
                break;
        }
    }

    /**
     * Show delete day confirmation
     */
    private void confirmDeleteDay() {
        // The message shows the one-based day number, so dayIndex 0 reads as Day 1.
        new AlertDialog.Builder(activity)
                .setTitle("Delete Day")
                .setMessage("Are you sure you want to delete this Day " + (dayIndex + 1) + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDay();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // No action is taken; the dialog closes and the day stays.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Remove day from list of Days in Planner
     * Save updated plan
     * If successful, refresh UI to view updated tabs
     */
    private void deleteDay() {
        // The day leaves the in-memory plan before the save. The tab list changes only when the
        // save returns a non-null plan, and removeDay relies on this order; a failed save puts
        // the day back.
        final DayDTO day = plan.getDays().remove(dayIndex);
        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(activity);
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<PlanDTO> task) {
                // Runs on success and on failure, pairing with the disableAction call made before
                // the save.
                util.UiUtil.enableAction(activity);
                if (task.getObject() != null) {
                    activity.getAdapter().removeDay(dayIndex);
                    Util.refreshAt(activity, MyPlansFragment.class);
                } else {
                    // dayIndex still points at the gap, so the day goes back to its old place.
                    plan.getDays().add(dayIndex, day);
                }
            }
        });
        util.UiUtil.disableAction(activity);
        Database.updatePlan(plan, task);
    }


    /**
     * Views of one row, kept in the row's tag so a recycled row skips the lookups.
     */
    private static class StopRowHolder {
        public ImageView avatar;

        public TextView nameView;
        public TextView distanceView;
    }

    /**
     * Pairs a stop with its index at the time the adapter was built. Lombok generates the builder
     * and getters used below, and the id moves with the stop through swaps.
     */
    @Builder
    @Data
    private static class StopDtoUi {
        long id;
        StopDTO stopDTO;
    }

    /**
     * Adapts the day's stops for the drag-and-drop list; Swappable lets the list reorder rows
     * during a drag.
     */
    class StopListAdapter extends BaseAdapter implements Swappable {
        private List<StopDtoUi> items;
        private List<StopDTO> stops;

        /**
         * Wraps the given stops with stable ids
         */
        public StopListAdapter(final List<StopDTO> stops) {
            super();
            this.stops = stops;
            items = new ArrayList<>();
            // Ids come from the starting index, so stops at 0, 1 and 2 get ids 0, 1 and 2 and keep
            // them when moved.
            for (int i = 0; i < stops.size(); i++) {
                items.add(StopDtoUi.builder().id(i).stopDTO(stops.get(i)).build());
            }
        }


        @Override
        public boolean hasStableIds() {
            // True because each id is tied to its stop, not to its row position.
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            Log.d("getIdtem", " i" + i);
            // An index at or past the item count returns the index itself instead of throwing.
            return i < items.size() ? items.get(i).getId() : i;
        }

        @Override
        public void swapItems(int i, int j) {
            Log.d("swapItems", String.format("i %d j %d", i, j));
            // Both lists are swapped so the wrapped items and the stop list keep one order;
            // swapping only items would leave the saved order unchanged. Example: swapItems(0, 2)
            // on A, B, C gives C, B, A in both.
            Collections.swap(items, i, j);
            Collections.swap(stops, i, j);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            StopRowHolder holder;
            final StopDTO stopDTO;

            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(R.layout.planner_tab_day_list_item, parent, false);
                holder = new StopRowHolder();

                holder.avatar = (ImageView) row.findViewById(R.id.profileImage);
                holder.nameView = (TextView) row.findViewById(R.id.stop_name);
                holder.distanceView = (TextView) row.findViewById(R.id.stop_distance_time);
                row.setTag(holder);
            } else {
                holder = (StopRowHolder) row.getTag();
            }

            // A recycled row keeps its holder, so only the content is replaced.
            stopDTO = items.get(position).getStopDTO();

            String imageUrl = stopDTO.getImageUrl();
            ImageLoader.getInstance().displayImage(imageUrl, holder.avatar, ImageUtil.ROUND_DISPLAY_IMAGE_OPTIONS);

            holder.nameView.setText(stopDTO.getName());

            // With one stop, position 0 is also the last, and this first branch is taken.
            if (position == 0) {
                // Skip the first position since there's no previous stop
            } else if (position == items.size() - 1) {
                row.findViewById(R.id.linear_stop_distance_time).setVisibility(View.GONE);
                // Skip the last position since there's no next stop
            } else {

                // Find previous stop
                StopDTO previous = items.get(position - 1).getStopDTO();
                previous.getGps();

                // Find current stop
                StopDTO current = items.get(position).getStopDTO();
                current.getGps();

                final Map<String, String> hints = new HashMap<>();

                final View distanceLayout = row.findViewById(R.id.linear_stop_distance_time);
                final StopRowHolder rowHolder = holder;

                new AsyncTask<Void, Integer, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String jsonStr = null;
                        try {
                            jsonStr = ClientForDirectionalData.getInstance().getDirectionalData(hints);
                            System.out.println("directional data " + jsonStr);
                        } catch (NetworkException e) {
                            e.printStackTrace();
                        }
                        return jsonStr;
                    }

                    @Override
                    protected void onPostExecute(String results) {
                        try {
                            rowHolder.distanceView.setText("hello");
                            distanceLayout.setVisibility(results != null ? View.VISIBLE : View.GONE);
                        } catch (Throwable e) {
                            distanceLayout.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // stopDTO is final, so the click opens the detail screen for the stop bound in this
            // getView call, along with the day index.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StopDetailFragmentActivity.class);
                    intent.putExtra("stop", stopDTO);
                    intent.putExtra("position", dayIndex);
                    startActivityForResult(intent, Config.EDIT_ITEM_REQUEST_CODE);
                }
            });
            return row;
        }
    }
}
