/*
 * Offers a screen for freeing storage. deleteLogFile resets the log file through HelperUtils on a
 * background thread and then closes the activity.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.util.HelperUtils;

public class SpaceManagementActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_management);
    }

    /**
     * It is public and takes a View, the shape Android requires for a handler named in a layout's
     * onClick attribute.
     */
    public void deleteLogFile(View view)
    {
        new DeleteTask(this).execute();

    }

    public class DeleteTask extends AsyncTask<Object, Object, Boolean> {

        private SpaceManagementActivity activity;

        public DeleteTask(SpaceManagementActivity activity)
        {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return HelperUtils.resetLogFile(activity);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // The activity finishes whether or not the reset succeeded.
            activity.finish();
        }
    }
}
