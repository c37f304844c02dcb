/*
 * Serializable value object that carries one app's display name, package name, version, type and
 * enabled flag; toString prints all five fields for logging.
 */
package com.telledex.android.mdm.results.resultcontainer;

import java.io.Serializable;

public class AppInformationHolder implements Serializable {

    public String AppAppName;
    public String AppPackageName;
    public String AppVersion;
    public String AppType;
    public boolean Enabled;

    /**
     * The argument order differs from the field order: the package name comes first and the
     * display name second, so callers must not swap them.
     */
    public AppInformationHolder(String AppPackageName, String AppAppName, String AppVersion, String AppType, boolean Enabled) {
        this.AppPackageName = AppPackageName;
        this.AppAppName = AppAppName;
        this.AppVersion = AppVersion;
        this.AppType = AppType;
        this.Enabled = Enabled;
    }

    @Override
    public String toString() {
        return "AppInformationHolder{" +
                "AppAppName='" + AppAppName + '\'' +
                ", AppPackageName='" + AppPackageName + '\'' +
                ", AppVersion='" + AppVersion + '\'' +
                ", AppType='" + AppType + '\'' +
                ", Enabled=" + Enabled +
                '}';
    }
}
