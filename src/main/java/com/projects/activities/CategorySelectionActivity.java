/*
 * Builds a flat list of categories depth first, starting from the root parent id "/", shows the
 * list, and returns the tapped entry. The optional "all categories" entry carries the id "/", the
 * same value used as the root parent.
 */
package com.projects.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.db.Database;
import com.db.Queries;
import com.dto.CategoryDTO;
import com.tallevik.mobile.R;

import java.util.ArrayList;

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
        // Depth-first order puts each category right before its descendants. For example, A with
        // children A1 and A2, followed by B, gives A, A1, A2, B.
        addWithChildren(Queries.getInstance(this), "/");
        SubCategoryActivity.showCategories(this, categories);
    }

    /**
     * Recurses once per category. The data must contain no cycle of parent ids, or the recursion
     * never ends.
     */
    private void addWithChildren(Queries queries, String pid) {
        for (CategoryDTO category : queries.getCategoriesByPID(pid)) {
            categories.add(category);
            addWithChildren(queries, category.getCategory_id());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is used directly as an index into categories.
        setResult(RESULT_OK, new Intent().putExtra(Database.WithinApp.category, categories.get(position)));
        finish();
    }
}
