/*
 * Runs inventory job steps on the device and reports each outcome through MessageQueueController.
 * processInventory first settles whether Samsung ELM can be used, then branches on the job step
 * type. Software inventory goes to SoftwareInventoryController, sometimes with an app management
 * list. Hardware inventory combines base hardware data, policy settings, Samsung-specific data,
 * other settings and Wi-Fi configurations, then starts a background mini-inventory transfer. Each
 * path of processInventory ends in handleResult. Wi-Fi collection can switch Wi-Fi on for a short
 * time and waits on the static lockObject, which it shares with a WifiActivationReceiver.
 */
package com.telledex.android.mdm.rest.parsedobjs.maincontroller;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.AppMgmtListControllerELM;
import com.telledex.android.mdm.controller.HardwareInventoryController;
import com.telledex.android.mdm.controller.OtherSettingsController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.SamsungAppRestrictionController;
import com.telledex.android.mdm.controller.SamsungCertificateController;
import com.telledex.android.mdm.controller.SamsungRestrictionsController;
import com.telledex.android.mdm.controller.SamsungSecurityController;
import com.telledex.android.mdm.controller.SoftwareInventoryController;
import com.telledex.android.mdm.controller.WiFiController;
import com.telledex.android.mdm.controller.constants.DeviceManufacturer;
import com.telledex.android.mdm.controller.controllerutility.OtherSettingsUtility;
import com.telledex.android.mdm.controller.controllerutility.PolicyUtility;
import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungResult;
import com.telledex.android.mdm.exceptions.AdminNotActiveException;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.receiver.specialpurposereceiver.WifiActivationReceiver;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepHardwareInventory;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepInventory;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepSoftwareInventory;
import com.telledex.android.mdm.results.AndroidHardwareInventory;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.AndroidSoftwareInventory;
import com.telledex.android.mdm.results.ExecutionResult;
import com.telledex.android.mdm.results.WifiConfigurationInventory;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.SoundEx;
import com.telledex.android.mdm.util.enums.ELMActivationResult;
import com.telledex.android.mdm.xmlparser.configurations.OtherSettingsConfData;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;
import com.telledex.android.sharedlib.SamsungSafeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvProcessor implements IAcceptReceiverResultContainers {

    private static Logger logger = LoggerFactory.getLogger(InvProcessor.class);
    private final Context context;
    /**
     * Holds the list from the most recent getAllWifiConfigurations call and is overwritten on each
     * call; it is also what that method returns.
     */
    private ArrayList<WifiConfigurationInventory> wifiConfigurationInventories;
    /**
     * Static, so every InvProcessor instance and each WifiActivationReceiver created here share
     * one monitor for the Wi-Fi enable wait.
     */
    public static final Object lockObject = new Object();

    public InvProcessor(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the reported result is a hardware or software inventory; any error
     * result makes it false.
     */
    public boolean processInventory( JobstepInventory invConfig, String transactionID ) {
        ExecutionResult jobRes;

        boolean samsungELMactive = false;

        // check if we are on a samsung knox device (with ELM)
        if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {

            ELMActivationResult elmActResult = HelperUtils.activateELMifNecessary(context, false);
            // When the BMS version is reported as probably too old, the ELM status check is
            // skipped and samsungELMactive stays false, so inventory continues without ELM-based
            // app lists.
            if (elmActResult != ELMActivationResult.BMS_VERSION_PROBABLY_TOO_OLD) {
                AndroidJobstepResult elmResult = HelperUtils.getAndroidJobstepResultFromELMactStatus(context, null, elmActResult);
                // A null result from getAndroidJobstepResultFromELMactStatus means the activation
                // status is acceptable; any non-null result is sent as the job step's failure.
                if (elmResult != null) { // something is wrong with ELM, so stop processing
                    logger.error("ELM activation failed: " + elmActResult);
                    return handleResult(elmResult, transactionID, invConfig.JobStepId);
                }
                samsungELMactive = true;
            }
        }

        if ( invConfig instanceof JobstepSoftwareInventory) {
            AndroidSoftwareInventory softInvRes = getAndroidSoftwareInventoryInternal(samsungELMactive);
            jobRes = softInvRes;

            if (softInvRes != null) {
                logger.info("Softwareinventory successfully finished.");
            } else {
                // Replaces a null inventory with an error result so that handleResult reports
                // failure under ErrorCode.SoftwareInventory.
                jobRes = new AndroidJobstepResult(ErrorCode.SoftwareInventory, "");
                logger.warn("An error occurred while executing of softwareinventory... unable to finish softwareinventory process");
            }
        } else if ( invConfig instanceof JobstepHardwareInventory) {
            logger.info("Processing hardware inventory...");

            HardwareInventoryController hardInvController = new HardwareInventoryController(context);
            AndroidHardwareInventory hardInvRes = hardInvController.processHardwareInventory((JobstepHardwareInventory) invConfig);
            jobRes = hardInvRes;

            // Policy configurations are set before the Samsung maps are merged, so for any shared
            // key the Samsung value replaced by putAll is the one kept.
            hardInvRes.setSecurityConfiguration(PolicyUtility.getSecurityConfiguration(context));
            hardInvRes.setRestrictionConfiguration(PolicyUtility.getRestrictionConfiguration(context));

            // Build.MANUFACTURER is reduced with SoundEx.soundex before being compared with
            // DeviceManufacturer.Samsung, so the match depends on that phonetic code and not on
            // exact spelling.
            boolean equalsSafe = HelperUtils.equals(SoundEx.soundex(Build.MANUFACTURER), DeviceManufacturer.Samsung);
            //check if this is a samsung device and get the gsc/grc
            if (equalsSafe) {
                SamsungResult sciRes = getSafeInventory();
                // A failed Samsung fetch stops the whole hardware inventory with
                // ErrorCode.HardwareInventory, and none of the hardware data gathered so far is
                // sent.
                if (!sciRes.getSuccess()) {
                    return handleResult(new AndroidJobstepResult(ErrorCode.HardwareInventory, sciRes.getErrorMessage()),
                            transactionID, invConfig.JobStepId);
                }
                // Samsung data is merged only when all three inventories are present; if any one
                // is null, none of them is added.
                if (sciRes.getSafeRestrictionInventory() != null &&
                        sciRes.getSafeSecurityInventory() != null &&
                        sciRes.getSafeCertificateInventory() != null) {
                    hardInvRes.getGsc().putAll(sciRes.getSafeSecurityInventory()); // might override security configs
                    hardInvRes.getGrc().putAll(sciRes.getSafeRestrictionInventory()); // might override restriction configs
                    hardInvRes.certificates.addAll(sciRes.getSafeCertificateInventory());

                    if (sciRes.getAppMgmtListInventoryResult() != null) {
                        // With ELM active, the app management list comes from
                        // AppMgmtListControllerELM below instead of the Samsung result.
                        if (!samsungELMactive) {
                            hardInvRes.setAppMgmtListEntries(sciRes.getAppMgmtListInventoryResult().getAsHashmap());
                        }
                    }
                }
            }
            if (samsungELMactive) {
                AppMgmtListControllerELM appMgmtListController = new AppMgmtListControllerELM(context);
                AppMgmtListInventoryResult appMgmtListInventoryResult = appMgmtListController.performInventory();
                if (appMgmtListInventoryResult != null) {
                    hardInvRes.setAppMgmtListEntries(appMgmtListInventoryResult.getAsHashmap());
                }
            }

            // getOtherConfigurations returns null when device admin is not active, and that null
            // is passed to the wrapper unchanged.
            hardInvRes.oscd = OtherSettingsUtility.wrapToAndroidOtherSettingsConfiguration(getOtherConfigurations());

            // May be null if Wi-Fi had to be switched on and an exception occurred during
            // collection.
            hardInvRes.configuredWifis = getAllWifiConfigurations();

            logger.info("Hardware inventory successfully finished...");

            // The mini inventory transfer runs on its own thread, so processInventory does not
            // wait for it; it is started before handleResult sends the full result.
            new Thread() {

                @Override
                public void run() {
                    DataTransferController dt = new DataTransferController(context);
                    dt.transferMiniInventory();
                }

            }.start();
        } else {
            logger.warn("An unknown task was encountered while executing inventory process!");
            jobRes = new AndroidJobstepResult(ErrorCode.UnknownTask, "");
        }

        return handleResult(jobRes, transactionID, invConfig.JobStepId);
    }

    /**
     * Runs a software inventory where there is no jobContext or transferID.
     */
    public AndroidSoftwareInventory processInventoryWithoutJobContext() {
        logger.info("processInventoryWithoutJobContext() called");

        // Uses the stored ELM activation status as it is and makes no activation attempt, unlike
        // processInventory.
        PreferenceEdit preferences = PreferenceEdit.getInstance(context);
        if (preferences.getELMactivationStatus()) {
            return getAndroidSoftwareInventoryInternal(true);
        } else {
            return getAndroidSoftwareInventoryInternal(false);
        }
    }

    /**
     * Passes an ELM app management inventory only when ELM is active and the Samsung SDK version
     * is newer than 4.1; otherwise the software inventory runs with null.
     */
    private AndroidSoftwareInventory getAndroidSoftwareInventoryInternal(boolean samsungELMactive) {
        logger.info("Processing softwareinventory...");
        SoftwareInventoryController softInv = new SoftwareInventoryController(context);
        if (samsungELMactive && checkAppMgmtListNecessary()) {
            AppMgmtListControllerELM appMgmtListController = new AppMgmtListControllerELM(context);
            return softInv.performSoftwareInventory(appMgmtListController.performInventory());
        } else {
            return softInv.performSoftwareInventory(null);
        }
    }

    /**
     * Receiver result containers are not used by this processor.
     */
    @Override
    public void setReceiverResultContainer(ReceiverResultContainer receiverResultContainer) {
        //do nothing
    }

    /**
     * Success depends only on the runtime type of res; the result is handed to the message queue
     * in both cases, with the same flag that is returned.
     */
    public boolean handleResult( Serializable res, String transactionId, String jobStepID ) {
        boolean success;

        if ((res instanceof AndroidHardwareInventory) || (res instanceof AndroidSoftwareInventory)) {
            success = true;
        } else {
            success = false;
        }

        MessageQueueController.getInstance(context).transferMessages(transactionId, success, jobStepID, res);

        return success;
    }

    /**
     * Has three outcomes: an ELM-capable device gathers the data directly, a device with the
     * Samsung extension fetches it through SamsungCommunicationHandler, and any other device gets
     * the default-constructed result unchanged.
     */
    private SamsungResult getSafeInventory() {
        SamsungResult mExtensionResult = new SamsungResult();
        if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
            ELMActivationResult elmRes = HelperUtils.activateELMifNecessary(context, true);
            // Here activation is requested with true, and any status other than OK marks the
            // result failed with the localized license error message.
            if (ELMActivationResult.OK == elmRes) {//ELM is active here
                mExtensionResult.setSafeSecurityInventory(new SamsungSecurityController().getSafeSpecificSecurityConfiguration(context));
                mExtensionResult.setSafeRestrictionInventory(new SamsungRestrictionsController().getSafeSpecificRestrictionConfiguration(context));
                mExtensionResult.setSafeCertificateInventory(SamsungCertificateController.getInstalledCertificates(context));
                mExtensionResult.setAppMgmtListInventoryResult(new SamsungAppRestrictionController(context).performInventory());
            } else {
                logger.error("");
                mExtensionResult.setFailed();
                mExtensionResult.addErrorMessage(context.getString(R.string.error_ELMLicenseActivationFailed));
                return mExtensionResult;
            }
        } else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
            logger.info("##SamsgExt## Beginning with samsung inventory fetch.");
            SamsungCommunicationHandler commHandler = SamsungCommunicationHandler.getInstance(context);
            // Queues one GetHardwareInventory message; the result from startSendingMessages
            // replaces the local result entirely.
            commHandler.addMessage(CommunicationCode.GetHardwareInventory, null);
            mExtensionResult = commHandler.startSendingMessages(null);
            logger.info("##SamsgExt## Finished samsung inventory fetch.");
        }
        return mExtensionResult;
    }

    private boolean checkAppMgmtListNecessary() {
        // The version is read from preferences first; SamsungSafeUtils is asked only when that
        // value is null, and then a null or empty answer returns false.
        String currentEnterpriseSdkVersion = PreferenceEdit.getInstance(context).getSamsungSafeVersion();
        if (currentEnterpriseSdkVersion == null) {
            logger.error("currentEnterpriseSdkVersion unexpectedly null");
            currentEnterpriseSdkVersion = SamsungSafeUtils.getSamsungSafeVersion(context);
            if (currentEnterpriseSdkVersion == null || currentEnterpriseSdkVersion.equals("")) {
                logger.error("currentEnterpriseSdkVersion null after alternative try, should never happen!");
                return false;
            }
        }
        // Enum valueOf throws IllegalArgumentException for a string that is not exactly one of the
        // constant names.
        EnterpriseDeviceManager.EnterpriseSdkVersion safeVersion = EnterpriseDeviceManager.EnterpriseSdkVersion.valueOf(currentEnterpriseSdkVersion);

        // Versions 2 through 4.1 return false, so ENTERPRISE_SDK_VERSION_4_1 gives false, while
        // any other constant gives true and the ELM app list is gathered.
        switch (safeVersion) {
            case ENTERPRISE_SDK_VERSION_2:
            case ENTERPRISE_SDK_VERSION_2_1:
            case ENTERPRISE_SDK_VERSION_2_2:
            case ENTERPRISE_SDK_VERSION_3:
            case ENTERPRISE_SDK_VERSION_4:
            case ENTERPRISE_SDK_VERSION_4_0_1:
            case ENTERPRISE_SDK_VERSION_4_1:
                return false;
            default:
                return true;
        }
    }

    private ArrayList<WifiConfigurationInventory> getAllWifiConfigurations() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WiFiController wifiController = new WiFiController(context);

        // When Wi-Fi is already enabled, configurations are collected directly and the Wi-Fi state
        // is left unchanged.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiConfigurationInventories = wifiController.collectWifiConfigurations();
            return wifiConfigurationInventories;
        } else {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // The receiver is given the same lockObject that the wait below blocks on.
            WifiActivationReceiver wifiActivationReceiver = new WifiActivationReceiver(context, filter, lockObject);

            try {
                // Wi-Fi is enabled while this monitor is held, so a notify on lockObject issued
                // after the state change cannot run before wait releases the monitor.
                synchronized (lockObject) {
                    wifiManager.setWifiEnabled(true);
                    // wait returns on a notify or after 15000 ms, and collection proceeds in both
                    // cases, so after a timeout Wi-Fi may not be fully up yet.
                    lockObject.wait(15000);  //dont wait longer than 15 seconds

                    wifiConfigurationInventories = wifiController.collectWifiConfigurations();
                    // Wi-Fi is turned off again because it was not in the enabled state on entry.
                    wifiManager.setWifiEnabled(false);

                    return wifiConfigurationInventories;
                }
            } catch (InterruptedException e) {
                logger.error("An InterruptedException occurred while gathering wifi information. Exception follows...");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (Exception e) {
                logger.error("A general Exception occurred. Exception follows...");
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        }

        return null;
    }

    /**
     * Returns null instead of throwing when device admin is not active.
     */
    private OtherSettingsConfData getOtherConfigurations() {
        OtherSettingsController otherCtrl = new OtherSettingsController(context);
        OtherSettingsConfData currentOtherConfig = null;
        try {
            currentOtherConfig = otherCtrl.getCurrentOtherConfigurationSettings();
        } catch (AdminNotActiveException e) {
            // nothing to do if admin not active
        }
        return currentOtherConfig;
    }

}
