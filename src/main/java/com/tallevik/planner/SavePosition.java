package com.tallevik.planner;

import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;

/**
 * A screen that shows one stop of a plan's day: the add/remove button (BusinessUtil) reads the
 * plan, the stop and the day through it, and sets the day the user picks.
 */
public interface SavePosition {
    void setDayPositionForPlannerActivity(int dayPosition);

    int getDayPositionForPlannerActivity();

    int getDayPositionForPlannerMapActivity();

    PlanDTO getPlanDto();

    StopDTO getStopDto();

    boolean isStopExist();
}
