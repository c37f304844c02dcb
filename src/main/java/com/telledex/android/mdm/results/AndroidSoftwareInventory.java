/*
 * Holds lists of installed apps, accounts and package details plus a fixed type tag. No
 * constructor creates the lists, so each is null until assigned.
 */
package com.telledex.android.mdm.results;

import com.telledex.android.mdm.results.resultcontainer.AppInformationHolder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for software inventory
 */
public class AndroidSoftwareInventory extends ExecutionResult implements Serializable {
    public String __type = "AndroidSoftwareInventory:#Telledex.Bms.Endpoint.Android";
    public ArrayList<String> installedApps;
    public ArrayList<String> availableAccounts;
    public ArrayList<AppInformationHolder> installedPackages;
}
