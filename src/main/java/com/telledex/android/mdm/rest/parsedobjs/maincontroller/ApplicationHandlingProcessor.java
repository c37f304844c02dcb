/*
 * Runs one app install or uninstall job step and blocks the calling thread until the outcome is
 * known. processApplicationHandlingJobstep presets a failure code in the static jobstepresult,
 * raises a static pending flag, starts the work through ApplicationHandlingController, then waits
 * on the static lockObject in 10-minute slices. The wait ends when setResult stores a result and
 * clears the flags, when a package check after a slice settles the outcome, when a decline is
 * recorded, or when the global timeout passes. A null result means success and becomes an OK
 * result carrying a fresh software inventory; handleResult then moves the job's queued messages to
 * the REST queue.
 */
package com.telledex.android.mdm.rest.parsedobjs.maincontroller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.ApplicationHandlingController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.persistence.MessageQueueController;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationHandling;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationInstall;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationUninstall;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.NotificationHelper;
import com.telledex.android.mdm.util.handler.AppDeployResponseHandler;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the processing of app-handling tasks
 */
public class ApplicationHandlingProcessor {

    /**
     * Shared by every instance: each step presets it to a failure code, then setResult or the
     * checks in the wait loop overwrite it, and it is read once the wait ends; null stands for
     * success.
     */
    private static AndroidJobstepResult jobstepresult;
    /**
     * Variable to detect when a job step was processed
     */
    private static volatile boolean notinstalled = false;
    /**
     * Pending flag for uninstall steps, raised before the uninstall starts; the uninstall loop
     * runs while it stays true, and setResult clears it.
     */
    private static volatile boolean installed = false;
    /**
     * Monitor shared by the waiting job thread and setResult; the job thread holds it while
     * waiting, and wait() releases it so another thread can take it and notify.
     */
    public static final Object lockObject = new Object();
    private final Logger logger = LoggerFactory.getLogger(ApplicationHandlingProcessor.class);
    private Context context;
    private final long globalTimeout = 28800000; // 8 hours
    /**
     * Starts the actual install or uninstall, and is given aResponse at construction.
     */
    ApplicationHandlingController appHandlingController;

    /**
     * Created with this processor and the context's main looper, then handed to the controller.
     */
    private AppDeployResponseHandler aResponse = null;

    /**
     * Each instance makes its own handler and controller, but the result, both flags and the lock
     * are static, so all instances share them.
     */
    public ApplicationHandlingProcessor(Context context) {
        System.out.println("app processor created");
        aResponse = new AppDeployResponseHandler(this, context.getMainLooper());
        appHandlingController = new ApplicationHandlingController(context, aResponse);
        this.context = context;

        System.out.println("installed value constructor:" + installed);
        System.out.println("notinstalled value constructor:" + notinstalled);
    }

    /**
     * Ends the current wait: stores the outcome (null means success), clears both pending flags so
     * whichever loop is running exits on its next check, then wakes the waiting thread.
     */
    public void setResult(AndroidJobstepResult result) {
        ApplicationHandlingProcessor.jobstepresult = result;
        ApplicationHandlingProcessor.installed = false;
        ApplicationHandlingProcessor.notinstalled = false;
        logger.info("App install/uninstall result was set");
        System.out.println("installed value after setResult:" + installed);
        System.out.println("notinstalled value after setResult:" + notinstalled);
        // notifyAll requires the caller to hold lockObject's monitor, otherwise Java throws
        // IllegalMonitorStateException; the waiting thread sees the new values only after it takes
        // the monitor back.
        lockObject.notifyAll();
        logger.info("Jobexecutor thread was informed about finished app install/uninstall to go on");
    }

    /**
     * Returns true only when the step ends with an OK result that carries a software inventory;
     * any other outcome, including an unknown step type, returns false. Every path forwards the
     * job's queued messages through handleResult.
     */
    public boolean processApplicationHandlingJobstep(JobstepApplicationHandling jobstep,
                                                     String jobId) {
        // Start of the global timeout window; each loop pass resets it to now while the
        // notification-bar preference is not set, so the 8 hours only add up while that preference
        // stays set.
        long startTime = System.currentTimeMillis();
        // Never changed below, so the success flag passed to handleResult depends only on whether
        // the result carries a software inventory.
        boolean installresult = true;
        AndroidJobstepResult result;
        if (jobstep instanceof JobstepApplicationInstall) {
            int allowSources;
            // The preset failure code is what gets reported if the loop ends through an exception
            // without anything else having set a result.
            ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                    ErrorCode.AppInstallError, "");
            // Each step arms its own wait; setResult of the step before cleared it.
            notinstalled = true;
            try {
                allowSources = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1 ? 1 : 0;
            } catch (Exception e) {
                logger.error("error while trying to get setting: Settings.Secure.INSTALL_NON_MARKET_APPS", e);
                // If the setting cannot be read, for example because getInt throws when it is
                // absent, installation goes ahead as if unknown sources were allowed.
                allowSources = 1;
            }

            // With unknown sources disabled, the install is skipped entirely and the step fails
            // with a localized message; no waiting happens.
            if (allowSources == 0) {
                logger.warn("Unknown sources are not allowed");
                ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                        ErrorCode.AppInstallError, context.getString(R.string.unknown_sources_deactivated));
            } else {
                logger.info("Unknown sources allowed. AppInstallation process starting...");
                // Holding lockObject from before the install starts means a thread that needs the
                // same monitor to call setResult cannot finish that call until wait() releases the
                // lock.
                synchronized (lockObject) {
                    // info describes the package being installed and may be null; without it the
                    // package check after each slice is skipped, so only setResult or the global
                    // timeout can end the wait.
                    PackageInfo info = appHandlingController.installApplications((JobstepApplicationInstall) jobstep,
                            jobId);
                    try {
                        PackageManager manager = context.getPackageManager();
                        System.out.println("notinstalled value before while:" + notinstalled);
                        // Exits once setResult or one of the checks below clears the flag, or
                        // through the break on global timeout.
                        while (notinstalled) {
                            if (!PreferenceEdit.getInstance(context).isNotificationBarClicked()) {
                                startTime = System.currentTimeMillis();
                            }
                            // Example: if the preference stays set from the start, the break
                            // happens on the first check at least 28,800,000 ms after startTime,
                            // which is after roughly 48 full ten-minute slices.
                            if (System.currentTimeMillis() >= startTime + globalTimeout) {
                                logger.info("Global Timeout reached");
                                ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                                        ErrorCode.GlobalTimeout, "");
                                break;
                            } else {
                                // Releases lockObject while waiting and may return early on a
                                // notify or spuriously, so the flag is checked again after every
                                // return.
                                lockObject.wait(1000 * 60 * 10); // timeout after 10 minutes
                                System.out.println("notinstalled value before if in loop:" + notinstalled);
                                // A flag that is still raised means setResult has not reported, so
                                // the installed packages are inspected directly.
                                if (notinstalled && info != null) {
                                    logger.info("Thread-Timeout occurred");
                                    // The app install process has not succeed in the given time (10 minutes)
                                    List<PackageInfo> list = manager.getInstalledPackages(0);
                                    // A match needs the same package name, ignoring case, and the
                                    // same versionCode; a different version already on the device
                                    // does not end the wait.
                                    for (PackageInfo pInfo : list) {
                                        if (info.packageName.equalsIgnoreCase(pInfo.packageName)) {
                                            //succeeded, if packageName and versionCode are identical
                                            if (info.versionCode == pInfo.versionCode) {
                                                // A system app at the expected version ends the step
                                                // with AppIsSystemAppInstall instead of success.
                                                if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                                    logger.info("App is a system app, and cannot be installed. Stopping installation progress for application '{}'.",
                                                            jobstep.ListOfApplications.get(0).getAppLabel());
                                                    ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                                                            ErrorCode.AppIsSystemAppInstall, "");
                                                    notinstalled = false;
                                                } else {
                                                    logger.info("App was successfully installed");
                                                    // Null marks success; after the loop it becomes an
                                                    // OK result with an inventory attached.
                                                    ApplicationHandlingProcessor.jobstepresult = null;
                                                    notinstalled = false;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // otherwise it failed or the user declined...
                                    if (notinstalled) {
                                        // the user declined, then stop process to inform server
                                        if (ApplicationHandlingProcessor.jobstepresult != null
                                                && ApplicationHandlingProcessor.jobstepresult
                                                .getResultCodeForStep() == ErrorCode.AppInstallDeclined) {
                                            // When no matching package is found, the wait stops
                                            // early only if a decline has already been recorded in
                                            // the shared result; otherwise another 10-minute slice
                                            // follows.
                                            notinstalled = false;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e1) {
                        // After an interrupt or any other exception the loop ends, and the shared
                        // result keeps its last value, normally the preset failure code.
                        logger.error("An InterruptedException occurred while app-install process. Exception follows...");
                        logger.error(HelperUtils.getStackTraceAsString(e1));
                    } catch (Exception e1) {
                        logger.error("A general Exception occurred. Exception follows...");
                        logger.error(HelperUtils.getStackTraceAsString(e1));
                    }
                }

            }
            // Read after this thread's loop has finished and the lock has been released.
            result = ApplicationHandlingProcessor.jobstepresult;
            if (result == null) {
                logger.info("Application Install finished successfully");
                // Success is reported as OK with a new software inventory attached, and
                // handleResult treats that inventory as the success signal.
                result = new AndroidJobstepResult(ErrorCode.OK, "");
                InvProcessor inventoryProcessor = new InvProcessor(context);
                result.setAndroidSoftwareInventory(inventoryProcessor.processInventoryWithoutJobContext());
            } else {
                logger.error("Application Install failed with ErrorCode ["
                        + result.getResultCodeForStep() + "]");
            }
            logger.info("job executor goes on");
        } else if (jobstep instanceof JobstepApplicationUninstall) {
            // Same scheme as the install path: preset AppUninstallError and raise the flag named
            // installed, which here means the uninstall is still pending.
            ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                    ErrorCode.AppUninstallError, "");
            installed = true;
            logger.info("AppUninstall process started...");
            synchronized (lockObject) {
                // The uninstall call returns no package info; the check below uses the package
                // label of the first listed application instead.
                appHandlingController
                        .uninstallApplications((JobstepApplicationUninstall) jobstep, jobstep.JobStepId, jobId);
                try {
                    System.out.println("installed value before while:" + notinstalled);
                    while (installed) {
                        if (!PreferenceEdit.getInstance(context).isNotificationBarClicked()) {
                            startTime = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() >= startTime + globalTimeout) {
                            logger.info("Global Timeout reached");
                            ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                                    ErrorCode.GlobalTimeout, "");
                            break;
                        } else {
                            logger.info("jobexecutor thread now sleeps");
                            // Same 10-minute slice as the install loop, with the lock released
                            // while waiting.
                            lockObject.wait(1000 * 60 * 10); // timeout after 10 minutes
                            System.out.println("installed value before if in loop:" + notinstalled);
                            if (installed) {
                                logger.info("Thread-Timeout occured");
                                PackageManager manager = context.getPackageManager();
                                // The app uninstall process has not succeed in the given time (10 minutes)
                                List<PackageInfo> list = manager.getInstalledPackages(0);
                                boolean packageFound = false;
                                for (PackageInfo pInfo : list) {
                                    // Only the first entry of ListOfApplications is compared,
                                    // case-insensitively, with installed package names; an empty
                                    // list throws here, and the general exception handler ends the
                                    // loop.
                                    if (jobstep.ListOfApplications.get(0).getAppPackageLabel().equalsIgnoreCase(pInfo.packageName)) {
                                        packageFound = true;
                                        // A system app that is still present ends the step with
                                        // AppIsSystemAppUninstall.
                                        if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                            logger.info("App is a system app, and cannot be uninstalled. Stopping uninstallation progress for application '{}'.",
                                                    jobstep.ListOfApplications.get(0).getAppLabel());
                                            ApplicationHandlingProcessor.jobstepresult = new AndroidJobstepResult(
                                                    ErrorCode.AppIsSystemAppUninstall, "");
                                            installed = false;
                                        }
                                        break;
                                    }
                                }
                                // succeeded, if the package is not found anymore
                                if (!packageFound) {
                                    // If the package is no longer listed, the uninstall has
                                    // succeeded.
                                    ApplicationHandlingProcessor.jobstepresult = null;
                                    installed = false;
                                } else {
                                    // otherwise it failed or the user declined...
                                    if (ApplicationHandlingProcessor.jobstepresult != null && ApplicationHandlingProcessor.jobstepresult.getResultCodeForStep() == ErrorCode.AppUninstallDeclined) {
                                        // A package that is still present stops the wait only if a
                                        // decline has been recorded; otherwise the loop keeps
                                        // waiting.
                                        installed = false;
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e1) {
                    logger.error("An InterruptedException occurred while app-uninstall process. Exception follows...");
                    logger.error(HelperUtils.getStackTraceAsString(e1));
                } catch (Exception e1) {
                    logger.error("A general Exception occurred. Exception follows...");
                    logger.error(HelperUtils.getStackTraceAsString(e1));
                }
            }
            result = ApplicationHandlingProcessor.jobstepresult;
            if (result == null) {
                logger.info("Application Uninstall finished successfully");
                result = new AndroidJobstepResult(ErrorCode.OK, "");
                InvProcessor inventoryProcessor = new InvProcessor(context);
                result.setAndroidSoftwareInventory(inventoryProcessor.processInventoryWithoutJobContext());
            } else {
                logger.error("Application Uninstall failed with ErrorCode ["
                        + result.getResultCodeForStep() + "]");
            }
            logger.info("job executor thread goes on");
        } else {
            // Any other step type is rejected with UnknownTask and never touches the flags or the
            // lock.
            result = new AndroidJobstepResult(
                    ErrorCode.UnknownTask, "");
            logger.warn("Expected a App install / App uninstall, but got unknown task");
        }

        // reset the notification click
        PreferenceEdit prefs = PreferenceEdit.getInstance(context);
        // Runs for every step type, so the next step starts with the notification-bar preference
        // cleared and its timeout window resetting on each pass.
        prefs.setSetting(PreferenceEdit.PrefenceCommands.SetNotificationBarClicked, false);
        try {
            // Removes two notification icons by id; any failure here is ignored so result handling
            // still runs.
            NotificationHelper.removeNotificationIcon(context, 1234);
            NotificationHelper.removeNotificationIcon(context, 2345);
        }
        catch (Exception exception)
        {
            //ignore
        }

        // Example: an uninstall ending in AppUninstallDeclined carries no inventory, so success is
        // false and handleResult forwards it as a failure; an OK result with an inventory passes
        // true.
        return handleResult(result, jobId, jobstep.JobStepId,
                result == null
                        || result.getAndroidSoftwareInventory() == null
                        ? false
                        : installresult);
    }

    /**
     * Moves the job's queued messages to the REST queue through
     * MessageQueueController.transferMessages with the success flag and the result object, then
     * returns that flag; a null object counts as success even when success is false.
     */
    public boolean handleResult(Serializable obj, String jobId, String jobStepId,
                                boolean success) {
        if (success || obj == null) {
            // transfer messages from MessageQueue to REST queue
            MessageQueueController.getInstance(context)
                    .transferMessages(jobId, true, jobStepId, obj);
            return true;
        } else {
            // transfer messages from MessageQueue to REST queue
            MessageQueueController.getInstance(context)
                    .transferMessages(jobId, false, jobStepId, obj);
            return false;
        }
    }
}
