package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.db.Queries;
import com.dto.ItemDTO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.mobile.connector.google.place.category.CategoryUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Util {
    private static final String REFRESH_PREFERENCES = "refresh";
    private static final long BOUNCE_MILLIS = 1500;

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean hasNoConnection(Context context) {
        return !hasConnection(context);
    }

    /** Marks the screens as needing a reload; each reloads when it next asks {@link #isRefreshAt}. */
    public static void refreshAt(Context context, Class<?>... screens) {
        SharedPreferences.Editor editor = refreshPreferences(context).edit();
        for (Class<?> screen : screens) {
            editor.putBoolean(screen.getName(), true);
        }
        editor.apply();
    }

    /** Whether the screen was marked for a reload; asking clears the mark. */
    public static boolean isRefreshAt(Context context, Class<?> screen) {
        SharedPreferences preferences = refreshPreferences(context);
        boolean marked = preferences.getBoolean(screen.getName(), false);
        if (marked) {
            preferences.edit().remove(screen.getName()).apply();
        }
        return marked;
    }

    private static SharedPreferences refreshPreferences(Context context) {
        return context.getSharedPreferences(REFRESH_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Sets each item's distance in km from the device's last known position. */
    public static void applyDistanceFromCurrentLocation(List<ItemDTO> items) {
        Location here = MainActivity.locationService.lastKnownLocation();
        float[] meters = new float[1];
        for (ItemDTO item : items) {
            Location.distanceBetween(here.getLatitude(), here.getLongitude(), item.getLat(), item.getLng(), meters);
            item.setDistance(meters[0] / 1000d);
        }
    }

    /** Nearest first, by the distance set by {@link #applyDistanceFromCurrentLocation}. */
    public static void sortByDistanceFromCurrentLocation(List<ItemDTO> items) {
        Collections.sort(items, new Comparator<ItemDTO>() {
            @Override
            public int compare(ItemDTO a, ItemDTO b) {
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
    }

    /**
     * The share server's address for an item: the "endPoint" entry, with the item id and the other
     * entries as its query.
     */
    public static String buildAppLinkCloudModule(String itemId, Map<String, String> parameters) {
        Uri.Builder link = Uri.parse(parameters.get("endPoint")).buildUpon().appendQueryParameter("itemId", itemId);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (!"endPoint".equals(parameter.getKey())) {
                link.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return link.build().toString();
    }

    public static void cleanupActiveTasks(List<TallevikAsyncTask<ItemDTO>> tasks) {
        for (TallevikAsyncTask<ItemDTO> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }

    /** Stores the item, with its photos, in the local items table. */
    public static void saveItemToLocalCache(Queries queries, ItemDTO item) {
        queries.insertItem(item);
    }

    public static void setImage(ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    /** The bundled icon of that name (or path), or the generic one when there is none. */
    public static void setImage(ImageView imageView, String iconName) {
        imageView.setImageBitmap(CategoryUtil.getBitmap(imageView.getResources(), iconName));
    }

    /** Makes the marker jump and bounce back to its place. */
    public static void animateBouncingMarker(GoogleMap googleMap, final Marker marker) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) BOUNCE_MILLIS);
                marker.setAnchor(0.5f, 1f + 2f * (1f - interpolator.getInterpolation(t)));
                if (t < 1f) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /** The look of an "add to plan" button: what a tap on it will do. */
    public static class AddToPlan {
        private static final AddToPlan INSTANCE = new AddToPlan();

        public static AddToPlan getInstance() {
            return INSTANCE;
        }

        public void setState(Button button, boolean added) {
            button.setText(added ? R.string.remove_from_plan : R.string.add_to_plan);
            button.setSelected(added);
        }

        public void setStateMap(Button button, boolean added) {
            setState(button, added);
        }
    }
}
