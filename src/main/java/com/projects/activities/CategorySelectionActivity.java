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

import util.UiUtil;
import util.Util;

/**
 * Picks a category: every category, each followed by its sub-categories, and first an "all
 * categories" entry when "willAddAllCategories" is set. The pick returns as the "category" extra.
 */
public class CategorySelectionActivity extends Activity implements AdapterView.OnItemClickListener {

    private final ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setTitle(R.string.category);
        if (getIntent().getBooleanExtra("willAddAllCategories", false)) {
            categories.add(CategoryDTO.builder().category(getString(R.string.all_categories)).category_id("/").build());
        }
        addWithChildren(Queries.getInstance(this), "/");

        MGListAdapter adapter = new MGListAdapter(this, categories, R.layout.category_entry);
        adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
            @Override
            public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent) {
                Util.setImage((ImageView) view.findViewById(R.id.imgItemCategory), categories.get(position).getCategoryIcon());
                UiUtil.setText((TextView) view.findViewById(R.id.tvTitle), categories.get(position).getCategory());
            }
        });
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    private void addWithChildren(Queries queries, String pid) {
        for (CategoryDTO category : queries.getCategoriesByPID(pid)) {
            categories.add(category);
            addWithChildren(queries, category.getCategory_id());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(Database.WithinApp.category, categories.get(position)));
        finish();
    }
}
