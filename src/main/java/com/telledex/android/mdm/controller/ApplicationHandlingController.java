package com.telledex.android.mdm.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.InstallAppActivity;
import com.telledex.android.mdm.activities.UninstallAppActivity;
import com.telledex.android.mdm.receiver.specialpurposereceiver.AppDeployReceiver;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.ApplicationInformationContainer;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationHandling;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationInstall;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationUninstall;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.NotificationHelper;
import com.telledex.android.mdm.util.handler.AppDeployResponseHandler;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Controller provides the application handling functionalities.
 * Install and uninstall jobs are started through this class; the user is asked via a notification.
 *
 * This class makes use of an intent filter and the AppDeployReceiver class handling the events
 *
 */
public class ApplicationHandlingController {

    final String URI;

    private static Logger logger = LoggerFactory.getLogger(ApplicationHandlingController.class);

    private final Context context;
    private AppDeployResponseHandler aResponse;

    public ApplicationHandlingController(Context context, AppDeployResponseHandler response) {

        this.context = context;
        this.aResponse = response;

        //read server uri
        PreferenceEdit preferenceEdit = PreferenceEdit.getInstance(context);
        URI = preferenceEdit.getServerUri();
    }


    /**
     * @return null if success, AndroidJobstepResult if failure
     */
    private AndroidJobstepResult downloadOnSDCard(JobstepApplicationHandling applications, String jobID) {

        AndroidJobstepResult ajr = null;
        logger.info("Beginning with App-Download process...");
        //download apps from server, stopping at the first failed download
        for (ApplicationInformationContainer appInfo : applications.ListOfApplications) {
            //Get apk on SD Card
            if (appInfo == null) {
                logger.error("Agent rejected app (given app-name was null)");
                ajr = new AndroidJobstepResult(ErrorCode.AppInstallError, "");
                break;
            }

            ajr = new DataTransferController(context).downloadFile(appInfo.getGUID());
            if (ajr != null) {
                break;
            }
        }
        return ajr;
    }


    /**
     * Function doing this actions:
     * downloads the apps and checks whether external storage is available
     * afterwards it parses the PackageInfo-Object and checks whether the app is already installed
     * --> if the same version is installed: installation stops and the handler is notified
     * --> if a newer version is installed, a downgrade is attempted
     * afterwards a notification is shown which opens "InstallAppActivity"
     *
     * @return the parsed PackageInfo of the app to install, or null on failure
     */
    public PackageInfo installApplications(JobstepApplicationInstall applications, String jobID) {

        logger.info("Starting with app installation process.");

        //Entries of install list
        Object[] appList = applications.ListOfApplications.toArray();
        logger.info("Received application list contains " + appList.length + " entries");

        //Error handling set filters to handle errors and success
        IntentFilter ACTION_APP_INFORMATION_INSTALL_FILTER;

        //AppDeployReceiver class
        ACTION_APP_INFORMATION_INSTALL_FILTER = new IntentFilter();
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appinstallapplied");
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appinstalldeclined");
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appinstallfailure");
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appuninstallapplied");
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appuninstalldeclined");
        //for self updating the MDM agent filter is necessary
        ACTION_APP_INFORMATION_INSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appselfupdate");

        //create receiver instance with the intent filter defined above
        new AppDeployReceiver(this, context, ACTION_APP_INFORMATION_INSTALL_FILTER);

        AndroidJobstepResult ajr = downloadOnSDCard(applications, jobID);
        if (ajr != null) {
            sendToHandler(ajr);
            logger.error("App-download did not finish successfully.");
            return null;
        }

        PackageManager pm = context.getPackageManager();

        //Loop over application list from server
        for (ApplicationInformationContainer appInfo : applications.ListOfApplications) {
            try {
                if (appInfo == null) {
                    logger.error("Entered app name was null. Check server configuration.");
                    continue;
                }

                String versionString = "";
                PackageInfo pInfo = null;

                logger.info("Check whether external storage is available. (app should be localized externally).");

                //check external storage
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    logger.info("External storage exists. Checking whether app-file exists...");

                    String filesName = Environment.getExternalStorageDirectory() + "/telledex/" + appInfo.getGUID() + ".apk";

                    boolean exists = (new File(filesName)).exists();
                    //if file exists                 
                    if (!exists) {
                        logger.error("App-File does not exist. Server will be informed.");
                        sendToHandler(new AndroidJobstepResult(ErrorCode.UnableToAccessSDCard, ""));
                        return null;
                    }
                    logger.info("App-File exists.");

                    pInfo = pm.getPackageArchiveInfo(filesName, 0);
                }


                String applicationLabel = appInfo.getAppLabel();


                logger.info("System checks whether the app is already installed.");


                //proceed only if the downloaded archive could be parsed
                if (pInfo != null) {

                    //go through list of installed packages
                    List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                    for (PackageInfo info : packages) {

                        //install declined (only if packages are equal and version code is equal
                        if (pInfo.packageName.equalsIgnoreCase(info.packageName)) {

                            if (pInfo.versionCode == info.versionCode) {
                                //Terminate handling process and notify handler
                                logger.info("App is already installed. Stopping installation progress.");
                                sendToHandler(new AndroidJobstepResult(ErrorCode.AppAlreadyInstalled, ""));
                                return null;

                            } else if (pInfo.versionCode < info.versionCode) {
                                versionString = info.versionName;

                                logger.info(String.format(Locale.US, "App is already installed in a newer version. Version name %s, version code '%d'. App version to install: Version name %s version code '%d'. Trying to downgrade.", info.versionName, info.versionCode, pInfo.versionName, pInfo.versionCode));
                            }
                        }
                    }

                    //install app
                    Intent installIntent = new Intent();
                    installIntent.setClass(context, InstallAppActivity.class);
                    Uri apk = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/telledex/" + appInfo.getGUID() + ".apk"));
                    installIntent.setData(apk);
                    installIntent.putExtra("PackageInfo", pInfo);

                    if (versionString.equals("")) {
                        logger.info("App is currently not installed on target system. Starting installation routine.");
                    } else {
                        installIntent.putExtra("PIVersionInfo", versionString);
                    }
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    //show user a notification
                    NotificationHelper.showNotificationIcon(
                            context,
                            1234,
                            context.getResources().getString(R.string.new_job),
                            String.format(context.getResources().getString(R.string.application_install), applicationLabel),
                            installIntent,
                            null,
                            false);

                    return pInfo;

                } else {
                    logger.error(String.format("Downloaded app '%s' could not be parsed. Is app compatible with Android version?", applicationLabel));
                    sendToHandler(
                            new AndroidJobstepResult(ErrorCode.AppInstallFileNotFound, "Downloaded app could not be parsed. Is app compatible with Android version?"));
                    return null;
                }

            } catch (ActivityNotFoundException exc) {
                logger.error("A internal Exception occurred. Exception follows.");
                logger.error("Server will be informed about failed installation.");
                logger.error(HelperUtils.getStackTraceAsString(exc));

                sendToHandler(new AndroidJobstepResult(ErrorCode.AppInstallError, ""));
                return null;
            }
        }

        return null;
    }


    public void uninstallApplications(JobstepApplicationUninstall applications, String jobStepId, String jobID) {
        logger.info("Beginning with app-uninstall process.");

        /* Entries of uninstall list */
        Object[] appList = applications.ListOfApplications.toArray();
        logger.info("Deleted-Apps list contains  " + appList.length + " entries.");

        //Error handling set filters to handle errors and success
        IntentFilter ACTION_APP_INFORMATION_UNINSTALL_FILTER;

        //AppDeployReceiver class
        ACTION_APP_INFORMATION_UNINSTALL_FILTER = new IntentFilter();

        //error handling actions (package action in intent)
        ACTION_APP_INFORMATION_UNINSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appinstallapplied");
        ACTION_APP_INFORMATION_UNINSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appinstalldeclined");
        ACTION_APP_INFORMATION_UNINSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appuninstallapplied");
        ACTION_APP_INFORMATION_UNINSTALL_FILTER.addAction("com.telledex.android.mdm.intent.action.appuninstalldeclined");

        //create receiver instance with the intent filter defined above
        new AppDeployReceiver(this, context, ACTION_APP_INFORMATION_UNINSTALL_FILTER);

        //pm to be used to check whether system app or app was found or not
        PackageManager pm = context.getPackageManager();

        logger.info("Checking whether the listed apps are installed...");
        //Loop over application list from server
        for (ApplicationInformationContainer appInfo : applications.ListOfApplications) {
            try {

                String applicationLabel = appInfo.getAppLabel();

                ApplicationInfo appInfo_local = null;
                try {
                    appInfo_local = pm.getApplicationInfo(appInfo.getAppPackageLabel(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }


                if (appInfo_local != null) {
                    applicationLabel = (String) pm.getApplicationLabel(appInfo_local);
                }

                //check if installed, if yes go and uninstall
                PackageInfo pInfo = null;

                boolean appFoundOnSystem = false;
                //check uninstall
                //1 step check if app exists

                List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo info : packages) {

                    if (appInfo.getAppPackageLabel().equalsIgnoreCase(info.packageName)) {

                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            logger.info("App is a system app, and cannot be uninstalled. Stopping uninstallation progress for application '{}'.", applicationLabel);
                            sendToHandler(new AndroidJobstepResult(ErrorCode.AppIsSystemAppUninstall, ""));
                            return;
                        } else {
                            appFoundOnSystem = true;
                            logger.info("Tested app (" + applicationLabel + ") is installed and will be uninstalled.");
                            pInfo = info;
                            break;
                        }
                    }
                }
                //if app was not found (nothing happens)
                if (!appFoundOnSystem) {
                    logger.info(String.format("App %s was not found on system so nothing happened", applicationLabel));
                    sendToHandler(new AndroidJobstepResult(ErrorCode.AppNotInstalled, ""));
                    return;
                } else {

                    logger.info("App uninstall starting");

                    //uninstall an app
                    Intent intent = new Intent();
                    intent.setClass(context, UninstallAppActivity.class);
                    intent.putExtra("PackageInfo", pInfo);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    //show user a notification
                    NotificationHelper.showNotificationIcon(
                            context,
                            2345,
                            context.getResources().getString(R.string.new_job),
                            String.format(context.getResources().getString(R.string.application_uninstall), applicationLabel),
                            intent,
                            null,
                            false);
                }
            } catch (ActivityNotFoundException exc) {
                logger.error("A internal Exception occurred. Exception follows.");
                logger.error("Server will be informed about failed installation.");
                logger.error(HelperUtils.getStackTraceAsString(exc));
                sendToHandler(new AndroidJobstepResult(ErrorCode.AppUninstallError, ""));
                return;
            }
        }
    }


    public void sendToHandler(AndroidJobstepResult ajr) {
        notifyHandler(ajr);
    }


    /**
     * Sends the result to the response handler, retrying if sending fails
     */
    private void notifyHandler(AndroidJobstepResult ajr) {

        logger.info("App handling result was received by app handling controller");

        for (int i = 1; i < 10; i++) {

            Message msg = aResponse.obtainMessage();
            Bundle appDeployData = new Bundle();
            appDeployData.putSerializable("androidjobstepresult", ajr);
            msg.setData(appDeployData);

            if (aResponse.sendMessage(msg)) {
                logger.info("App handling result was send to application message handler");
                break;
            } else {
                logger.info(String.format(Locale.US, "App handling was not send to application message handler, Retry(%d)", i));
            }
        }
    }
}
