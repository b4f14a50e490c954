/*
 * Edits the name and description of the plan held in PlannerActivity's static planDTO. onCreate
 * fills the fields from that object, and Save writes them back into the same object, so
 * PlannerActivity's copy changes before the store does. Database.updatePlan then saves the plan,
 * and its callback flags PlannerActivity and MyPlansFragment for a reload and closes the screen.
 */
package com.tallevik.planner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.db.planner.Database;
import com.dto.planner.PlanDTO;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;

import util.Util;

/**
 * Renames or describes the plan open in PlannerActivity, saves it, and returns to it.
 */
public class EditPlannerActivity extends AppCompatActivity {

    private EditText nameText;
    private EditText descriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planner_edit);
        setTitle(R.string.edit_plan);

        nameText = (EditText) findViewById(R.id.edit_name);
        // Precondition: PlannerActivity.planDTO is set, as it is while a plan is open; this screen
        // keeps no copy of its own.
        nameText.setText(PlannerActivity.planDTO.getName());
        descriptionText = (EditText) findViewById(R.id.edit_description);
        descriptionText.setText(PlannerActivity.planDTO.getDescription());
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlan();
            }
        });
    }

    private void savePlan() {
        PlanDTO planDTO = PlannerActivity.planDTO;
        planDTO.setName(nameText.getText().toString());
        planDTO.setDescription(descriptionText.getText().toString());

        TallevikAsyncTask<PlanDTO> task = new TallevikAsyncTask<>(this);
        task.setCallback(new OnAsyncTaskListenerImp<PlanDTO>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<PlanDTO> task) {
                Util.refreshAt(EditPlannerActivity.this, PlannerActivity.class, MyPlansFragment.class);
                // Closing returns to PlannerActivity, which was flagged for a reload just above.
                finish();
            }
        });
        Database.updatePlan(planDTO, task);
    }
}
