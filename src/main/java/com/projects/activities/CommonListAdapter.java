/*
 * Serves as the row listener for both MGListAdapter and MGListAnimatedAdapter, and both routes
 * lead to bind. It must receive the same list the adapter counts, because positions index into it.
 */
package com.projects.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.config.Config;
import com.db.Database;
import com.db.Queries;
import com.dto.ItemDTO;
import com.libraries.adapters.MGListAdapter;
import com.libraries.adapters.MGListAnimatedAdapter;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;

import java.util.List;

import util.UiUtil;

/**
 * Binds an item row (item_entry, item_entry_swipe) for the item lists and opens the item's detail
 * when the row is tapped; rows of the user's own items open it ready for editing.
 */
public class CommonListAdapter implements MGListAdapter.OnMGListAdapterAdapterListener,
        MGListAnimatedAdapter.OnMGListAnimatedAdapter {

    private final Activity activity;
    private final List<ItemDTO> items;
    private final boolean editable;

    public CommonListAdapter(Activity activity, Queries queries, List<ItemDTO> items, boolean editable) {
        this.activity = activity;
        this.items = items;
        this.editable = editable;
    }

    @Override
    public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent) {
        bind(view, position);
    }

    @Override
    public void OnMGListAnimatedAdapterCreated(MGListAnimatedAdapter adapter, View view, int position, ViewGroup parent) {
        bind(view, position);
    }

    private void bind(View view, int position) {
        final ItemDTO item = items.get(position);
        // Uses the first photo's URL, or null when the item has no photos.
        String url = item.getItem_photos().isEmpty() ? null : item.getItem_photos().get(0).getUrl();
        MainActivity.getImageLoaderInstance(activity).displayImage(url, (ImageView) view.findViewById(R.id.profileImage),
                MainActivity.getDisplayImageOptionsInstance());
        ((TextView) view.findViewById(R.id.tvTitle)).setText(Html.fromHtml(String.valueOf(item.getItem_title())));
        ((TextView) view.findViewById(R.id.tvItemPrice)).setText(item.getItem_price() > 0 ? "$" + item.getItem_price()
                : Database.fromNumToString(item.getPriceGroup().intValue()));
        UiUtil.setDistance((TextView) view.findViewById(R.id.tvItemDistance), item);
        // A new click listener is set on every bind, so a recycled row always opens the item it
        // currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DetailItemActivity.class);
                intent.putExtra(Database.WithinApp.item, item);
                if (editable) {
                    intent.putExtra(Database.WithinApp.editable, true);
                }
                // Editable rows use EDIT_ITEM_REQUEST_CODE, which lets the caller recognize the
                // result of an edit. Other rows use request code 0.
                activity.startActivityForResult(intent, editable ? Config.EDIT_ITEM_REQUEST_CODE : 0);
            }
        });
    }
}
