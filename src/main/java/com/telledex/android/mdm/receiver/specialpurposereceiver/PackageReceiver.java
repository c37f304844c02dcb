/*
 * Watches package-added and package-changed broadcasts for one expected package and, once that
 * package appears, reports the install as applied. On a match it clears notification 1234 and
 * broadcasts AppDeployReceiver.APP_INSTALL_APPLIED, so that a registered AppDeployReceiver
 * forwards the outcome. It then finishes the InstallAppActivity and unregisters itself. Unlike
 * most receivers here, it does not register itself, so the caller must register it.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.telledex.android.mdm.activities.InstallAppActivity;
import com.telledex.android.mdm.util.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageReceiver extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger(PackageReceiver.class);
    private InstallAppActivity installAppActivity;
    private PackageInfo appPackage;

    public PackageReceiver(InstallAppActivity installAppActivity,
                           PackageInfo appPackage) {

        this.installAppActivity = installAppActivity;
        this.appPackage = appPackage;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.debug("Package change received!");
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            Uri data = intent.getData();
            // The broadcast data is a package URI whose scheme-specific part is the package name,
            // and the comparison ignores case.
            if (appPackage.packageName.equalsIgnoreCase(data.getSchemeSpecificPart())) {
                Intent appInstallIntent = new Intent();
                appInstallIntent.setAction(AppDeployReceiver.APP_INSTALL_APPLIED);

                NotificationHelper.removeNotificationIcon(context, 1234);
                // The intent carries no extras, which fits the null result that AppDeployReceiver
                // forwards for this action.
                context.sendBroadcast(appInstallIntent);

                try {
                    installAppActivity.finish();
                }catch (Exception e) {
                    System.out.println("installAppActivity was no longer valid");
                }

                // Unregister the Receiver
                try{
                    System.out.println("Trying to unregister Package-Receiver");
                    context.unregisterReceiver(this);
                    System.out.println("Successfully unregistered Package-Receiver");
                } catch(Exception e) {
                    System.out.println("Error trying to unregister receiver");
                }
            }
        }

    }
}
