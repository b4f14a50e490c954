package com.tallevik.mobile.communication.review.google;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.data.result.Review;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The reviews of a place, one row each (author, stars, date, text). Screens append the reviews
 * they load; a review already shown is not shown twice.
 */
public class ViewReviewsFromGoogleFragment extends Fragment {
    private final List<Review> reviews = new ArrayList<>();
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Review review : reviews) {
            addRow(inflater, review);
        }
        return list;
    }

    public void appendToReviewHistory(List<Review> newReviews) {
        if (newReviews == null) {
            return;
        }
        for (Review review : newReviews) {
            if (reviews.contains(review)) {
                continue;
            }
            reviews.add(review);
            if (list != null) {
                addRow(LayoutInflater.from(list.getContext()), review);
            }
        }
    }

    private void addRow(LayoutInflater inflater, Review review) {
        View row = inflater.inflate(R.layout.google_review_entry, list, false);
        ((TextView) row.findViewById(R.id.review_author)).setText(review.getAuthor_name());
        try {
            ((RatingBar) row.findViewById(R.id.review_rating_bar)).setRating(Float.parseFloat(review.getRating()));
        } catch (NumberFormatException | NullPointerException e) {
            row.findViewById(R.id.review_rating_bar).setVisibility(View.GONE);
        }
        ((TextView) row.findViewById(R.id.review_date)).setText(review.getTime() > 0
                ? DateFormat.getDateFormat(inflater.getContext()).format(new Date(review.getTime() * 1000)) : "");
        ((TextView) row.findViewById(R.id.review_text)).setText(review.getText());
        list.addView(row);
    }
}
