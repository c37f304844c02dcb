package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.notification.polling.timerservice.alarmmanager.RetryCheckInstallStateService;
import com.telledex.android.mdm.receiver.specialpurposereceiver.PackageReceiver;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.NotificationHelper;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special activity to handle app installation. Gets the apk file
 * from the startup intent and starts installation
 */
public class InstallAppActivity extends Activity {
    /**
     * These fields are static and shared by all instances. Each onCreate overwrites currentIntent,
     * so onActivityResult reads the extras of the most recent launch. packageReceiver is kept so a
     * later callback can unregister it.
     */
    private static PackageReceiver packageReceiver;
    private static Logger logger = LoggerFactory.getLogger(InstallAppActivity.class);
    private static Intent currentIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentIntent = getIntent();
        startPrologue();
    }

    /**
     * Starts the installation and prepares, if necessary, the package receiver, so that we can unregister it
     * later on.
     */
    private void startPrologue() {
        // The intent data must be the APK URI. The intent must also carry extras, because
        // getExtras() is dereferenced without a check.
        Uri packageUri = getIntent().getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            PackageInfo notifyingApp = getIntent().getExtras().getParcelable("PackageInfo");
            // From Android 7 a file:// Uri must not leave the app; the installer reads the APK
            // through the app's FileProvider instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageUri = FileProvider.getUriForFile(this, "com.telledex.android.mdm.fileprovider", new File(packageUri.getPath()));
            }
            //Create install intent
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
            intent.putExtra("PackageInfo", notifyingApp);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //as soon as android bma is supposed to be updated, no result is expected
            if (notifyingApp != null && notifyingApp.packageName != null && notifyingApp.packageName.equals("com.telledex.android.mdm")) {
                startActivity(intent);
                handleBMASelfUpdate();
                finish();
            } else {
                // API 14+ installs use request code 400 and pre-14 installs use 200.
                // onActivityResult branches on these values.
                intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
                // Without this extra the installer does not report RESULT_OK, RESULT_CANCELED or
                // an error code back to onActivityResult.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, 400);
            }

        } else {
            PackageInfo notifyingApp = getIntent().getExtras().getParcelable("PackageInfo");
            //Create action view-intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
            intent.putExtra("PackageInfo", (PackageInfo) getIntent().getExtras().getParcelable("PackageInfo"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //as soon as android bma is supposed to be updated, no result is expected
            if (notifyingApp != null && notifyingApp.packageName != null && notifyingApp.packageName.equals("com.telledex.android.mdm")) {
                startActivity(intent);
                handleBMASelfUpdate();
                finish();
            } else {
                //prepare the package receiver so that we can unregister it again later
                prepareReceiver();
                startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * Handles telledex mobile client self update.
     */
    private void handleBMASelfUpdate() {
        logger.info("bma self-update. Sending successful result so that the job terminates. Check result by running software inventory.");
        Intent resultIntent = new Intent();
        // The result is sent with ErrorCode.AppInstallError and the self-update message. The job
        // ends here without waiting for the installer.
        AndroidJobstepResult jobstepResult = new AndroidJobstepResult(ErrorCode.AppInstallError
                , getString(R.string.AppSelfUpdateMessage));
        resultIntent.setAction("com.telledex.android.mdm.intent.action.appselfupdate");
        resultIntent.putExtra("androidjobstepresult", jobstepResult);
        sendBroadcast(resultIntent);

        // Notification id 1234 is also cleared after every install result in onActivityResult.
        NotificationHelper.removeNotificationIcon(this, 1234);
    }

    /**
     * Hands over the intent result where we can finish the activity and unregister
     * the receiver
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.info(String.format(Locale.US, "Install app result received with request code: %d", requestCode));
        // This flag is set for every request code, before the result is examined.
        PreferenceEdit.getInstance(this).setSetting(PreferenceEdit.PrefenceCommands.SetNotificationBarClicked, true);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200
                || requestCode == 400) {
            Intent resultIntent = new Intent();

            // For request 200 (the ACTION_VIEW path) the result code is not examined. Polling
            // through RetryCheckInstallStateService is the only check.
            if (requestCode == 200) {
                logger.info("Starting service to check, if app was installed correctly. Service runs a maximum time of 5 minutes.");
                //The service checks the install state for up to 5 minutes.
                Intent startServiceIntent = new Intent(this, RetryCheckInstallStateService.class);
                startServiceIntent.putExtra("PackageInfo", (PackageInfo) currentIntent.getExtras().getParcelable("PackageInfo"));
                startService(startServiceIntent);
            }
            if (requestCode == 400) {
                if (resultCode == Activity.RESULT_OK) {
                    logger.info("App installation applied.");
                    //send success message
                    resultIntent.setAction("com.telledex.android.mdm.intent.action.appinstallapplied");
                    sendBroadcast(resultIntent);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    logger.info("Starting service to check if app was installed correctly. Service runs a maximum time of 5 minutes.");
                    //The service checks the install state for up to 5 minutes.
                    Intent startServiceIntent = new Intent(this, RetryCheckInstallStateService.class);
                    startServiceIntent.putExtra("PackageInfo", (PackageInfo) currentIntent.getExtras().getParcelable("PackageInfo"));
                    startService(startServiceIntent);
                } else {
                    logger.info("App installation returned an error.");
                    //Create a result for server error status
                    String piVersionInfo = currentIntent.getExtras().getString("PIVersionInfo");
                    PackageInfo notifyingApp = currentIntent.getExtras().getParcelable("PackageInfo");
                    AndroidJobstepResult jobstepResult;
                    // The "newer version already installed" result is used only when a non-empty
                    // PIVersionInfo and a PackageInfo are both present. In that case piVersionInfo
                    // and notifyingApp.versionName fill the message. Otherwise the result is a
                    // generic AppInstallError with an empty message.
                    if (piVersionInfo != null && !HelperUtils.equals(piVersionInfo, "") && notifyingApp != null) {
                        jobstepResult = new AndroidJobstepResult(ErrorCode.AppAlreadyInstalledNewerVersion
                                , String.format(getString(R.string.AppInstallError_AppOlderThanInstalled), piVersionInfo, notifyingApp.versionName));
                    } else {
                        jobstepResult = new AndroidJobstepResult(ErrorCode.AppInstallError, "");
                    }
                    resultIntent.setAction("com.telledex.android.mdm.intent.action.appinstallfailure");
                    resultIntent.putExtra("androidjobstepresult", jobstepResult);
                    sendBroadcast(resultIntent);
                }
            }
            NotificationHelper.removeNotificationIcon(this, 1234);
        }
        //If SDK VERSION less than ICE_CREAM_SANDWICH, we have to unregister the receiver
        //Try to unregister receiver. If we get an exception we are probably not registered
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                logger.debug("Trying to unregister Package-Receiver");
                unregisterReceiver(packageReceiver);
                logger.debug("Successfully unregistered Package-Receiver");
            } catch (Exception ex) {
                logger.error("Error trying to unregister receiver");
            }
        }
        // The activity finishes for every request code, so it never outlives the installer screen.
        finish();
    }

    /**
     * This method prepares sets up an intent filter for certain system events (package added and changed).
     * In addition a package receiver is instanciated, which finally can be unregistered in the onActivity result callback
     */
    private void prepareReceiver() {
        //Add a filter for the actions recognized by the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry "package:" URIs. Without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        PackageInfo notifyingApp = getIntent().getExtras().getParcelable("PackageInfo");
        //Create package receiver instance
        PackageReceiver installclb = new PackageReceiver(this, notifyingApp);
        // The receiver is kept in the static field so onActivityResult can unregister it after the
        // installer returns.
        packageReceiver = installclb;
        registerReceiver(installclb, filter);
    }
}
