/*
 * Reads a category from the intent, shows it as a header that opens its items, and lists its
 * direct children from the local Queries store. A tap checks whether the tapped child has children
 * of its own, and that picks the next screen.
 */
package com.projects.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.db.Database;
import com.db.Queries;
import com.dto.CategoryDTO;
import com.libraries.adapters.MGListAdapter;
import com.tallevik.mobile.R;

import java.util.ArrayList;
import java.util.List;

import util.UiUtil;
import util.Util;

/**
 * The sub-categories of a category (the "category" extra). The header opens the items of the whole
 * category; a sub-category with children of its own opens this screen again, a leaf its items.
 */
public class SubCategoryActivity extends Activity implements AdapterView.OnItemClickListener {

    private Queries queries;
    /**
     * Kept so that onItemClick can map a tapped position back to the same list the adapter shows.
     */
    private ArrayList<CategoryDTO> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_category);
        queries = Queries.getInstance(this);
        // Final because the header's click listener captures it.
        final CategoryDTO category = (CategoryDTO) getIntent().getSerializableExtra(Database.WithinApp.category);
        setTitle(category.getCategory());

        Util.setImage((ImageView) findViewById(R.id.currentTopCategoryImage), category.getCategoryIcon());
        UiUtil.setText((TextView) findViewById(R.id.currentTopCategoryTitle), category.getCategory());
        findViewById(R.id.currentTopCategoryLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ItemsActivity.class, category);
            }
        });

        // The children are the categories whose parent id is this category's id.
        categories = queries.getCategoriesByPID(category.getCategory_id());
        showCategories(this, categories);
    }

    /** Lists the categories, each with its icon and name, in the screen's listView; a tap goes to the screen. */
    static <T extends Activity & AdapterView.OnItemClickListener> void showCategories(T screen, final List<CategoryDTO> categories) {
        // The bound on T lets one object supply the listView through findViewById and also receive
        // its taps.
        MGListAdapter adapter = new MGListAdapter(screen, categories, R.layout.category_entry);
        adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
            @Override
            public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent) {
                Util.setImage((ImageView) view.findViewById(R.id.imgItemCategory), categories.get(position).getCategoryIcon());
                UiUtil.setText((TextView) view.findViewById(R.id.tvTitle), categories.get(position).getCategory());
            }
        });
        ListView listView = (ListView) screen.findViewById(R.id.listView);
        listView.setOnItemClickListener(screen);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryDTO category = categories.get(position);
        // Runs a second child query on each tap: a category with, say, three children opens
        // another SubCategoryActivity, and one with none opens ItemsActivity.
        boolean hasChildren = queries.getCategoriesByPID(category.getCategory_id()).size() > 0;
        open(hasChildren ? SubCategoryActivity.class : ItemsActivity.class, category);
    }

    /**
     * Both the header and the list taps go through here, passing the category under the same extra
     * key this screen reads.
     */
    private void open(Class<?> screen, CategoryDTO category) {
        Intent intent = new Intent(this, screen);
        intent.putExtra(Database.WithinApp.category, category);
        startActivity(intent);
    }
}
