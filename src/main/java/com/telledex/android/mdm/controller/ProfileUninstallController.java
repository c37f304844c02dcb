/*
 * Removes what a management profile put on the device: app list rules, certificates, Exchange
 * accounts, APN, VPN and Wi-Fi entries, security policies, restrictions and other settings.
 * doRemoveProfileEntries runs the full sweep in a fixed order, and
 * checkAndRemoveBeforeInstallation reuses the per-type removers to clear a single earlier entry
 * before a new one of that type is installed. Each section reads stored entries through
 * PreferenceEdit and undoes them on the device, either directly, through the ELM branch, or by
 * queueing messages to the extension communication handler. Stored entries are deleted once the
 * device-side step succeeds. Failures are collected in the shared results list.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telledex.android.mdm.activities.SecurityPasswordNotNeededInfoDialogActivity;
import com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands;
import com.telledex.android.mdm.controller.constants.DeviceManufacturer;
import com.telledex.android.mdm.controller.helper.APNControllerHelper;
import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.htc.HtcDeviceControl;
import com.telledex.android.mdm.controller.manufacturer.htc.HtcResultReceiver;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IDeviceControl;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.receiver.specialpurposereceiver.WifiActivationReceiver;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepEmailConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.SoundEx;
import com.telledex.android.mdm.util.StackTraceUtility;
import com.telledex.android.mdm.util.enums.ELMActivationResult;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.security.SSSecuritySpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;

import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IAcceptReceiverResultContainers so the result receiver built during Exchange removal
 * can hand back its outcome through setReceiverResultContainer.
 */
public class ProfileUninstallController implements IAcceptReceiverResultContainers {

	/**
	 * Two keys for one profile. Most sweep lookups try profileId first and use profileIdentifier
	 * only when that finds nothing.
	 */
	private final String profileId;
	private final String profileIdentifier;
	private final Context context;
	/**
	 * Every remover adds one AndroidJobstepResult per failure here. Nothing in this class clears
	 * it, so results added by checkAndRemoveBeforeInstallation are still present in the list
	 * doRemoveProfileEntries returns.
	 */
	private ArrayList<AndroidJobstepResult> results;

	/**
	 * Public static monitor handed to WifiActivationReceiver. The Wi-Fi remover waits on it after
	 * switching the radio on.
	 */
	public static final Object lockObject = new Object();

	/**
	 * Starts as a fresh container, so it is never null before a receiver reports. Exchange removal
	 * reads it right after each barrier wait.
	 */
	private ReceiverResultContainer result = new ReceiverResultContainer();
	private Logger logger = LoggerFactory.getLogger(ProfileUninstallController.class);

	public ProfileUninstallController(final Context context, String profileEntryID, String profileIdentifier) {
		this.context = context;
		this.profileId = profileEntryID;
		this.profileIdentifier = profileIdentifier;
		this.results = new ArrayList<AndroidJobstepResult>();
	}
	
	/**
	 * Checks for the type of the jobstep configuration and removes the configuration if necessary
	 * @param configuration for the check
	 */
	public void checkAndRemoveBeforeInstallation(JobstepConfiguration configuration)
	{
		// A null type removes nothing. Matching is exact and case-sensitive, and any type other
		// than these four strings falls through without action.
		if(configuration.getJobStepType() != null)
		{
			if(configuration.getJobStepType().equals("JobstepAPNConfiguration"))
			{
				// removeAll is false, so only the entry stored under this configuration's
				// profileEntryId is looked up and removed.
				this.doUninstallAPNEntries(configuration.getProfileEntryId(), configuration.getProfileIdentifier(), false);
			}
			if(configuration.getJobStepType().equals("Wifi"))
			{
				this.doUninstallWifiEntries(configuration.getProfileEntryId(), configuration.getProfileIdentifier(), false);
			}
			if(configuration.getJobStepType().equals("VPN"))
			{
				this.doUninstallVPNEntries(configuration.getProfileEntryId(), configuration.getProfileIdentifier(), false);
			}
			if(configuration.getJobStepType().equals("Email"))
			{
				// The cast holds only for the Email type. The remover needs the incoming
				// configuration to compare email addresses with the stored account.
				this.doUninstallExchangeEntries(configuration.getProfileEntryId(), configuration.getProfileIdentifier(), false, (JobstepEmailConfiguration)configuration);
			}
		}

	}

	/**
	 * Returns the shared results list. An empty list means no section reported a failure; work
	 * queued to the extension is not reflected in it.
	 */
	public ArrayList<AndroidJobstepResult> doRemoveProfileEntries() {
		// Aborts only when both keys are null or empty. For example, profileId "" with
		// profileIdentifier null adds ErrorUninstallingProfile and returns. A single usable key
		// lets the sweep continue.
		if ((profileId == null || profileId.equals("")) && (profileIdentifier == null || profileIdentifier.equals(""))) {
			logger.info("No profile id available. Aborting profile uninstallation...");
			results.add(new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile, ""));
			return results;
		}

		// ################## AppMgmtListController ##################

		ArrayList<String> appIds = PreferenceEdit.getInstance(context).getAppMgmtListEntries(profileIdentifier);
		// A null or empty list skips the app list step, and the sweep continues with certificates.
		if (appIds == null || appIds.isEmpty()) {
			// nothing to do here
		} else if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
			ELMActivationResult result = HelperUtils.activateELMifNecessary(context, true);
			AndroidJobstepResult jobStepResult = HelperUtils.getAndroidJobstepResultFromELMactStatus(context, null,
					result);
			// A non-null result from ELM activation is a failure. It ends the whole uninstall
			// here, before any certificates, accounts or policies are touched.
			if (jobStepResult != null) {
				results.add(jobStepResult);
				return results;
			}
			// All lists are reset at once, then each stored app entry is deleted by its own id.
			new AppMgmtListControllerELM(context).resetAll();
			for (String appid : appIds) {
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry, appid);
			}
		} else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
			SamsungCommunicationHandler comHandler = SamsungCommunicationHandler.getInstance(context);
			// The extension does the reset asynchronously, so no stored entries are deleted on
			// this path.
			comHandler.addMessage(CommunicationCode.RemoveAppMgmtListConfig, profileIdentifier);
		} else {
			AndroidJobstepResult jobStepResult = new PolicyController(context).resetAppMgmtListRestrictions();
			// A non-null result is a failure, and the stored entry and blacklist are kept. On
			// success, both the profile entry and every native blacklisted identifier are deleted.
			if (jobStepResult != null) {
				results.add(jobStepResult);
			} else {
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry, profileIdentifier);
				PreferenceEdit.getInstance(context).deleteAllNativeBlacklistedAppIdentifiers();
			}
		}

		// ################## Certificates ##################

		doUninstallCertificate();
		
		// ################## Exchange ##################
		doUninstallExchangeEntries(null, profileIdentifier, true, null);

		// ################## APN ##################
		doUninstallAPNEntries(null, profileIdentifier, true);

		// ################## VPN ##################
		doUninstallVPNEntries(null, profileIdentifier, true);

		// ################## Wifi ##################
		doUninstallWifiEntries(null, profileIdentifier, true);

		// ################## Security ##################
		boolean hasSecurityEntrysUsingProfileEntryID = PreferenceEdit.getInstance(context).checkHasEntry(profileId,
				"Security");
		// Security, restrictions and other settings share one lookup rule: profileId first, then
		// profileIdentifier only if that finds nothing and is non-null. For example, no Security
		// entry under profileId but one under profileIdentifier sets this true, and the deletion
		// below uses profileIdentifier.
		boolean hasOneSsecurityProfileEntryBasedOnToken = false;
		if (!hasSecurityEntrysUsingProfileEntryID && profileIdentifier != null) {
			hasOneSsecurityProfileEntryBasedOnToken = PreferenceEdit.getInstance(context).checkHasEntry(profileIdentifier,
					"Security");
		} else {
			// Copies the first result. It is true when profileId matched and false when
			// profileIdentifier is null.
			hasOneSsecurityProfileEntryBasedOnToken = hasSecurityEntrysUsingProfileEntryID;
		}

		// if the package has at least one security entry
		if (hasOneSsecurityProfileEntryBasedOnToken) {

			// Set only in the extension branch, where the stored entries stay and no dialog is
			// shown because the reset happens later through the queue.
			boolean flagSamsung = false;
			if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
				AndroidJobstepResult jobStepResult = HelperUtils
						.activateELMifNecessaryReturnAndroidJobStepResult(context);
				// Activation failure returns at once, so restrictions and other settings are left
				// untouched.
				if (jobStepResult != null) {
					results.add(jobStepResult);
					logger.error("Failed to activate ELM");
					return results;
				}
				SSSecuritySpecificConfiguration sConfig = new SSSecuritySpecificConfiguration();
				// Applying a configuration that only marks the password as admin-set acts as the
				// reset. An exception is logged and produces no result entry.
				sConfig.setPasswordSetByAdmin(true);
				SamsungSecurityController controller = new SamsungSecurityController();
				try {
					controller.setDeviceSecurityConfiguration(context, sConfig);
					logger.info("Successfully reset present restrictions");
				} catch (Exception ex) {
					logger.error("set security Configuration failed:" + ex.toString());
				}
			} else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
				flagSamsung = true;
				SamsungCommunicationHandler comHandler = SamsungCommunicationHandler.getInstance(context);
				SSSecuritySpecificConfiguration sConfig = new SSSecuritySpecificConfiguration();
				sConfig.setPasswordSetByAdmin(true);
				comHandler.addMessage(CommunicationCode.SetSecurityConfiguration, sConfig);
			}

			// reset all android security settings
			PolicyController controller = new PolicyController(context);
			// If the generic reset throws, the uninstall stops with ErrorUninstallingProfile
			// carrying the exception message, or "" when the message is null. The Android-specific
			// policies are then not reset either.
			try {
				controller.resetGenericSecuritySettings();
			} catch (Exception e1) {
				logger.error(
						"A general exception occurred while resetting the generic security settings. Exception follows...");
				logger.error(HelperUtils.getStackTraceAsString(e1));
				String exceptionMessage = e1.getMessage();
				results.add(new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile,
						exceptionMessage == null ? "" : exceptionMessage));
				return results;
			}
			controller.resetAndroidSpecificPolicies();

			// The stored Security entries are deleted under whichever key found them, then the
			// user is shown the password dialog.
			if (!flagSamsung) {
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries,
						new String[] { hasSecurityEntrysUsingProfileEntryID ? profileId : profileIdentifier, "Security" });
				showPasswordNotNeededDialog();
			}
		}

		// ################## Restrictions ##################
		boolean hasRestrictionsProfileEntryUsingID = PreferenceEdit.getInstance(context).checkHasEntry(profileId,
				"Restrictions");
		boolean hasRestrictionsProfileEntryUsingToken = false;
		if (!hasRestrictionsProfileEntryUsingID && profileIdentifier != null) {
			hasRestrictionsProfileEntryUsingToken = PreferenceEdit.getInstance(context).checkHasEntry(profileIdentifier,
					"Restrictions");
		} else {
			hasRestrictionsProfileEntryUsingToken = hasRestrictionsProfileEntryUsingID;
		}

		// if the package has at least one restrictionEntry
		if (hasRestrictionsProfileEntryUsingToken) {

			boolean isSamsung = false;
			if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
				HelperUtils.resetKnoxExtensionRestriction(context);
				HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
				SamsungRestrictionsController controller = new SamsungRestrictionsController();
				try {
					// Only a true return deletes the stored entries at this point. A false return
					// or an exception is logged without adding a result.
					if (controller.resetDeviceRestrictions(context)) {
						logger.info("##SamsgELM## Finished samsung restriction reset.");
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries,
								new String[] { hasRestrictionsProfileEntryUsingID ? profileId : profileIdentifier, "Restrictions" });
					} else {
						logger.error("##SamsgELM## Failed samsung restriction reset.");
					}
				} catch (Exception e1) {
					logger.error(e1.toString());
				}
			} else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
				isSamsung = true;

				SamsungCommunicationHandler comHandler = SamsungCommunicationHandler.getInstance(context);
				comHandler.addMessage(CommunicationCode.ResetRestrictions, null);
			}

			PolicyController controller = new PolicyController(context);
			controller.resetAndroidSpecificRestrictions();

			// Only the extension branch keeps the stored entries. In every other case, including
			// the ELM branch, the Restrictions entries are deleted here under the key that found
			// them.
			if (!isSamsung) {
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries,
						new String[] { hasRestrictionsProfileEntryUsingID ? profileId : profileIdentifier, "Restrictions" });
			}
		}

		// ################## others ##################
		boolean hasOtherSettingsUsingID = PreferenceEdit.getInstance(context).checkHasEntry(profileId,
				"OtherSettings");
		boolean hasOtherSettingsUsingToken = false;
		if (!hasOtherSettingsUsingID && profileIdentifier != null) {
			hasOtherSettingsUsingToken = PreferenceEdit.getInstance(context).checkHasEntry(profileIdentifier,
					"OtherSettings");
		} else {
			hasOtherSettingsUsingToken = hasOtherSettingsUsingID;
		}

		// if the package has at least one other settings entry
		if (hasOtherSettingsUsingToken) {
			// There is no device-specific branch here. The stored entries are deleted right after
			// the reset, with no result checked.
			OtherSettingsController othersSettingsController = new OtherSettingsController(context);
			othersSettingsController.resetOtherSettings();

			PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntries,
					new String[] { hasOtherSettingsUsingID ? profileId : profileIdentifier, "OtherSettings" });
		}

		return results;
	}

	@Override
	public void setReceiverResultContainer(ReceiverResultContainer result) {
		this.result = result;
	}

	public void showPasswordNotNeededDialog() {
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that may not be
		// an Activity.
		final Intent showActivityIntent = new Intent(context, SecurityPasswordNotNeededInfoDialogActivity.class);
		showActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(showActivityIntent);
	}

	/**
	 * The barrier has two parties, this thread and the receiver. await has no timeout, so the
	 * thread blocks until the receiver also reaches the barrier. On interruption or a broken
	 * barrier the error is only logged, and the caller reads this.result anyway.
	 */
	private void stopUntilBarrierIsReached(CyclicBarrier barrier) {
		try {
			logger.info("Thread will sleep right now until the htc exchange accounts will be removed");
			barrier.await();
			logger.info("Thread continued work");
		} catch (InterruptedException e) {
			logger.error("Barrier was interrupted, exception details follow...");
			logger.error(StackTraceUtility.getStackTraceAsString(e));
		} catch (BrokenBarrierException e) {
			logger.error("Barrier broken exception. Details follow... ");
			logger.error(StackTraceUtility.getStackTraceAsString(e));
		}
	}
	
	/**
	 * @apiNote uninstalls the certificates from the device
	 */
	private void doUninstallCertificate()
	{
		// The certificate key prefers profileIdentifier and falls back to profileId, which is the
		// reverse of the section lookups. Any activation outcome other than OK skips removal
		// without adding a result.
		if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
			ELMActivationResult result = HelperUtils.activateELMifNecessary(context, true);

			if (result == ELMActivationResult.OK) {
				SamsungCertificateController sccontroller = new SamsungCertificateController();
				// Stored certificates are deleted only when the device reports the deletion as
				// done.
				if (sccontroller.deleteCertificates(context,
						profileIdentifier != null ? profileIdentifier : profileId)) {
					PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteCertificates,
							profileIdentifier != null ? profileIdentifier : profileId);
				}
			}

		} else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
			SamsungCommunicationHandler samsungCommunicationHandler = SamsungCommunicationHandler
					.getInstance(context);
			// The extension deletes asynchronously, so stored certificates stay. Devices matching
			// neither branch have nothing removed.
			samsungCommunicationHandler.addMessage(CommunicationCode.DeleteCertificates,
					profileIdentifier != null ? profileIdentifier : profileId);
		}
	}
	
	/**
	 * Uninstalls APN entries from android device.
	 * @param profileEntryId of the profile entry to remove
	 * @param identifier of the profile entry to remove
	 * @param removeAll determns if all previous APN entries should be removed
	 * 
	 * @apiNote The profile entry id isn't needed if removeAll is TRUE
	 */
	private void doUninstallAPNEntries(String profileEntryId, String identifier, boolean removeAll)
	{
		String previousId = null;
		// This local shadows the field, so the deletion below uses the entry id found for this
		// call rather than the controller's own profileId.
		String profileId = null;
		
		if(removeAll)
		{
			// In the full sweep, both the installed APN id and its profile entry id are found by
			// identifier alone.
			previousId = PreferenceEdit.getInstance(context).getIdOfInstalledApnEntry(identifier);
			profileId = PreferenceEdit.getInstance(context).getProfileEntryIdFromAPN(identifier);
		}
		else
		{
			previousId = PreferenceEdit.getInstance(context).getUninstallStringFromProfileEntryId(profileEntryId);
			profileId = profileEntryId;
		}
		
		// With nothing stored, or an empty id, there is nothing to delete and no result is added.
		if (previousId != null && !previousId.equals("")) {
			AndroidJobstepResult apnDeleteResult = new APNController(context, new APNControllerHelper(context))
					.deleteAPNConfig(previousId);

			// A non-null result is a failure. It is recorded, and the stored entry is kept.
			if (apnDeleteResult != null) {
				results.add(apnDeleteResult);
			} else {
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry, profileId);
			}
		}
	}
	
	/**
	 * Uninstalls WIFI entries from android device.
	 * @param profileEntryId of the profile entry to remove
	 * @param identifier of the profile entry to remove
	 * @param removeAll determns if all previous WIFI entries should be removed
	 * 
	 * @apiNote The profile entry id isn't needed if removeAll is TRUE
	 */
	private void doUninstallWifiEntries(String profileEntryId, String identifier, boolean removeAll)
	{
		ArrayList<GenericWifiConfiguration> wifiConfigs = new ArrayList<>();
		
		if(removeAll)
		{
			// In the full sweep, entries are read by the field profileId and fall back to the
			// field profileIdentifier when none are found. The list is used without a null check,
			// so the lookup is expected to return an empty list rather than null.
			wifiConfigs = PreferenceEdit.getInstance(context).getWifiProfileEntries(profileId);
			if (wifiConfigs.size() == 0 && identifier != null) {
				wifiConfigs = PreferenceEdit.getInstance(context).getWifiProfileEntries(profileIdentifier);
			}
		}
		else
		{
			// The single-entry lookup returns one configuration or null, and null leaves the list
			// empty.
			GenericWifiConfiguration wifiConfig = (GenericWifiConfiguration)PreferenceEdit.getInstance(context).getProfileEntriesFromProfileEntryId(profileEntryId, "Wifi");
			
			if(wifiConfig != null)
			{
				wifiConfigs.add(wifiConfig);
			}
		}
		
		
		if (wifiConfigs != null && !wifiConfigs.isEmpty()) {

			// The radio is treated as enabled unless its state is DISABLING or DISABLED. Only in
			// those two states is it switched on and later switched back off.
			boolean wifiModuleCurrentlyEnabled = true;

			Context appContext = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			final int currentState = wifiManager.getWifiState();
			if (currentState == WifiManager.WIFI_STATE_DISABLING
					|| currentState == WifiManager.WIFI_STATE_DISABLED) {
				IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

				@SuppressWarnings("unused")
				WifiActivationReceiver receiver = new WifiActivationReceiver(context, filter, lockObject);

				try {
					// Enabling the radio and waiting happen under the same lock, so a notify from
					// the receiver cannot arrive between the two calls and be missed.
					synchronized (lockObject) {
						logger.info(
								"Wifi module is disabled. Activating wifi module in order to delete wifi configurations.");
						wifiModuleCurrentlyEnabled = false;
						wifiManager.setWifiEnabled(true);
						// The wait lasts at most 15000 ms, and removal goes ahead whether or not
						// the radio came up. Any exception here is ignored.
						lockObject.wait(15000);
					}
				} catch (Exception e) {
					// ignored
				}
			}

			WiFiController controller = new WiFiController(context);
			// Each network is removed by its quoted SSID. The stored entry is deleted without
			// checking the outcome of the device-side removal.
			for (GenericWifiConfiguration wifiEntry : wifiConfigs) {
				controller.deleteWifiConfiguration(wifiEntry.getWifiSettings().getSsidWithQuotes());
				PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry,
						wifiEntry.getProfileEntryId());
			}

			// This restores the earlier disabled state only if this method turned the radio on.
			if (wifiModuleCurrentlyEnabled == false) {
				logger.info("Restoring deactivated state of wifi module after removing wifi configurations.");
				wifiManager.setWifiEnabled(false);
			}

		}
	}
	
	/**
	 * Uninstalls VPN entries from android device.
	 * @param profileEntryId of the profile entry to remove
	 * @param identifier of the profile entry to remove
	 * @param removeAll determns if all previous VPN entries should be removed
	 * 
	 * @apiNote The profile entry id isn't needed if removeAll is TRUE
	 */
	private void doUninstallVPNEntries(String profileEntryId, String identifier, boolean removeAll)
	{
		ArrayList<GenericVpnConfiguration> vpnConfigs = new ArrayList<>();
		
		if(removeAll)
		{
			// Same lookup order as Wi-Fi: field profileId first, then field profileIdentifier when
			// the list is empty and identifier is non-null.
			vpnConfigs = PreferenceEdit.getInstance(context).getVpnProfileEntries(profileId);
			if (vpnConfigs.isEmpty() && identifier != null) {
				vpnConfigs = PreferenceEdit.getInstance(context).getVpnProfileEntries(profileIdentifier);
			}
		}
		else
		{
			GenericVpnConfiguration vpnConfig = (GenericVpnConfiguration)PreferenceEdit.getInstance(context).getProfileEntriesFromProfileEntryId(profileEntryId, "VPN");
			
			if(vpnConfig != null)
			{
				vpnConfigs.add(vpnConfig);
			}
		}
		
		
		if (vpnConfigs != null && !vpnConfigs.isEmpty()) {
			if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
				AndroidJobstepResult jobStepResult = HelperUtils
						.activateELMifNecessaryReturnAndroidJobStepResult(context);
				// Activation failure adds one result and returns without touching any entry.
				if (jobStepResult != null) {
					logger.error("ELMActivation failed ");
					results.add(jobStepResult);
					return;
				}
				SamsungVPNController controller = new SamsungVPNController();
				for (GenericVpnConfiguration vpnEntry : vpnConfigs) {
					try {
						// A false return or an exception adds one ErrorUninstallingProfile per
						// entry and keeps that stored entry. On success, only that entry is
						// deleted.
						if (!controller.removeVPNConfiguration(context, vpnEntry.getGenericVpnSettings())) {
							results.add(new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile,
									"Could not uninstall VPN entry."));
						} else {
							PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry,
									vpnEntry.getGenericVpnSettings().getProfileEntryId());
						}
					} catch (Exception e) {
						logger.error("Removing vpn settings failed: " + e.getMessage(), e);
						results.add(new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile,
								"Could not uninstall VPN entry."));
					}
				}
				// Returning here means an ELM device never also goes through the extension path.
				return;
			}

			if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
				SamsungCommunicationHandler comHandler = SamsungCommunicationHandler.getInstance(context);
				// Each VPN is queued separately, and stored entries stay because the extension
				// removes them later.
				for (GenericVpnConfiguration vpnEntry : vpnConfigs) {
					// send vpn settings to extension which will try to remove
					// the configuration
					comHandler.addMessage(CommunicationCode.RemoveVPN, vpnEntry.getGenericVpnSettings());
				}
				return;
			}

			// Add generic JobstepResult for any unsupported device
			results.add(new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile,
					"Could not uninstall VPN entry. Device manufacturer not supported or extension missing"));

		}
	}
	
	/**
	 * Uninstalls Exchange entries from android device.
	 * @param profileEntryId of the profile entry to remove
	 * @param identifier of the profile entry to remove
	 * @param removeAll determns if all previous Exchange entries should be removed
	 * 
	 * @apiNote The profile entry id isn't needed if removeAll is TRUE
	 */
	private void doUninstallExchangeEntries(String profileEntryId, String identifier, boolean removeAll, JobstepEmailConfiguration toUpdateConfiguration)
	{
		ArrayList<AndroidEmailConfiguration> emailConfigs = new ArrayList<>();
		
		if(removeAll)
		{
			emailConfigs = PreferenceEdit.getInstance(context).getEmailProfileEntries(profileId);
			if (emailConfigs.isEmpty() && identifier != null) {
				emailConfigs = PreferenceEdit.getInstance(context).getEmailProfileEntries(profileIdentifier);
			}
		}
		else 
		{
			// Despite its name, this variable holds the stored email configuration for the given
			// entry id.
			AndroidEmailConfiguration deviceRestrictions = (AndroidEmailConfiguration)PreferenceEdit.getInstance(context).getProfileEntriesFromProfileEntryId(profileEntryId, "Email");
			if(deviceRestrictions != null)
			{
				emailConfigs.add(deviceRestrictions);
			}
			//Does the account which is about to be installed has a previous account with the same profile ID
			//If so, then nothing needs to be uninstalled.
			if(!emailConfigs.isEmpty() && emailConfigs.get(0).getExchangeSetting().getExchangeEmailAddress().equals(toUpdateConfiguration.getAndroidEmailConfiguration().getExchangeSetting().getExchangeEmailAddress()))
			{
				// If the stored account has the same Exchange address as the incoming one, nothing
				// is removed. This path requires toUpdateConfiguration to be non-null; the full
				// sweep passes null but uses removeAll true, so it never reaches this comparison.
				return;
			}
		}

		if(emailConfigs != null && !emailConfigs.isEmpty())
		{
			// This manufacturer path is picked by comparing SoundEx.soundex of Build.MANUFACTURER
			// with the DeviceManufacturer constant. It returns before the ELM or extension checks.
			if (HelperUtils.equals(SoundEx.soundex(Build.MANUFACTURER), DeviceManufacturer.HTC)) {
				CyclicBarrier barrier = null;
				IDeviceControl deviceControl = null;
				IntentFilter intentFilter = null;

				// Two parties: this thread and the HtcResultReceiver built below.
				barrier = new CyclicBarrier(2);
				intentFilter = new IntentFilter();
				intentFilter.addAction("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS");

				try {
					// If device control cannot be created, UnsupportedOperation is recorded and no
					// account is processed.
					deviceControl = new HtcDeviceControl(context);
				} catch (Exception e) {
					AndroidJobstepResult jobStepResult = new AndroidJobstepResult(
							ErrorCode.UnsupportedOperation,
							"Could not remove Exchange account. Unsupported HTC device.");
					results.add(jobStepResult);
				}

				if (deviceControl != null) {
					HtcResultReceiver htcRecv = new HtcResultReceiver(barrier, this);
					// The receiver is registered once before the loop and unregistered after it,
					// so it is listening during every barrier wait.
					context.registerReceiver(htcRecv, intentFilter);
					for (AndroidEmailConfiguration exchangeEntry : emailConfigs) {

						// An account that is no longer on the device counts as already removed.
						// Only its stored entry is deleted, with no barrier wait.
						if (HelperUtils.checkWhetherEmailAccountExists(context,
								exchangeEntry.getExchangeSetting().getExchangeEmailAddress())) {
							deviceControl.removeEasAccount(exchangeEntry);
							stopUntilBarrierIsReached(barrier);

							// The decision uses the container most recently handed in through
							// setReceiverResultContainer, or the initial container if none was
							// handed in.
							if (this.result.isSuccess() == true) {
								// only if a profile entry is deleted ->
								// remove it
								PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry,
										exchangeEntry.getExchangeSetting().getProfileEntryId());
							} else {
								AndroidJobstepResult jobStepResult = new AndroidJobstepResult(
										ErrorCode.ExchangeAccountRemoveFailed, "");
								results.add(jobStepResult);
							}
						} else {
							PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry,
									exchangeEntry.getExchangeSetting().getProfileEntryId());
						}
					}

					context.unregisterReceiver(htcRecv);
				}
				
				return;
			}
	
			// Removal continues past a failed account. For example, with three accounts and one
			// failure, two stored entries are deleted and a single ExchangeAccountRemoveFailed
			// result is added.
			if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
				AndroidJobstepResult jobStepResult = HelperUtils
						.activateELMifNecessaryReturnAndroidJobStepResult(context);
				if (jobStepResult != null) {
					results.add(jobStepResult);
					return;
				}
				logger.info("ELM device. Trying to perform native exchange removal");
				boolean success = true;
				for (AndroidEmailConfiguration androidEmailConfig : emailConfigs) {
					if (new SamsungEmailController().removeExchangeAccount(context, androidEmailConfig) == true) {
						// only if a profile entry is deleted remove it
						PreferenceEdit.getInstance(context).setSetting(PrefenceCommands.DeleteProfileEntry,
								androidEmailConfig.getExchangeSetting().getProfileEntryId());
					} else {
						success = false;
					}
				}

				if (success == false) {
					jobStepResult = new AndroidJobstepResult(ErrorCode.ExchangeAccountRemoveFailed, "");
					results.add(jobStepResult);
				}
				return;
			}

			if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
				SamsungCommunicationHandler comHandler = SamsungCommunicationHandler.getInstance(context);
				for (AndroidEmailConfiguration emailConfEntry : emailConfigs) {
					// Each account is queued to the extension, and the stored entries stay.
					comHandler.addMessage(CommunicationCode.RemoveExchangeAccount, emailConfEntry);
				}
				return;
			}

			// add JobstepResult for any unsupported device
			AndroidJobstepResult jobStepResult = new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile,
					"Could not uninstall Exchange Account. Device manufacturer not supported or extension missing");
			// Reached only when no manufacturer or extension path applies. One result covers all
			// the accounts found.
			results.add(jobStepResult);
		}
	}

}
