/*
 * Applies, reads back and resets a fixed set of device restrictions through the enterprise device
 * manager's RestrictionPolicy and ApplicationPolicy. setDeviceRestrictions turns each "disabled"
 * flag of the received configuration into the inverted "allowed" argument of a setter.
 * resetDeviceRestrictions passes true to the same setters in the same order, and
 * getSafeSpecificRestrictionConfiguration reports the current state as text. Both writers also
 * record the Play Store and YouTube state in PreferenceEdit, so those stored flags follow the last
 * apply or reset. A failed setter does not stop the sequence; each failure adds a localized
 * message to a buffer that is logged once at the end.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.telledex.android.mdm.R;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SSRestrictionSpecificConfiguration;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("WrongConstant")
public class SamsungRestrictionsController {

	private static Logger logger = LoggerFactory.getLogger(SamsungSecurityController.class);

	/**
	 * Assign received settings to device.
	 *
	 * @param context
	 *            Application context.
	 * @param samsungRestrictionSettings
	 *            Restrictions to apply.
	 * @return true if application was successful, false otherwise.
	 */
	public boolean setDeviceRestrictions(Context context, SSRestrictionSpecificConfiguration samsungRestrictionSettings) throws Exception {
		// Collects one localized message per failed setter, separated by newlines, so that all
		// failures are logged together after every setter has been tried.
		StringBuffer strBuff = new StringBuffer();

		// Get the policy object
		EnterpriseDeviceManager edmMgr = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		// Obtaining the policies is not wrapped in a try, so a failure here leaves the method
		// through its declared throws Exception rather than as a false result.
		RestrictionPolicy restrictionPolicy = edmMgr.getRestrictionPolicy();
		ApplicationPolicy appPolicy = edmMgr.getApplicationPolicy();

		// Now call API's
		boolean retVal = restrictionPolicy.setTethering(!samsungRestrictionSettings.getTetheringDisabled());
		// retVal is seeded by the tethering result and after that is only ever cleared, so it ends
		// true just when every RestrictionPolicy setter returned true; e.g. tethering true but NFC
		// false still gives false.
		if (!retVal) {
			appendErrorString(strBuff, context.getString(R.string.setTetheringFailed));
		}
		// Each setter receives the negation of its disabled flag: getWifiDisabled() true becomes
		// setWiFiState(false), and the same inversion holds for every setter below.
		if (restrictionPolicy.setWiFiState(!samsungRestrictionSettings.getWifiDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setWiFiStateFailed));
			retVal = false;
		}

		if (restrictionPolicy.setUsbDebuggingEnabled(!samsungRestrictionSettings.getUSBDebuggingDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setUsbDebuggingEnabledFailed));
			retVal = false;
		}

		if (restrictionPolicy.setScreenCapture(!samsungRestrictionSettings.getScreenCaptureDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setScreenCaptureFailed));
			retVal = false;
		}

		if (restrictionPolicy.setMicrophoneState(!samsungRestrictionSettings.getMicrophoneDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setMicrophoneStateFailed));
			retVal = false;
		}

		if (restrictionPolicy.setEnableNFC(!samsungRestrictionSettings.getNFCDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setEnableNFCFailed));
			retVal = false;
		}

		if (restrictionPolicy.setClipboardEnabled(!samsungRestrictionSettings.getClipboardDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setClipboardEnabledFailed));
			retVal = false;
		}

		if (restrictionPolicy.allowBluetooth(!samsungRestrictionSettings.getBluetoothDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.allowBluetoothFailed));
			retVal = false;
		}

		if (restrictionPolicy.setBackup(!samsungRestrictionSettings.getBackupDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setBackupFailed));
			retVal = false;
		}

		if (restrictionPolicy.setAllowNonMarketApps(!samsungRestrictionSettings.getNonMarketAppInstallationDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.setAllowNonMarketAppsFailed));
			retVal = false;
		}

		if (restrictionPolicy.allowOTAUpgrade(!samsungRestrictionSettings.getOTAUpgradeDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.allowOTAUpgradeFailed));
			retVal = false;
		}

		if (restrictionPolicy.allowSettingsChanges(!samsungRestrictionSettings.getSettingsMenuDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.allowSettingsChangesFailed));
			retVal = false;
		}

		if (restrictionPolicy.setSdCardState(!samsungRestrictionSettings.issDCardDisabled()) == false) {
			appendErrorString(strBuff, context.getString(R.string.allowSDCardFailed));
			retVal = false;
		}

		// Play Store and YouTube are switched through ApplicationPolicy, and those results are not
		// inspected, so they never change retVal. The preference written next stores the disabled
		// flag, where true means restricted.
		if (samsungRestrictionSettings.getPlayStoreUsageDisabled()) {
			appPolicy.disableAndroidMarket();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetPlayStoreRestrictionState, true);
		} else {
			appPolicy.enableAndroidMarket();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetPlayStoreRestrictionState, false);
		}

		if (samsungRestrictionSettings.getYouTubeUsageDisabled()) {
			appPolicy.disableYouTube();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetYoutubeRestrictionState, true);
		} else {
			appPolicy.enableYouTube();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetYoutubeRestrictionState, false);
		}

		// On any failure the joined messages go to the error log and false is returned; settings
		// applied before the failure stay in place.
		if (!retVal) {
			logger.error("DEBUG: Restrictions could not be set");
			logger.error(strBuff.toString());

			return false;
		}
		System.out.println("DEBUG: Restrictions successfully set");
		
		return true;
	}
	
	/**
	 * Reads the current state of each restriction into a map keyed by a readable label, with the
	 * values "true" or "false". Returns null when either policy object cannot be obtained; the
	 * getters after that point are outside the try, so their exceptions reach the caller.
	 */
	public HashMap<String, String> getSafeSpecificRestrictionConfiguration(Context context) {
		// Get enterprise device manager:
		EnterpriseDeviceManager devManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

		HashMap<String, String> restrictionMap = new HashMap<>();

		RestrictionPolicy restrictionPolicy;
		ApplicationPolicy appPolicy;
		try {
			restrictionPolicy = devManager.getRestrictionPolicy();
			appPolicy = devManager.getApplicationPolicy();
		} catch (Exception ex) {
			return null;
		}
		restrictionMap.put("Knox: Is Tethering Allowed", restrictionPolicy.isTetheringEnabled() + "");
		restrictionMap.put("Knox: Is WiFi Allowed", restrictionPolicy.isWiFiEnabled(false) + "");
		restrictionMap.put("Knox: Is USB Debugging Allowed", restrictionPolicy.isUsbDebuggingEnabled() + "");
		restrictionMap.put("Knox: Is Screen Capturing Allowed", restrictionPolicy.isScreenCaptureEnabled(false) + "" );
		restrictionMap.put("Knox: Is USB Debugging Allowed", restrictionPolicy.isUsbDebuggingEnabled() + "" );
		restrictionMap.put("Knox: Is Microphone Usage Allowed", restrictionPolicy.isMicrophoneEnabled(false) + "" );
		restrictionMap.put("Knox: Is NFC Usage Allowed", restrictionPolicy.isNFCEnabled() + "" );
		restrictionMap.put("Knox: Is Clipboard Usage Allowed", restrictionPolicy.isClipboardAllowed(false) + "" );
		restrictionMap.put("Knox: Is Bluetooth Allowed", restrictionPolicy.isBluetoothEnabled(false) + "" );
		restrictionMap.put("Knox: Is Backup Allowed", restrictionPolicy.isBackupAllowed(false) + "");
		restrictionMap.put("Knox: Are Non Market Apps Allowed", restrictionPolicy.isNonMarketAppAllowed() + "");
		restrictionMap.put("Knox: Is OTA Upgrade Allowed", restrictionPolicy.isOTAUpgradeAllowed() + "");
		restrictionMap.put("Knox: Is Entering Settings Allowed", restrictionPolicy.isSettingsChangesAllowed(false) + "");
		restrictionMap.put("Knox: Is SD card allowed", restrictionPolicy.isSdCardEnabled() + "");
		// These two entries query by package name, so they reflect the application's enabled state
		// as ApplicationPolicy reports it rather than a RestrictionPolicy setting.
		restrictionMap.put("Knox: Is YouTube app allowed", appPolicy.getApplicationStateEnabled("com.google.android.youtube") + "");
		restrictionMap.put("Knox: Is Play Store app allowed", appPolicy.getApplicationStateEnabled("com.android.vending") + "");

		return restrictionMap;
	}

	/**
	 * Helper function to append an error string to a StringBuffer, adding a
	 * newline if the StringBuffer is not empty.
	 *
	 * @param strBuff    StringBuffer where error message should be appended to.
	 * @param errorString Error string to append to StringBuffer.
	 */
	private void appendErrorString(StringBuffer strBuff, String errorString) {
		// The separator is written only between entries, so messages A and B produce "A\nB" with
		// no leading or trailing newline.
		if (strBuff.length() != 0) {
			strBuff.append("\n");
		}
		strBuff.append(errorString);
	}

	/**
	 * Resets applied restrictions to it's default value (allow).
	 *
	 * @param context Application context.
	 * @return true if operation was successful, false otherwise.
	 */
	public boolean resetDeviceRestrictions(Context context) {
		// Here any exception, including one from obtaining the manager or a policy, is caught,
		// logged and turned into false.
		try {
			StringBuffer strBuff = new StringBuffer();

			boolean result;
			// failed becomes true on the first setter that returns false and stays true; result is
			// overwritten by each call and only checked right after it.
			boolean failed = false;

			// Get the policy object
			EnterpriseDeviceManager edmMgr = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			RestrictionPolicy restrictionPolicy = edmMgr.getRestrictionPolicy();
			ApplicationPolicy appPolicy = edmMgr.getApplicationPolicy();

			// Now call API's
			result = restrictionPolicy.setTethering(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setTetheringFailed));
				failed = true;
			}

			result = restrictionPolicy.setWiFiState(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setWiFiStateFailed));
				failed = true;
			}

			result = restrictionPolicy.setUsbDebuggingEnabled(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setUsbDebuggingEnabledFailed));
				failed = true;
			}

			result = restrictionPolicy.setScreenCapture(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setScreenCaptureFailed));
				failed = true;
			}

			result = restrictionPolicy.setMicrophoneState(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setMicrophoneStateFailed));
				failed = true;
			}

			result = restrictionPolicy.setEnableNFC(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setEnableNFCFailed));
				failed = true;
			}

			result = restrictionPolicy.setClipboardEnabled(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setClipboardEnabledFailed));
				failed = true;
			}

			result = restrictionPolicy.allowBluetooth(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.allowBluetoothFailed));
				failed = true;
			}

			result = restrictionPolicy.setBackup(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setBackupFailed));
				failed = true;
			}

			result = restrictionPolicy.setAllowNonMarketApps(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.setAllowNonMarketAppsFailed));
				failed = true;
			}

			result = restrictionPolicy.allowOTAUpgrade(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.allowOTAUpgradeFailed));
				failed = true;
			}

			result = restrictionPolicy.allowSettingsChanges(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.allowSettingsChangesFailed));
				failed = true;
			}

			result = restrictionPolicy.setSdCardState(true);
			if (!result) {
				appendErrorString(strBuff, context.getString(R.string.allowSDCardFailed));
				failed = true;
			}

			// The app toggles run even when earlier setters failed, and both stored flags are set
			// to false, meaning unrestricted, to match.
			appPolicy.enableAndroidMarket();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetPlayStoreRestrictionState, false);

			appPolicy.enableYouTube();
			PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetYoutubeRestrictionState, false);

			// Messages from all failed setters are logged together before false is returned.
			if (failed) {
				logger.error("Restrictions could not be reset");
				logger.error(strBuff.toString());
				return false;
			}
			logger.info("Restrictions successfully reset");
		} catch (Exception e) {
			logger.error("Error while resetting Samsung KNOX restrictions", e);
			return false;
		}

		return true;
	}
}
