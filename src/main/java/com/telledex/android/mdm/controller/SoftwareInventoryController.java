/*
 * Builds an inventory of installed packages and device account names. performSoftwareInventory
 * lists every package the package manager returns, tagging system packages "SYSAPP" with their
 * enabled state and other packages "APP" with whether the supplied allow or deny list permits
 * them. It then calls fillTemp to add the account names.
 */
package com.telledex.android.mdm.controller;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.telledex.android.mdm.results.AndroidSoftwareInventory;
import com.telledex.android.mdm.results.resultcontainer.AppInformationHolder;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;

import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareInventoryController {

	Logger logger = LoggerFactory.getLogger(SoftwareInventoryController.class);
	private Context context;

	/**
	 * The stored context serves both the package manager queries and the account lookup.
	 */
	public SoftwareInventoryController(Context context) {
		super();
		this.context = context;
	}

	public AndroidSoftwareInventory performSoftwareInventory(AppMgmtListInventoryResult appSettings) {
		AndroidSoftwareInventory retVal = new AndroidSoftwareInventory();

		// installedApps is created empty and is not filled by this class; all packages go into
		// installedPackages.
		retVal.installedApps = new ArrayList<>();
		retVal.installedPackages = new ArrayList<>();

		// A null settings object or a null identifier list leaves this set empty.
		HashSet<String> appIdentifiers = new HashSet<>();
		if (appSettings != null) {
			if (appSettings.getPackageIdentifierList() != null) {
				for (String id : appSettings.getPackageIdentifierList()) {
					appIdentifiers.add(id);
				}
			}
		}

		// Now collect installed applications:
		for (PackageInfo pkgObj : context.getPackageManager().getInstalledPackages(0)) {
			// Check if application is system application. If yes, immediately add it to the list:
			if ((pkgObj.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// System packages ignore the list and report their own enabled flag.
				retVal.installedPackages.add(new AppInformationHolder(pkgObj.packageName, pkgObj.applicationInfo.loadLabel(context.getPackageManager()).toString(), pkgObj.versionName, "SYSAPP", pkgObj.applicationInfo.enabled));
			} else {
				if (appSettings != null) {
					boolean isBlacklist = appSettings.isBlackList();
					// The flag is false when a deny list contains the package or an allow list
					// lacks it; e.g. with an allow list holding only com.a, package com.b is
					// reported false and com.a true.
					if (isBlacklist && appIdentifiers.contains(pkgObj.packageName) || (!isBlacklist && !appIdentifiers.contains(pkgObj.packageName))) {
						retVal.installedPackages.add(new AppInformationHolder(pkgObj.packageName, pkgObj.applicationInfo.loadLabel(context.getPackageManager()).toString(), pkgObj.versionName, "APP", false));
					} else {
						retVal.installedPackages.add(new AppInformationHolder(pkgObj.packageName, pkgObj.applicationInfo.loadLabel(context.getPackageManager()).toString(), pkgObj.versionName, "APP", true));
					}
				} else {
					// Without settings, every non-system package is reported true.
					retVal.installedPackages.add(new AppInformationHolder(pkgObj.packageName, pkgObj.applicationInfo.loadLabel(context.getPackageManager()).toString(), pkgObj.versionName, "APP", true));
				}
			}
		}

		fillTemp(retVal);

		return retVal;
	}




	/**
	 * Throws SecurityException when GET_ACCOUNTS is not granted; performSoftwareInventory does not
	 * catch it, so the whole inventory call fails in that case.
	 */
	void fillTemp(AndroidSoftwareInventory retVal){
		// Retrieve accounts (requires permission GET_ACCOUNTS)
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			logger.error("GET_ACCOUNTS permission not granted. Cannot perform inventory of accounts.");
			throw new SecurityException("Permission android.permission.GET_ACCOUNTS not granted");
		}
		Account[] accountList = AccountManager.get(context).getAccounts();

		// Only account names are kept, in the order AccountManager returns them; the list is sized
		// to the account count up front.
		retVal.availableAccounts = new ArrayList<>(accountList.length);
		// Build the list for serialization
		for (Account a : accountList) {
			retVal.availableAccounts.add(a.name);
		}

	}
}
