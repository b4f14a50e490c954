package com.libraries.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows a list in rows of one layout; the listener fills each row. The count follows the list as
 * it is now, so changes made to the same list show after notifyDataSetChanged.
 */
public class MGListAdapter extends BaseAdapter {
    private final Context context;
    private final List<?> items;
    private final int rowLayout;
    private OnMGListAdapterAdapterListener listener;

    public MGListAdapter(Context context, List<?> items, int rowLayout) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
    }

    public void setOnMGListAdapterAdapterListener(OnMGListAdapterAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        if (listener != null) {
            listener.OnMGListAdapterAdapterCreated(this, view, position, parent);
        }
        return view;
    }

    public interface OnMGListAdapterAdapterListener {
        void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent);
    }
}
