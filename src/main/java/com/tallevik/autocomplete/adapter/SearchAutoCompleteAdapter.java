/*
 * Subclasses supply findCities and populateDropdown. The Filter calls findCities off the UI thread
 * and then swaps the published list into results on the UI thread. getView inflates or reuses a
 * row and fills it from that list.
 */
package com.tallevik.autocomplete.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.tallevik.util.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for a search box: what findCities gives for the typed text, looked up off the main
 * thread, each shown in a two-line row that populateDropdown fills.
 */
public abstract class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * Replaced only in publishResults, so getCount, getItem and getView all read the list from the
     * latest published filtering.
     */
    private List<?> results = new ArrayList<>();

    public SearchAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    /** Fills the row (its text1 and text2) for a suggestion. */
    public abstract void populateDropdown(View row, Object item);

    /** The suggestions for the text; called on a worker thread. */
    public abstract List<?> findCities(String text);

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled instead of inflating a new one.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.autocomplete_dropdown_item, parent, false);
        populateDropdown(row, getItem(position));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, or a null list from findCities, leaves count at 0, which
                // publishResults treats as no suggestions.
                if (constraint != null) {
                    List<?> found = findCities(constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found == null ? 0 : found.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // With a count of 0 the list is emptied and the data set is invalidated rather
                // than changed, which tells the dropdown there is nothing to show.
                if (filterResults != null && filterResults.count > 0) {
                    results = (List<?>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    results = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
