/*
 * Serializable holder for one application's GUID, label and package label, set once in the
 * constructor and only read afterwards, as no setters exist.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy;

import java.io.Serializable;

public class ApplicationInformationContainer implements Serializable {

    private String GUID;
    private String appLabel;
    private String appPackageLabel;

    public ApplicationInformationContainer(String GUID, String appLabel, String appPackageLabel) {
        this.GUID = GUID;
        this.appLabel = appLabel;
        this.appPackageLabel = appPackageLabel;
    }

    public String getAppPackageLabel() {
        return appPackageLabel;
    }

    public String getGUID() {
        return GUID;
    }

    public String getAppLabel() {
        return appLabel;
    }
}
