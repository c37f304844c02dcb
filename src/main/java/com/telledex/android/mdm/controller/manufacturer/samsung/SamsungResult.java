/*
 * Gathers the outcome of one Restriction/Security run on a Samsung device. It holds a success
 * flag, an error text that grows with each added message, and four inventories. The setters store
 * the given maps, list and result object as they are, and the getters hand back those same
 * references. Success starts as true and only setFailed changes it. Adding an error message does
 * not mark the run as failed, so callers must call setFailed themselves.
 */
package com.telledex.android.mdm.controller.manufacturer.samsung;

import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inventories and other relevant information about the success or fail of a Restriction/Security execution on a Samsung device
 */
public class SamsungResult {

    private HashMap<String, String> safeSecurityInventory;
    private HashMap<String, String> safeRestrictionInventory;
    private ArrayList<String> safeCertificateInventory;
    private AppMgmtListInventoryResult appMgmtListInventoryResult;

    /**
     * Stays null until the first addErrorMessage, so getErrorMessage returns null when nothing
     * went wrong.
     */
    private String errorMessage = null;

    /**
     * Messages are joined with newlines: adding "a" and then "b" gives "a\nb". Passing null first
     * leaves the text null, while a later null is appended as the word "null".
     */
    public void addErrorMessage(String e) {
        if (errorMessage == null) {
            errorMessage = e;
        } else {
            errorMessage += "\n" + e;
        }
    }

    public AppMgmtListInventoryResult getAppMgmtListInventoryResult() {
        return appMgmtListInventoryResult;
    }

    public void setAppMgmtListInventoryResult(AppMgmtListInventoryResult appMgmtListInventoryResult) {
        this.appMgmtListInventoryResult = appMgmtListInventoryResult;
    }

    /**
     * There is no way to set this back to true, so one setFailed call marks the whole result as
     * failed.
     */
    private boolean success = true;

    public void setFailed() {
        this.success = false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean getSuccess() {
        return this.success;
    }

    public void setSafeSecurityInventory(HashMap<String, String> safeSecurityInventory) {
        this.safeSecurityInventory = safeSecurityInventory;
    }

    public void setSafeRestrictionInventory(HashMap<String, String> safeRestrictionInventory) {
        this.safeRestrictionInventory = safeRestrictionInventory;
    }

    public void setSafeCertificateInventory(ArrayList<String> safeCertificateInventory) {
        this.safeCertificateInventory = safeCertificateInventory;
    }

    public ArrayList<String> getSafeCertificateInventory() {
        return safeCertificateInventory;
    }

    public HashMap<String, String> getSafeRestrictionInventory() {
        return safeRestrictionInventory;
    }

    public HashMap<String, String> getSafeSecurityInventory() {
        return safeSecurityInventory;
    }
}
