/*
 * Home-screen fragment inside LaunchActivity. Two tiles navigate to the kiosk and compliance
 * fragments through the activity, and a status area shows the device's compliance state. Each
 * start queries the server for compliance in an AsyncTask, with a one-permit semaphore so only one
 * query runs at a time. Each resume starts JobPollService to fetch new jobs. The options menu adds
 * settings and a refresh that repeats both requests, with an animated "updating" text driven by a
 * helper thread while the compliance query runs.
 */
package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestStatus;
import com.telledex.android.mdm.services.JobPollService;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchFragment extends Fragment {

    private static final String TAG = LaunchFragment.class.getName();
    private static Logger logger = LoggerFactory.getLogger(LaunchFragment.class);

    private LaunchActivity launchActivity;
    private GenericRequestResult complianceQueryResult;
    private ImageView complianceImageView;
    private TextView complianceTextView;
    /**
     * One permit, held from a successful tryAcquire until onPostExecute releases it, so a start or
     * refresh that overlaps a running query is dropped rather than queued.
     */
    private Semaphore complianceUpdateAllowedSemaphore;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, before onStart first calls updateComplianceStatus.
        complianceUpdateAllowedSemaphore = new Semaphore(1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a LaunchActivity; any other host
        // throws ClassCastException.
        launchActivity = (LaunchActivity)context;
        Log.d(TAG, "onAttach()");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.launch_fragment, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up on the inflated view passed in; the two compliance views kept in
        // fields are written later by the task's onPostExecute.
        LinearLayout kioskLayoutElement = (LinearLayout) view.findViewById(R.id.kioskelement);
        kioskLayoutElement.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                launchActivity.replaceContentFragment(LaunchActivity.KIOSK_FRAGMENT,true);;
            }
        });

        LinearLayout complianceLayoutElement = (LinearLayout) view.findViewById(R.id.complianceelement);
        complianceLayoutElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity.replaceContentFragment(LaunchActivity.COMPLIANCE_FRAGMENT,true);
            }
        });

        complianceImageView = (ImageView)view.findViewById(R.id.complianceIcon);
        complianceTextView = (TextView)view.findViewById(R.id.complianceText);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start without animation, so returning to the screen refreshes the status
        // quietly.
        updateComplianceStatus(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume()");
        launchActivity.getSupportActionBar().setTitle(R.string.window_title);
        checkRequiredPermissions();
        // false keeps routine resumes from asking the poll service for a toast; only the refresh
        // item passes true.
        getNewJobsFromServer(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflter) {
        inflter.inflate(R.menu.launchactivity_menu, menu);
        super.onCreateOptionsMenu(menu, inflter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.settings:
                launchActivity.replaceContentFragment(LaunchActivity.PREFERENCE_FRAGMENT,true);
                break;
            case R.id.launchactivity_menuitem_refresh:
                updateComplianceStatus(true);
                getNewJobsFromServer(true);
                break;
            default:
                //nothing to do
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    private void getNewJobsFromServer(boolean showToast)
    {
        Intent startJobPollServiceIntent = new Intent(launchActivity, JobPollService.class);
        // The flag travels to JobPollService as the "showToast" extra.
        startJobPollServiceIntent.putExtra("showToast",showToast);
        launchActivity.startService(startJobPollServiceIntent);
    }

    /**
     * Queries compliance status information in a AsyncTask.
     * @param showAnimation whether an "updating" animation is shown while querying
     */
    public void updateComplianceStatus(final boolean showAnimation) {
        logger.info("Starting to query compliance incident information");
        // If a query is already running, this call does nothing, and the shown status comes from
        // the running query.
        if(!complianceUpdateAllowedSemaphore.tryAcquire())
            return;
        // Captured now, on the UI thread, because getActivity can return null once the fragment is
        // detached while the background work runs.
        final Activity act = getActivity();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                ComplianceVisualization visualizationThread = new ComplianceVisualization();
                // The animation thread runs only for refreshes; terminate sets a volatile flag, so
                // the thread stops at its next loop check, up to 400 ms later.
                if(showAnimation)
                    visualizationThread.start();
                DataTransferController dataTransferController = new DataTransferController(act);
                complianceQueryResult = dataTransferController.queryComplianceStatus();
                if(showAnimation)
                    visualizationThread.terminate(true);
                // A null result counts as a failed call; the result itself is kept in a field that
                // onPostExecute reads.
                if (complianceQueryResult == null)
                    return false;
                else
                    return true;
            }

            @Override
            protected void onPostExecute(final Boolean requestCallWasSuccessful){
                // Views are touched only while the fragment is attached, but the permit is
                // released either way so later updates are not blocked.
                if (isAdded()){
                    // A failed call and a non-Success status both show the indeterminable icon and
                    // text.
                    if (!requestCallWasSuccessful || !complianceQueryResult.getStatus().equals(RequestStatus.Success)) {
                           logger.info("Error getting compliance information");
                                       complianceImageView.setImageResource(R.drawable.ic_compliance_unknown);
                                      complianceTextView.setText(getActivity().getString(R.string.status_compliance_indeterminable));
                    } else {
                                    logger.info("Successfully received compliance incident information");
                                    // "Compliant" and "ComplianceInactive" both show as compliant,
                                    // "Unknown" as unknown, and any other ComplianceState value as
                                    // not compliant.
                                    if(complianceQueryResult.getData().get("ComplianceState").equals("Compliant") || complianceQueryResult.getData().get("ComplianceState").equals("ComplianceInactive")){
                                        complianceImageView.setImageResource(R.drawable.ic_compliant);
                                        complianceTextView.setText(getString(R.string.status_compliance_compliant));
                                    }
                                    else if(complianceQueryResult.getData().get("ComplianceState").equals("Unknown")){
                                        complianceImageView.setImageResource(R.drawable.ic_compliance_unknown);
                                        complianceTextView.setText(getActivity().getString(R.string.status_compliance_unknown));
                                    }
                                    else{
                                        complianceImageView.setImageResource(R.drawable.ic_non_compliant);
                                        complianceTextView.setText(getString(R.string.status_compliance_notcompliant));
                                    }
                    }
                }
                complianceUpdateAllowedSemaphore.release();
            }
        };
        task.execute();
    }

    private void setText(int id, String text){
        // Looks the view up in the whole activity and skips ids it cannot find.
        TextView tV = (TextView)getActivity().findViewById(id);
        if(tV == null)
            return;
        tV.setText(text);
    }

    /**
     * Hook for permission checks; currently does nothing
     */
    private void checkRequiredPermissions()
    {
    }

    /**
     * Background thread that posts "updating" plus a row of dots to the compliance text until it
     * is terminated or the fragment loses its activity.
     */
    private class ComplianceVisualization extends Thread {
        private volatile boolean terminate;
        public void terminate(boolean value) {
            terminate = value;
        }

        @Override
        public void run() {
            // Traced from number 1, the posted suffixes are ".", ".", "..", "...", then ".", "..",
            // "..." again; each text is posted before the 400 ms sleep.
            String dots = ".";
            //dots: .; .. ;...
            int number = 1;
            while(!terminate) {
                Activity activity = getActivity();
                // Stops once the fragment is detached, since there is no activity to post to.
                if(activity == null)
                    break;
                activity.runOnUiThread(createRunnable(R.id.complianceText,dots));
                if(number == 1) {
                    dots = ".";
                    number = 2;
                } else if(number == 2) {
                    dots = "..";
                    number = 3;
                } else if(number==3) {
                    dots = "...";
                    number = 1;
                }
                try {
                    // An interrupt is ignored here; only terminate or a missing activity ends the
                    // loop.
                    Thread.sleep(400);
                } catch (InterruptedException e) {

                }
            }
        }

        /**
         * The Runnable checks the activity again on the UI thread, because the fragment may have
         * been detached between posting and running.
         */
        public Runnable createRunnable(final int id, final String dots) {
            return new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if(activity != null)
                        setText(id, activity.getString(R.string.updating) + dots);
                }
            };
        }
    }
}
