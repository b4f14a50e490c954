/*
 * Builds a vertical LinearLayout as the fragment's view and inflates one review_entry row into it
 * per review. appendToReviewHistory and clearAllReviews both use that layout, so they work only
 * after onCreateView has run.
 */
package com.tallevik.mobile.communication.review.google;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.data.result.Review;

import java.util.List;

/**
 * The reviews of a place or an item, a row each (author, stars, text) in the order given. Screens
 * add batches as they arrive and empty the list before they load again.
 */
public class ViewReviewsFromGoogleFragment extends Fragment {
    private LinearLayout history;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created fresh each time the view is created, so rows added earlier are not carried into
        // a recreated view.
        history = new LinearLayout(getActivity());
        history.setOrientation(LinearLayout.VERTICAL);
        return history;
    }

    /**
     * Each call adds its rows after the existing ones; only clearAllReviews removes rows.
     */
    public void appendToReviewHistory(List<Review> reviews) {
        for (Review review : reviews) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.review_entry, history, false);
            ((TextView) row.findViewById(R.id.tvTitle)).setText(review.getAuthor_name());
            ((RatingBar) row.findViewById(R.id.review_rating_bar)).setRating(stars(review.getRating()));
            ((TextView) row.findViewById(R.id.txtReview)).setText(review.getText());
            history.addView(row);
        }
    }

    public void clearAllReviews() {
        history.removeAllViews();
    }

    /**
     * Ratings arrive as strings: "4.5" gives 4.5 stars, while null or text that is not a number
     * gives 0 instead of an exception.
     */
    private static float stars(String rating) {
        try {
            return Float.parseFloat(rating);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
