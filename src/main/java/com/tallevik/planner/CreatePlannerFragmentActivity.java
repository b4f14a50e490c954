/*
 * Second step of creating a plan. The PlanDTO built by ChoosePlanFragment arrives as the "plan"
 * extra, and its name and description prefill two fields. Save writes the edited values back into
 * that object before sending it as JSON to Database.createPlan. When the save task finishes,
 * MyPlansFragment is flagged for a reload, the plan from the task opens in PlannerActivity, and
 * this screen closes.
 */
package com.tallevik.planner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.db.planner.Database;
import com.dto.planner.PlanDTO;
import com.google.gson.Gson;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;

import java.util.HashMap;

import util.Util;

/**
 * Confirms the name and description of the new plan in the "plan" extra, saves it, and opens the
 * saved plan in PlannerActivity.
 */
public class CreatePlannerFragmentActivity extends AppCompatActivity {

    /**
     * Held from onCreate until the save, so the fields edit this object rather than a new one.
     */
    private PlanDTO planDTO;
    private EditText nameText;
    private EditText descriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planner_edit);
        setTitle(R.string.create_plan);
        planDTO = (PlanDTO) getIntent().getSerializableExtra("plan");

        nameText = (EditText) findViewById(R.id.edit_name);
        nameText.setText(planDTO.getName());
        descriptionText = (EditText) findViewById(R.id.edit_description);
        descriptionText.setText(planDTO.getDescription());
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlan();
            }
        });
    }

    private void createPlan() {
        planDTO.setName(nameText.getText().toString());
        planDTO.setDescription(descriptionText.getText().toString());

        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<PlanDTO> task) {
                Util.refreshAt(CreatePlannerFragmentActivity.this, MyPlansFragment.class);
                Intent intent = new Intent(CreatePlannerFragmentActivity.this, PlannerActivity.class);
                // PlannerActivity receives the plan that the task returned rather than the local
                // planDTO.
                intent.putExtra("plan", task.getObject());
                startActivity(intent);
                // Finishing takes this form off the back stack, so Back from the new plan does not
                // reopen it.
                finish();
            }
        });
        // Database.createPlan reads the request's plan with Gson.
        HashMap<String, String> request = new HashMap<>();
        request.put(Database.WithinApp.plan, new Gson().toJson(planDTO));
        Database.createPlan(request, task);
    }
}
