/*
 * Lists kiosk jobs and lets the user start one. onStart shows a cancellable waiting dialog and
 * fetches the list through DataTransferController in an AsyncTask. onPostExecute, if the fragment
 * is still attached, shows a connection error, a no-jobs message or the list, and then dismisses
 * the dialog. A filled list gets a new adapter, after which loadIcons fills in icons on a
 * background thread from IconCache or the network and asks the UI thread to refresh. Tapping a row
 * opens StartJobFromKioskActivity with that item, and the refresh menu item reruns onStart.
 */
package com.telledex.android.mdm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.customui.adapter.JobKioskArrayAdapter;
import com.telledex.android.mdm.persistence.IconCache;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestStatus;
import com.telledex.android.mdm.util.HelperUtils;

import java.util.List;

public class JobKioskListFragment extends ListFragment {

    private static final String TAG = "com.telledex.android.mdm.activities.JobKioskListFragment";
    /**
     * Replaced on each successful load; the UI thread and the icon thread in loadIcons both use
     * it.
     */
    private JobKioskArrayAdapter adapter;
    /**
     * A new dialog is created on each onStart; onPostExecute and onDestroyView dismiss it.
     */
    private ProgressDialog prgDlg;
    private LaunchActivity launchActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.colored_listview, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a LaunchActivity.
        launchActivity = (LaunchActivity) context;
        Log.d(TAG, "onAttach()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        launchActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        launchActivity.getSupportActionBar().setTitle(R.string.kiosk);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // The ListView shows the connection error layout whenever its adapter has no rows.
        listView.setEmptyView(getView().findViewById(R.id.connectionErrorLinearLayout));

        final Context context = getActivity();
        prgDlg = HelperUtils.createWaitingDialog(context, getString(R.string.waittitlekiosk), getString(R.string.waitmsgkiosk));
        // Cancelling the wait pops the back stack, which leaves the kiosk screen; the check skips
        // this when the activity is gone or finishing.
        prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // The network call runs in doInBackground off the UI thread, and onPostExecute then
        // handles the result on the UI thread.
        new AsyncTask<Void, Void, GenericRequestResult>() {

            private TextView networkProblemtext;

            @Override
            protected GenericRequestResult doInBackground(Void... params) {
                DataTransferController dtc = new DataTransferController(context);
                return dtc.getKioskList();
            }

            @Override
            protected void onPostExecute(GenericRequestResult requestResult) {
                // The fragment may be detached before the result arrives; getView and getResources
                // cannot be used then, so the whole result is dropped.
                if (isAdded()) {
                    networkProblemtext = (TextView) getView().findViewById(R.id.infotxt);

                    List<JobKioskItem> items = null;
                    // items stays null unless the request exists, its status is ok and it holds
                    // valid KioskList data.
                    if (requestResult != null && requestResult.isStatusOk() && requestResult.isDataValid("KioskList")) {
                        items = (List<JobKioskItem>) requestResult.getData().get("KioskList");
                    }

                    // There are three outcomes: null gives the connection error with the warning
                    // icon, an empty list gives the no-jobs text without the icon, and anything
                    // else shows the list.
                    if (items == null) {
                        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                        // Rows from an earlier load are cleared so that stale jobs are not kept
                        // behind the message.
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                            adapter.notifyDataSetInvalidated();
                        }
                        networkProblemtext.setText(getResources().getString(R.string.noconnectiontokiosk));
                        networkProblemtext.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.warnicon).setVisibility(View.VISIBLE);
                    } else if (items.size() == 0) {
                        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                            adapter.notifyDataSetInvalidated();
                        }
                        getView().findViewById(R.id.warnicon).setVisibility(View.GONE);
                        networkProblemtext.setText(getResources().getString(R.string.nojobsavailableonkiosk));
                        networkProblemtext.setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.warnicon).setVisibility(View.GONE);
                        networkProblemtext.setVisibility(View.GONE);
                        // setListAdapter comes before loadIcons, so the icon thread injects into
                        // this new adapter.
                        adapter = new JobKioskArrayAdapter(getContext(), R.layout.list_item_kiosk_row, items);
                        setListAdapter(adapter);
                        loadIcons(items);
                    }
                    if (prgDlg != null && prgDlg.isShowing()) {
                        try {
                            prgDlg.dismiss();
                        } catch (Exception e) {
                            // dialog may already be detached from its window
                        }
                    }
                    // A status other than Success can add a toast on top of the state shown above.
                    // Because of the else-if, AgentUpdateRequired takes precedence over
                    // OldServerVersion when both keys are present.
                    if (requestResult != null && requestResult.getStatus() != RequestStatus.Success) {
                        if (requestResult.getData().containsKey("AgentUpdateRequired")) {
                            Toast.makeText(context, context.getResources().getString(R.string.agentupdaterequired), Toast.LENGTH_LONG).show();
                        } else if (requestResult.getData().containsKey("OldServerVersion")) {
                            Toast.makeText(context, context.getResources().getString(R.string.oldserverversion), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Each type-1 item is looked up in IconCache by its icon hint. On a miss with a non-empty
     * hint, the icon is downloaded and cached. The result, possibly null, is injected, and a
     * refresh is posted for that item. All other items get a null icon. The network work happens
     * on this new thread, not on the UI thread.
     */
    public void loadIcons(final List<JobKioskItem> jobKioskEntries) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                DataTransferController dtc = new DataTransferController(getActivity());
                for (JobKioskItem item : jobKioskEntries) {
                    // only job type 1 entries have an app icon
                    if (item.getJobType() == 1) {
                        byte[] icon = IconCache.getIcon(getActivity(), item.getIconHint());
                        if (icon == null && !TextUtils.isEmpty(item.getIconHint())) {
                            icon = dtc.getAppIcon(item.getIconHint());
                            IconCache.putIcon(getActivity(), item.getIconHint(), icon);
                        }
                        adapter.injectIcon(icon, item.getJobDefinitionId());

                        // getActivity returns null once the fragment is detached, and no refresh
                        // is posted then.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(updateArrayListAdapter());
                        }
                    } else {
                        adapter.injectIcon(null, item.getJobDefinitionId());
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The adapter's views may only be touched on the UI thread, so this Runnable is posted there
     * through runOnUiThread.
     */
    private Runnable updateArrayListAdapter() {
        return new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        JobKioskItem selectedKioskItem = adapter.getItem(position);
        Intent startJobActivity = new Intent(getActivity(), StartJobFromKioskActivity.class);
        // Passing the item as an extra requires JobKioskItem to be Parcelable or Serializable.
        startJobActivity.putExtra("job", selectedKioskItem);
        startActivity(startJobActivity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.kiosk_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.kiosk_menuitem_refresh) {
            // Refresh calls onStart directly, which builds a new dialog and starts a new fetch
            // task.
            onStart();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first display.
        HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(getActivity());
    }

    @Override
    public void onDestroyView() {
        // The waiting dialog must not outlive the view, since onPostExecute skips it once detached.
        if (prgDlg != null && prgDlg.isShowing()) {
            try {
                prgDlg.dismiss();
            } catch (Exception e) {
                // dialog may already be detached from its window
            }
        }
        super.onDestroyView();
    }
}
