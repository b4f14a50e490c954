/*
 * Shows the top-level category list, plus an "all categories" header that opens every item. Once
 * the view exists, the screen shows the swipe progress and turns swipe-refresh off. After a 200 ms
 * delay it reads the categories whose parent id is "/" from MainActivity's Queries, then fills the
 * header and the list. Tapping a row runs one more query for that category's children. A category
 * with children opens SubCategoryActivity; one without opens ItemsActivity.
 */
package com.projects.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.libraries.utilities.MGUtilities;
import com.projects.activities.ItemsActivity;
import com.projects.activities.SubCategoryActivity;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.ConfigUtil;

import java.util.ArrayList;

import util.UiUtil;
import util.Util;

public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Taken from MainActivity in onViewCreated; it must be set before loadCategories runs.
     */
    Queries queries;
    private View rootView;
    /**
     * Stays null until the delayed runnable fills it; the list adapter and onItemClick both index
     * into this same list.
     */
    private ArrayList<CategoryDTO> categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, null);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.setTitle("Category");
        queries = mainActivity.getQueries();
        mainActivity.showSwipeProgress();
        // Swipe-refresh is turned off for this screen; the delayed load runs only once per view
        // creation.
        mainActivity.disableSwipe();
        loadCategories();
    }

    private void loadCategories() {
        // This pseudo-category uses "/", the same parent id as the top-level query, and is only
        // handed to ItemsActivity from the header.
        final CategoryDTO categoryDTOAllCategories = CategoryDTO.builder()
                .category(getResources().getString(R.string.all_categories))
                .category_id("/")
                .build();

        // Fake load
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            // A fragment already left (detached) within the delay has no activity to show in.
            if (getActivity() == null) {
                return;
            }
            // "/" is the parent id of top-level categories, so only root categories are listed
            // here.
            CategoryFragment.this.categories = queries.getCategoriesByPID("/");
            // The header is filled before the list. Both need rootView, which exists because this
            // runs after onViewCreated.
            showTopCategory(categoryDTOAllCategories);
            showCategoryList();
            }
        }, 200);
    }

    private void showTopCategory(final CategoryDTO categoryDTOAllCategories) {
        ImageView imageViewTopCategoryImage = (ImageView) rootView.findViewById(R.id.currentTopCategoryImage);
        Util.setImage(imageViewTopCategoryImage, R.drawable.ic_categories);

        TextView textViewTopCategoryTitle = (TextView) rootView.findViewById(R.id.currentTopCategoryTitle);
        UiUtil.setText(textViewTopCategoryTitle, ConfigUtil.getString(getContext(), R.string.all_categories));

        View.OnClickListener onClickTopCategory = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ItemsActivity.class);
                intent.putExtra(Database.WithinApp.category, categoryDTOAllCategories);
                getActivity().startActivity(intent);
            }
        };
        rootView.findViewById(R.id.currentTopCategoryLayout).setOnClickListener(onClickTopCategory);
    }

    private void showCategoryList() {
        ((MainActivity) getActivity()).hideSwipeProgress();
        // An empty result shows the notifier, offset by MainActivity.offsetY, instead of building
        // a list adapter.
        if (categories != null && categories.size() == 0) {
            MGUtilities.showNotifier(getActivity(), MainActivity.offsetY);
        } else {
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            listView.setOnItemClickListener(this);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final MGListAdapter categoryListAdapter = new MGListAdapter(getActivity(), categories, R.layout.category_entry);
            categoryListAdapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
                @Override
                public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View view, int position, ViewGroup parent) {
                    // position indexes categories directly because the adapter was built over that
                    // same list.
                    CategoryDTO category = categories.get(position);
                    Util.setImage((ImageView) view.findViewById(R.id.imgItemCategory), category.getCategoryIcon());
                    UiUtil.setText((TextView) view.findViewById(R.id.tvTitle), category.getCategory());
                }
            });
            listView.setAdapter(categoryListAdapter);
            categoryListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryDTO category = categories.get(position);
        Intent intent;
        // This runs a fresh query on each click. For example, a category with 3 children gives 3,
        // which is greater than 0, so it opens SubCategoryActivity; 0 children opens
        // ItemsActivity.
        int lengthCategoryChildren = queries.getCategoriesByPID(category.getCategory_id()).size();
        if (lengthCategoryChildren > 0) {
            intent = new Intent(getActivity(), SubCategoryActivity.class);
        } else {
            intent = new Intent(getActivity(), ItemsActivity.class);
        }
        // Both target activities receive the category under the same Database.WithinApp.category
        // key. putExtra only accepts it if CategoryDTO is Serializable or Parcelable.
        intent.putExtra(Database.WithinApp.category, category);

        getActivity().startActivity(intent);
    }

}
