/*
 * Installs, updates and removes device APN entries through the ApnSettingsPolicy that
 * APNControllerHelper supplies, returning null on success and an AndroidJobstepResult on failure.
 * applyAPNConfig builds an ApnSettings from the job step and matches it against every APN on the
 * device by both apn and name. It then updates the match or creates a new entry, and makes that
 * entry the preferred APN. The id it writes is stored as the job step's uninstall string, and
 * deleteAPNConfig takes such an id as a decimal string. getAllInstalledApnConfigurations can
 * narrow the device list to ids recorded in PreferenceEdit, and deleteAllApnConfigurations works
 * only on that narrowed list.
 */
package com.telledex.android.mdm.controller;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.content.Context;
import android.text.TextUtils;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.helper.APNControllerHelper;
import com.telledex.android.mdm.rest.DataTransferObjects.AndroidAPNSpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNSettings;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepAPNConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APNController {

    private static final String TAG = APNController.class.getName();
    private static Logger logger = LoggerFactory.getLogger(APNController.class);


    /**
     * Used for localized error messages and to reach PreferenceEdit.
     */
    private Context context;
    private APNControllerHelper apnControllerHelper;

    public APNController(Context context, APNControllerHelper apnControllerHelper) {

        this.context = context;
        this.apnControllerHelper = apnControllerHelper;
    }


    /**
     * Only SecurityException thrown inside the second try block is turned into a result, so
     * exceptions from the helper calls before it reach the caller.
     */
    public AndroidJobstepResult applyAPNConfig(JobstepAPNConfiguration jobstepAPNConfiguration) {

        logger.debug("applyAPNConfig called");

        GenericAPNConfiguration genericAPNConfiguration = jobstepAPNConfiguration.getGenericAPNConfiguration();
        AndroidAPNSpecificConfiguration androidAPNSpecificConfiguration = null;
        // Only the first specific configuration is considered, and it is used only when it is the
        // Android variant; otherwise the helper receives null.
        if (genericAPNConfiguration.getSpecificConfigurations() != null && genericAPNConfiguration.getSpecificConfigurations().size() > 0) {
            SpecificConfiguration specificConfiguration = (SpecificConfiguration) genericAPNConfiguration.getSpecificConfigurations().get(0);

            if (specificConfiguration instanceof AndroidAPNSpecificConfiguration) {
                androidAPNSpecificConfiguration = (AndroidAPNSpecificConfiguration) specificConfiguration;
            }
        }

        GenericAPNSettings genericAPNSettings = genericAPNConfiguration.getApnSettings();

        ApnSettingsPolicy apnPolicy = apnControllerHelper.getApnSettingsPolicy();

        ApnSettings apn = apnControllerHelper.getApnSettingsFromGenericAPNSettings(genericAPNSettings, androidAPNSpecificConfiguration);

        // A port that fails to parse is ignored silently, leaving whatever port the helper set.
        if (androidAPNSpecificConfiguration != null && !TextUtils.isEmpty(androidAPNSpecificConfiguration.getPort())) {
            try {
                apn.port = Integer.parseInt(androidAPNSpecificConfiguration.getPort());
            } catch (NumberFormatException e) {
            }
        }

        try {
            boolean apnAlreadyExists = false;
            // Preinstalled APNs are included, so an APN that already exists on the device is
            // updated in place instead of being duplicated.
            List<ApnSettings> apnList = getAllInstalledApnConfigurations(true);
            if (apnList == null) {
                return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apncontroller_configuration_creation_failed));
            }

            long apnToActivateId = 0;
            for (ApnSettings currentApn : apnList) {

                // Both apn and name must match; for example, an existing entry id 7 with apn
                // "internet" and name "Work" gives apn.id = 7, an update, and an uninstall string
                // of "7".
                if (currentApn.apn.equals(apn.apn) && currentApn.name.equals(apn.name)) {
                    logger.info(String.format("APN with Id '%s' already installed, trying to update", currentApn.id));
                    apn.id = currentApn.id;
                    apnToActivateId = currentApn.id;
                    apnAlreadyExists = true;
                    break;
                }
            }

            if (apnAlreadyExists) {
                if (!apnPolicy.updateApnSettings(apn)) {
                    logger.error("APN update failed");
                    return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apncontroller_configuration_update_failed));
                } else {
                    logger.info("APN updated");
                    jobstepAPNConfiguration.setUninstallString(Long.toString(apn.id));
                }
            } else {
                logger.info(String.format("APN '%s (%s)' not already installed, trying to create it", apn.name, apn.apn));
                long id = apnPolicy.createApnSettings(apn);

                // createApnSettings signals failure with -1; any other value is the new entry's
                // id.
                if (id == -1) {
                    logger.error("APN creation failed");
                    return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apncontroller_configuration_creation_failed));
                } else {
                    logger.info("APN created");
                    apnToActivateId = id;
                    jobstepAPNConfiguration.setUninstallString(Long.toString(apnToActivateId));
                }
            }

            // Runs for both the update and the create path; when this fails, the APN stays written
            // and the uninstall string stays set.
            if (!apnPolicy.setPreferredApn(apnToActivateId)) {
                logger.error("APN created / updated, but could not set as preferred");
                return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apncontroller_configuration_could_not_be_activated));
            }

        } catch (SecurityException e) {
            logger.warn("SecurityException: ", e);
            return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.knox_security_exception));
        }

        // Null is the success value, in line with the other methods here.
        return null;
    }



    /**
     * A non-numeric id is only logged, so success stays false and the generic
     * uninstallation-failed result is returned.
     */
    public AndroidJobstepResult deleteAPNConfig(String id) {

        ApnSettingsPolicy apnSettingsPolicy = apnControllerHelper.getApnSettingsPolicy();
        boolean success = false;
        try {
            success = apnSettingsPolicy.deleteApn(Long.parseLong(id));
        } catch (NumberFormatException exNumberFormat) {
            logger.error("NumberFormatException", exNumberFormat);
        } catch (SecurityException exSecurity) {
            logger.warn("SecurityException:", exSecurity);
            return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.knox_security_exception));
        }

        if (success) {
            return null;
        } else {
            return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apn_uninstallation_failed));
        }
    }


    /**
     * Returns null for an empty list. It stops at the first failed deletion and returns that
     * result, and entries deleted before it stay deleted.
     */
    public AndroidJobstepResult deleteAllApnConfigurations() {
        // False restricts deletion to APNs whose ids are recorded in PreferenceEdit, leaving
        // preinstalled ones alone.
        List<ApnSettings> allInstalledApnConfigurations = getAllInstalledApnConfigurations(false);
        if (allInstalledApnConfigurations == null) {
            return new AndroidJobstepResult(ErrorCode.ConfigurationFailed, context.getString(R.string.apn_uninstallation_failed));
        }

        for (ApnSettings apnSetting : allInstalledApnConfigurations) {
            AndroidJobstepResult result = deleteAPNConfig(Long.toString(apnSetting.id));
            if (result != null) {
                logger.error("An error occurred while deleting APN profile with id: " + apnSetting.id);
                return result;
            }
        }
        return null;
    }


    /**
     * Returns null when the device query throws, so callers can tell failure from an empty list.
     * This includes addAll throwing NullPointerException if getApnList returns null.
     */
    public ArrayList<ApnSettings> getAllInstalledApnConfigurations(boolean includePreinstalledApns) {

        ArrayList<ApnSettings> allInstalledApns = new ArrayList<>();

        // get all apns from device
        try {
            ApnSettingsPolicy apnSettingsPolicy = apnControllerHelper.getApnSettingsPolicy();

            List<ApnSettings> apnsList = apnSettingsPolicy.getApnList();

            allInstalledApns.addAll(apnsList);

            logger.info(String.format("retrieved %s APNs from device", allInstalledApns.size()));
        } catch (Exception ex) {
            logger.error("error getting APN settings list from device", ex);
            return null;
        }

        // keep only MDM installed apns unless preinstalled ones are requested and list is not empty
        if (!includePreinstalledApns && !allInstalledApns.isEmpty()) {

            ArrayList<ApnSettings> apnsToRemove = new ArrayList<>();

            // Ids are compared as decimal strings, so an APN is kept only if Long.toString(apn.id)
            // appears here; for example, device ids 3 and 7 with stored ["7"] leave only id 7.
            ArrayList<String> mdmInstalledApnsIds = PreferenceEdit.getInstance(context).getAllInstalledApnEntries();

            for (ApnSettings apn : allInstalledApns) {
                if (!mdmInstalledApnsIds.contains(Long.toString(apn.id))) {
                    logger.debug("Found preinstalled APN: " + apn.name);
                    apnsToRemove.add(apn);
                }
            }

            //remove all apns which are not installed by this MDM
            allInstalledApns.removeAll(apnsToRemove);
        }

        return allInstalledApns;
    }

}
