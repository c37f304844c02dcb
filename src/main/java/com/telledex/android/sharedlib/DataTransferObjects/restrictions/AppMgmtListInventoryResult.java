/*
 * Holds a package identifier list and whether it is a blacklist or a whitelist, and can flatten
 * that list into a string map. The constructor stores the given list reference as is, and
 * getAsHashmap builds a new map on each call.
 */
package com.telledex.android.sharedlib.DataTransferObjects.restrictions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AppMgmtListInventoryResult implements Serializable{
    private static final long serialVersionUID = -786106709820562334L;
    private boolean isBlackList;
    private List<String> packageIdentifierList;

    public AppMgmtListInventoryResult(boolean isBlackList, List<String> packageIdentifiers) {
        this.isBlackList = isBlackList;
        this.packageIdentifierList = packageIdentifiers;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public List<String> getPackageIdentifierList() {
        return packageIdentifierList;
    }

    public HashMap<String, String> getAsHashmap() {
        String listType = isBlackList ? "blacklist" : "whitelist";
        int count = 0;
        HashMap<String, String> inventory = new HashMap<String, String>();
        if(packageIdentifierList != null ){
        	for (String pkgIdentifier : packageIdentifierList) {
        		// Keys are the list type, a space and the zero-based position, so a blacklist of
        		// two packages yields keys "blacklist 0" and "blacklist 1". A null list gives an
        		// empty map.
        		inventory.put(listType + " " + count, pkgIdentifier);
        		count++;
        	}
        }
        return inventory;
    }

     
    
}
