/*
 * Lists featured items. The local-database flag is read from resources at inflation. Each load
 * creates the shared load task and hands it to Database.getFeaturedItems. A reload after returning
 * from another activity depends on the refresh flag stored for ContentFragment.
 */
package com.projects.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.db.Database;
import com.tallevik.mobile.R;

import util.Util;

public class FeaturedFragment extends CommonFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, null);
        usingLocalDb = getResources().getBoolean(R.bool.IS_USING_LOCAL_DB);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This reloads on ContentFragment's refresh flag, not on a flag of its own.
        if (Util.isRefreshAt(getActivity(), ContentFragment.class)) {
            loadData();
        }
    }

    @Override
    protected synchronized void loadData() {
        // createLoadTask must run first so the task passed on carries the shared callbacks.
        loadTask = createLoadTask();
        Database.getFeaturedItems(loadTask);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.featured);
    }
}
