/*
 * Holds the add/remove logic behind the stop screens' plan button. setupAddButton wires one
 * listener to both the button and its frame. A tap either strips the stop from every day or adds
 * it to a day through addStop. Both paths end in save, which flips the button's look at once,
 * disables it until Database.updatePlan reports back, flags the plan screens and redraws the map
 * markers when an overlay drawer is given.
 */
package com.tallevik.planner.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.db.planner.Database;
import com.dto.planner.DayDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;
import com.tallevik.planner.MyPlansFragment;
import com.tallevik.planner.PlannerActivity;
import com.tallevik.planner.PlannerDayDetailFragment;
import com.tallevik.planner.PlannerMapActivity;
import com.tallevik.planner.SavePosition;
import com.tallevik.planner.map.OverlayDrawerForSearchData;

import java.util.ArrayList;

import util.Util;

/**
 * The plan rules the stop screens share.
 */
public class BusinessUtil {

    /**
     * Makes the button (and the frame around it) add the screen's stop to the plan, or remove it
     * when the plan already holds it. A plan of several days first asks which day takes the stop.
     * The plan is changed in place (the day screens show the same lists), then saved; the plan
     * screens are marked for a reload and the map's markers redrawn.
     */
    public static void setupAddButton(final Activity activity, final SavePosition screen, final Button button,
                                      FrameLayout layout, final OverlayDrawerForSearchData overlayDrawer) {
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StopDTO stop = screen.getStopDto();
                final PlanDTO plan = screen.getPlanDto();
                // A tap before the screen has both a stop and a plan does nothing.
                if (stop == null || plan == null) {
                    return;
                }
                if (screen.isStopExist()) {
                    // Removal walks every day by name, so the stop leaves whichever day holds it,
                    // even if it sits in several.
                    for (DayDTO day : plan.getDays()) {
                        day.removeStop(stop.getName());
                    }
                    save(activity, plan, button, false, overlayDrawer);
                } else if (plan.getDays().size() > 1) {
                    String[] days = new String[plan.getDays().size()];
                    for (int i = 0; i < days.length; i++) {
                        // Labels are 1-based while positions stay 0-based: the third entry is
                        // day_number with 3, and picking it gives which = 2.
                        days[i] = activity.getString(R.string.day_number, i + 1);
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.choose_day)
                            .setSingleChoiceItems(days, screen.getDayPositionForPlannerActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    screen.setDayPositionForPlannerActivity(which);
                                    addStop(activity, plan, which, stop, button, overlayDrawer);
                                }
                            })
                            .show();
                } else {
                    addStop(activity, plan, screen.getDayPositionForPlannerActivity(), stop, button, overlayDrawer);
                }
            }
        };
        button.setOnClickListener(toggle);
        // The frame gets the same listener, so a tap anywhere on it toggles just as the button
        // does.
        layout.setOnClickListener(toggle);
    }

    private static void addStop(Activity activity, PlanDTO plan, int dayPosition, StopDTO stop, Button button,
                                OverlayDrawerForSearchData overlayDrawer) {
        DayDTO day = plan.getDays().get(dayPosition);
        if (day.getStops() == null) {
            day.setStops(new ArrayList<StopDTO>());
        }
        // The stop is appended at the end of the day; duplicates are kept out only by the
        // isStopExist branch in the caller.
        day.getStops().add(stop);
        save(activity, plan, button, true, overlayDrawer);
    }

    private static void save(final Activity activity, PlanDTO plan, final Button button, boolean added,
                             OverlayDrawerForSearchData overlayDrawer) {
        // The button shows the new state before the save ends and stays disabled until the
        // callback re-enables it, so a second tap cannot change the plan during the save.
        Util.AddToPlan.getInstance().setState(button, added);
        button.setEnabled(false);
        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(activity);
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<PlanDTO> task) {
                button.setEnabled(true);
            }
        });
        Database.updatePlan(plan, task);
        // The four plan screens are flagged right after the save starts, so each can reload when
        // it next checks its flag.
        Util.refreshAt(activity, PlannerActivity.class, PlannerDayDetailFragment.class, PlannerMapActivity.class,
                MyPlansFragment.class);
        if (overlayDrawer != null) {
            overlayDrawer.resetAllMarkers();
        }
    }
}
