/*
 * Shows one kiosk job passed in through the intent and lets the user request it. onCreate reads
 * the serialized item under the "job" key, keeps it in a field and fills the views from it.
 * executeSelectedJob later sends that item's job definition id through DataTransferController off
 * the main thread, and closes the screen only when the request reports success.
 */
package com.telledex.android.mdm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;
import com.telledex.android.mdm.util.HelperUtils;

public class StartJobFromKioskActivity extends Activity {
    /**
     * Intent extra key under which callers put the JobKioskItem; onCreate reads it back with
     * getSerializableExtra.
     */
    public static final String job = "job";

    /**
     * Set only when the intent carries the extra; executeSelectedJob reads its job definition id.
     */
    private JobKioskItem jobKioskItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_job_from_kiosk);

        Intent intent = getIntent();

        // Both checks guard the cast: without extras or without the key, the views keep their
        // layout defaults and the field stays null.
        if (intent.getExtras() != null && intent.getSerializableExtra(job) != null) {
            jobKioskItem = (JobKioskItem)intent.getSerializableExtra(job);
            setValues(jobKioskItem);
        }
    }

    private void setValues(JobKioskItem jobKioskItem) {
        ImageView jobIcon = (ImageView)findViewById(R.id.selected_job_icon);
        TextView jobName = (TextView)findViewById(R.id.selected_job_caption);
        TextView jobDescription = (TextView)findViewById(R.id.selected_job_description);

        // State 1 shows the already-requested text and disables the execute button; any other
        // state leaves both as inflated.
        if (jobKioskItem.getState() == 1) {
            TextView jobAlreadyRequested = (TextView)findViewById(R.id.job_already_requested_text);
            jobAlreadyRequested.setVisibility(View.VISIBLE);
            Button ExecuteJobButton = (Button)findViewById(R.id.execute_selected_job_button);
            ExecuteJobButton.setEnabled(false);
        }

        // A missing icon falls back to the generic unknown-app drawable, so the image view gets an
        // image in both cases.
        if (jobKioskItem.getIcon() == null) {
            jobIcon.setImageDrawable(getResources().getDrawable(R.drawable.unknown_app_t));
        } else {
            jobIcon.setImageBitmap(jobKioskItem.getIcon());
        }
        jobName.setText(jobKioskItem.getJobName());
        jobDescription.setText(jobKioskItem.getDescription());
    }

    public void executeSelectedJob(View view) {
        // The request runs in doInBackground on a worker thread; onPostExecute then runs on the UI
        // thread, where showing toasts and calling finish are allowed.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Boolean> task  = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                DataTransferController dtc = new DataTransferController(StartJobFromKioskActivity.this);
                boolean success = dtc.requestJobFromKiosk(jobKioskItem.getJobDefinitionId());
                System.out.println("Job acquired successfully: " + success);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // On success the toast is shown and the activity closes; on failure it stays open,
                // so the button can be pressed again.
                if (success) {
                    Toast.makeText(StartJobFromKioskActivity.this, R.string.jobretrieved, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(StartJobFromKioskActivity.this, R.string.unableToFetch, Toast.LENGTH_LONG).show();
                }
            }

        };
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including the first one after onCreate, so the check repeats
        // whenever the screen returns to the foreground.
        HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(this);
    }
}
