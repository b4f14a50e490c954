/*
 * Shows and edits the current Parse user's profile: name, phone number, badge icons and picture,
 * plus register and logout buttons. onViewCreated wires the buttons, starts a Facebook link for an
 * unlinked user, and loads the profile fields and image; a successful link reloads both. For a
 * Facebook-linked user the picture is built from the Graph user id. Otherwise, tapping the picture
 * opens the gallery, and onActivityResult decodes the picked file into the view. The register
 * button sends the phone number through an async task to Database.updateUser, and onDestroy
 * cancels that task.
 */
package com.projects.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.config.UIConfig;
import com.db.Command;
import com.db.Database;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.libraries.imageview.MGImageView;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.UiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import util.Util;

public class ProfileFragment extends Fragment implements View.OnClickListener {

	private static final Logger logger = Logger.getLogger(ProfileFragment.class.getName());
	private View rootView;
	/**
	 * Assigned only in submitPhoneNumber; it stays null until the register button is pressed.
	 */
	TallevikAsyncTask asyncTask;

	/**
	 * Matched against the request code in onActivityResult to tell a profile-picture pick from a
	 * cover pick.
	 */
	private int profileImageRequestCode = 997, coverImageRequestCode = 998;
	private String profileImagePath = null, coverImagePath = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Inflating with a null parent means the layout root's layout_* attributes are not
		// resolved against container.
		rootView = inflater.inflate(R.layout.fragment_profile, null);
		return rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle(R.string.profile);

		// The link flow completes asynchronously, so the two loads below first show the state as
		// it is now. The link callback runs them again once the account is linked.
		setUpRegisterButton();
		linkFacebookAccount();
		loadUserProfile();
		loadProfileImage();
		setUpLogoutButton();
	}

	private void linkFacebookAccount() {
		final ParseUser currentUser = ParseUser.getCurrentUser();
		// Only an unlinked user goes through the link flow, and it is started with an empty
		// permission list.
		if (!ParseFacebookUtils.isLinked(currentUser) && currentUser != null) {
			List<String> permissions = new ArrayList<String>();
			
			// Passing the fragment routes the Facebook login result back through onActivityResult,
			// which forwards it to ParseFacebookUtils.
			ParseFacebookUtils.linkWithReadPermissionsInBackground(currentUser, this, permissions, new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					// The outcome is judged by the link status, not by ex, so a failed or
					// cancelled link leaves the view as already loaded.
					if (ParseFacebookUtils.isLinked(currentUser)) {
						logger.log(Level.INFO, "user logged in with Facebook!");
						loadUserProfile();
						loadProfileImage();
					}
				}
			});
		}
	}

	private void loadProfileImage(){
		final MGImageView profileImage = (MGImageView)rootView.findViewById(R.id.profileImage);
		profileImage.setCornerRadius(R.dimen.corner_radius_detail_seller);

		profileImage.setBorderWidth(UIConfig.BORDER_WIDTH);
		profileImage.setBorderColor(getResources().getColor(UIConfig.THEME_MAIN_COLOR));

		// Assumes a logged-in user: getCurrentUser() is dereferenced here without a check.
		if(ParseUser.getCurrentUser().isLinked("facebook")){
			GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(), 
					new GraphRequest.GraphJSONObjectCallback() {

						@Override
						public void onCompleted(JSONObject object,    GraphResponse response) {
							// A failed request (no network, an expired token) answers no JSON object.
							if (response.getJSONObject() == null) {
								return;
							}
							try {
								// The Graph user id is the format argument of the facebook_img_url
								// resource string, which yields the picture address.
								String facebookUserId = response.getJSONObject().getString("id");
								String imageUrl = getResources().getString(R.string.facebook_img_url, facebookUserId);
								Log.d("image url", imageUrl);

								// Loads the picture asynchronously into profileImage. The next
								// statement copies the Graph name onto the current ParseUser
								// without saving it.
								MainActivity.getImageLoaderInstance(getActivity()).displayImage(imageUrl, profileImage, MainActivity.getDisplayImageOptionsInstance());

								//set user name
								ParseUser.getCurrentUser().put(Database.WithinApp.name, response.getJSONObject().getString(Database.WithinApp.name));

							} catch (JSONException ex) {
								// A missing id or name key lands here. If id is missing, neither
								// the picture nor the name is set.
								logger.log(Level.WARNING, ex.toString());
							}
						}
					}
					).executeAsync();
		} else {
			profileImage.setOnClickListener(this);
		}
	}

	private void setUpRegisterButton(){
		rootView.findViewById(R.id.btnRegister).setOnClickListener(this);
	}

	private void setUpLogoutButton(){
		rootView.findViewById(R.id.btnLogout).setOnClickListener(this);
	}

	private void loadUserProfile(){
		final EditText phoneNumberField = (EditText)rootView.findViewById(R.id.phoneNumber);
		final EditText fullNameField = (EditText)rootView.findViewById(R.id.fullName);		
		final ImageView regularBadge = (ImageView)rootView.findViewById(R.id.imgBadgeRegularHolder);		
		final ImageView trustedBadge = (ImageView)rootView.findViewById(R.id.imgBadgeTrustedHolder);		
		final ImageView partneredBadge = (ImageView)rootView.findViewById(R.id.imgBadgePartneredHolder);

		// run reads the fetched fields from the command's values map and fills the form. A null
		// name or phone leaves that field unchanged.
		Database.readUserProfile(new Command<String>(){
			@Override
			public void run() {
				if(this.values.get(Database.WithinApp.name)!=null){
					fullNameField.setText(String.valueOf(this.values.get(Database.WithinApp.name)));
				}
				if(this.values.get(Database.WithinApp.phoneNumber)!=null){
					phoneNumberField.setText(String.valueOf(this.values.get(Database.WithinApp.phoneNumber)));
				}
				try {
					String badgesJson = this.values.get("badges");
					if(badgesJson!=null){
						// Badges arrive as one JSON string. Each flag counts only when its value
						// parses as "true", ignoring case; a null or any other value yields false.
						Map<String,String> badgesMap = this.objectMapper.readValue(badgesJson, Map.class);
						// Regular Badge
						boolean isRegularBadgeAssigned = Boolean.parseBoolean(badgesMap.get("badge_regular"));
						String regularBadgeExpiry = String.valueOf(badgesMap.get("badge_regular_expiry_date"));

						// Trusted Badge
						boolean isTrustedBadgeAssigned = Boolean.parseBoolean(badgesMap.get("badge_trusted"));
						String trustedBadgeExpiry = String.valueOf(badgesMap.get("badge_trusted_expiry_date"));

						// Partnered Badge
						boolean isPartneredBadgeAssigned = Boolean.parseBoolean(badgesMap.get("badge_partnered"));
						String partneredBadgeExpiry = String.valueOf(badgesMap.get("badge_partnered_expiry_date"));

						// Display image badges if user has been assigned
						if(isRegularBadgeAssigned){
							regularBadge.setImageResource(R.drawable.diamond_enabled);
						}

						if(isTrustedBadgeAssigned){
							trustedBadge.setImageResource(R.drawable.trusted_enabled);
						}

						if(isPartneredBadgeAssigned){
							partneredBadge.setImageResource(R.drawable.partnered_enabled);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void submitPhoneNumber() {
		if(!Util.hasConnection(getActivity())){
			UiUtil.showAlertView(getActivity(), R.string.network_error, R.string.no_network_connection);
		}else{
			// Trimmed but not checked for emptiness, so an empty string is sent as is.
			final String phoneNumber = ((EditText)rootView.findViewById(R.id.phoneNumber)).getText().toString().trim();

			asyncTask = new TallevikAsyncTask(getActivity());
			asyncTask.setCallback(new OnAsyncTaskListener(){
				public void onAsyncTaskDoInBackground(TallevikAsyncTask asyncTask) {								
				}
				public void onAsyncTaskProgressUpdate(TallevikAsyncTask asyncTask) {
				}
				public void onAsyncTaskPostExecute(TallevikAsyncTask asyncTask) {							
					Toast.makeText(getActivity(), "Phone Number Updated!", Toast.LENGTH_SHORT).show();
					asyncTask.cancel(true);
				}
				public void onAsyncTaskPreExecute(TallevikAsyncTask asyncTask) {
				}
			});

			HashMap<String,String> map = new HashMap<String,String>(){
				{	put(Database.WithinApp.phoneNumber, phoneNumber);	}
			};

			Database.updateUser(asyncTask, map);
		}
	}


	private void startImagePick(int requestCode){
		// The gallery result returns to onActivityResult under the given requestCode.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded first so the Facebook link started in linkFacebookAccount can
		// complete. The picture branches below act only on their own request codes.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

		Log.i("requestCode", "" + requestCode);
		Log.i("resultCode", "" + resultCode);

		// Both branches require RESULT_OK, so a cancelled pick, which carries no data, is ignored.
		if(profileImageRequestCode == requestCode && resultCode == Activity.RESULT_OK){
			// The path is resolved twice: once inside getBitmapFromCameraData and again on the
			// next line for storage.
			Bitmap bitmap = getBitmapFromCameraData(data, getActivity());
			profileImagePath = getPathFromCameraData(data, getActivity());

			ImageView imgView = (ImageView)getActivity().findViewById(R.id.profileImage);
			imgView.setImageBitmap(bitmap);	
		}

		if(coverImageRequestCode == requestCode && resultCode == Activity.RESULT_OK){			
			Bitmap bitmap = getBitmapFromCameraData(data, getActivity());
			coverImagePath = getPathFromCameraData(data, getActivity());

			ImageView imgView = (ImageView)getActivity().findViewById(R.id.imgViewCover);
			imgView.setImageBitmap(bitmap);	
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profileImage:
			startImagePick(profileImageRequestCode);
			break;
		case R.id.btnRegister:
			submitPhoneNumber();
			break;
		case R.id.btnLogout:
			// After logout, the host must be a MainActivity for the cast that switches back to the
			// main view.
			ParseUser.logOut();
			((MainActivity)getActivity()).showMainView();
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes the file at the resolved path, sampled down to about the screen's width;
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
		String picturePath = getPathFromCameraData(data, context);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		// The sample size is the integer ratio of image width to screen width. A 3000-pixel-wide
		// image on a 1080-pixel screen gives 3000/1080 = 2, so it decodes at 1500 pixels wide.
		// Narrower images, and failed bounds decodes where outWidth is -1, give 0, which max
		// raises to 1.
		options.inSampleSize = Math.max(1, options.outWidth / context.getResources().getDisplayMetrics().widthPixels);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(picturePath, options);
	}

	/**
	 * Looks up the file path behind a content URI via the MediaStore DATA column. data must hold a
	 * URI the resolver can query.
	 */
	public static String getPathFromCameraData(Intent data, Context context) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		// Reads only the first row. The picked URI is expected to match exactly one image.
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return picturePath;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Every item, whatever its id, finishes the host activity.
		default:
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// asyncTask is null unless a phone number was submitted, hence the check.
		if(asyncTask!=null){
			asyncTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();	
	}
}
