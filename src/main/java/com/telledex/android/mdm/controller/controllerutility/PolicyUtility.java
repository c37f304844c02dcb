/*
 * Converts a jobstep policy configuration into the XML-serialisable PolicyConfData. It also reads
 * the device's current security and restriction settings into string maps through
 * PolicyController. Each reading method builds its own controller and map, so calls share no
 * state.
 */
package com.telledex.android.mdm.controller.controllerutility;

import android.content.Context;

import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.AndroidPolicyConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepPolicyConfiguration;
import com.telledex.android.mdm.xmlparser.configurations.PolicyConfData;

import java.util.HashMap;

/**
 * Helper class to wrap JobstepPolicyConfiguration into correct format
 * to fullfill XML Serialisation Requirements 
 */
public class PolicyUtility {
    /**
     * Copies nine fields one to one, with no checks or defaults. Getter and setter names differ
     * for some fields, for example getMaxFailedPasswordAttempts into setMaxFailedAttempts. A null
     * nested Android configuration throws a NullPointerException at the first copy.
     */
    public static PolicyConfData wrapToPolicyConfData(
            JobstepPolicyConfiguration jobstepPolicyConfiguration) {
        AndroidPolicyConfiguration androidPolicyConfiguration = jobstepPolicyConfiguration
                .getAndroidPolicyConfiguration();

        PolicyConfData data = new PolicyConfData();
        data.setMaximumDisplayLockTime(androidPolicyConfiguration
                .getMaximumDisplayLockTime());
        data.setResetToDefault(androidPolicyConfiguration.isResetToDefault());
        data.setDisplayLockTime(androidPolicyConfiguration
                .getDisplayLocktime());
        data.setMaxFailedAttempts(androidPolicyConfiguration
                .getMaxFailedPasswordAttempts());
        data.setPasswd(androidPolicyConfiguration.getPassword());
        data.setPasswdLength(androidPolicyConfiguration.getPasswordLength());
        data.setPasswdQuality(androidPolicyConfiguration.getPasswordQuality());
        data.setCameraDisabled(androidPolicyConfiguration.isCameraDisabled());
        data.setEncryptionEnabled(androidPolicyConfiguration
                .isEncryptionEnabled());
        return data;
    }

    public static HashMap<String, String> getSecurityConfiguration(Context context) {
        PolicyController controller = new PolicyController(context);
        // One map is filled by both calls below, generic settings first and then Android-specific
        // ones, so the result merges both sets.
        HashMap<String, String> generalConfigurationSettings = new HashMap<String, String>();
        controller.getGenericSecuritySettings(generalConfigurationSettings);
        controller.getAndroidSecuritySpecificConfiguration(generalConfigurationSettings);
        return generalConfigurationSettings;
    }

    /**
     * Returns the restriction specific configuration.
     * 
     * @param context
     * @return the restriction specific configuration in a map
     */
    public static HashMap<String, String> getRestrictionConfiguration(Context context) {
        PolicyController controller = new PolicyController(context);
        HashMap<String, String> configuration = new HashMap<String, String>();

        controller.getAndroidRestrictionSpecificConfiguration(configuration);

        return configuration;
    }
}
