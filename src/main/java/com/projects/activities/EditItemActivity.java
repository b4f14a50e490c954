/*
 * Edits an existing listing passed in the launching intent: the form is filled from the item, then
 * the user can change category, photos, condition and price group and send the update, mark the
 * item sold, or flip its published phase. The `photos` list, `category` and `item` fields are
 * shared by the form, the photo scroller and the save path. The camera, gallery and category
 * picker run through startActivityForResult, and onActivityResult feeds their results back into
 * that state. Each server action runs on a TallevikAsyncTask kept in `asyncTasks`, and on
 * completion returns the item with RESULT_OK and finishes.
 */
package com.projects.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Config;
import com.config.UIConfig;
import com.db.Database;
import com.db.Database.WithinApp;
import com.db.Queries;
import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.libraries.bitmap.MGImageUtils;
import com.libraries.directories.Directory;
import com.libraries.imageview.RoundedImageView;
import com.libraries.refreshlayout.SwipeRefreshActivity;
import com.tallevik.common.asyntask.OnAsyncTaskListener;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.lib.TallevikHorozontalScrollView;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.ConfigUtil;
import com.tallevik.util.LocationService;
import com.tallevik.util.UiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import util.UserUtil;
import util.Util;

public class EditItemActivity extends SwipeRefreshActivity implements View.OnClickListener {

	/**
	 * Every task this screen starts is added here so that onDestroy can pass them all to
	 * Util.cleanupActiveTasks.
	 */
	private List<TallevikAsyncTask<ItemDTO>> asyncTasks;
	/**
	 * Mutated in place by saveItemChanges and markItemSold; togglePublishState replaces it with
	 * the object the task returns.
	 */
	private ItemDTO item;
	/**
	 * Read through String.valueOf, so a missing "willEdit" extra becomes the text "null" and
	 * parses to false.
	 */
	private boolean isEditMode = false;
	/**
	 * Indexes match the scroller's photo tiles. Existing photos carry a null Uri, their URL and
	 * "KEEP"; newly added ones carry a Uri, a file path and "ADD".
	 */
	private ArrayList<PhotoDTO> photos;
	/**
	 * Stays null when external storage is not mounted at start-up; launchCamera checks for that.
	 */
	private Directory photoDirectory;
	private String photoTimestamp = "";
	private String storagePath = "";
	/**
	 * Current selection; saveItemChanges refuses to send while it is null.
	 */
	private CategoryDTO category;
	/**
	 * Request codes must differ from each other and from Config.CATEGORY_SELECTION_REQUEST_CODE,
	 * because onActivityResult tells results apart only by code.
	 */
	private final static int CAMERA_REQUEST_CODE = 88;
	private final int GALLERY_REQUEST_CODE = 1;

	/**
	 * Set by launchCamera before the camera starts and read back in onActivityResult to rebuild
	 * the photo's path, since the result intent is not used for it.
	 */
	private String photoFileName = "";
	private Spinner priceGroupSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		asyncTasks = new ArrayList<TallevikAsyncTask<ItemDTO>>();

		// Locks the screen to portrait, either way up.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.fragment_add_item);
		// set title
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(R.string.edit_item);
		getActionBar().setLogo(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// init local data
		item = (ItemDTO) getIntent().getSerializableExtra(Database.WithinApp.item);
		isEditMode = Boolean.valueOf(String.valueOf(getIntent().getSerializableExtra("willEdit")));

		// The sub-folders are created only when the root folder is missing, so a root that already
		// exists is left as it is.
		storagePath = Environment.getExternalStorageDirectory() + "/" + Config.SD_CARD_PATH;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			photoDirectory = new Directory(storagePath);
			if (!photoDirectory.isExist()) {
				photoDirectory.createDir();
				photoDirectory.createSubDirCameraTaken();
				photoDirectory.createSubDirData();
			}
		}

		// prepare item photo list
		photos = new ArrayList<PhotoDTO>();
		// Server photos are copied with a null Uri; the scroller uses that null to load them by
		// URL rather than from local storage.
		for (PhotoDTO photoDTO : item.getItem_photos()) {
			photos.add(new PhotoDTO(null, photoDTO.getPhoto_url(), "KEEP"));
		}

		Button sendButton = (Button) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		sendButton.setText(R.string.update);

		Button markSoldButton = (Button) findViewById(R.id.btnMarkSold);
		markSoldButton.setOnClickListener(this);

		Button unPublishButton = (Button) findViewById(R.id.btnUnPublish);
		unPublishButton.setOnClickListener(this);
		// The label offers the opposite of the current phase: an active item shows "unpublish",
		// any other phase shows "publish".
		unPublishButton.setText(StringUtils.equalsIgnoreCase(item.getItem_phase(), WithinApp.active)? R.string.unpublish_item : R.string.publish_item);

		// category
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearCategory);
		linearLayout.setOnClickListener(this);
		// Also sets `category`, which decides whether saving is allowed.
		loadCategory();

		// photos
		refreshPhotoScroller();

		// init item values
		((EditText) findViewById(R.id.txtItemName)).setText(item.getItem_title());
		((EditText) findViewById(R.id.txtItemPrice)).setText(String.valueOf(item.getItem_price()));
		((EditText) findViewById(R.id.txtItemDesc)).setText(String.valueOf(item.getItem_detail()));
		
		// set up max char count label
		final TextView maxCharCountView = (TextView) findViewById(R.id.tvMaxCharCount);
		maxCharCountView.setText(String.format("%d %s", Config.MAX_CHARS_ITEM_DESCRIPTION, ConfigUtil.getString(this, R.string.chars_left)));
		
		// Rejects any edit that would push the description past the limit; the edit is dropped
		// whole, not trimmed. With a limit of 10, 8 existing characters and 3 pasted with nothing
		// selected, 8 - 0 + 3 = 11 > 10, so "" is returned and the text stays at 8.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The length of the text that results from this edit is checked: dest with dstart..dend
				// replaced by source's start..end. Returning an empty string rejects the incoming
				// characters; returning source accepts them unchanged.
				int length = dest.length() - (dend - dstart) + (end - start);
				if (length > Config.MAX_CHARS_ITEM_DESCRIPTION) {
					return "";
				} else {
					// Runs before the edit is applied, so it uses the computed length rather than
					// the view's current text.
					updateCharCountLabel(length, maxCharCountView);
				}

				return source;
			}
		};

		((EditText) findViewById(R.id.txtItemDesc)).setFilters(new InputFilter[] { filter });
		
		// The description was set before the filter was attached, so that text never passed
		// through the filter; this sets the label from its length.
		updateCharCountLabel(((EditText) findViewById(R.id.txtItemDesc)).length(), maxCharCountView);

		((RadioButton) findViewById(R.id.radioNew)).setChecked(StringUtils.equalsIgnoreCase(item.getItem_condition(),WithinApp.NEW));
		((RadioButton) findViewById(R.id.radioUsed)).setChecked(StringUtils.equalsIgnoreCase(item.getItem_condition(),WithinApp.USED));

		// Positions 0 to 4 must stay in this order, because saveItemChanges maps the selected
		// position back through the same five strings.
		List<String> spinnerArray = new ArrayList<String>() {
			{
				add(getResources().getString(R.string.underscore));
				add(getResources().getString(R.string.$));
				add(getResources().getString(R.string.$$));
				add(getResources().getString(R.string.$$$));
				add(getResources().getString(R.string.$$$$));
			}
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_right_item, spinnerArray);

		adapter.setDropDownViewResource(R.layout.spinner_right_item);
		priceGroupSpinner = (Spinner) findViewById(R.id.spinnerPriceGroup);
		priceGroupSpinner.setAdapter(adapter);
		// Selects the label that Database.fromNumToString gives for the stored group, so that
		// exact string must be one of the five entries.
		priceGroupSpinner.setSelection(adapter.getPosition(Database.fromNumToString(item.getPriceGroup().intValue())));

	}

	/**
	 * Shows the limit minus the given length, e.g. 500 - 120 shows 380.
	 */
	private void updateCharCountLabel(int length, TextView lblView) {
		lblView.setText(String.format("%d %s", 
				Config.MAX_CHARS_ITEM_DESCRIPTION - length, 
				ConfigUtil.getString(this, R.string.chars_left)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Util.cleanupActiveTasks(asyncTasks);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every menu item, home/up included, opens the discard dialog; super still runs right away
		// because the dialog does not block.
		showAlertBeforeExit(false);

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_default, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Looks the category up in the local store by the item's category id. If it is not found, the
	 * label stays as laid out and `category` is null, which blocks saving.
	 */
	private void loadCategory() {
		TextView categoryTextView = (TextView) findViewById(R.id.tvCategory);

		category = Queries.getInstance(this).getCategoryByCategoryId(item.getItem_category().getCategory_id());

		if (category != null) {
			categoryTextView.setText(category.getCategory());
		}
	}

	@Override
	public void onClick(View view) {
		// Without a connection no click action runs, not even the category picker, which needs no
		// server call.
		if (Util.hasNoConnection(this)) {
			// if there's no connection, show alert view only
			UiUtil.showAlertView(this, R.string.network_error, R.string.no_network_connection);
		} else {
			// proceed on the click action 
			switch (view.getId()) {
			case R.id.linearCategory:
				Intent categoryItent = new Intent(EditItemActivity.this, CategorySelectionActivity.class);
				startActivityForResult(categoryItent, Config.CATEGORY_SELECTION_REQUEST_CODE);
				break;
			case R.id.btnSend:
				saveItemChanges();
				break;
			case R.id.btnMarkSold:
				markItemSold();
				break;
			case R.id.btnUnPublish:
				togglePublishState();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The three checks are independent ifs, so each request code is handled only by its own
		// block.
		if (requestCode == Config.CATEGORY_SELECTION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				category = (CategoryDTO) data.getSerializableExtra(WithinApp.category);

				if (category != null) {
					((TextView) findViewById(R.id.tvCategory)).setText(category.getCategory());
				}

				// The item's category is replaced even when the result carried no category extra.
				item.setItem_category(category);
			}
		}

		if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Rebuilds the file path handed to the camera in launchCamera: camera folder plus
				// the timestamped name.
				final String mediaPath = String.format("%s%s", photoDirectory.getPFCameraTakenPath(), photoFileName);
				Uri imageUri = Uri.fromFile(new File(mediaPath));
				photos.add(new PhotoDTO(imageUri, mediaPath, "ADD"));
				refreshPhotoScroller();
			}
		}

		if (requestCode == GALLERY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {

					final Uri selectedImage = data.getData();
					// Keeps both the content Uri, for showing the thumbnail, and the resolved file
					// path.
					photos.add(new PhotoDTO(selectedImage, MGImageUtils.getRealPathFromURI(selectedImage, this), "ADD"));
					refreshPhotoScroller();
				}
			}
		}
	}

	/**
	 * Rebuilds the whole scroller: one tile per entry in `photos`, then the two action tiles while
	 * there is room. Tile index equals list index, which is why delete and thumbnail loading use
	 * `index` directly.
	 */
	private void refreshPhotoScroller() {
		final TallevikHorozontalScrollView scroller = (TallevikHorozontalScrollView) findViewById(R.id.scrollerPhotos);
		scroller.setOnScrollerListener(new TallevikHorozontalScrollView.ScrollerListener() {

			@Override
			public void onScrollerSelected(View view, int index) {

				// Tag 9911 is the camera tile and 9912 the gallery tile, as inserted by
				// addActionTiles; any other tile is a photo, and tapping it asks to delete it.
				if (Integer.parseInt(view.getTag().toString()) == 9911) {
					launchCamera();
				} else if (Integer.parseInt(view.getTag().toString()) == 9912) {
					pickPhotoWithPermission();
				} else {
					confirmDeletePhoto(index);
				}
			}

			@Override
			public void onScrollerCreated(TallevikHorozontalScrollView scroller, View view, int index) {
				if (Integer.parseInt(view.getTag().toString()) == 9911) {
					ImageView imageView = (ImageView) view.findViewById(R.id.imageViewButton);
					imageView.setImageResource(R.drawable.button_add_image_capture);
				} else if (Integer.parseInt(view.getTag().toString()) == 9912) {
					ImageView imageView = (ImageView) view.findViewById(R.id.imageViewButton);
					imageView.setImageResource(R.drawable.button_add_image);
				} else {
					RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.imageViewButton);
					// Cleared first so the tile shows no old bitmap while the new image loads.
					imageView.setImageBitmap(null);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					// A null Uri marks a photo already on the server, loaded from its URL through
					// the shared image loader. Otherwise the bitmap is decoded from the local Uri,
					// and only these tiles get the theme border.
					if (photos.get(index).getUri() == null) {

						final String url = photos.get(index).getUrl();

						MainActivity.getImageLoader().displayImage(url, imageView, MainActivity.getDisplayImageOptionsInstance());
					} else {
						try {
							final Uri imageUri = photos.get(index).getUri();
							final Bitmap yourSelectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);

							imageView.setImageBitmap(yourSelectedImage);
							imageView.setBorderWidth(UIConfig.BORDER_WIDTH);
							imageView.setBorderColor(getResources().getColor(UIConfig.THEME_MAIN_COLOR));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onScrollerFinishCreated(TallevikHorozontalScrollView scroller) {
				// At the photo limit no action tiles are added, so the user cannot add more until
				// one is deleted. With a limit of 5, four photos still get the camera and gallery
				// tiles, five do not.
				if (photos.size() < Config.MAX_ITEM_UPLOAD_PHOTO) {
					addActionTiles(scroller);
				}
			}

		});

		scroller.createScroller(photos.size(), R.layout.scroller_entry);
	}

	private void addActionTiles(TallevikHorozontalScrollView scroller) {
		// The camera tile comes before the gallery tile.
		scroller.insertViewWithTag(R.layout.scroller_entry2, 9911);
		scroller.insertViewWithTag(R.layout.scroller_entry2, 9912);
	}

	/**
	 * Removes the photo at the tapped index and rebuilds the scroller, which renumbers the
	 * remaining tiles to match the list.
	 */
	private void confirmDeletePhoto(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_image);
		builder.setMessage(R.string.delete_image_details)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				photos.remove(index);
				refreshPhotoScroller();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Names the output file after the current time in milliseconds plus ".jpg" in the camera
	 * folder, and passes it as EXTRA_OUTPUT so the camera writes the full image there.
	 */
	private void launchCamera() {
		// Without external storage there is no folder for the camera to write to.
		if (photoDirectory == null) {
			UiUtil.showAlertView(this, R.string.action_error, R.string.no_storage_for_camera);
			return;
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		photoTimestamp = String.valueOf(System.currentTimeMillis());
		photoFileName = String.format("%s.jpg", photoTimestamp);

		takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoDirectory.getPFCameraTakenPath(), photoFileName)));
		startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
	}

	private void pickPhotoWithPermission() {
		// When read access is already granted the gallery opens at once; otherwise it opens only
		// after the grant arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(EditItemActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Request code 2000 must match the case in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(
					EditItemActivity.this,new String[]
							{Manifest.permission.READ_EXTERNAL_STORAGE},
					2000);
		} else {
			openGalleryPicker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case 2000: {
			// A denial, or a result that does not hold exactly one grant, does nothing.
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openGalleryPicker();
			}
			break;
		}
		}
	}

	private void openGalleryPicker() {
		// launch gallery
		Intent pickPhotoIntentWithPermission = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhotoIntentWithPermission, GALLERY_REQUEST_CODE);
	}

	/**
	 * Validates category, name, price and description in that order, and the first failure shows
	 * an alert and stops. Then it copies the form into `item`, adds the location if one is known,
	 * and hands the item to saveItem on a new task.
	 */
	private void saveItemChanges() {

		if (category == null) {
			UiUtil.showAlertView(this, R.string.category_selection_error, R.string.please_select_category);
			return;
		}

		// item name
		String name = ((EditText) findViewById(R.id.txtItemName)).getText().toString().trim();
		if (name.length() == 0) {
			UiUtil.showAlertView(this, R.string.error_title_item_name, R.string.error_details_item_name);
			return;
		}

		// price
		String price = ((EditText) findViewById(R.id.txtItemPrice)).getText().toString().trim();
		if (price.length() == 0) {
			UiUtil.showAlertView(this, R.string.error_title_price, R.string.error_details_price);
			return;
		}

		// desc
		String desc = ((EditText) findViewById(R.id.txtItemDesc)).getText().toString().trim();
		if (desc.length() == 0) {
			UiUtil.showAlertView(this, R.string.error_title_desc, R.string.error_details_desc);
			return;
		}

		// Position to stored number: the spinner label at that position is turned into an int by
		// Database.fromStringToInt and stored as a Double. For example, position 2 stores the
		// number for the "$$" label.
		if (priceGroupSpinner.getSelectedItemPosition() == 0) {
			item.setPriceGroup(Double.valueOf( Database.fromStringToInt(getResources().getString(R.string.underscore))));
		} else if (priceGroupSpinner.getSelectedItemPosition() == 1) {
			item.setPriceGroup(Double.valueOf( Database.fromStringToInt(getResources().getString(R.string.$))));
		} else if (priceGroupSpinner.getSelectedItemPosition() == 2) {
			item.setPriceGroup(Double.valueOf( Database.fromStringToInt(getResources().getString(R.string.$$) ) ));
		} else if (priceGroupSpinner.getSelectedItemPosition() == 3) {
			item.setPriceGroup(Double.valueOf(Database.fromStringToInt(getResources().getString(R.string.$$$))));
		} else if (priceGroupSpinner.getSelectedItemPosition() == 4) {
			item.setPriceGroup(Double.valueOf(Database.fromStringToInt(getResources().getString(R.string.$$$$))));
		}

		// Owner fields are set to the signed-in user before sending.
		item.getOwnerDTO().setOwnerId(UserUtil.getCurrentUserId());
		item.getOwnerDTO().setOwnerOrigin(UserUtil.getCurrentUserOrigin());

		item.setItem_title(name);
		item.setItem_price(Double.parseDouble(price));
		item.setItem_detail(desc);
		item.setItem_category(category);
		// Sends the whole list, so "KEEP" and "ADD" entries go together, and deleted photos are
		// simply absent.
		item.setItem_photos(photos);

		// item condition
		String itemCondition = (((RadioButton) findViewById(R.id.radioNew)).isChecked() ? WithinApp.NEW: WithinApp.USED);
		item.setItem_condition(itemCondition);

		// Without a known location an alert is shown, but saving still goes ahead with the
		// latitude and longitude the item already had.
		if (MainActivity.locationService.lastKnownLocation() == null) {
			Log.w(LocationService.class.getName(), "location is null");

			UiUtil.showAlertView(this, R.string.error_title_location, R.string.error_details_location);
		} else {
			// "%f" rounds to six decimals, and Locale.US keeps '.' as the separator that
			// parseDouble expects. For example, 59.9138688 becomes "59.913869" and then 59.913869.
			item.setLat(Double.parseDouble(String.format(Locale.US, "%f", MainActivity.locationService.lastKnownLocation().getLatitude())));
			item.setLng(Double.parseDouble(String.format(Locale.US, "%f", MainActivity.locationService.lastKnownLocation().getLongitude())));
		}

		TallevikAsyncTask<ItemDTO> asyncTask = new TallevikAsyncTask<ItemDTO>(this);
		asyncTask.setCallback(new OnAsyncTaskListener<ItemDTO>() {

			@Override
			public void onAsyncTaskProgressUpdate(TallevikAsyncTask<ItemDTO> asyncTask) {

			}

			@Override
			public void onAsyncTaskPreExecute(TallevikAsyncTask<ItemDTO> asyncTask) {

			}

			@Override
			public void onAsyncTaskPostExecute(
					TallevikAsyncTask<ItemDTO> asyncTask) {

				util.UiUtil.enableAction(EditItemActivity.this);

				Toast.makeText(EditItemActivity.this, R.string.item_updated, Toast.LENGTH_SHORT).show();

				Intent intent = new Intent();
				intent.putExtra(WithinApp.item, asyncTask.getObject());
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onAsyncTaskDoInBackground(
					TallevikAsyncTask<ItemDTO> asyncTask) {

			}
		});

		// Actions stay disabled from here until onAsyncTaskPostExecute runs.
		util.UiUtil.disableAction(this);
		asyncTasks.add(asyncTask);
		saveItem(item, asyncTask);
	}

	/** Stores the edited item; NewItemActivity stores a new one instead. */
	protected void saveItem(ItemDTO item, TallevikAsyncTask<ItemDTO> asyncTask) {
		Database.updateItem(item, asyncTask);
	}

	/**
	 * Sends the item id with the SOLD status. On completion only the local copy's status is set to
	 * "SOLD" and returned, because the task's object is not read.
	 */
	private void markItemSold() {

		TallevikAsyncTask asyncTask = new TallevikAsyncTask<>(this);
		asyncTask.setCallback(new OnAsyncTaskListener() {

			@Override
			public void onAsyncTaskProgressUpdate(TallevikAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPreExecute(TallevikAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPostExecute(TallevikAsyncTask asyncTask) {

				util.UiUtil.enableAction(EditItemActivity.this);

				Toast.makeText(EditItemActivity.this, R.string.item_mark_as_sold, Toast.LENGTH_SHORT).show();

				Intent intent = new Intent();
				item.setItem_status("SOLD");
				intent.putExtra(WithinApp.item, item);
				setResult(RESULT_OK, intent);
				finish();

			}

			@Override
			public void onAsyncTaskDoInBackground(TallevikAsyncTask asyncTask) {

			}
		});

		HashMap<String, String> hashMap = new HashMap<String, String>() {

			{
				put("itemId", item.getItem_id());
				put(WithinApp.status, WithinApp.SOLD);
			}
		};

		util.UiUtil.disableAction(this);
		asyncTasks.add(asyncTask);
		Database.markAsSold(asyncTask, hashMap);
	}

	/**
	 * Asks the server to switch the item between active and inactive. The returned item replaces
	 * `item`, and its new phase picks the toast text.
	 */
	private void togglePublishState() {
		TallevikAsyncTask<ItemDTO> asyncTask = new TallevikAsyncTask<ItemDTO>(this);
		asyncTask.setCallback(new OnAsyncTaskListener<ItemDTO>() {

			@Override
			public void onAsyncTaskProgressUpdate(TallevikAsyncTask<ItemDTO> asyncTask) {

			}

			@Override
			public void onAsyncTaskPreExecute(TallevikAsyncTask<ItemDTO> asyncTask) {

			}

			@Override
			public void onAsyncTaskPostExecute(TallevikAsyncTask<ItemDTO> asyncTask) {

				util.UiUtil.enableAction(EditItemActivity.this);

				item = asyncTask.getObject();
				int message = StringUtils.equalsIgnoreCase(item.getItem_phase(),WithinApp.active)? R.string.item_published: R.string.item_unpublished;
				Toast.makeText(EditItemActivity.this, message, Toast.LENGTH_SHORT).show();

				asyncTask.cancel(true);
				Intent intent = new Intent();
				intent.putExtra(WithinApp.item, item);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onAsyncTaskDoInBackground(TallevikAsyncTask<ItemDTO> asyncTask) {

			}
		});

		// set item phase
		final String phase = StringUtils.equalsIgnoreCase(item.getItem_phase(),WithinApp.active)? WithinApp.inactive: WithinApp.active;
		HashMap<String, String> hashMap = new HashMap<String, String>() {

			{
				put("itemId", item.getItem_id());
				put(WithinApp.phase, phase);
			}
		};

		util.UiUtil.disableAction(this);

		asyncTasks.add(asyncTask);
		Database.publishItem(asyncTask, hashMap);
	}

	/**
	 * Asks before leaving. On "yes", the back-key path calls the inherited onBackPressed and the
	 * menu path calls finish; "no" just closes the dialog.
	 */
	public void showAlertBeforeExit(final boolean pressedBackKey) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.exit_item);
		alertDialog.setMessage(R.string.discard_changes);

		alertDialog.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (pressedBackKey) {
					// Goes to the parent class directly, because calling this class's
					// onBackPressed would open the dialog again.
					EditItemActivity.super.onBackPressed();
				} else {
					finish();
				}

			}
		});

		alertDialog.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// The back key always goes through the discard dialog before the activity closes.
		showAlertBeforeExit(true);
	}
}
