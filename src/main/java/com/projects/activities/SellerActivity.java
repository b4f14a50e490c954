/*
 * Reads the owner from the intent extra and shows their name. Each refresh then loads their
 * reviews through Database.getReviewsForUser and renders them in the list, one row per review.
 */
package com.projects.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.db.Database;
import com.dto.OwnerDTO;
import com.dto.ReviewDTO;
import com.libraries.adapters.MGListAdapter;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;

import java.util.HashMap;
import java.util.List;

import util.UiUtil;

/**
 * The seller of an item (the "owner" extra): their name and the reviews written on their items.
 */
public class SellerActivity extends SwipeRefreshActivity {
    private OwnerDTO owner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller);
        UiUtil.setUpActionBar(R.string.seller, getActionBar(), getResources());
        // The extra must be present: the name is read from it on the next line, and its
        // parseUserId keys every review query.
        owner = (OwnerDTO) getIntent().getSerializableExtra(Database.WithinApp.owner);
        ((TextView) findViewById(R.id.ownerNameId)).setText(owner.getOwnerName());
        // The first load takes the same path as a swipe refresh.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The task is built without swipe-progress handling, so this method shows the spinner
        // itself and the callback hides it once the reviews are shown.
        showSwipeProgress();
        // A new task is made on each refresh, since an AsyncTask can run only once.
        TallevikAsyncTask<List<ReviewDTO>> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListenerImp<List<ReviewDTO>>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<List<ReviewDTO>> task) {
                showReviews(task.getObject());
                hideSwipeProgress();
            }
        });
        // Reviews carry the reviewed item's owner as parseUserId (NewReviewActivity).
        HashMap<String, String> params = new HashMap<>();
        params.put(Database.WithinApp.parseUserId, owner.getParseUserId());
        Database.getReviewsForUser(task, params);
    }

    /**
     * Builds a new adapter on each load rather than updating the old one; each row reads its
     * review from the list by position.
     */
    private void showReviews(final List<ReviewDTO> reviews) {
        MGListAdapter adapter = new MGListAdapter(this, reviews, R.layout.review_entry);
        adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
            @Override
            public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent) {
                ReviewDTO review = reviews.get(position);
                ((TextView) view.findViewById(R.id.tvTitle)).setText(review.getReviewerFullName());
                ((RatingBar) view.findViewById(R.id.review_rating_bar)).setRating((float) review.getRating());
                ((TextView) view.findViewById(R.id.txtReview)).setText(review.getReview());
            }
        });
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
    }
}
