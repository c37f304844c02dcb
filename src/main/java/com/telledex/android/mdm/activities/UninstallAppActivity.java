package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.NotificationHelper;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the system uninstall dialog for the PackageInfo in the "PackageInfo" extra, then
 * broadcasts whether the package is gone.
 */
public class UninstallAppActivity extends Activity {
	private static Logger logger = LoggerFactory.getLogger(UninstallAppActivity.class);
	/**
	 * Static, so it holds the intent of the most recently created instance.
	 */
	private static Intent currentIntent = null;
	private PackageInfo packageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taking the packageInfo-Object from the Intent
		currentIntent = this.getIntent();
		// The intent must carry extras with a PackageInfo under "PackageInfo".
		this.packageInfo = (PackageInfo) currentIntent.getExtras().getParcelable("PackageInfo");

		// Starting the uninstall-prologue
		startPrologue();
	}

	private void startPrologue() {
		// Starting the uninstall prologue for the App with the packageName given
		// As a result a system dialog in launched to uninstall the app
		Uri packageUri = Uri.parse("package:" + this.packageInfo.packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 200 is the value onActivityResult checks for.
		startActivityForResult(uninstallIntent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// set NotificationBarClicked to true
		PreferenceEdit.getInstance(this).setSetting(PreferenceEdit.PrefenceCommands.SetNotificationBarClicked, true);
		super.onActivityResult(requestCode, resultCode, data);

		logger.info(String.format(Locale.US, "Uninstall app result received with request code:%d", requestCode));

		// The dialog's resultCode is not used; whether the package is still installed decides the
		// outcome.
		boolean appInstalled = false;
		Intent resultIntent = new Intent();

		// Check if the result comes from the Uninstall Intent (200)
		if (requestCode == 200) {
			// Find out if the app was removed or not
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			// Packages with FLAG_SYSTEM are skipped, so a matching system package still counts as
			// uninstalled.
			for (PackageInfo packageinfo : packages) {
				// the flag is used to filter out system-preinstalled apps
				if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					continue;
				// the package was found
				if (this.packageInfo.packageName.equalsIgnoreCase(packageinfo.packageName)) {
					appInstalled = true;
				}
			}

			if (appInstalled == false) {
				// App was not found. Uninstallation successful!
				logger.info("App uninstallation applied.");
				//Prepare Result
				resultIntent.setAction("com.telledex.android.mdm.intent.action.appuninstallapplied");
			} else {
				// App was still found on device. Uninstallation declined.
				logger.info("App uninstallation declined.");
				//Prepare failed Result
				resultIntent.setAction("com.telledex.android.mdm.intent.action.appuninstalldeclined");
				// Only the declined result carries an AndroidJobstepResult with an error code.
				resultIntent.putExtra("androidjobstepresult", new AndroidJobstepResult(ErrorCode.AppUninstallDeclined, ""));
			}
		}

		// For any other request code the broadcast is sent with no action set.
		sendBroadcast(resultIntent);
		// Removes notification id 2345, then finishes so this screen does not stay open.
		NotificationHelper.removeNotificationIcon(this, 2345);
		logger.info("Uninstall app result was sent to broadcast receiver");
		finish();
	}
}
