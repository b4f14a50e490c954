package com.tallevik.planner;

import android.view.View;

import com.db.planner.Database;
import com.parse.ParseUser;
import com.tallevik.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

import util.Util;

/**
 * The logged in user's plans, most recently changed first; the same list as a city's plans,
 * without the create button. Nobody logged in gives an empty list.
 */
public class MyPlansFragment extends ChoosePlanFragment {

    @Override
    protected void setupCreateButton(View button) {
        getActivity().setTitle(R.string.menu_my_plans);
        button.setVisibility(View.GONE);
    }

    /** Screens that change a plan flag this list for a reload. */
    @Override
    protected boolean isStale() {
        return Util.isRefreshAt(getActivity(), MyPlansFragment.class);
    }

    @Override
    protected void load(boolean reload) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            items = new ArrayList<>();
            showResult();
            return;
        }
        task = startLoadTask();
        HashMap<String, String> request = new HashMap<>();
        request.put(Database.WithinApp.ownerId, user.getObjectId());
        Database.getPlansByOwner(request, task);
    }
}
