/*
 * Displays agent and device status as a list of two-line caption/value rows that CustomUIAdapter
 * renders from vdoList. Most values are read synchronously from PreferenceEdit, KeyStoreHelper,
 * AlarmManagerControl and MessageQueueHandler. Two AsyncTasks ask the server for the connection
 * state and the endpoint name and user, then update their rows in place and notify the adapter.
 * Each task is guarded by its own one-permit Semaphore, so repeated refreshes never run more than
 * one of each request at a time. The host must be a LaunchActivity; it receives the licences and
 * about navigation from the options menu and sets the title on resume.
 */
package com.telledex.android.mdm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.customui.CustomUIAdapter;
import com.telledex.android.mdm.customui.listelements.TwoLineDataContainer;
import com.telledex.android.mdm.customui.listelements.VisualizableData;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.notification.pushnotification.FirebaseCloudMessagingServices;
import com.telledex.android.mdm.persistence.MessageQueueHandler;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestStatus;
import com.telledex.android.mdm.security.KeyStoreHelper;
import com.telledex.android.mdm.util.HelperUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * UI-Element for displaying fundamental agent - data defined in the visualizable Element (CustomUIAdapter).
 *
 */
public class ShowDeviceInfoFragment extends ListFragment {

	private static final String TAG = ShowDeviceInfoFragment.class.getCanonicalName();

	private CustomUIAdapter customAdapter;
	private ArrayList<VisualizableData> vdoList;
	private Semaphore updateConnectionStateSemaphore;
	private Semaphore updateEndpointStateSemaphore;
	private LaunchActivity launchActivity;

	public ShowDeviceInfoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		PreferenceEdit.getInstance(getContext());
		// One permit each means tryAcquire succeeds only when no earlier request of that kind is
		// still running.
		updateConnectionStateSemaphore = new Semaphore(1);
		updateEndpointStateSemaphore = new Semaphore(1);
		vdoList = new ArrayList<>();
		setValues();
		customAdapter = new CustomUIAdapter(getContext(), R.layout.list_item_two_lined_row, vdoList);
		setListAdapter(customAdapter);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		this.launchActivity = (LaunchActivity)context;
		Log.d(TAG, "onAttach()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_row, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Adds all fundamental data about a device.
	 *
	 * Everything data like information about the endpoint-name, server ip/port, client-certificate-thumbprint and connection-status is fetched and displayed in this activity.
	 */
	public void setValues() {

		TwoLineDataContainer endpointName = new TwoLineDataContainer(getRes(R.string.endpoint_name), PreferenceEdit.getInstance(getContext()).getEndpointName());
		// Starts with an empty value. The connection-check task fills it in later.
		TwoLineDataContainer connectionState = new TwoLineDataContainer(getRes(R.string.connstate), "");
		TwoLineDataContainer endpointUser = new TwoLineDataContainer(getRes(R.string.endpoint_user), PreferenceEdit.getInstance(getContext()).getEndpointUser());
		TwoLineDataContainer server = new TwoLineDataContainer(getRes(R.string.server), String.format(Locale.US, "%s:%d", (PreferenceEdit.getInstance(getContext()).getServerUri()==null?"0.0.0.0": PreferenceEdit.getInstance(getContext()).getServerUri()), PreferenceEdit.getInstance(getContext()).getServerPort()));
		vdoList.add(server);
		vdoList.add(endpointName);
		String ht = null;
		KeyStoreHelper helper = new KeyStoreHelper(getContext());
		// The thumbprint is read only if a keystore exists. If it is missing, or the hash comes
		// back null, the row shows the notavailable text.
		if (helper.keyStoreExists()) {
			ht = helper.getCertificateHash(KeyStoreHelper.StoreType.KeyStore);
		}

		vdoList.add(new TwoLineDataContainer(getRes(R.string.clientcertificate), ht != null ? "Thumbprint: " + ht : getRes(R.string.notavailable)));
		vdoList.add(endpointUser);
		vdoList.add(new TwoLineDataContainer(getRes(R.string.lastservercontact), getLastServerContact()));

		// If a previous check still holds the permit, no new task is started during this refresh.
		if (updateConnectionStateSemaphore.tryAcquire()) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... param) {
					return new DataTransferController(getContext()).checkManagementState();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					//prevent crashes in case the fragment is already stopped!
					if (getActivity() != null && isAdded()) {
						// Any result other than true is displayed as not connected.
						String stateAsText = getRes(R.string.status_notconnected);
						if (result) {
							stateAsText = getRes(R.string.status_connected);
						}
						connectionState.editValueField(stateAsText);
						customAdapter.notifyDataSetChanged();
					}
					// Released outside the isAdded check, so a fragment that was detached
					// mid-request does not block later refreshes.
					updateConnectionStateSemaphore.release();
				}
			}.execute();
		}

		if (updateEndpointStateSemaphore.tryAcquire()) {
			new AsyncTask<Void, Void, GenericRequestResult>() {

				@Override
				protected GenericRequestResult doInBackground(Void... param) {
					return new DataTransferController(getContext()).getEndpointState();
				}

				@Override
				protected void onPostExecute(GenericRequestResult result) {


					if (getActivity() != null && isAdded()) {
						// Only a successful result is used. Name and user are saved to preferences
						// first, so later reads through PreferenceEdit see the server values, and
						// then the visible rows are updated. A user of "null" in any letter case
						// is stored and shown as an empty string.
						if (result != null && result.getStatus() == RequestStatus.Success) {
							String newEndpointName = result.getKey("Name").toString();
							String endPointUser = result.getKey("User").toString();

							if (endPointUser == null || endPointUser.toLowerCase().equals("null"))
								endPointUser = "";

							PreferenceEdit.getInstance(getContext()).setSetting(PreferenceEdit.PrefenceCommands.SetEndpointName, newEndpointName);
							PreferenceEdit.getInstance(getContext()).setSetting(PreferenceEdit.PrefenceCommands.SetEndpointUser, endPointUser);

							endpointName.editValueField(newEndpointName);
							endpointUser.editValueField(endPointUser);
						}
						// The list is refreshed even when the request failed, as long as the
						// fragment is still attached.
						customAdapter.notifyDataSetChanged();
					}
					updateEndpointStateSemaphore.release();
				}


			}.execute();
		}


		// connectionState is appended after its task starts. Because the task reports back on the
		// main thread, the row is already in the list by the time it is updated.
		vdoList.add(connectionState);
		// When push is not yet available, the value prompts the user to activate it, and clicking
		// the row starts the registration in onListItemClick.
		vdoList.add(new TwoLineDataContainer(getRes(R.string.pushablestate), getRes(PreferenceEdit.getInstance(getContext()).isPushable()?R.string.status_connected: R.string.activatePush)));
		vdoList.add(new TwoLineDataContainer(getRes(R.string.pollingenabled), getRes(AlarmManagerControl.isPollingActive()?R.string.status_active:R.string.status_inactive)));

		vdoList.add(new TwoLineDataContainer(getRes(R.string.pollingintervall), getPollingInterval()));
		vdoList.add(new TwoLineDataContainer(getRes(R.string.messagequeuesize), String.valueOf(MessageQueueHandler.getInstance(getContext()).getQueuedObjectsCount())));
	}

	/**
	 * Helper method to format the last contact with server in a readable format for display.
	 * @return readable-text with the date of the last server contact.
	 */
	private String getLastServerContact() {
		// Converts the stored epoch milliseconds to local time with the dd.MM.yyyy HH:mm pattern.
		// A stored value of 0 shows the start of the epoch in the device's time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		long lastServerTime = PreferenceEdit.getInstance(getContext()).getLastServerContact();

		Calendar timeStapm = Calendar.getInstance();

		timeStapm.setTimeInMillis(lastServerTime);

		return dateFormatter.format(timeStapm.getTime());
	}


	/**
	 * Helper method to get the polling interval for display in displayable text-format.
	 * @return readable-text with polling intervall.
	 */
	private String getPollingInterval() {
		String result;
		// The interval is in seconds. Values of 60 or more become a zero-padded hh:mm:ss string;
		// smaller ones become a seconds string. For example, 3725 gives 1 hour, remainder 125, 2
		// minutes and 5 seconds, which is " 01:02:05", while 45 gives " 45 sek".
		int polling = PreferenceEdit.getInstance(getContext()).getPollingInterval();

		if (polling >= 60) {
			int hours = polling / 3600;
			int remainder = polling % 3600;
			int minutes = remainder / 60;
			int seconds = remainder % 60;

			String hoursString=(hours < 10 ? "0" : "")+hours;
			String minutesString=(minutes < 10 ? "0" : "")+minutes;
			String secondsString=(seconds < 10 ? "0" : "")+seconds;
			result = String.format(" %s:%s:%s", hoursString, minutesString, secondsString);
		} else {
			result = String.format(" %s sek", polling);
		}
		return result;
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The click position indexes vdoList directly. The push row is recognised by its caption
		// text, and registration is started only while the device is not pushable.
		VisualizableData item = vdoList.get(position);
		if (item instanceof TwoLineDataContainer) {
			TwoLineDataContainer twoLine = (TwoLineDataContainer) item;

			if (twoLine.getCaption().equals(getRes(R.string.pushablestate)) &&
					!PreferenceEdit.getInstance(getContext()).isPushable()) {
				FirebaseCloudMessagingServices.registerDeviceInCloud(getContext());
			}
		}
	}

	private String getRes(int resId) {
		return getResources().getString(resId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.deviceinfo_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.devinfo_menuitem_refresh:
				doRefresh();
				break;

			case R.id.menuitem_logging:
				// Passing actionLog as false opens the log viewer on the event log instead of the
				// action log.
				Intent intent = new Intent(getContext(), ShowLogfileActivity.class);
				intent.putExtra("actionLog", false);
				startActivity(intent);
				break;

			case R.id.show_lics:
				launchActivity.replaceContentFragment(32, true);
				break;

			case R.id.show_about:
				launchActivity.replaceContentFragment(31, true);
				break;

		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	private void doRefresh() {
		// Empties the displayed rows before setValues appends a fresh set. Without this, each
		// refresh would duplicate every row.
		customAdapter.clear();
		setValues();
		customAdapter.notifyDataSetChanged();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The title is set here rather than in onCreate because the host activity's title is
		// shared with other fragments and must be restored whenever this one becomes visible.
		launchActivity.setTitleAndDisableHomeAsUp(R.string.info);
		HelperUtils.startEnrollmentInCaseOfDeactivatedAdmin(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
