/*
 * Home screen that loads all items with an empty filter map and shows them in a staggered grid.
 * Each cell shows the item's first photo, its title rendered as HTML and its like count. Tapping
 * the photo opens DetailItemActivity for a result; on return, the fragment reloads if
 * Util.isRefreshAt reports a refresh for this class. This class never sets usingLocalDb, so the
 * task's own result supplies the items. Cell heights use a fixed 0.5 ratio, or a random cached
 * ratio per position when IS_IMAGE_DYNAMIC is true.
 */
package com.projects.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.config.UIConfig;
import com.db.Database;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.etsy.android.grid.StaggeredGridView;
import com.libraries.adapters.MGListAdapter;
import com.libraries.imageview.StaggeredImageView;
import com.projects.activities.DetailItemActivity;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

import util.UiUtil;
import util.Util;

public class ContentFragment extends CommonFragment {
    private boolean dynamicImages;
    /**
     * Static, so ratios are shared by all instances and outlive a recreated fragment; keyed by
     * grid position.
     */
    private static final SparseArray<Double> ratioCache = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_content, null);
        // Read once per view inflation; it decides between random per-position ratios and the
        // fixed 0.5.
        dynamicImages = getResources().getBoolean(R.bool.IS_IMAGE_DYNAMIC);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.home);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result codes are ignored; only the refresh check for this fragment's class decides
        // whether to reload.
        if (Util.isRefreshAt(getActivity(), ContentFragment.class)) {
            loadData();
        }
    }

    @Override
    protected synchronized void loadData() {
        //filters condition leave empty
        HashMap<String, String> filters = new HashMap<>();
        // The task must exist before it is handed to Database.getItems, so the callbacks from
        // CommonFragment are already attached.
        loadTask = createLoadTask();
        Database.getItems(loadTask, filters);
    }

    @Override
    protected void showItems() {
        // Nothing is bound when the task produced a null list.
        if (items != null) {
            MGListAdapter adapter = new MGListAdapter(getActivity(), items, R.layout.item_grid_entry);
            adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
                @Override
                public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, final int position, ViewGroup parent) {
                    final ItemDTO item = items.get(position);
                    PhotoDTO photo = null;
                    // The local-cache path runs one photo query per bound cell; otherwise the
                    // first entry of the item's own photo list is used.
                    if (usingLocalDb) {
                        photo = queries.getPhotoByItemId(item.getItem_id());
                    } else {
                        ArrayList<PhotoDTO> itemPhotos = item.getItem_photos();
                        if (itemPhotos != null && itemPhotos.size() > 0) {
                            photo = itemPhotos.get(0);
                        }
                    }

                    StaggeredImageView image = (StaggeredImageView) view.findViewById(R.id.profileImage);
                    image.setCornerRadius(10);
                    image.setBorderWidth(UIConfig.BORDER_WIDTH_HOME);
                    image.setBorderColor(getResources().getColor(UIConfig.THEME_BLACK_COLOR));
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DetailItemActivity.class);
                            intent.putExtra(Database.WithinApp.item, item);
                            // It is started from the fragment, so the result comes back to this
                            // fragment's onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    });
                    image.setHeightRatio(dynamicImages ? getPositionRatio(position) : 0.5);
                    // When there is no photo, a null url is passed to the image loader.
                    String url = photo != null ? photo.getUrl() : null;
                    MainActivity.getImageLoaderInstance(getActivity()).displayImage(url, image, MainActivity.getDisplayImageOptionsInstance());
                    TextView title = (TextView) view.findViewById(R.id.tvTitle);
                    // Html.fromHtml renders any markup in the stored title instead of showing the
                    // raw tags.
                    title.setText(Html.fromHtml(item.getItem_title()));
                    ((TextView) view.findViewById(R.id.displayLabelFavorite)).setText(String.valueOf(item.getItem_likes()));
                }
            });
            StaggeredGridView gridView = (StaggeredGridView) rootView.findViewById(R.id.grid_view);
            gridView.setAdapter(adapter);
            gridView.setOnScrollListener(UiUtil.makeGridViewOnScrollListener(mainActivity.getSwipeRefreshLayout(), gridView));
            com.tallevik.util.UiUtil.showIfNoResult(getActivity(), items);
        }
    }

    private double getPositionRatio(final int position) {
        // 0.0 means "not cached": new ratios always fall in [1.0, 2.0), so a stored ratio can
        // never be 0.
        double ratio = ratioCache.get(position, 0.0);

        if (ratio == 0) {
            // For example, the first call for position 3 might draw 1.42 and store it; later calls
            // for position 3 return 1.42, so a cell keeps its height when rebound.
            ratio = getRandomHeightRatio();
            ratioCache.append(position, ratio);
            Log.d("getPositionRatio", "getPositionRatio:" + position + " ratio:" + ratio);
        }

        return ratio;
    }

    private double getRandomHeightRatio() {
        // Math.random() is in [0, 1), so the result is in [1.0, 2.0).
        return (Math.random() * 1.0) + 1.0; // change this number to have
        // different ratios
    }
}
