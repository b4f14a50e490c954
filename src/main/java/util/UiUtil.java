package util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dto.ItemDTO;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.api.PhotoReferenceClient;
import com.tallevik.mobile.connector.google.place.data.result.Photo;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's view helpers: those of {@link com.tallevik.util.UiUtil}, which it extends, and the ones
 * that know the app's own data.
 */
public class UiUtil extends com.tallevik.util.UiUtil {
    private static final String PHOTO_SIZE = "400";

    public static void setUpActionBar(int titleRes, ActionBar actionBar, Resources resources) {
        if (actionBar != null) {
            actionBar.setTitle(resources.getString(titleRes));
        }
    }

    /** Blocks touches on the screen until {@link #enableAction}, e.g. while a save runs. */
    public static void disableAction(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void enableAction(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** A pull refreshes through the listener, and only while the scroll view shows its top. */
    public static void setPullToRefresh(SwipeRefreshLayout.OnRefreshListener listener, final SwipeRefreshLayout swipeRefreshLayout, final ScrollView scrollView) {
        swipeRefreshLayout.setOnRefreshListener(listener);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                swipeRefreshLayout.setEnabled(scrollView.getScrollY() == 0);
            }
        });
    }

    public static AbsListView.OnScrollListener makeGridViewOnScrollListener(SwipeRefreshLayout swipeRefreshLayout, AbsListView gridView) {
        return makeOnScrollListener(swipeRefreshLayout, gridView);
    }

    /** The item's distance from here, e.g. "2.5 km". */
    public static void setDistance(TextView textView, ItemDTO item) {
        textView.setText(textView.getResources().getString(R.string.distance_in_km_format, item.getDistance()));
    }

    /** Shows the named icon in its layout, or hides the layout when there is no name. */
    public static void setupSmartImage(View layout, ImageView imageView, String iconName) {
        if (isBlank(iconName)) {
            layout.setVisibility(View.GONE);
        } else {
            Util.setImage(imageView, iconName);
            layout.setVisibility(View.VISIBLE);
        }
    }

    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The place's own picture if it has one, else the picture of its first photo. */
    public static String getUrl(Result result) {
        return isBlank(result.getUrl()) ? getPhotoUrl(result) : result.getUrl();
    }

    /** The address of the place's first photo, or null when it has none. */
    public static String getPhotoUrl(Result result) {
        List<Photo> photos = result.getPhotos();
        if (photos == null || photos.isEmpty() || isBlank(photos.get(0).getPhoto_reference())) {
            return null;
        }
        Map<String, String> request = new HashMap<>();
        request.put("photoreference", photos.get(0).getPhoto_reference());
        request.put("maxwidth", PHOTO_SIZE);
        request.put("maxheight", PHOTO_SIZE);
        return PhotoReferenceClient.getInstance().getPhotoUrl(request);
    }
}
