/*
 * Shows one city's plans as a list on top of PlannerCommonFragment, whose items, task and view
 * fields it fills and reads. onCreateView keeps the inflated layout, and onViewCreated lets
 * setupCreateButton title the screen and wire the button. load asks Database.getPlans for the
 * plans with the city's object id, and showResult binds items to the list once they exist. On
 * resume the list loads again when isStale says so. MyPlansFragment reuses this flow by overriding
 * setupCreateButton, isStale and load.
 */
package com.tallevik.planner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.db.planner.Database;
import com.dto.planner.CityDTO;
import com.dto.planner.DayDTO;
import com.dto.planner.PlanDTO;
import com.libraries.adapters.MGListAdapter;
import com.parse.ParseUser;
import com.projects.activities.LoginActivityModule;
import com.tallevik.mobile.MainActivity;
import com.tallevik.mobile.R;
import com.tallevik.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the active plans of the city given in the "city" argument. A plan opens in PlannerActivity;
 * the create button starts a new plan for the city (logged in users only).
 */
public class ChoosePlanFragment extends PlannerCommonFragment<PlanDTO> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the view field because showResult looks up the ListView through it later, after
        // loading ends.
        view = inflater.inflate(R.layout.planner_plan_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupCreateButton is the hook that subclasses override; MyPlansFragment uses it to set
        // its own title and hide the button.
        setupCreateButton(view.findViewById(R.id.btnCreatePlan));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Plans shown again after a plan screen read their changes back from the store.
        if (isStale()) load(true);
    }

    protected boolean isStale() {
        // Non-null items means a list was loaded before, so coming back to this screen reloads it;
        // on the first resume items is still null and this check starts no reload.
        return items != null;
    }

    protected void setupCreateButton(View button) {
        final CityDTO city = getCity();
        getActivity().setTitle(city.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlan(city);
            }
        });
    }

    private CityDTO getCity() {
        return (CityDTO) getArguments().getSerializable("city");
    }

    @Override
    protected void load(boolean reload) {
        // Each call replaces task with a new one from startLoadTask, then asks Database.getPlans,
        // through that task, for the plans whose city object id matches the argument's city.
        task = startLoadTask();
        HashMap<String, String> request = new HashMap<>();
        request.put(Database.WithinApp.cityObjectId, getCity().getObjectId());
        Database.getPlans(request, task);
    }

    @Override
    protected void showResult() {
        if (items == null) return;
        MGListAdapter adapter = new MGListAdapter(getActivity(), items, R.layout.planner_plan_entry);
        adapter.setOnMGListAdapterAdapterListener(new MGListAdapter.OnMGListAdapterAdapterListener() {
            @Override
            public void OnMGListAdapterAdapterCreated(MGListAdapter adapter, View row, int position, ViewGroup parent) {
                // Rows are filled from items by position, so the adapter and this callback must
                // see the same list.
                PlanDTO plan = items.get(position);
                ImageView photo = (ImageView) row.findViewById(R.id.imgViewPhoto);
                MainActivity.getImageLoaderInstance(getActivity()).displayImage(plan.getDefaultPhoto(), photo, MainActivity.getDisplayImageOptionsInstance());
                UiUtil.setupSmartUi((TextView) row.findViewById(R.id.tvTitle), plan.getName());
                UiUtil.setupSmartUi((TextView) row.findViewById(R.id.tvSubtitle), plan.getDescription());
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        UiUtil.showIfNoResult(getActivity(), items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), PlannerActivity.class);
        intent.putExtra("plan", items.get(position));
        startActivity(intent);
    }

    /**
     * Same plan as a city chosen on the destinations screen: one empty day, named after the city.
     */
    private void createPlan(CityDTO city) {
        ParseUser user = ParseUser.getCurrentUser();
        // With no Parse login the plan would have no owner, so the user is sent to the login
        // screen instead and nothing is created.
        if (user == null) {
            UiUtil.showAlertView(getActivity(), R.string.login, R.string.login_before_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivityModule.class));
                }
            });
            return;
        }
        List<DayDTO> days = new ArrayList<>();
        // The single day gets an empty stop list rather than none.
        days.add(DayDTO.builder().stops(new ArrayList<>()).build());
        String title = "Trip to " + city.getName();
        // Example: a city named Oslo gives the name and description "Trip to Oslo", owned by the
        // current user's object id. Nothing is stored yet; CreatePlannerFragmentActivity does the
        // saving.
        PlanDTO planDTO = PlanDTO.builder().days(days).name(title).description(title).ownerId(user.getObjectId()).cityDTO(city).build();

        Intent intent = new Intent(getActivity(), CreatePlannerFragmentActivity.class);
        intent.putExtra("plan", planDTO);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
