/*
 * A fragment page whose only action is an "Add New Day" button. It inflates the planner_add_new
 * layout, shows the add-new section, hides the no-items text, and its button calls
 * PlannerActivity.addNewDay. The host activity must be a PlannerActivity, because onCreateView
 * casts getActivity to it.
 */
package com.tallevik.planner;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallevik.mobile.R;

public class PlannerNewDayFragment extends Fragment {

	private View rootView;
    private PlannerActivity plannerActivity;
    
    /**
     * The stored activity is replaced in onCreateView by getActivity, so a fragment the system
     * recreates without this factory still reaches its host.
     */
    public static PlannerNewDayFragment newInstance(PlannerActivity plannerActivity) {
    	
    	PlannerNewDayFragment instance = new PlannerNewDayFragment();
    	instance.plannerActivity = plannerActivity;
    	   	
    	return instance;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		plannerActivity = (PlannerActivity) getActivity();
		LayoutInflater layoutInflater = (LayoutInflater) plannerActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the layout's root layout parameters are not applied against
		// a container.
		rootView = layoutInflater.inflate(R.layout.planner_add_new, null);
		return rootView;
	}	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LinearLayout addNewLayout = (LinearLayout) rootView.findViewById(R.id.layout_add_new);

		addNewLayout.setVisibility(LinearLayout.VISIBLE);

		TextView txtNoItem = (TextView) rootView.findViewById(R.id.txtNoItem);
		txtNoItem.setVisibility(TextView.GONE);

		Button button = (Button) rootView.findViewById(R.id.create_new);
		// The label is set here in code and overrides whatever text the layout gives the button.
		button.setText("Add New Day");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				plannerActivity.addNewDay();
			}
		});
	}

}
