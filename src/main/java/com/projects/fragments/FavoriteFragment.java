/*
 * Lists the current user's starred items. The fragment reads the local-database flag from
 * resources at inflation. Each load creates the shared load task and calls
 * Database.getFavoriteItems with filters for the owner origin and the current user id. A reload
 * after returning from a detail screen depends on the refresh flag stored for ContentFragment.
 */
package com.projects.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.db.Database;
import com.tallevik.mobile.R;

import java.util.HashMap;

import util.UserUtil;
import util.Util;

public class FavoriteFragment extends CommonFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, null);
        usingLocalDb = getResources().getBoolean(R.bool.IS_USING_LOCAL_DB);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check uses ContentFragment.class, so this list reloads on the same refresh flag as
        // the home grid.
        if (Util.isRefreshAt(getActivity(), ContentFragment.class)) {
            loadData();
        }
    }

    @Override
    protected synchronized void loadData() {
        loadTask = createLoadTask();
        // The double-brace initializer builds an anonymous HashMap subclass holding the two
        // filters.
        HashMap<String, String> filters = new HashMap<String, String>() {
            {
                put("ownerOrigin", Database.WithinApp.facebook);
                // The user id is read on every load, so a swipe-refresh after a sign-in change
                // uses the new id.
                put("ownerId", UserUtil.getParseUserId());
            }
        };
        Database.getFavoriteItems(loadTask, filters);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.starred);
    }
}
