/*
 * Copies settings between the REST jobstep configuration types and the XML-serialisable
 * OtherSettingsConfData. Only the polling interval is carried in every direction, so any other
 * field is dropped.
 */
package com.telledex.android.mdm.controller.controllerutility;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.AndroidOtherSettingsConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepOtherSettingsConfiguration;
import com.telledex.android.mdm.xmlparser.configurations.OtherSettingsConfData;

/**
 * Helper class to wrap JobstepOtherSettingsConfiguration into correct format
 * and back for Xml serialisation
 */
public class OtherSettingsUtility {
    /**
     * Unwraps the nested Android configuration and then does the same copy as the overload below.
     * If that nested object is null, a NullPointerException is thrown.
     */
    public static OtherSettingsConfData wrapToOtherSettingsConfData(JobstepOtherSettingsConfiguration jobstepOtherSettingsConfiguration){
        AndroidOtherSettingsConfiguration androidOtherSettingsConfiguration = jobstepOtherSettingsConfiguration.getAndroidOtherSettingsConfiguration();

        OtherSettingsConfData otherSettingsConfData = new OtherSettingsConfData();
        otherSettingsConfData.setPollingInterval(androidOtherSettingsConfiguration.getPollingInterval());
        return otherSettingsConfData;
    }

    public static OtherSettingsConfData wrapToOtherSettingsConfData(AndroidOtherSettingsConfiguration androidOtherSettingConfigurations) {
        OtherSettingsConfData otherSettingsConfData = new OtherSettingsConfData();
        otherSettingsConfData.setPollingInterval(androidOtherSettingConfigurations.getPollingInterval());
        return otherSettingsConfData;
    }

    /**
     * The reverse direction. Apart from the polling interval, the new object keeps whatever its
     * no-argument constructor sets.
     */
    public static AndroidOtherSettingsConfiguration wrapToAndroidOtherSettingsConfiguration(OtherSettingsConfData otherSettingsConfData){
        AndroidOtherSettingsConfiguration androidOtherSettingsConfiguration = new AndroidOtherSettingsConfiguration();
        androidOtherSettingsConfiguration.setPollingInterval(otherSettingsConfData.getPollingInterval());
        return androidOtherSettingsConfiguration;
    }
}
