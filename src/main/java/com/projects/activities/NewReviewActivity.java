/*
 * Lets the user write a text review with a star rating for an item and post it. onCreate limits
 * the text field to a fixed length and keeps a remaining-character counter in step with it. The
 * post menu item calls postReview, which checks the network and non-empty text, then builds a
 * parameter map from the intent extras, the rating bar and the current user and passes it with an
 * async task to Database.createReview. The task's background callback fills the shared review
 * object through syncReview, and its post-execute callback returns that object to the caller as
 * the "review" extra with RESULT_OK. onDestroy cancels any pending task.
 */
package com.projects.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Config;
import com.db.Database;
import com.dto.OwnerDTO;
import com.dto.ReviewDTO;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;
import com.tallevik.util.ConfigUtil;

import java.util.Date;
import java.util.HashMap;

import util.UiUtil;
import util.UserUtil;
import util.Util;

public class NewReviewActivity extends SwipeRefreshActivity {

	private TallevikAsyncTask<ReviewDTO> reviewTask;
	private RatingBar ratingBar;
	/**
	 * Filled by syncReview in the task's background callback and sent back in the result intent
	 * afterwards. There is one instance per activity, so a second post overwrites it.
	 */
	final ReviewDTO review = new ReviewDTO();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.fragment_review_new);
		UiUtil.setUpActionBar(R.string.new_review, getActionBar(), getResources());
		
		ratingBar = (RatingBar) findViewById(R.id.review_rating_bar);
		final EditText reviewEditText = (EditText) findViewById(R.id.txtReview);

		final TextView maxCharCountView = (TextView) findViewById(R.id.tvMaxCharCount);
		maxCharCountView.setText(String.format("%d %s", Config.MAX_CHARS_REVIEWS, ConfigUtil.getString(this, R.string.chars_left)));
		
		// The LengthFilter truncates typed or pasted input at MAX_CHARS_REVIEWS, so the counter
		// computed below stays at zero or above.
		reviewEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Config.MAX_CHARS_REVIEWS) });
		reviewEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from the full text on every change. For example, with a limit of 200
				// and 35 characters typed, the counter reads 165 followed by the chars_left
				// string.
				String countText = String.format("%d %s", (Config.MAX_CHARS_REVIEWS - reviewEditText.getText().toString().length()), ConfigUtil.getString(NewReviewActivity.this, R.string.chars_left));
				maxCharCountView.setText(countText);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuPostReview:
			postReview();
			return true;
		// Any item id other than the post action finishes the activity before the superclass sees
		// the event.
		default:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_review, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public void postReview() {
		if(!Util.hasConnection(this)){
			com.tallevik.util.UiUtil.showAlertView(this, R.string.network_error, R.string.no_network_connection);
		}else{
			// The text is trimmed, so whitespace-only input takes the empty-text branch below.
			final String reviewText = ((EditText) findViewById(R.id.txtReview)).getText().toString().trim();

			if (reviewText.length() == 0) {
				com.tallevik.util.UiUtil.showAlertView(this, R.string.empty_error, R.string.empty_error_details);
			} else {
				reviewTask = new TallevikAsyncTask<ReviewDTO>(this);
				reviewTask.setCallback(new OnAsyncTaskListener<ReviewDTO>() {

					@Override
					public void onAsyncTaskProgressUpdate(TallevikAsyncTask<ReviewDTO> asyncTask) {					
					}
					@Override
					public void onAsyncTaskPreExecute(TallevikAsyncTask<ReviewDTO> asyncTask) {					
					}
					@Override
					public void onAsyncTaskPostExecute(TallevikAsyncTask<ReviewDTO> asyncTask) {
						UiUtil.enableAction(NewReviewActivity.this);

						Toast.makeText(NewReviewActivity.this, "Review Added!", Toast.LENGTH_SHORT).show();
						asyncTask.cancel(true);
						
						Intent intent = new Intent();
						intent.putExtra("review", review);
						
						setResult(Activity.RESULT_OK, intent);
						
						finish();
					}
					@Override
					public void onAsyncTaskDoInBackground(TallevikAsyncTask<ReviewDTO> asyncTask) {
						syncReview();
					}
				});

				// The launching intent must carry both extras, because the owner's Parse user id
				// is read unconditionally in the map below.
				final OwnerDTO owner = (OwnerDTO) getIntent().getSerializableExtra(Database.WithinApp.owner);
				final String itemId = (String) getIntent().getSerializableExtra(Database.WithinApp.itemId);
				HashMap<String,String> params = new HashMap<String,String>(){
					{
						put(Database.WithinApp.itemId, itemId);
						put(Database.WithinApp.parseUserId, owner.getParseUserId());
						put(Database.WithinApp.review, reviewText);
						// The float rating is sent as text: 3.5 stars becomes "3.5" and 4 stars
						// becomes "4.0".
						put(Database.WithinApp.rating, String.valueOf(ratingBar.getRating()));
						put(Database.WithinApp.reviewerName, UserUtil.getCurrentUserName());
						put(Database.WithinApp.reviewerOrigin, UserUtil.getCurrentUserOrigin());
						put(Database.WithinApp.reviewerId, UserUtil.getCurrentUserId());
					}
				};
				// The action stays disabled until the post-execute callback re-enables it, which
				// blocks a second submission while one is running.
				UiUtil.disableAction(this);
				Database.createReview(reviewTask, params);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void syncReview(){
		String reviewText = ((EditText) findViewById(R.id.txtReview)).getText().toString().trim();
		// Characters such as < and & are stored as entities, e.g. "a<b" becomes "a&lt;b".
		String escapedText = Html.escapeHtml(new SpannedString(reviewText));
		// Uses the device clock at the moment syncReview runs.
		review.setCreatedAt(new Date());
		review.setReview(escapedText);
		review.setReviewerFullName(UserUtil.getCurrentUserName());
		review.setReviewerId(UserUtil.getCurrentUserId());
		review.setReviewerOrigin(UserUtil.getCurrentUserOrigin());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// reviewTask is still null if nothing was ever posted, hence the check.
		if (reviewTask != null) {
			reviewTask.cancel(true);
		}
	}
}
