/*
 * Stand-in for the Samsung Knox SDK's AppControlInfo (a device API no registry serves): the
 * package names one admin has put on an application list.
 */
package android.app.enterprise;

import java.util.List;

public class AppControlInfo {

    public String adminPackageName;

    public List<String> entries;

    @Override
    public String toString() {
        return "AppControlInfo{adminPackageName=" + adminPackageName + ", entries=" + entries + "}";
    }
}
