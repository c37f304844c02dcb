/*
 * Applies, resets and reports the device's security policy through DevicePolicyManager, on behalf
 * of the admin component built from PolicyReceiver: password rules, lock and screen timeouts, wipe
 * thresholds, camera, storage encryption, and wiping of external storage. Most job-facing setters
 * return null on success, or an AndroidJobstepResult carrying an ErrorCode on failure. Setters
 * first restore defaults, then apply only the values present, then call
 * resetAndroidSpecificPolicies, which re-derives the character minimums from whatever quality is
 * active at that moment. showNewPasswordInfoDialog and setStorageEncryption block the calling
 * thread on two-party CyclicBarriers until a receiver or triggerBarrier arrives.
 * getPasswordValidityString leaves its failure text in additionalErrorText, and
 * showNewPasswordDialog hands that text to the password activity.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.DeviceEncryptionActivity;
import com.telledex.android.mdm.activities.PasswordActivityLauncher;
import com.telledex.android.mdm.activities.SecurityPasswordInfoDialogActivity;
import com.telledex.android.mdm.controller.constants.PasswordQualityEnum;
import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;
import com.telledex.android.mdm.exceptions.AdminNotActiveException;
import com.telledex.android.mdm.exceptions.PasswordConditionsNotFulfilledException;
import com.telledex.android.mdm.exceptions.UserAbortedPasswordEntryException;
import com.telledex.android.mdm.receiver.specialpurposereceiver.DialogBarrierReleaseReceiver;
import com.telledex.android.mdm.rest.DataTransferObjects.AndroidSecuritySpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecuritySettings;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.LockType;
import com.telledex.android.mdm.util.NotificationHelper;
import com.telledex.android.mdm.util.StackTraceUtility;
import com.telledex.android.mdm.util.StorageUtils;
import com.telledex.android.mdm.xmlparser.configurations.PolicyConfData;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;
import com.telledex.android.sharedlib.DataTransferObjects.security.SSSecuritySpecificConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class PolicyController
 * Initialisiert und konfiguriert die Geraete-Sicherheitseinstellungen
 */
public class PolicyController implements IAcceptReceiverResultContainers, IAppMgmtListController
{
    /**
     * Used only with android.util.Log (setPasswordExpirationTimeout and
     * resetWholePolicyConfiguration); every other message goes through the slf4j logger below.
     */
    private static final String TAG = PolicyController.class.getName();

    private static Logger logger = LoggerFactory.getLogger(PolicyController.class);

    /**
     * Broadcast action that showNewPasswordInfoDialog registers its DialogBarrierReleaseReceiver
     * for. It is public, so other classes can use the same string when sending it.
     */
    public static final String globalPasswordInfoShown = "com.telledex.android.passwordinfoshown";
    
    /**
     * Shared between methods: getPasswordValidityString writes the last failure text here, and
     * showNewPasswordDialog passes it as the extra error text to the password activity. It stays
     * null until a validity check fails.
     */
    String additionalErrorText;

    /**
     * Static, so it is shared by every instance. setPolicy overwrites it on each call and getPCD
     * returns it; it is null until setPolicy has run at least once.
     */
    private static PolicyConfData pcd;

    // ID of the notification bar entry
    public static final int notificationBarEntryId = 2222;

    /**
     * Static and sized for two parties: setStorageEncryption awaits on one side and triggerBarrier
     * on the other, so neither proceeds until both have arrived. Being cyclic, it is ready again
     * for the next pair after each release.
     */
    private static CyclicBarrier deviceEncryptionBarrier = new CyclicBarrier(2);

    // 30 seconds wait time between encryption state checks
    private final int storageEncryptionWaitInterval = 30 * 1000;

    private Context context;
    /**
     * Looked up in the constructor. setPolicy, checkPermissions and setAndroidSpecificSettings
     * replace mDPM and mAdminName with fresh instances before use.
     */
    private DevicePolicyManager mDPM;
    /**
     * Every DevicePolicyManager call here passes this component to name the admin whose policy is
     * being read or written.
     */
    private ComponentName mAdminName;

    /**
     * API 11 and API 14 flags, fixed once at construction and used to skip calls the platform does
     * not offer on older releases.
     */
    private boolean androidVersionAtLeastHoneyComb;
    private boolean androidVersionAtLeastICS;

    /**
     * Performs no admin check. Methods that write policy without going through checkPermissions
     * rely on the admin already being active; otherwise the platform rejects the call with a
     * SecurityException.
     */
    public PolicyController(Context context)
    {
        // check if version is at least Honeycomb
        androidVersionAtLeastHoneyComb = Build.VERSION.SDK_INT >= 11;
        // check if version is at least ICS
        androidVersionAtLeastICS = Build.VERSION.SDK_INT >= 14;

        // Starts each instance without leftover error text, so a fresh controller, as created in
        // setPolicy, shows no stale message in the password activity.
        additionalErrorText = null;

        this.context = context;
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(context, PolicyReceiver.class);
    }

    /*** Setzt die uebergebene Geraete-Konfiguration.
     *	@param pcd Die zu setzende Konfiguration.
     *	@return true, wenn es erfolgreich war, ansonten false.**/
    @Deprecated
    private boolean setPolicySettings(PolicyConfData pcd)
    {
        // Both resets run first, so only the fields present in pcd end up restricted. At this
        // point resetGenericSecuritySettings has just set the quality to UNSPECIFIED, so
        // resetAndroidSpecificPolicies leaves every character minimum at 0.
        try
        {
            //reset old settings
            resetGenericSecuritySettings();
            resetAndroidSpecificPolicies();

            // setting no password
            if (pcd.getPasswd() != null && pcd.getPasswd().equals("") && pcd.getPasswdLength() != null && pcd.getPasswdLength().intValue() == 0)
            {
                // An empty password together with length 0 means "no password". The requirements
                // are cleared first so that an empty password satisfies them, and only then is the
                // password reset to empty.
                mDPM.setPasswordMinimumLength(mAdminName, 0);
                mDPM.setPasswordQuality(mAdminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                // change the password to match the requirements
                try
                {
                    // resetPassword with an empty string is only attempted up to API 23; newer
                    // releases just log the warning and keep the current lock.
                    if (Build.VERSION.SDK_INT <= 23)
                    {
                        mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    }
                    else
                    {
                        logger.warn("Unable to apply password policies. Changing the password is not possible anymore for Android v7 and newer devices, because this function has been limited for non device-owner apps.");
                    }
                }
                catch (Exception e)
                {
                    logger.error("Error occurred while resetting password");
                }
            }

            // check if the the maximum display lock time was set
            if (pcd.getMaximumDisplayLockTime() != null)
            {
                // Seconds to milliseconds for the policy's maximum lock time; for example 300
                // becomes 300000 ms.
                long delayInMs = pcd.getMaximumDisplayLockTime() * 1000;
                mDPM.setMaximumTimeToLock(mAdminName, delayInMs);
            }

            // check if the failed password minimum is set
            if (pcd.getMaxFailedAttempts() != null)
            {
                // Passed straight through as the number of wrong attempts that trigger a wipe.
                mDPM.setMaximumFailedPasswordsForWipe(mAdminName, pcd.getMaxFailedAttempts());
            }

            if (pcd.getPasswdQuality() != null)
            {
                // pcd carries the raw platform quality constant, so no conversion through
                // PasswordQualityEnum happens here.
                mDPM.setPasswordQuality(mAdminName, pcd.getPasswdQuality());
            }

            // set minimum password length
            if (pcd.getPasswdLength() != null)
            {
                // Applied after the quality, so the length survives even if the platform adjusts
                // the minimum length when the quality changes.
                mDPM.setPasswordMinimumLength(mAdminName, pcd.getPasswdLength());
            }

            // set the password
            if (pcd.getPasswd() != null && !pcd.getPasswd().equals(""))
            {
                // Goes through setLockPassword, which skips the change on secured API 24+ devices
                // and locks the screen after a successful reset.
                setLockPassword(pcd.getPasswd());
            }

            // check whether the display lock time was configured
            if (pcd.getDisplayLockTime() != null)
            {
                // The user-visible screen timeout, separate from the admin maximum above; 60
                // becomes 60000 ms in Settings.System.
                int delayInMs = pcd.getDisplayLockTime() * 1000;
                Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, delayInMs);
            }

            if (androidVersionAtLeastICS)
            {
                // The outer flag check repeats the one inside setCamDisabled, so below API 14
                // nothing is called.
                setCamDisabled(pcd.isCameraDisabled());
            }

            return true;
        }
        catch (Exception e)
        {
            logger.error("A general exception occurred while adjusting policy settings. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));

            // Any exception from the steps above lands here, and earlier steps stay applied;
            // setPolicy turns this false into an error result.
            return false;
        }
    }

    /*** Set the new password for the device ***/
    public void setLockPassword(String password)
    {
        // Null or empty input does nothing. Clearing the password is handled by the empty-password
        // branches elsewhere, not here.
        if (password != null && !password.equals(""))
        {
            try
            {
                // On API 24+ with a secured lock screen the change is refused before resetPassword
                // is tried; the method returns quietly, with only a log entry.
                if (Build.VERSION.SDK_INT >= 24 && LockType.isDeviceSecured(context))
                {
                    logger.error("Unable to apply password policies. Changing the password is not possible anymore for Android v7 and newer devices, because this function has been limited for non device-owner apps.");
                    return;
                }

                // resetPassword returns false when the password does not meet the active quality
                // and length. In that case the device is not locked.
                if (!mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY))
                {
                    logger.error("Setting display-password failed. Password conditions possibly not fulfilled.");
                }
                else
                {
                    // lock device again
                    lockDeviceImmediately();
                }
            }
            catch (Exception e)
            {
                logger.error("Password reset not possible, this is an explicit Android bug in Honeycomb 3.0 and 3.1");
            }
        }
    }

    /*** Locks the device immediately after altering the password
     * @throws AdminNotActiveException if the admin is not active ***/
    public void lockDeviceImmediately() throws AdminNotActiveException
    {
        logger.info("Trying to lock device immediately.");

        try
        {
            // lockNow throws SecurityException when this component is not an active admin. That
            // case becomes the declared AdminNotActiveException, while any other exception is only
            // logged.
            mDPM.lockNow();

            logger.info("Device locked successfully.");
        }
        catch (SecurityException e)
        {
            logger.error("Device Admin not active. Device-Lock not possible.");
            throw new AdminNotActiveException("Admin not active");
        }
        catch (Exception e)
        {
            logger.error("A general Exception occurred. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));
        }
    }

    // Returns "true" if the DeviceAdmin is active.
    private boolean isAdminActive(ComponentName mAdminName, DevicePolicyManager mDPM)
    {
        // Guards against a missing manager or component, so callers get false instead of a
        // NullPointerException.
        if (mDPM == null || mAdminName == null)
            return false;

        return mDPM.isAdminActive(mAdminName);
    }

    /*** loescht alle SDCard Daten
     *	@return true, wenn es erfolgreich war, ansonten false.**/
    public boolean wipeSDCards()
    {
        // Delegates to DeleteStorages; true only if every storage found was wiped without an
        // exception.
        return (DeleteStorages());
    }

    public void wipeDevice()
    {
        // Calls wipeData with no flags, which requests an immediate reset of the device's data.
        mDPM.wipeData(0);
    }

    public boolean checkIfAdminIsActive()
    {
        return isAdminActive(mAdminName, mDPM);
    }

    /*** Returns the current policy config data. ***/
    public static PolicyConfData getPCD()
    {
        // Returns the configuration most recently passed to setPolicy by any instance, or null if
        // none has been set.
        return pcd;
    }

    /*** fuehrt die Konfiguration der Geraete-Sicherheit-Einstellungen aus.
     * @param pcd Die zu uebernehmende Konfiguration.
     * @return null, wenn bei der Ausfuehrung kein Fehler aufgetreten war, ansonsten das Fehlerergebnis.**/
    @Deprecated
    public AndroidJobstepResult setPolicy(PolicyConfData pcd, String targetId, String jobStepId)
    {
        // Returns null on success; any non-null result carries the ErrorCode the caller reports
        // for the job step.
        logger.info("Trying to set security configuration.");

        // Stored before the admin check, so getPCD reflects this configuration even when the call
        // is rejected below.
        PolicyController.pcd = pcd;

        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(context, PolicyReceiver.class);

        //DeviceAdministrator must be active to be able changing the policy settings.
        if (!mDPM.isAdminActive(mAdminName))
        {
            // Rejected before any setting is touched, so the device keeps its previous policy.
            logger.error("Security configuration not possible because DeviceAdmin is inactive.");
            return new AndroidJobstepResult(ErrorCode.AdminNotActive, "");
        }

        // With resetToDefault set, the rest of pcd, including the encryption flag, is not applied.
        boolean setPasswordPolicyToDefault = pcd.isResetToDefault();

        AndroidJobstepResult result = null;

        if (setPasswordPolicyToDefault)
        {
            resetWholePolicyConfiguration();

            logger.info("Security configuration successfully resetted.");
        }
        else
        {
            //restrictions
            if (!setPolicySettings(pcd))
            {
                logger.error("An Error occurred.");

                // result stays non-null from here, which also keeps the encryption step below from
                // running.
                result = new AndroidJobstepResult(ErrorCode.AdminNotActive, "");
            }
            else
            {
                // A positive minimum length with an empty password means the policy asks the user
                // to choose a password, rather than setting one centrally.
                if (pcd.getPasswdLength() != null && pcd.getPasswdLength() > 0 && pcd.getPasswd() != null && pcd.getPasswd().equals(""))
                {
                    // A new controller starts with additionalErrorText null, so the password
                    // activity is opened without any leftover error text.
                    final PolicyController controller = new PolicyController(context);
                    result = controller.showNewPasswordDialog();
                }

                logger.info("Security configuration successfully completed.");
            }

            if (pcd.isEncryptionEnabled())
            {
                // Encryption starts only when nothing has failed and the user did not abort the
                // password dialog; otherwise that earlier result is returned unchanged.
                if (result == null)
                {
                    result = startEncryptionProgress(targetId, jobStepId);
                }
            }
        }

        return result;
    }
    
    /**
     * Unlike setLockPassword, this passes no reset flags and does not lock the screen afterwards.
     * It returns resetPassword's own verdict, or false if the API 24+ guard applies or an
     * exception occurs.
     */
    public boolean setNewLockPassword(String newPassword)
    {
    	try
        {
            if (Build.VERSION.SDK_INT >= 24 && LockType.isDeviceSecured(context))
            {
                logger.error("Unable to apply password policies. Changing the password is not possible anymore for Android v7 and newer devices, because this function has been limited for non device-owner apps.");
                return false;
            }
    		
    		return mDPM.resetPassword(newPassword, 0);
    	}
        catch(Exception e)
        {
    		logger.error("error setting new lock password", e);
    	}
    	
    	return false;
    }
    
    public void setPasswordExpirationTimeout(long pwExpirationTimeout)
    {
        // Takes milliseconds unchanged; the platform treats 0 as no expiry.
        // setGenericSecuritySettings converts days to milliseconds before making the same call.
        mDPM.setPasswordExpirationTimeout(mAdminName, pwExpirationTimeout);

        Log.i(TAG, "Password expiration timeout set to: " + pwExpirationTimeout);
    }

    /***  Methode die dazu dient komplexere rueckgaengig Aufgaben nach dem Entfernen von Restrictions auszufuehren
     *    auf Grund der Verteilung der Restrictions in diverse Variablen ein wirkungsvolles Vorgehen ***/
    public void resetAndroidSpecificRestrictions()
    {
        // reset camera policies
        setCamDisabled(false);
    }

    /*** Resettet die gesamte Geraetekonfiguration. **/
    public void resetWholePolicyConfiguration()
    {
        // Each reset step below is independent; only the camera and password steps are wrapped, so
        // a failure there does not stop the remaining steps.
        logger.info("Complete security configuration will be reverted.");

        if (checkIfAdminIsActive())
        {
            // On the platform, 0 means no limit for both the wipe threshold and the maximum time
            // to lock.
            mDPM.setMaximumFailedPasswordsForWipe(mAdminName, 0);
            mDPM.setMaximumTimeToLock(mAdminName, 0);
            try
            {
                // Screen timeout back to 30 s (30000 ms), wrapped because writing Settings.System
                // can throw without the settings permission.
                Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30*1000);
            }
            catch (Exception e)
            {
                Log.e(TAG, "error while changing system setting", e);
            }
            // Length is cleared after the wipe and lock limits but before the camera and password
            // steps, so an exception in those later steps cannot leave a length requirement
            // active.
            mDPM.setPasswordMinimumLength(mAdminName, 0);
            mDPM.setPasswordQuality(mAdminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

            try
            {
                // enable cam again - could cause an exception
                setCamDisabled(false);
            }
            catch (Exception e)
            {
                logger.error("Camera cannot be enabled again!");
            }
            //entsperrt das Geraet
            try
            {
                // Removing the password is only attempted up to API 23, matching the guard in
                // setPolicySettings.
                if (Build.VERSION.SDK_INT <= 23)
                {
                    mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }
                else
                {
                    logger.warn("Skipped resetting the password for Android v7 and newer devices, because this function has been limited for non device-owner apps.");
                }
            }
            catch (Exception e)
            {
                logger.error("Password reset not possible, this is an explicit Android bug in Honeycomb 3.0 and 3.1");
            }

            logger.info("Successfully reverted all security settings.");
        }
        else
        {
            // With no active admin nothing is changed; the only trace of the failure is this log
            // line, since the method returns nothing.
            logger.error("Device Admin not active. Unable to reset security-policy settings.");
        }
    }

    // Aktiviert oder deaktiviert die Kamera.
    public boolean setCamDisabled(boolean disabled)
    {
        // Returns whether the call was made: true from API 14 on, false before, with no exception
        // either way.
        if (androidVersionAtLeastICS)
        {
            mDPM.setCameraDisabled(mAdminName, disabled);
            return true;
        }

        return false;
    }

    /*** Triggers the cyclic barrier. Is usually from outside to release the execution
     * of the next steps. **/
    public static void triggerBarrier()
    {
        // Blocks the caller until setStorageEncryption has also reached the barrier. If no
        // encryption is waiting, the caller stays blocked until one arrives.
        try
        {
            deviceEncryptionBarrier.await();
        }
        catch (InterruptedException e)
        {
            logger.error("An error occurred while waiting for deviceEncryptionBarrier, probably execution order is not correct any longer. Exception follows (release triggered from outside)");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }
        catch (BrokenBarrierException e)
        {
            logger.error("An error occurred while waiting for deviceEncryptionBarrier, probably executon order is not correct any longer. Exception follows (release triggered from outside)");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }
    }

    private float getBatteryLevel()
    {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float percentage = 0;

        if (batteryIntent != null)
        {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // level relative to scale as a percentage; for example level 170 with scale 200 gives
            // 85.0.
            percentage = (level / (float) scale) * 100;
        }
        // A missing battery intent yields 0, which startEncryptionProgress treats as too low.
        return percentage;
    }

    /***
     * Activates the device encryption. As there is no multithreading for encryption,
     * this uses a cyclic barrier with two members, see deviceEncryptionBarrier.
     * @return true, if successful, false if not.
     */
    public boolean setStorageEncryption(String targetId, String jobstepId)
    {
        // When the admin is inactive, getStorageEncryptionState returns -1, which matches none of
        // the status constants, so the check falls through both early returns.
        if (getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED)
        {
            logger.info("Device encryption not supported!");
            return false;
        }

        if (getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        {
            logger.info("Device is already encrypted");
            return true;
        }

        // Without both ids nothing is requested, no notification is posted and the barrier is not
        // awaited.
        if (jobstepId == null || targetId == null)
        {
            logger.info("Enabling device encryption was not possible. Either User did not accept or device was restarted.");
            return false;
        }

        //save the job-step id that started the activity for later reference
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetTemporaryJobStepId, jobstepId);
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetTemporaryJobTargetId, targetId);

        // Requesting encryption through the policy does not encrypt by itself; the notification
        // created next opens DeviceEncryptionActivity for the user.
        mDPM.setStorageEncryption(mAdminName, true);
        createNotificationBarEntry();

        //wait for password activity
        try
        {
            // Waits for triggerBarrier from another thread. If the wait is interrupted or the
            // barrier breaks, the error is logged and polling below still runs.
            deviceEncryptionBarrier.await();
        }
        catch (InterruptedException e)
        {
            logger.error("An error occurred while waiting for deviceEncryptionBarrier, probably execution order is not correct any longer. Exception follows");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }
        catch (BrokenBarrierException e)
        {
            logger.error("An error occurred while waiting for deviceEncryptionBarrier, probably execution order is not correct any longer. Exception follows)");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }

        // Up to six checks with a 30 s sleep after each failed one, so about 180 s pass before
        // giving up. ACTIVATING counts as success, since encryption has begun.
        for (int counter = 0; counter < 6; counter++)
        {
            if (getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                    getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)
            {
                logger.info("Device encryption already active or is being currently activated");
                return true;
            }
            try
            {
                // An interrupt only shortens this one sleep; the loop continues with the next
                // check.
                Thread.sleep(storageEncryptionWaitInterval);
            }
            catch (InterruptedException e)
            {
                logger.error("An exception occurred while proofing encryption state. Exception follows...");
                logger.error(StackTraceUtility.getStackTraceAsString(e));
            }
        }

        logger.info("Enabling device encryption was not possible. Either User did not accept or device was restarted.");
        return false;
    }



    /*** creates a notification bar entry to a corresponding activity **/
    private void createNotificationBarEntry()
    {
        logger.info("Initializing policy activity notification.");

        // Excluded from recents and single-top, so repeated taps reuse an existing
        // DeviceEncryptionActivity on top instead of stacking new ones.
        final Intent notificationBarIntent = new Intent(context, DeviceEncryptionActivity.class);
        notificationBarIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationBarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Always uses notificationBarEntryId, so a repeated request replaces the earlier entry
        // instead of adding a second one.
        NotificationHelper.showNotificationIcon(context, notificationBarEntryId, context.getResources().getString(R.string.new_job),
                context.getResources().getString(R.string.executedeviceencryption), notificationBarIntent, null, false);
    }

    /*** returns the current encryption state ***/
    public int getStorageEncryptionState()
    {
        // Returns -1 when the admin is inactive, a value distinct from every ENCRYPTION_STATUS
        // constant.
        if (checkIfAdminIsActive())
        {
            return mDPM.getStorageEncryptionStatus();
        }

        return -1;
    }

    /*** loescht alle Daten der SD Karte ***/
    private boolean DeleteStorages()
    {
        // Wipes every storage StorageUtils lists. If the list is null or empty, it falls back to
        // the primary external storage directory.
        final List<StorageUtils.StorageInfo> storages = StorageUtils.getStorageList();

        boolean resultIfCardsWereWiped = true;
        if (storages != null && storages.size() > 0)
        {
            for (final StorageUtils.StorageInfo currentStorage : storages)
            {
                // The non-short-circuit &= still wipes each remaining storage after one fails,
                // while the overall result becomes false.
                resultIfCardsWereWiped &= DeleteSDCard(currentStorage.path);
            }
        }
        else
        {
            final String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                // The fallback wipes only when external storage is mounted; an unmounted or
                // missing card yields false.
                resultIfCardsWereWiped = DeleteSDCard(Environment.getExternalStorageDirectory().getPath());
            }
            else
            {
                //no card found
                resultIfCardsWereWiped = false;
            }
        }

        return resultIfCardsWereWiped;
    }

    // deletes files and folders of the SD card
    private boolean DeleteSDCard(String Path)
    {
        try
        {
            // Deletes the contents of Path but keeps the root directory itself. Returns true
            // unless listing or deleting throws.
            final File dir = new File(Path);
            File[] lstFile = dir.listFiles();

            if (lstFile != null && lstFile.length > 0)
            {
                for (final File currentFile : lstFile)
                {
                    if (currentFile.isDirectory())
                    {
                        String sDirPath = currentFile.toString();
                        // wipeDirectory empties the subdirectory first, because File.delete only
                        // removes a directory once it is empty.
                        wipeDirectory(sDirPath);
                        currentFile.delete();

                    }
                    else
                    {
                        currentFile.delete();
                    }
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());
            return false;
        }
    }

    /*** deletes all directory-containing files in the given path recursively **/
    private static void wipeDirectory(String sPath)
    {
        // Recurses depth first. An empty or unlistable directory is deleted here; a non-empty one
        // is emptied, and its caller then deletes it.
        File dir = new File (sPath);
        File[] lstFile = dir.listFiles();

        if (lstFile != null && lstFile.length > 0)
        {
            for (File currentFile : lstFile)
            {
                if (currentFile.isDirectory())
                {
                    String sDirPath = currentFile.toString();
                    wipeDirectory(sDirPath);
                    currentFile.delete();
                }
                else
                {
                    currentFile.delete();
                }
            }
        }
        else
        {
            dir.delete();
        }
    }

    /*** sets the GenericSecurityConfiguration with basic settings. ***/
    public AndroidJobstepResult setGenericSecuritySettings(GenericSecuritySettings settings)
    {
        try
        {
            // checkPermissions also refreshes mDPM and mAdminName before anything is written.
            AndroidJobstepResult fail = checkPermissions();
            if (fail != null)
            {
                return fail;
            }

            // Values are read before the reset. Each value of -1 keeps the default that
            // resetGenericSecuritySettings restores.
            final int minPwLength = settings.getMinimalPasswordLength();
            final PasswordQualityEnum passwordQuality = settings.getPasswordQuality();
            final int pwValidity = settings.getPasswordValidity();
            final int pwHistoryLength = settings.getPasswordHistory();
            final int displayLockTimeout = settings.getDisplayLockTimeout();
            final int maxFailedRetries = settings.getMaximalFailedRetries();

            //reset old settings
            resetGenericSecuritySettings();

            // -1 means no restriction
            if (minPwLength != -1)
            {
                mDPM.setPasswordMinimumLength(mAdminName, minPwLength);
            }
            if (passwordQuality != PasswordQualityEnum.unknown)
            {
                // The enum maps to the platform constant; unknown leaves the quality at
                // UNSPECIFIED, as set by the reset.
                mDPM.setPasswordQuality(mAdminName, passwordQuality.getPlattformSpecificConstant());
            }
            // Expiration and history exist only from API 11, so on older devices they are skipped
            // even when configured.
            if (pwValidity != -1 && androidVersionAtLeastHoneyComb)
            {
            	// pwValidity is days, we need milliseconds
            	long pwValidityInMillis = pwValidity * (60*60*24) * 1000l;

                // Days to milliseconds: 30 days gives 30 × 86400 × 1000 = 2592000000 ms, which
                // fits only because the last factor is a long.
                logger.info(String.format("setting passwordValidity: '%s' days - in ms: '%s'", pwValidity, pwValidityInMillis));
                mDPM.setPasswordExpirationTimeout(mAdminName, pwValidityInMillis);
            }
            if (pwHistoryLength != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordHistoryLength(mAdminName, pwHistoryLength);
            }
            if (displayLockTimeout != -1)
            {
            	// we need milliseconds
            	int displayLockTimeoutInMillis = displayLockTimeout*1000;
            	
                // The same seconds value drives both the user-visible screen timeout and the admin
                // maximum time to lock; 120 s becomes 120000 ms for each.
                ContentResolver cr = context.getContentResolver();
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, displayLockTimeoutInMillis);
                mDPM.setMaximumTimeToLock(mAdminName, displayLockTimeoutInMillis);
            }
            if (maxFailedRetries != -1)
            {
                // Zero is a valid value here and means no wipe limit, unlike -1, which leaves the
                // reset default in place.
                mDPM.setMaximumFailedPasswordsForWipe(mAdminName, maxFailedRetries);
            }
            // Must run after setPasswordQuality: it zeroes the character minimums and then
            // re-applies the ones implied by the quality just set.
            resetAndroidSpecificPolicies();
        }
        catch (Exception e)
        {
            logger.error("A general exception occurred while adjusting policy settings. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));

            // Exceptions without a message are reported with an empty text instead of null.
            String msg = e.getMessage();
            if (msg == null)
                msg = "";
            return new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, msg);
        }

        // null tells the caller that every requested setting was applied.
        return null;
    }

    public AndroidJobstepResult resetAppMgmtListRestrictions()
    {
        // Always reports the operation as unsupported, without touching any policy.
        return new AndroidJobstepResult(ErrorCode.UnsupportedOperation, "");
    }

    /*** calls the dialog for new password creation ***/
    public AndroidJobstepResult showNewPasswordDialog()
    {
        // Returns null both when the user set a sufficient password and when the current one
        // already satisfies the policy.
        try
        {
            // only open dialog if password requirements are still unfulfilled
            if (!mDPM.isActivePasswordSufficient())
            {
                // show dialog with info for new password first
                showNewPasswordInfoDialog(null);

                // Built on the application context, with true as its second argument, so it does
                // not hold this controller's context.
                final PasswordActivityLauncher passwordLauncher = new PasswordActivityLauncher(context.getApplicationContext(), true);

                try
                {
                    // additionalErrorText carries the failure text from the last
                    // getPasswordValidityString call on this instance, or null.
                    passwordLauncher.showPasswordActivity(context.getString(R.string.lockscreen_dialog_notification_ticker),
                            context.getString(R.string.pw_newPasswordDescription), additionalErrorText);
                }
                catch (UserAbortedPasswordEntryException e)
                {
                    // An aborted entry is reported with its own localized message rather than the
                    // exception text.
                    return new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, context.getString(R.string.user_aborted_displaylock_pw));
                }
            }
            else
            {
                logger.info("Display Password already fulfills the requirements of the profile. Skip asking user for new password.");
            }
        }
        catch (Exception e)
        {
            // Any other failure, including one from the info dialog, is reported with
            // e.getMessage(), which may be null.
            return new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, e.getMessage());
        }

        return null;
    }

    /*** creates a dialog to display the password policy's demands to the user **/
    public void showNewPasswordInfoDialog(SSSecuritySpecificConfiguration restriction)
    {
        //in case the current password is fine no need to bother user with info
        if (mDPM.isActivePasswordSufficient())
            return;

        // A null restriction limits the message to the requirements DevicePolicyManager reports.
        final String passwordInfoMsg = buildPasswordRequirementsMessage(restriction);

        // Two parties: this thread and the registered receiver, which is given the barrier so it
        // can release this wait.
        final CyclicBarrier passwordInfoBarrier = new CyclicBarrier(2);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(globalPasswordInfoShown);
        final DialogBarrierReleaseReceiver receiver = new DialogBarrierReleaseReceiver(passwordInfoBarrier, this);
        context.registerReceiver(receiver, filter);
        // start info dialog activity
        final Intent passwordInfoIntent = new Intent(context, SecurityPasswordInfoDialogActivity.class);
        // NEW_TASK lets startActivity work from a non-activity context such as the application or
        // a service.
        passwordInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        passwordInfoIntent.putExtra("PasswordMessage", passwordInfoMsg);

        context.startActivity(passwordInfoIntent);

        // Blocks the calling thread. A receiver registered without a Handler runs on the main
        // thread, so calling this from the main thread would keep the receiver from running.
        stopUntilBarrierIsReached(passwordInfoBarrier);
        // Reached even when the wait fails, because stopUntilBarrierIsReached catches both
        // exceptions, so the receiver is always unregistered.
        context.unregisterReceiver(receiver);
    }

    /*** builds the password requirments info message to display **/
    @SuppressLint("StringFormatMatches") public String buildPasswordRequirementsMessage(SSSecuritySpecificConfiguration restriction)
    {
        String passwordInfoMsg = "";
        // info for requested password quality
        final int passwordQuality = mDPM.getPasswordQuality(mAdminName);
        // Quality values not listed in the switch leave this string empty and every minimum at 0.
        String passwordQualityString = "";

        // defaults implied by the password quality
        int minLetters = 0;
        int minNoneLetter = 0;
        int minCipher = 0;
        int minSymbol = 0;
        int minCapital = 0;
        int minSmall = 0;

        // Each case sets the minimums that the quality alone implies; for example ALPHANUMERIC
        // gives one letter and one digit.
        switch (passwordQuality)
        {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_unspecified);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_something);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_numeric);
                minCipher = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_alphabetic);
                minLetters = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_alphanumeric);
                minLetters = 1;
                minCipher = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                passwordQualityString = context.getResources().getString(R.string.pw_quality_complex);
                
                minSmall = 1;
                minCapital = 1;
                minSymbol = 1;
                minCipher = 1;
                break;
        }

        // The message opens with two line breaks, so it can follow other dialog text directly.
        passwordInfoMsg += "\n\n" + String.format(context.getResources().getString(R.string.pw_info_quality), passwordQualityString);
        // info for minimum length
        final int passwordMinLength = mDPM.getPasswordMinimumLength(mAdminName);
        // A minimum length of 0 is left out of the message.
        if (passwordMinLength > 0)
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_length), passwordMinLength);

        ///////////////////////////////////////////////////////////////////////
        // if the Honeycomb version is high enough, create more info in detail
        // ///////////////////////////////////////////////////////////////////////
        long passwordValidity = 0;
        // For COMPLEX on API 11+, the stored minimums replace the defaults from the switch, and
        // the expiration is added to the message.
        if (androidVersionAtLeastHoneyComb && passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
        {
            // get password requirement infos from the HC policy manager
            minLetters = mDPM.getPasswordMinimumLetters(mAdminName);
            minSmall = mDPM.getPasswordMinimumLowerCase(mAdminName);
            minNoneLetter = mDPM.getPasswordMinimumNonLetter(mAdminName);
            minCipher = mDPM.getPasswordMinimumNumeric(mAdminName);
            minSymbol = mDPM.getPasswordMinimumSymbols(mAdminName);
            minCapital = mDPM.getPasswordMinimumUpperCase(mAdminName);

            passwordValidity = mDPM.getPasswordExpirationTimeout(mAdminName);
            if (passwordValidity > 0)
            {
                final long second = 1000;
                final long minute = second * 60;
                final long hour = minute * 60;
                final long day = hour * 24;
                // Milliseconds to whole days by integer division; 2592000000 ms gives 30, while
                // 1.5 days would show as 1.
                passwordValidity = passwordValidity / day;
            }
        }
        // Only positive requirements are listed, so a quality with no character minimums produces
        // just the quality and length lines.
        if (minLetters > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_letters), minLetters);
        }
        if (minSmall > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_smallLetters), minSmall);
        }
        if (minCapital > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_capitalLetters), minCapital);
        }
        if (minNoneLetter > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_nonLetters), minNoneLetter);
        }
        if (minCipher > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_ciphers), minCipher);
        }
        if (minSymbol > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_symbols), minSymbol);
        }
        if (passwordValidity > 0)
        {
            passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_validity), passwordValidity);
        }

        //////////////////////////////////////////////////////////////////////////////
        // if there is a password policy set, information about its restrictions
        // will be added on the password info dialog
        ///////////////////////////////////////////////////////////////////////////////
        if (restriction != null)
        {
            // Values of 0 or less mean the rule is not set and leave its line out of the message.
            final int maxAmount = restriction.getMaximumCharacterOccurrences();
            final int maxInRow = restriction.getMaximumNumericSequenceLength();
            final String forbiddenPassword = restriction.getForbiddenStrings();

            if (maxAmount > 0)
            {
                passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_maxAmount), maxAmount);
            }

            if (maxInRow > 0)
            {
                passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_maxInRow), maxInRow);
            }

            // The forbidden strings are shown exactly as the restriction returns them.
            if (forbiddenPassword != null && forbiddenPassword.length() > 0)
            {
                passwordInfoMsg += "\n" + String.format(context.getResources().getString(R.string.pw_info_forbiddenPasswords), forbiddenPassword);
            }
        }
        //////////////////////////////////////////////////////////////////////////////

        return passwordInfoMsg;
    }

    /*** stops until the barrier is reached
     * @param barrier The barrier that should be reached **/
    private void stopUntilBarrierIsReached(CyclicBarrier barrier)
    {
        try
        {
            //it will await until a response of users' interaction on
            //password dialog has been returned
            logger.info("Thread will sleep right now until user entered passwort or quit configuration");
            // Returns once the second party awaits. Interruption or a broken barrier is only
            // logged, so callers continue as if the wait had completed.
            barrier.await();
            logger.info("Thread continued work");
        }
        catch (InterruptedException e)
        {
            logger.error("Barrier was interrupted, exception details follow...");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }
        catch (BrokenBarrierException e)
        {
            logger.error("Barrier broken exception. Details follow... ");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
        }
    }

    /**
     * Starts the encryption process if the battery level is high enough and returns the result.
     * @return Null if the encryption could be started successfully or the result containing the error.
     */
    public AndroidJobstepResult startEncryptionProgress(String targetId, String jobStepId)
    {
        // encrypting devices is only supported from 3.0 onwards
        if (androidVersionAtLeastHoneyComb == false)
        {
            return new AndroidJobstepResult(ErrorCode.EncryptionNotPossible, "");
        }

        // encryption is only started above 80% battery
        final float batteryLevel = getBatteryLevel();
        // Exactly 80% is still refused; for example 80.4 rounds to 80 in the message and is
        // rejected.
        if (batteryLevel <= 80)
        {
            // Math.round on a float returns an int, which matches %d, and %% prints a literal
            // percent sign.
            logger.info(String.format(Locale.US,
                    "Device encryption cannot be started, current battery level %d lower than 80%%", Math.round(batteryLevel)));

            return new AndroidJobstepResult(ErrorCode.StorageEncryptionFailed,
                    String.format(context.getResources().getString(R.string.ErrorBatteryLevelToLow), Math.round(batteryLevel)));
        }

        // if the storage encryption was started successfully
        if (setStorageEncryption(targetId, jobStepId))
        {
            // null means encryption is active or activating; every other outcome reports
            // StorageEncryptionFailed without detail text.
            return null;
        }
        else
            return new AndroidJobstepResult(ErrorCode.StorageEncryptionFailed, "");
    }

    /*** Checks if we have admin permissions and returns the result.
     * @return the result containing the error-state if there are no permissions, or null if they are available.**/
    private AndroidJobstepResult checkPermissions()
    {
        //check if we have permissions to set the policy
        logger.info("Trying to set GenericSecurityConfiguration.");

        // Refreshes the manager and the admin component on every call, so checks and writes use
        // the current service instance.
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(context, PolicyReceiver.class);

        //DeviceAdministrator must be active to be able changing the policy settings.
        if (!mDPM.isAdminActive(mAdminName))
        {
            logger.error("Security configuration not possible because DeviceAdmin is inactive.");
            return new AndroidJobstepResult(ErrorCode.AdminNotActive, "");
        }

        return null;
    }

    /*** sets the AndroidSecurityConfiguration with it's specific restrictions.
     * This is done by use of the abstract method exposed by DevicePolicyManager ***/
    public AndroidJobstepResult setAndroidSpecificSettings(AndroidSecuritySpecificConfiguration settings)
    {
        logger.info("Trying to set AndroidSecuritySpecificConfiguration.");

        // checkPermissions repeats this lookup immediately, so the instances from the next call
        // are the ones used.
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(context, PolicyReceiver.class);

        AndroidJobstepResult fail = checkPermissions();
        if (fail != null)
        {
            return fail;
        }

        try
        {
            // A null password leaves the current password alone; an empty string removes it.
            final String password = settings.getPassword();
            final int minPwLettersAmount = settings.getMinimalQuantityLetters();
            final int minPwLowercaseLettersAmount = settings.getMinimalQuantitySmallLetters();
            final int minPwUppercaseLettersAmount = settings.getMinimalQuantityLargeLetters();
            final int minPwNonLetterAmount = settings.getMinimalQuantityNonLetters();
            final int minPwSpecialCharactersAmount = settings.getMinimalQuantitySpecialCharacters();
            final int minPwNumbersAmount = settings.getMinimalQuantityNumbers();

            if (password != null)
            {
                // Refused with AppNotDeviceOwnerError only when a password change was actually
                // requested; a null password skips this check.
                if (Build.VERSION.SDK_INT >= 24 && LockType.isDeviceSecured(context))
                {
                    logger.error("Unable to apply password policies. Changing the password is not possible anymore for Android v7 and newer devices, because this function has been limited for non device-owner apps.");
                    return new AndroidJobstepResult(ErrorCode.AppNotDeviceOwnerError, context.getString(R.string.error_resetpassword_nougatnotsupported));
                }

                // Quality is dropped to UNSPECIFIED first, because otherwise an empty password
                // could not satisfy the existing quality and resetPassword would refuse it.
                if (password.equals(""))
                {
                    mDPM.setPasswordQuality(mAdminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                }

                // Runs before the character minimums below are set, so the new password is checked
                // against the previous minimums. A successful reset locks the screen at once.
                if (!mDPM.resetPassword(password, 1))
                {
                    logger.error("Setting display-password failed. Password conditions probably not fulfilled.");
                    // Thrown to reach its own catch below, which reports PolicyConfiguration with
                    // a localized message.
                    throw new PasswordConditionsNotFulfilledException();
                }
                else
                {
                    logger.error("New password policy successfully configured.");
                    mDPM.lockNow();
                }
            }

            ///////////////////////////////////////////////////////
            // android specific policies for these api levels only, -1 means no restriction
            ///////////////////////////////////////////////////////
            //check if the minimum number of letters characters for password restriction was set
            if (minPwLettersAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                // From here on, -1 skips a minimum, and on devices below API 11 every minimum is
                // skipped.
                mDPM.setPasswordMinimumLetters(mAdminName, minPwLettersAmount);
            }
            // check if the minimum number of lowercase letters characters for password restriction was set
            if (minPwLowercaseLettersAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordMinimumLowerCase(mAdminName, minPwLowercaseLettersAmount);
            }
            // check if the minimum number of uppercase letters characters for password restriction was set
            if (minPwUppercaseLettersAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordMinimumUpperCase(mAdminName, minPwUppercaseLettersAmount);
            }
            // check if the minimum number of non letters characters for password restriction was set
            if (minPwNonLetterAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordMinimumNonLetter(mAdminName, minPwNonLetterAmount);
            }
            // check if the minimum number of special characters for password restriction was set
            if (minPwSpecialCharactersAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordMinimumSymbols(mAdminName, minPwSpecialCharactersAmount);
            }
            // check if the minimum number of numeric characters for password restriction was set
            if (minPwNumbersAmount != -1 && androidVersionAtLeastHoneyComb)
            {
                mDPM.setPasswordMinimumNumeric(mAdminName, minPwNumbersAmount);
            }
        }
        catch (PasswordConditionsNotFulfilledException e)
        {
            return new AndroidJobstepResult(
                    ErrorCode.PolicyConfiguration,
                    context.getString(R.string.errorPasswordConditionsNotFulfilled));
        }
        catch (Exception e)
        {
            logger.error("A general exception occurred while adjusting policy settings. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));

            return new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, e.getMessage());
        }

        return null;
    }

    /*** Resets the android specific settings by returning the value to its default ***/
    public void resetAndroidSpecificPolicies()
    {
        // will be accessible from android 3.0 onwards
        if (androidVersionAtLeastHoneyComb == false)
        {
            // The character-minimum setters exist only from API 11, so older devices keep whatever
            // values they have.
            return;
        }

        // reset the different android constraints to no restrictable so that default policies will be used
        mDPM.setPasswordMinimumLetters(mAdminName, 0);
        // Every minimum goes to 0 first, so no value from an earlier configuration survives.
        mDPM.setPasswordMinimumLowerCase(mAdminName, 0);
        mDPM.setPasswordMinimumUpperCase(mAdminName, 0);
        mDPM.setPasswordMinimumNonLetter(mAdminName, 0);
        mDPM.setPasswordMinimumNumeric(mAdminName, 0);
        mDPM.setPasswordMinimumSymbols(mAdminName, 0);

        // set the selected quality default values again
        if (mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)
        {
            // Re-applies the minimums implied by the current quality, matching the defaults in
            // buildPasswordRequirementsMessage; for example COMPLEX restores one lower-case
            // letter, one upper-case letter, one digit and one symbol.
            mDPM.setPasswordMinimumLetters(mAdminName, 1);
        }
        if (mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
        {
            mDPM.setPasswordMinimumLetters(mAdminName, 1);
            mDPM.setPasswordMinimumNumeric(mAdminName, 1);
        }
        if (mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
        {
            mDPM.setPasswordMinimumLowerCase(mAdminName, 1);
            mDPM.setPasswordMinimumUpperCase(mAdminName, 1);
            mDPM.setPasswordMinimumNumeric(mAdminName, 1);
            mDPM.setPasswordMinimumSymbols(mAdminName, 1);
        }
        if (mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
        {
            mDPM.setPasswordMinimumNumeric(mAdminName, 1);
        }
    }

    /***	Resets the generic security settings to their defaults. **/
    public void resetGenericSecuritySettings()
    {
        // reset policy to default
        mDPM.setPasswordQuality(mAdminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        // Quality and length are cleared together, so a later setter can apply either one alone.
        mDPM.setPasswordMinimumLength(mAdminName, 0);

        // screen timeout of 1 minute, in milliseconds
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Both branches set the screen timeout to 60000 ms.
            Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60*1000);
        }
        else
        {
            Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
        }
        // Zero removes the admin limits on lock time and on wrong attempts before a wipe.
        mDPM.setMaximumTimeToLock(mAdminName, 0);
        mDPM.setMaximumFailedPasswordsForWipe(mAdminName, 0);
        if (androidVersionAtLeastHoneyComb)
        {
            // Clears the non-letter minimum, the expiration and the history on API 11+; the other
            // character minimums are reset by resetAndroidSpecificPolicies.
            mDPM.setPasswordMinimumNonLetter(mAdminName, 0);
            mDPM.setPasswordExpirationTimeout(mAdminName, 0);
            mDPM.setPasswordHistoryLength(mAdminName, 0);
        }
    }


    /*** Builds and returns the security settings Hashmap with security settings
     * @return security settings hashmap **/
    @SuppressLint("InlinedApi")
    public HashMap<String, String> getGenericSecuritySettings(HashMap<String, String> result)
    {
        // With no active admin, the caller's map is returned unchanged.
        if (!mDPM.isAdminActive(mAdminName))
        {
            logger.error("DeviceAdmin inactive, security settings cannot be requested");
            return result;
        }

        int passwordQuality = mDPM.getPasswordQuality(mAdminName);

        // Reported as the value PasswordQualityEnum maps the platform constant to, not as the raw
        // constant.
        result.put("Password Quality", "" + PasswordQualityEnum.getBmsValueForSpecificConstant(passwordQuality));

        // Platform quality constants grow with strength, so this covers NUMERIC and stronger and
        // excludes UNSPECIFIED and SOMETHING.
        if (passwordQuality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
        {
            result.put("Password Length", "" + mDPM.getPasswordMinimumLength(mAdminName));
            result.put("Max Failed Password Retries", "" + mDPM.getMaximumFailedPasswordsForWipe(mAdminName));

            if (androidVersionAtLeastHoneyComb)
            {
                result.put("Password History Length", "" + mDPM.getPasswordHistoryLength(mAdminName));

                long passwordValidity = mDPM.getPasswordExpirationTimeout(mAdminName);
                if (passwordValidity > 0)
                {
                    final long second = 1000;
                    final long minute = second * 60;
                    final long hour = minute * 60;
                    final long day = hour * 24;
                    // Milliseconds to whole days; 0 stays 0, meaning no expiry is set.
                    passwordValidity = passwordValidity / day;
                }
                result.put("Password Expiration Timeout", String.valueOf(passwordValidity));
                // Reported as "true" only when the status is ACTIVE; ACTIVATING, and the -1
                // returned without an admin, both report "false".
                result.put("Internal Storage Encrypted", "" + (getStorageEncryptionState() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE));
            }
        }

        try
        {
            // SCREEN_OFF_TIMEOUT is stored in milliseconds; 60000 is reported as 60.
            int timeoutUnit =
                    android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
            final int displayLockTimeout = timeoutUnit / 1000;
            result.put("Display Lock Timeout", "" + displayLockTimeout);
        }
        catch (Settings.SettingNotFoundException e)
        {
            // When the setting is missing, the key is left out of the map rather than given a
            // default.
            logger.error("Setting Display Lock Timeout was not found on system.");
        }

        return result;
    }

    /*** Builds and returns the android specific security settings Hashmap which is collected
     * from the security restrictions
     * @return android specific security settings security settings hashmap **/
    public HashMap<String, String> getAndroidSecuritySpecificConfiguration(HashMap<String, String> result)
    {
        if (!mDPM.isAdminActive(mAdminName))
        {
            logger.error("DeviceAdmin inactive, security settings cannot be requested");
            return result;
        }

        // The detailed minimums are reported only for COMPLEX quality on API 11+; otherwise the
        // map gets no entries from here.
        if (androidVersionAtLeastHoneyComb && mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
        {
            result.put("Password Minimal Quantity Letters", "" + mDPM.getPasswordMinimumLetters(mAdminName));
            result.put("Password Minimal Quantity Small Letters", "" + mDPM.getPasswordMinimumLowerCase(mAdminName));
            result.put("Password Minimal Quantity Large Letters", "" + mDPM.getPasswordMinimumUpperCase(mAdminName));
            result.put("Password Minimal Quantity Non Letters", "" + mDPM.getPasswordMinimumNonLetter(mAdminName));
            result.put("Password Minimal Quantity Numbers", "" + mDPM.getPasswordMinimumNumeric(mAdminName));
            result.put("Password minimum number of special characters", "" + mDPM.getPasswordMinimumSymbols(mAdminName));
            result.put("Password Minimum Number Non Letter", "" + mDPM.getPasswordMinimumNonLetter(mAdminName));
        }

        return result;
    }

    /*** Builds and returns the android specific restriction settings Hashmap which is collected
     * from the security restrictions
     * @return android specific restriction settings hashmap **/
    public HashMap<String, String> getAndroidRestrictionSpecificConfiguration(HashMap<String, String> result)
    {
        if (!mDPM.isAdminActive(mAdminName))
        {
            logger.error("DeviceAdmin inactive, restriction settings cannot be requested");
            return result;
        }

        // Camera state exists only from API 14; on older devices the key is left out.
        if (Build.VERSION.SDK_INT >= 14)
        {
            result.put("Camera Disabled", "" + mDPM.getCameraDisabled(mAdminName));
        }

        return result;
    }

    // counts the matches of the pattern in the input
    private int match(String pattern, String input)
    {
        // Counts non-overlapping matches. With the single-character classes used below, that
        // equals the number of matching characters.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        int count = 0;
        while (m.find())
        {
            count++;
        }
        return count;
    }

    /*** reimplements the pw validity checking done by the native password activity to be able to check for non blocking password creation ***/
    @SuppressLint("StringFormatMatches") public String getPasswordValidityString(String password)
    {
        // Returns null when the password passes, or else a localized message. Only character-count
        // failures are also stored in additionalErrorText; a length failure is not.
        final int minPwLength = mDPM.getPasswordMinimumLength(mAdminName);
        final int passwordQuality = mDPM.getPasswordQuality(mAdminName);

        int minNonLettersSymbols = 0;
        int minSymbols = 0;
        int minNumbers = 0;
        int minLetters = 0;
        int minLowerCaseLetters = 0;
        int minUpperCaseLetters = 0;

        // Defaults implied by the quality alone; quality values not listed keep every minimum at
        // 0.
        switch (passwordQuality)
        {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                // no restrictions
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                // minimum length given, nothing else.
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                // min amount numbers must be available
                minNumbers = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                // min amount letters must be available
                minLetters = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                // the highest security which is possible at the moment
                minLowerCaseLetters = 1;
                minUpperCaseLetters = 1;
                minNumbers = 1;
                minSymbols = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                // min amount letters and min amount numbers need to be available
                minLetters = 1;
                minNumbers = 1;
                break;
        }

        ///////////////////////////////////////////////////////
        // android specific policies for these api levels only
        ///////////////////////////////////////////////////////
        if (Build.VERSION.SDK_INT >= 11)
        {
            // read the android specific constraints from the policy manager
            minLetters = mDPM.getPasswordMinimumLetters(mAdminName);
            // On API 11+, all six minimums are replaced by the stored admin values, so the switch
            // defaults apply only on older devices.
            minLowerCaseLetters = mDPM.getPasswordMinimumLowerCase(mAdminName);
            minNonLettersSymbols = mDPM.getPasswordMinimumNonLetter(mAdminName);
            minNumbers = mDPM.getPasswordMinimumNumeric(mAdminName);
            minSymbols = mDPM.getPasswordMinimumSymbols(mAdminName);
            minUpperCaseLetters = mDPM.getPasswordMinimumUpperCase(mAdminName);
        }

        // Only ASCII letters and digits are counted; any other character, such as an accented
        // letter, counts as a symbol.
        int amountLowerLetters = match("[a-z]", password);
        int amountUpperLetters = match("[A-Z]", password);
        int amountNumbers = match("[0-9]", password);
        // Example "Ab1!": lower 1, upper 1, digits 1, symbols 4−1−1−1 = 1, non-letters 4−1−1 = 2,
        // letters 2.
        int amountSymbols = password.length() - amountLowerLetters - amountUpperLetters - amountNumbers;
        int amountNonLettersSymbols = password.length() - amountLowerLetters - amountUpperLetters;
        int amountLetters = amountLowerLetters + amountUpperLetters;

        // Check if the password is good enough
        if (password.length() < minPwLength)
            return context.getString(R.string.pw_minLength);
        // Checked in this order, and only the first failing rule is reported; "ab" with one digit
        // required reports the numeric rule even if other rules also fail.
        if (amountNumbers < minNumbers)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minNumeric), amountNumbers, minNumbers);
        }
        else if (amountLowerLetters < minLowerCaseLetters)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minLower), amountLowerLetters, minLowerCaseLetters);
        }
        else if (amountUpperLetters < minUpperCaseLetters)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minUpper), amountUpperLetters, minUpperCaseLetters);
        }
        else if (amountLetters < minLetters)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minLetters), amountLetters, minLetters);
        }
        else if (amountSymbols < minSymbols)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minSymbols), amountSymbols, minSymbols);
        }
        else if (amountNonLettersSymbols < minNonLettersSymbols)
        {
            additionalErrorText = String.format(context.getString(R.string.pw_minNonLetters), amountNonLettersSymbols, minNonLettersSymbols);
        }
        else
        {
            // Passing leaves additionalErrorText as it was, so text from an earlier failure can
            // still reach showNewPasswordDialog.
            return null;
        }

        return additionalErrorText;
    }

    /*** "AppMgmtListEnforcer"- Generic Version, not supported **/
    @Override
    public AndroidJobstepResult installAppMgmtList(Context context, GenericAppMgmtListSettings appMgmtListConfiguration, JobstepConfiguration jobConfig)
    {
        // Always reports UnsupportedOperation; the context and configuration arguments are not
        // read.
        logger.info("installAppMgmtList() called (native android)");
        return new AndroidJobstepResult(ErrorCode.UnsupportedOperation, "");
    }

	/**
	 * The container is ignored; no method in this class reads receiver results.
	 */
	@Override
	public void setReceiverResultContainer(ReceiverResultContainer container)
	{
	}
}
