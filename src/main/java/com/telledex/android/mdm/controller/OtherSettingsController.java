/*
 * Applies, reads back and resets miscellaneous agent settings, of which only the polling interval
 * is acted on. setSettings stores the configuration statically for getPCD and reschedules the
 * alarm-based polling timer, while reads and resets go through the stored preferences.
 */
package com.telledex.android.mdm.controller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;
import com.telledex.android.mdm.exceptions.AdminNotActiveException;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.AlarmManagerControl;
import com.telledex.android.mdm.xmlparser.configurations.OtherSettingsConfData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherSettingsController {

	private final Context context;
	private DevicePolicyManager mDPM;
	private ComponentName mAdminName;
	private static Logger logger = LoggerFactory.getLogger(OtherSettingsController.class);

	public static OtherSettingsConfData getPCD() {
		return pcd;
	}

	/**
	 * Shared by every instance; null until setSettings first runs, and resetOtherSettings does not
	 * clear it.
	 */
	private static OtherSettingsConfData pcd = null;

	public OtherSettingsController(Context c) {
		this.context = c;
		mDPM = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAdminName = new ComponentName(c, PolicyReceiver.class);
	}

	public void setSettings(OtherSettingsConfData pcd) {
		logger.info("Trying to set other settings.");
		OtherSettingsController.pcd = pcd;
		// A null or non-positive interval, such as 0 or -5, leaves the alarm schedule unchanged,
		// though the configuration is still stored above.
		if (pcd.getPollingInterval() != null && pcd.getPollingInterval() > 0) {
			new AlarmManagerControl().adjustAlarmManagerInterval(this.context, pcd.getPollingInterval());
		}
	}

	public OtherSettingsConfData getCurrentOtherConfigurationSettings() throws AdminNotActiveException {
		OtherSettingsConfData oconf = new OtherSettingsConfData();
		// Only the polling interval is filled in; the object's other fields keep their defaults.
		Integer polling = PreferenceEdit.getInstance(this.context).getPollingInterval();
		oconf.setPollingInterval(polling);
		return oconf;
	}

	public void resetOtherSettings() {
		int defaultPolling = PreferenceEdit.getInstance(this.context).getDefaultPollingInterval();
		new AlarmManagerControl().adjustAlarmManagerInterval(context, defaultPolling);
		logger.info("Polling Interval reset to default: " + defaultPolling);
	}
}
