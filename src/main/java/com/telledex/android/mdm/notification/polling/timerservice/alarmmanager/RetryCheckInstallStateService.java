package com.telledex.android.mdm.notification.polling.timerservice.alarmmanager;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RetryCheckInstallStateService checks for a maximum of 5 minutes whether a deployed package has been installed.
 *
 * The result is sent as a broadcast; if the installation did not succeed, a JobStepResult is attached.
 */
public class RetryCheckInstallStateService extends Service {

    /** Logger for this class. */
    private static Logger logger = LoggerFactory.getLogger(RetryCheckInstallStateService.class);

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle pibundle = intent.getExtras();
        // Requires a "PackageInfo" extra describing the downloaded package.
        PackageInfo piDownload = pibundle.getParcelable("PackageInfo");

        // Start a thread for the application install check
        startCheckInstallstate(piDownload);
        // Not restarted after the process is killed, so a check in progress is lost rather than
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Starting a thread to check for the maximum time of 5 minutes every 2 seconds if installation was completed successfully.
     */
    private void startCheckInstallstate(final PackageInfo piDownload) {
        // Runs off the main thread because it sleeps for up to 5 minutes.
        new Thread("AppInstallCheck") {
            @Override
            public void run() {
                Intent localIntent =  new Intent();
                String msgStr = "";
                AndroidJobstepResult jsResult = null;

                long startTime = System.currentTimeMillis();
                long maxTime = 300000; // 5 minutes
                PackageInfo piInst = null;
                boolean pkgFound = false;

                // Ends on a match or once 300000 ms have passed; a scan that starts just before
                // the deadline still completes, followed by its 2 s sleep.
                while((System.currentTimeMillis() < (startTime + maxTime)) && (pkgFound == false)){

                    // The full list is read again each round so that a fresh install shows up.
                    List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);

                    for (PackageInfo lpi : packages) {

                        // If system app
                        if((lpi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                            continue;
                        }

                        // Package names are compared case-insensitively.
                        if(piDownload.packageName.equalsIgnoreCase(lpi.packageName) == true){

                            // Set is installed to false, if versionCode of current iteration is different from the versionCode of the downloaded file
                            if(piDownload.versionCode != lpi.versionCode){
                                // Version codes must match exactly; any other installed version
                                // counts as not found.
                                pkgFound = false;
                            } else {
                                // Set is installed to true, if versionCode of current iteration is the same as versionCode of downloaded file
                                pkgFound = true;
                                if(piDownload.versionName != null){
                                    logger.info(String.format("Deployed app package '%s' is installed on device with version '%s'", piDownload.packageName, piDownload.versionName));
                                } else {
                                    logger.info(String.format(Locale.US, "Deployed app package '%s' is installed on device with version '%d'", piDownload.packageName, piDownload.versionCode));
                                }
                                // Leaves only the for loop; the sleep below still runs once,
                                // delaying the broadcast by 2 s.
                                break;
                            }

                            // Store the installed app package info when the deployed app is already installed on device
                            piInst = lpi;
                        }
                    }

                    // Rescan after 2 seconds
                    try {
                        // Interruption is swallowed, so the loop keeps running until a match or
                        // the timeout.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // On success the broadcast carries no extra.
                if (pkgFound == true) {
                    localIntent.setAction("com.telledex.android.mdm.intent.action.appinstallapplied");
                }
                else {
                    // Build detailed info about the installed app, if another version of it is installed
                    if(piInst != null){

                        // piInst is only set when the same package was seen with a different
                        // version code.
                        if(piInst.versionName != null){
                            msgStr = String.format("App is currently installed with version '%s'", piInst.versionName);
                            logger.info(String.format("Installation of app '%s' was declined by user. But app is currently installed with version '%s'", piInst.packageName, piInst.versionName));
                        } else {
                            msgStr = String.format(Locale.US, "App is currently installed with versioncode '%d'", piInst.versionCode);
                            logger.info(String.format(Locale.US, "Installation of app '%s' was declined by user. But app is currently installed with versioncode '%d'", piInst.packageName, piInst.versionCode));
                        }
                    }

                    // Timeout always reports AppInstallDeclined, also when the package was never
                    // found; msgStr then stays empty.
                    jsResult = new AndroidJobstepResult(ErrorCode.AppInstallDeclined, msgStr);
                    localIntent.setAction("com.telledex.android.mdm.intent.action.appinstalldeclined");
                    localIntent.putExtra("androidjobstepresult", jsResult);
                }

                // Send notification intent to broadcast receiver and then send the response to server
                sendBroadcast(localIntent);

                // Sent as a broadcast; this service does not check whether any receiver handled
                // it.
                logger.info("Install app result was send to broadcast receiver");
            }
        }.start();
    }
}
