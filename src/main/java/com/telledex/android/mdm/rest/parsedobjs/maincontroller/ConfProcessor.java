/*
 * Applies one server job step to the device and returns null when it went through, or an
 * AndroidJobstepResult describing the failure. processConfiguration first removes any installed
 * profile with the same identifier (skipped for uninstall steps), then dispatches on the step's
 * concrete type to a handler. Samsung Knox devices with ELM support get ELM activation and direct
 * controller calls, while Knox devices with only the extension installed have their settings
 * queued as messages to SamsungCommunicationHandler. The two wifi handlers run WiFiController on a
 * new looper thread with a WifiResponseHandler that holds this processor, then block on the shared
 * static lockObject and read wifiResult once woken.
 */
package com.telledex.android.mdm.rest.parsedobjs.maincontroller;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.APNController;
import com.telledex.android.mdm.controller.AppMgmtListControllerELM;
import com.telledex.android.mdm.controller.AppMgmtListControllerPreELM;
import com.telledex.android.mdm.controller.EmailController;
import com.telledex.android.mdm.controller.IAppMgmtListController;
import com.telledex.android.mdm.controller.OtherSettingsController;
import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.ProfileUninstallController;
import com.telledex.android.mdm.controller.SamsungRestrictionsController;
import com.telledex.android.mdm.controller.SamsungSecurityController;
import com.telledex.android.mdm.controller.SamsungVPNController;
import com.telledex.android.mdm.controller.WiFiController;
import com.telledex.android.mdm.controller.controllerutility.OtherSettingsUtility;
import com.telledex.android.mdm.controller.controllerutility.PolicyUtility;
import com.telledex.android.mdm.controller.controllerutility.WifiUtility;
import com.telledex.android.mdm.controller.helper.APNControllerHelper;
import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.rest.DataTransferController;
import com.telledex.android.mdm.rest.DataTransferObjects.AndroidRestrictionSpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.AndroidSecuritySpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericCertificateSettings;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericRestrictionConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSCEPSettings;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecuritySettings;
import com.telledex.android.mdm.rest.DataTransferObjects.SCEPRequestResponse;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepAPNConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepAppMgmtListConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepCertificateInstallation;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepEmailConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepOtherSettingsConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepPolicyConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepRestrictionConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepSCEPConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepSecurityConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepVpnConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiSettingConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepProfileUninstall;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.LockType;
import com.telledex.android.mdm.util.handler.WifiResponseHandler;
import com.telledex.android.mdm.xmlparser.configurations.WiFiConfData;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SSRestrictionSpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.security.SSSecuritySpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnSettings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance fields carry wifi and ELM state between a handler, its worker thread and the response
 * handler. Neither wifi handler resets wifiResult or wifiResultContainer before it starts, so
 * values from an earlier step on the same instance stay visible to the next one.
 */
public class ConfProcessor implements IAcceptReceiverResultContainers {


    /**
     * Shared by every instance and by the anonymous wifi worker threads.
     */
    private static Logger logger = LoggerFactory.getLogger(ConfProcessor.class);

    /**
     * Starts false and changes only through setWifiResult. Both wifi handlers read it after
     * lockObject.wait returns, and false makes them report the wifi step as failed.
     */
    private boolean wifiResult = false;
    /**
     * Written on the wifi-setting worker thread when WiFiController.setConf reports no success.
     * The caller returns it only when wifiResult is false after waking.
     */
    private AndroidJobstepResult wifiResultContainer;
    /**
     * Result of the latest ELM activation attempt made in the APN or app-management-list branch. A
     * non-null value means activation failed and is returned as the step's result.
     */
    private AndroidJobstepResult activationELMStepResult = null;
    /**
     * Fixed once in the constructor, so every app-management-list step on this instance uses the
     * same implementation.
     */
    private IAppMgmtListController appMgmtListController;
    /**
     * Context captured at construction. The uninstall handler and the VPN not-locked messages use
     * it, while most other handlers use the context passed to processConfiguration.
     */
    private Context context;


    /**
     * Static, so all instances and both wifi handlers share one monitor. Any code that wakes a
     * waiting wifi handler has to hold this same object when it calls notify.
     */
    public static final Object lockObject = new Object();

    /**
     * Holds the last container passed to setReceiverResultContainer. Each call replaces it, and
     * the local variables named result in the handlers shadow it.
     */
    private ReceiverResultContainer result;

    /**
     * Returns the construction-time context, not the one given to processConfiguration.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Picks the app-management-list controller by device capability. ELM support is checked first,
     * so a Knox device that also has the extension installed still gets the ELM controller. Only
     * devices that pass neither check fall back to PolicyController.
     */
    public ConfProcessor(Context context) {
        if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
            appMgmtListController = new AppMgmtListControllerELM(context);
        } else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
            appMgmtListController = new AppMgmtListControllerPreELM();
        } else {
            // default applies to all standard devices
            appMgmtListController = new PolicyController(context);
        }
        // Assigned after the controller choice, because the controllers take the constructor
        // argument directly.
        this.context = context;
    }

    /**
     * Set this before notifying lockObject, while holding it, so the woken wifi handler is
     * guaranteed to read the new value, since the field is not volatile.
     */
    public void setWifiResult(boolean result) {
        this.wifiResult = result;
    }

    /**
     * Each branch either leaves result null, meaning success, or replaces it with an error. The
     * other-settings and certificate-installation branches never assign it, so those steps always
     * report success. Only the first matching instanceof branch runs, and unrecognised step types
     * end in UnknownTask.
     */
    public AndroidJobstepResult processConfiguration(final Context context, final JobstepConfiguration jobstepConfiguration, final String jobTargetId) {
        // Handlers that receive this value only overwrite it on error, so null passing through
        // unchanged is how success is signalled.
        AndroidJobstepResult result = null;
        //Checks if there is already a profile installed with the same identifier.
        //If so, the old one is removed, before a new one can be installed
        ProfileUninstallController pUC = new ProfileUninstallController(context,
                jobstepConfiguration.getProfileId(),
                jobstepConfiguration.getProfileIdentifier());
        // An uninstall step removes its profile itself, so the pre-install cleanup is skipped for
        // it. pUC is still constructed in that case but is not used.
        if (!(jobstepConfiguration instanceof JobstepProfileUninstall))
            pUC.checkAndRemoveBeforeInstallation(jobstepConfiguration);

        // Wifi steps block the calling thread until the worker thread's handshake on lockObject
        // completes.
        if (jobstepConfiguration instanceof JobstepWifiConfiguration) {
            result = processJobstepWifiConfiguration(context, jobstepConfiguration, jobTargetId, result);
        } else if (jobstepConfiguration instanceof JobstepWifiSettingConfiguration) {
            result = processJobstepWifiSettingConfiguration(context, jobstepConfiguration, jobTargetId, result);
        } else if (jobstepConfiguration instanceof JobstepPolicyConfiguration) {
            result = processJobstepPolicyConfiguration(context, jobstepConfiguration, jobTargetId, result);
        } else if (jobstepConfiguration instanceof JobstepEmailConfiguration) {
            // The cast happens here, so the email handler receives the concrete type.
            result = processJobstepEmailConfiguration(context, (JobstepEmailConfiguration) jobstepConfiguration, result);
        } else if (jobstepConfiguration instanceof JobstepOtherSettingsConfiguration) {
            // No value comes back from this handler, so result stays null for this step.
            processJobstepOtherSettingsConfiguration(context, jobstepConfiguration);
        } else if (jobstepConfiguration instanceof JobstepRestrictionConfiguration) {
            result = processJobstepRestrictionConfiguration(context, jobstepConfiguration, result);
        } else if (jobstepConfiguration instanceof JobstepSecurityConfiguration) {
            // Unlike most branches, the security handler builds its own result and is not passed
            // the current one.
            result = processJobstepSecurityConfiguration(context, jobstepConfiguration, jobTargetId);
        } else if (jobstepConfiguration instanceof JobstepVpnConfiguration) {
            result = processJobstepVpnConfiguration(context, jobstepConfiguration, result);
        } else if (jobstepConfiguration instanceof JobstepAPNConfiguration) {
            // APN configuration is only applied on KNOX devices with ELM support
            JobstepAPNConfiguration jobstepAPNConfiguration = (JobstepAPNConfiguration) jobstepConfiguration;
            // Only ELM support qualifies here. A Knox device that has just the extension installed
            // falls to the UnsupportedOperation branch below, unlike the VPN handler.
            if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
                // The activation status is turned into a jobstep result. Null means activation did
                // not fail, either because it succeeded or because it was not needed.
                this.activationELMStepResult = HelperUtils.getAndroidJobstepResultFromELMactStatus(
                        context,
                        null,
                        HelperUtils.activateELMifNecessary
                                (context, true));
                if (this.activationELMStepResult != null) {
                    // ELM activation failed, so return its result
                    return activationELMStepResult;
                }
                // A new controller and helper are created for every APN step, so nothing is
                // carried over between steps.
                APNController apnC = new APNController(context, new APNControllerHelper(context));
                result = apnC.applyAPNConfig(jobstepAPNConfiguration);
                // applyAPNConfig returns null on success, and only then is the profile entry
                // recorded. On error no entry is written.
                if (result == null) {
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry,
                            jobstepAPNConfiguration);
                }
            } else {
                // Requirements not met, set error
                logger.info("APN Job received but requirements are not met (no Samsung SAFE device or extension not installed ).");
                // The detail text comes from a string resource and uses the context passed to this
                // method.
                result = new AndroidJobstepResult(ErrorCode.UnsupportedOperation, context.getString(R.string.NotCompatibleOnNonKNOXdevice));
            }
        } else if (jobstepConfiguration instanceof JobstepCertificateInstallation) {
            // Only caches the certificate, so the step reports success without any result from the
            // cache.
            processJobstepCertificateInstallation(jobstepConfiguration);
        } else if (jobstepConfiguration instanceof JobstepAppMgmtListConfiguration) {
            // Get generic configuration
            GenericAppMgmtListSettings appMgmtListSettings = ((JobstepAppMgmtListConfiguration) jobstepConfiguration).getGenericAppMgmtListConfiguration().getAppMgmtListSettings();
            // Delegate
            logger.info("##SamsgExt## Beginning with samsung appMgmgList configuration.");

            // Devices without ELM skip activation and go straight to the controller chosen in the
            // constructor, which may be the pre-ELM or the PolicyController variant.
            if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
                this.activationELMStepResult = HelperUtils.getAndroidJobstepResultFromELMactStatus(
                        context,
                        null,
                        HelperUtils.activateELMifNecessary
                                (context, true));
                if (this.activationELMStepResult != null) {
                    // ELM activation failed, so return its result
                    return this.activationELMStepResult;
                }
            }
            // The whole job step is passed along as well as the settings, so the controller has
            // access to the profile metadata.
            result = appMgmtListController.installAppMgmtList(context, appMgmtListSettings, jobstepConfiguration);

        } else if (jobstepConfiguration instanceof JobstepSCEPConfiguration) {
            // This branch can block for several retry delays before it returns.
            result = processJobstepSCEPConfiguration(context, jobstepConfiguration, result);
        } else if (jobstepConfiguration instanceof JobstepProfileUninstall) {
            // Receives null here, so an uninstall with no ids at all reports success.
            result = processJobstepProfileUninstall(jobstepConfiguration, result);
        } else {
            // The detail string is empty, and only the log records that the task type was unknown.
            result = new AndroidJobstepResult(ErrorCode.UnknownTask,
                    "");
            logger.warn("An unknown task reached the app!");
        }
        return result;
    }

    /**
     * The local names are crossed over: profileIdentifier holds getProfileId and id holds
     * getProfileIdentifier. Both are passed to ProfileUninstallController in the same order as in
     * processConfiguration. The removal is skipped only when both are null or empty, so either one
     * alone is enough to proceed.
     */
    private AndroidJobstepResult processJobstepProfileUninstall(JobstepConfiguration jobstepConfiguration, AndroidJobstepResult result) {
        String profileIdentifier = jobstepConfiguration.getProfileId();
        String id = jobstepConfiguration.getProfileIdentifier();
        if ((profileIdentifier == null || profileIdentifier.equals("")) &&
                (id == null || id.equals(""))){
            // Nothing is removed in this case and result is returned unchanged.
            logger.info("Cannot uninstall profile. No profile id available");
        } else {
            ProfileUninstallController pUC = new ProfileUninstallController(context, profileIdentifier, id);
            // Each list entry is a failure for one removed entry. A null or empty list means
            // everything was removed.
            ArrayList<AndroidJobstepResult> errors = pUC.doRemoveProfileEntries();
            if (errors != null && !errors.isEmpty()) {
                // Each detailed error is followed by a newline, so two errors "x" and "y" give the
                // detail "x\ny\n" under ErrorUninstallingProfile.
                StringBuffer sb = new StringBuffer();
                for (AndroidJobstepResult error : errors) {
                    sb.append(error.getDetailedError() + "\n");
                }
                result = new AndroidJobstepResult(ErrorCode.ErrorUninstallingProfile, sb.toString());
            }
        }
        return result;
    }

    @Nullable
    private AndroidJobstepResult processJobstepSCEPConfiguration(Context context, JobstepConfiguration jobstepConfiguration, AndroidJobstepResult result) {
        logger.info("Beginning with SCEP configuration");
        JobstepSCEPConfiguration jobstepSCEPConfiguration = (JobstepSCEPConfiguration) jobstepConfiguration;
        GenericSCEPSettings settings = jobstepSCEPConfiguration.getGenericSCEPConfiguration().getScepSettings();

        // One controller instance serves every attempt.
        DataTransferController dataTransferController = new DataTransferController(context);

        //get retry-counter and retry-delay from the SCEP settings
        int retryCount = settings.getRetryCount();
        // In seconds, as the multiplication by 1000 before Thread.sleep shows.
        int retryDelay = settings.getRetryDelay();
        boolean success = false;
        // the first request is always sent, further ones until retryCount requests were made
        int i = 0;
        do {
            // No delay before the first request.
            if (i > 0) {
                try {
                    logger.info(String.format(Locale.US, "Retrying to get SCEP certificate. Thread sleeps now for %d seconds", retryDelay));
                    // If the sleep is interrupted, the exception is logged and the next request is
                    // sent without waiting.
                    Thread.sleep(retryDelay * 1000);
                } catch (InterruptedException e) {
                    logger.debug("The thread sleep was interrupted while waiting for another retry...", e);
                }
            }
            // Sends the whole SCEP configuration, not just the settings read above.
            GenericRequestResult response = dataTransferController.getSCEPCertificate(jobstepSCEPConfiguration.getGenericSCEPConfiguration());
            // A null response or a missing "SCEPResponse" key is handled by the else branch as an
            // invalid response. The stored value is cast to JsonObject, so any other type throws
            // ClassCastException.
            if (response != null && response.getData().get("SCEPResponse") != null) {
                JsonObject scepResponseJson = (JsonObject) response.getData().get("SCEPResponse");
                // A new Gson instance maps the JSON onto SCEPRequestResponse on every attempt.
                SCEPRequestResponse scepRequestResponse = new Gson().fromJson(scepResponseJson, SCEPRequestResponse.class);
                SCEPRequestResponse.SCEPRequestStatus requestStatus = scepRequestResponse.getStatus();
                logger.info(String.format("Incoming SCEP request state for SCEP entry '%s': %s", jobstepSCEPConfiguration.getGenericSCEPConfiguration().getScepEntryTitle(), requestStatus));
                // Switching on a null status throws NullPointerException, which is not caught
                // here.
                switch (requestStatus) {
                    // The entry is keyed by the SCEP entry id from the settings, stored together
                    // with the returned password and typed SCEP_CERT.
                    case SUCCESS:
                        //fill the certificate cache with the certificate data.
                        GenericCertificateCache.getInstance().addCertificateEntry(
                                settings.getScepEntryIdAsString(),
                                scepRequestResponse.getCertificateBase64(),
                                scepRequestResponse.getCertificatePasswd(),
                                jobstepConfiguration.getProfileIdentifier(),
                                CertificateWithPW.CertificateType.SCEP_CERT
                        );
                        // Ends the retries through the break after the switch.
                        success = true;
                        break;
                    // PENDING is treated the same way as FAILED, so a pending request is retried
                    // after the delay like a failed one.
                    case PENDING:
                    case FAILED:
                        // Each failed attempt overwrites result, so only the last attempt's error
                        // is returned.
                        result = new AndroidJobstepResult(
                                ErrorCode.SCEPCertificateServiceError,
                                scepRequestResponse.getErrorMessage(),
                                scepRequestResponse.getErrorCode()
                        );
                        break;
                    // Any other status is reported as a common error, with the server's message
                    // and code.
                    default:
                        result = new AndroidJobstepResult(
                                ErrorCode.SCEPCertificateCommonError,
                                scepRequestResponse.getErrorMessage(),
                                scepRequestResponse.getErrorCode()
                        );
                        break;
                }
            } else {
                // No server error code exists in this case, so only a fixed detail text is set.
                result = new AndroidJobstepResult(ErrorCode.SCEPCertificateCommonError, "The server returned an invalid SCEP response");
            }
            // Breaking here leaves the loop before ++i runs, so no further request or sleep
            // follows.
            if (success)
                break;
        } while (++i < retryCount);
        if (!success) {
            // retryCount is logged as the retry limit, although it counts every request made.
            logger.info(String.format(Locale.US, "Stopped requesting SCEP certificate. The limit of %d retries has been reached.", retryCount));
        } else {
            // Errors from earlier failed attempts are discarded once any attempt succeeds.
            result = null;
        }
        return result;
    }

    /**
     * Caches the certificate with an empty password under the profile entry id as sent, the name
     * the settings that use it refer to it by.
     */
    private void processJobstepCertificateInstallation(JobstepConfiguration jobstepConfiguration) {
        // get generic settings
        JobstepCertificateInstallation jobStepCertConfig = (JobstepCertificateInstallation)
                jobstepConfiguration;
        // Nothing is checked or returned here, so processConfiguration reports this step as
        // succeeded whatever the cache does with the entry.
        GenericCertificateSettings certificateSetting = jobStepCertConfig.
                getGenericCertificateConfiguration().getCertificateSettings();
        // add generic certificate to cache
        GenericCertificateCache.getInstance().addCertificateEntry(
                jobstepConfiguration.getProfileEntryId(),
                certificateSetting.getCertificateFile(),
                "",
                jobstepConfiguration.getProfileIdentifier(),
                CertificateWithPW.CertificateType.CA_CERT
        );
    }

    /**
     * Handles three device cases. ELM devices get activation, a lock check and a direct
     * SamsungVPNController call. Extension-only devices get a lock check and a queued VpnConfig
     * message. All other devices get UnsupportedOperation. Both Samsung paths need the device to
     * be secured with a pattern, PIN or password.
     */
    private AndroidJobstepResult processJobstepVpnConfiguration(Context context, JobstepConfiguration jobstepConfiguration, AndroidJobstepResult result) {
        if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
            // Need to activate ELM here
            AndroidJobstepResult activationResult =
                    HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
            // Returned before the lock check, so a device that fails activation is never checked
            // for its lock.
            if (activationResult != null) {
                // An Error occured.
                logger.error("ELMActivation failed ");
                return activationResult;
            }
            // A VPN profile can only be installed on a locked device
            if (LockType.isDeviceSecured(context)) {
                // The VPN settings are read only after the device is known to be secured.
                GenericVpnSettings vpnSettings = ((JobstepVpnConfiguration) jobstepConfiguration).getGenericVpnConfiguration().getGenericVpnSettings();
                SamsungVPNController sc = new SamsungVPNController();
                try {
                    // The profile entry is recorded only when the controller returns true.
                    if (sc.setDeviceVPNConfiguration(context, vpnSettings)) {
                        // Set the admin-entry
                        PreferenceEdit
                                .getInstance(context)
                                .setSetting(
                                        com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                                        jobstepConfiguration);

                    } else {
                        // A false return and an exception both give VPNConfiguration with an empty
                        // detail. Only the exception's message reaches the log.
                        result = new AndroidJobstepResult(ErrorCode.VPNConfiguration, "");
                        return result;
                    }
                } catch (Exception e) {
                    // Catching Exception means any runtime failure inside the controller becomes a
                    // step error rather than escaping processConfiguration.
                    logger.error("Setting up VPN failed: " + e.getMessage(), e);
                    result = new AndroidJobstepResult(ErrorCode.VPNConfiguration, "");
                    return result;
                }
            } else {
                // Built with setters instead of the two-argument constructor. The detail comes
                // from the construction-time context, not the parameter.
                result = new AndroidJobstepResult();
                result.setErrorCodeForStep(ErrorCode.VPNConfiguration);
                logger.error("The device is not locked with a pattern, pin or password ; needs to be locked to install VPN profile");
                result.setSuccess(false);
                result.setDetailedError(this.context.getString(R.string.error_vpnConfiguration_deviceNotLocked));
            }

        } else if (HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
            logger.info("##SamsgExt## Beginning with samsung vpn configuration.");
            // A VPN profile can only be installed on a locked device
            if (LockType.isDeviceSecured(context)) {
                GenericVpnSettings vpnSettings = ((JobstepVpnConfiguration) jobstepConfiguration).getGenericVpnConfiguration().getGenericVpnSettings();
                // Extension path: nothing is applied on this thread, only handed to the shared
                // communication handler.
                SamsungCommunicationHandler sch = SamsungCommunicationHandler.getInstance(context);
                //Save the entry ID
                vpnSettings.setProfileEntryId(jobstepConfiguration.getProfileEntryId());
                // addMessage returns nothing, so result stays as passed in (null from
                // processConfiguration) and no profile entry is recorded here.
                sch.addMessage(CommunicationCode.VpnConfig, vpnSettings);
                logger.info("##SamsgExt## Finished Samsung vpn configuration.");
            } else {
                result = new AndroidJobstepResult();
                result.setErrorCodeForStep(ErrorCode.VPNConfiguration);
                logger.error("The device is not locked with a pattern, pin or password ; needs to be locked to install VPN profile");
                result.setSuccess(false);
                result.setDetailedError(this.context.getString(R.string.error_vpnConfiguration_deviceNotLocked));
            }
        } else {
            // Requirements not met, set error
            logger.info("VPN Job received but requirements are not met (no Samsung SAFE device or extension not installed ).");
            // Unlike the APN branch, this message names the missing Samsung extension.
            result = new AndroidJobstepResult(ErrorCode.UnsupportedOperation, context.getString(R.string.errorSamsungExtensionNotInstalled));
        }
        return result;
    }

    /**
     * Applies the generic settings, then every specific configuration in list order, then the
     * password, then optionally encryption. It records the profile entry at the end even when
     * result holds an error. The only path that skips recording is a failed ELM activation, which
     * returns early.
     */
    private AndroidJobstepResult processJobstepSecurityConfiguration(final Context context, JobstepConfiguration jobstepConfiguration, String jobTargetId) {
        AndroidJobstepResult result;
        JobstepSecurityConfiguration jobstepSecurityConfiguration = (JobstepSecurityConfiguration) jobstepConfiguration;
        GenericSecurityConfiguration genericSecurityConfiguration = jobstepSecurityConfiguration.getGenericSecurityConfiguration();
        GenericSecuritySettings genericSecuritySettings = genericSecurityConfiguration.getSecuritySettings();
        //set genericSecuritySettings
        boolean bEncryptIntMem = genericSecuritySettings.isInternalMemoryEncrypted();

        // A single PolicyController serves the generic settings, every Android-specific entry, the
        // password and the encryption.
        PolicyController pc = new PolicyController(context);

        // An error here is kept. An Android-specific configuration below only replaces it with a
        // later error.
        result = pc.setGenericSecuritySettings(genericSecuritySettings);

        // The password of the last Android specific configuration is used
        String securityPassword = null;
        // Becomes true once any Samsung security configuration has been applied or queued. It
        // suppresses the password dialog at the end.
        boolean samsungSecurityConfigNSuccess = false;
        // Order matters because a Samsung entry sees only passwords from Android entries earlier
        // in the list. For [SS, Android(pw)], the SS entry gets passwordSetByAdmin false. For
        // [Android(pw), SS], it gets true. A Samsung entry on a device with neither ELM nor the
        // extension matches no branch and is skipped without an error.
        for (SpecificConfiguration specificConfigurationPW : genericSecurityConfiguration.getSpecificConfigurationList()) {

            if (specificConfigurationPW instanceof AndroidSecuritySpecificConfiguration) {
                AndroidSecuritySpecificConfiguration androidSecuritySpecificConfiguration = (AndroidSecuritySpecificConfiguration) specificConfigurationPW;
                //set android-specific security settings not related with Encrypt internal memory
                AndroidJobstepResult androidResult = pc.setAndroidSpecificSettings(androidSecuritySpecificConfiguration);
                // A null androidResult leaves any earlier error in place.
                if (androidResult != null) {
                    result = androidResult;
                }

                // Overwritten by every Android entry, even with null or empty, so the last Android
                // entry decides the password.
                securityPassword = androidSecuritySpecificConfiguration.getPassword();

            } else if (specificConfigurationPW instanceof SSSecuritySpecificConfiguration
                    && HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
                // Need to activate ELM here
                AndroidJobstepResult activationResult =
                        HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
                // The early return also skips the final password handling, the encryption and the
                // profile entry record, while settings applied earlier stay in effect.
                if (activationResult != null) {
                    // An Error occured.
                    logger.error("ELMActivation failed ");
                    return activationResult;
                }
                SamsungSecurityController sc = new SamsungSecurityController();
                try {
                    // Add indication if password is set by Admin
                    //check if the password already written with AndroidSecuritySpecificConfiguration
                    boolean pw = securityPassword != null && !securityPassword.equals("");
                    ((SSSecuritySpecificConfiguration) specificConfigurationPW).setPasswordSetByAdmin(pw);
                    // The info dialog is shown before the configuration is applied, with the
                    // admin-password flag already set.
                    pc.showNewPasswordInfoDialog((SSSecuritySpecificConfiguration) specificConfigurationPW);

                    // A false return or an exception records SecurityConfigurationFailed and moves
                    // on to the next entry, without setting the success flag.
                    if (sc.setDeviceSecurityConfiguration(context, (SSSecuritySpecificConfiguration) specificConfigurationPW)) {
                        // Set the admin-entry
                        PreferenceEdit
                                .getInstance(context)
                                .setSetting(
                                        com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                                        jobstepConfiguration);
                    } else {
                        // An Error occured.
                        result = new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, "");
                        logger.error("Error while setting samsung security configuration.");
                        // continue skips the success flag for this entry only. Later entries are
                        // still processed.
                        continue;
                    }
                    // Reached only after a successful apply and the profile entry write.
                    samsungSecurityConfigNSuccess = true;
                    logger.info("##SamsgELM## Finished samsung security configuration.");
                } catch (Exception e) {
                    logger.error("Error while setting samsung security configuration.", e);
                    // An Error occured.
                    result = new AndroidJobstepResult(ErrorCode.SecurityConfigurationFailed, e.getMessage());
                    // The exception message becomes the detail, so it can be null if the exception
                    // had none.
                    continue;
                }
            } else if (specificConfigurationPW instanceof SSSecuritySpecificConfiguration
                    && HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
                //check if the password already written with AndroidSecuritySpecificConfiguration
                boolean pw = securityPassword != null && !securityPassword.equals("");
                ((SSSecuritySpecificConfiguration) specificConfigurationPW).setPasswordSetByAdmin(pw);
                // The extension path sets the same admin-password flag as the ELM path before
                // queueing.
                logger.info("##SamsgExt## Beginning with samsung security configuration.");
                SamsungCommunicationHandler sch = SamsungCommunicationHandler.getInstance(context);
                // The dialog is shown here on the calling thread, before the message is queued.
                pc.showNewPasswordInfoDialog((SSSecuritySpecificConfiguration) specificConfigurationPW);
                //Save the entry ID
                specificConfigurationPW.setProfileEntryId(jobstepConfiguration.getProfileEntryId());
                // The flag is set as soon as the message is queued, without any confirmation from
                // the extension.
                sch.addMessage(CommunicationCode.SetSecurityConfiguration, specificConfigurationPW);
                samsungSecurityConfigNSuccess = true;
                logger.info("##SamsgExt## Finished samsung security configuration.");
            }
        }
        //check if the password already written with AndroidSecuritySpecificConfiguration
        if (securityPassword != null && !securityPassword.equals("")) {
            // An admin-supplied password is always applied. Otherwise, when there is no error and
            // no Samsung entry succeeded, the user is asked for one, and any result from that
            // dialog becomes the step's result.
            pc.setLockPassword(securityPassword);
        } else if (result == null && !samsungSecurityConfigNSuccess) {
            // Get the password from the user
            result = pc.showNewPasswordDialog();
        }
        // Encryption starts only if no error was recorded, including any from the password dialog.
        // Its returned value then becomes the step's result.
        if (bEncryptIntMem && result == null) {
            // start encryption and return the result code
            result = pc.startEncryptionProgress(jobTargetId, jobstepSecurityConfiguration.JobStepId);

        }
        // Set the admin-entry
        PreferenceEdit.getInstance(context).setSetting(
                com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                jobstepConfiguration);
        // Null here means every part succeeded and encryption was either not requested or returned
        // null.
        return result;
    }

    /**
     * Applies each specific restriction entry in order. Errors overwrite result, and a later
     * success never clears an earlier error. Each successful entry records the profile entry
     * again, so one step can write it several times. A Samsung entry on a device with neither ELM
     * nor the extension is skipped without an error.
     */
    private AndroidJobstepResult processJobstepRestrictionConfiguration(final Context context, JobstepConfiguration jobstepConfiguration, AndroidJobstepResult result) {

        logger.info("Beginning with restriction configuration");
        JobstepRestrictionConfiguration jobstepRestrictionConfiguration = (JobstepRestrictionConfiguration) jobstepConfiguration;
        GenericRestrictionConfiguration genericRestrictionConfiguration = jobstepRestrictionConfiguration.getGenericRestrictionConfiguration();

        //If the application is a Samsung KNOX Device, reset extension specific restrictions
        if (HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
            //Reset all extension configurations before adding new configurations.
            HelperUtils.resetKnoxExtensionRestriction(context);
        }
        // The Knox reset above runs before any entry, so entries never stack on restrictions left
        // by a previous step.
        for (SpecificConfiguration specificConfiguration : genericRestrictionConfiguration.getSpecificConfigurationList()) {
            if (specificConfiguration instanceof AndroidRestrictionSpecificConfiguration) {

                // A new PolicyController is created for every Android entry.
                PolicyController pc = new PolicyController(context);
                // Only the CameraDisabled field of the Android entry is applied here. A false
                // return becomes the fixed error text about Android versions before 4.0.
                if (pc.setCamDisabled(((AndroidRestrictionSpecificConfiguration) specificConfiguration).CameraDisabled)) {
                    // Set the admin-entry
                    PreferenceEdit
                            .getInstance(context)
                            .setSetting(
                                    com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                                    jobstepConfiguration);
                } else {
                    // An Error occured.
                    result = new AndroidJobstepResult(
                            ErrorCode.RestrictionConfigurationFailed,
                            "Cannot enable/disable camera for Android version older then 4.0");
                }
            } else if (specificConfiguration instanceof SSRestrictionSpecificConfiguration
                    && HelperUtils.isSamsungKnoxDeviceWithELMSupport()) {
                // Need to activate ELM here
                AndroidJobstepResult activationResult =
                        HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
                // Returning here leaves the Android entries that were already applied and recorded
                // in place.
                if (activationResult != null) {
                    // An Error occured.
                    logger.error("ELMActivation failed " + activationResult.toString());
                    return activationResult;
                }
                SamsungRestrictionsController sc = new SamsungRestrictionsController();
                try {
                    // A false return and an exception both record RestrictionConfigurationFailed,
                    // and the loop continues.
                    if (sc.setDeviceRestrictions(context,
                            (SSRestrictionSpecificConfiguration) specificConfiguration)) {

                        logger.info("##SamsgELM## Finished samsung restriction configuration.");
                        // Set the admin-entry
                        PreferenceEdit
                                .getInstance(context)
                                .setSetting(
                                        com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                                        jobstepConfiguration);

                    } else {
                        // An Error occured.
                        logger.error("Error while setting samsung restriction configuration.");
                        // The detail is empty here, and the exception path below uses the
                        // exception message instead.
                        result = new AndroidJobstepResult(ErrorCode.RestrictionConfigurationFailed, "");
                        continue;
                    }

                } catch (Exception e) {
                    logger.error("Error while setting restrictions", e);
                    // An Error occured.
                    result = new AndroidJobstepResult(ErrorCode.RestrictionConfigurationFailed, e.getMessage());
                    // continue has no further effect because nothing follows in the loop body, but
                    // it mirrors the security handler.
                    continue;
                }
            } else if (specificConfiguration instanceof SSRestrictionSpecificConfiguration
                    && HelperUtils.isSamsungKnoxDeviceAndExtensionInstalled(context)) {
                logger.info("##SamsgExt## Beginning with samsung restriction configuration.");
                // Extension path: the entry is queued with its profile entry id, and result is
                // left unchanged.
                SamsungCommunicationHandler sch = SamsungCommunicationHandler.getInstance(context);
                //Save the entry ID
                specificConfiguration.setProfileEntryId(jobstepConfiguration.getProfileEntryId());
                // No success or failure comes back from addMessage, so queued entries never
                // produce an error here.
                sch.addMessage(CommunicationCode.SetRestrictions, specificConfiguration);
                logger.info("##SamsgExt## Finished samsung restriction configuration.");
            }
        }

        // The result parameter is returned as received when every entry succeeded or was queued.
        return result;
    }

    /**
     * Wraps the job step into the controller's data form, applies it and always records the
     * profile entry. No outcome is reported back, so processConfiguration treats the step as
     * succeeded.
     */
    private void processJobstepOtherSettingsConfiguration(Context context, JobstepConfiguration jobstepConfiguration) {
        logger.info("Beginning with other configuration of other settings");
        JobstepOtherSettingsConfiguration jobstepOtherSettingsConfiguration = (JobstepOtherSettingsConfiguration) jobstepConfiguration;
        OtherSettingsController otherSettingsController = new OtherSettingsController(context);
        // setSettings returns nothing here, so a failure inside it cannot change the step's
        // result.
        otherSettingsController.setSettings(OtherSettingsUtility.wrapToOtherSettingsConfData(jobstepOtherSettingsConfiguration));
        
        // Set the admin-entry
        PreferenceEdit
                .getInstance(context)
                .setSetting(
                        com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                        jobstepConfiguration);
    }

    /**
     * A null return from setEmailConf means success. Any other value replaces the incoming result.
     */
    private AndroidJobstepResult processJobstepEmailConfiguration(Context context, JobstepEmailConfiguration jobstepEmailConfiguration, AndroidJobstepResult result) {
        logger.info("Beginning with email configuration");
        AndroidJobstepResult resultEmailJobstep = null;
        resultEmailJobstep = EmailController.getInstance(context).setEmailConf(jobstepEmailConfiguration);
        // reset runs right after setEmailConf, whether or not it failed.
        EmailController.reset();
        // An error from the controller becomes the step's result unchanged.
        if (resultEmailJobstep != null) {
            logger.error("Error setting email configuration");
            result = resultEmailJobstep;
        }
        logger.info("Device email configuration succeeded: " + (resultEmailJobstep == null));
        return result;
    }

    /**
     * Converts the step to policy data and applies it together with the job target and step ids. A
     * null return means success. This handler does not write a profile entry itself.
     */
    private AndroidJobstepResult processJobstepPolicyConfiguration(Context context, JobstepConfiguration jobstepConfiguration, String jobTargetId, AndroidJobstepResult result) {
        logger.info("Beginning with policy configuration");
        JobstepPolicyConfiguration jobstepPolicyConfiguration = (JobstepPolicyConfiguration) jobstepConfiguration;
        PolicyController policyController = new PolicyController(context);
        AndroidJobstepResult resultPolicyConfiguration = policyController.setPolicy(PolicyUtility.wrapToPolicyConfData(jobstepPolicyConfiguration), jobTargetId, jobstepConfiguration.JobStepId);
        // A non-null return replaces the incoming result. The log line assumes an inactive device
        // admin as the cause.
        if (resultPolicyConfiguration != null) {
            logger.info("PolicyConfiguration was not possible, DeviceAdmin not active?");
            result = resultPolicyConfiguration;
        }
        // Logs the result object itself, which prints null when the policy was applied.
        logger.info("Device policy configuration succeeded: " + resultPolicyConfiguration);
        return result;
    }

    /**
     * Runs WiFiController on a new thread that has its own Looper, then blocks until lockObject is
     * notified. It returns the worker's failure result only when wifiResult is false and a failure
     * was stored. Otherwise it returns the result it was given.
     */
    private AndroidJobstepResult processJobstepWifiSettingConfiguration(final Context context, final JobstepConfiguration jobstepConfiguration, final String jobTargetId, AndroidJobstepResult result) {
        logger.info("Beginning with wifi setting configuration");
        // The anonymous thread reads the final parameters and writes wifiResultContainer on this
        // instance.
        Thread t1 = new Thread("WifiSettingConfiguration Thread") {
            WifiResponseHandler wResponse;

            @Override
            public void run() {
                //Obligatory: in a tread looper must not be called before Looper.prepare
                Looper.prepare();
                //Initialize the handler in thread to guarantee the handling in the same thread
                wResponse = new WifiResponseHandler(ConfProcessor.this);
                // The handler passed to the controller is built on this worker thread, so the
                // messages it handles run here and not on the waiting caller.
                AndroidJobstepResult res = new WiFiController(context, wResponse).setConf(WifiUtility.wrapToWifiConfData((JobstepWifiSettingConfiguration) jobstepConfiguration), jobstepConfiguration.JobStepId, jobTargetId);
                // Success records the profile entry from the worker thread. Failure keeps the
                // controller's result for the caller.
                if (res.isSuccess()) {
                    // Set the admin-entry
                    PreferenceEdit
                            .getInstance(context)
                            .setSetting(
                                    com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddProfileEntry,
                                    jobstepConfiguration);
                } else {
                    // Read by the caller after it wakes, and only if wifiResult is false.
                    wifiResultContainer = res;
                }
                //Otherwise the new thread does not work after Looper.prepare()
                Looper.loop();
            }
        };
        // Blocks with no timeout. The worker starts while lockObject is held, so its handler
        // cannot notify before this wait has begun.
        synchronized (lockObject) {
            t1.start();
            try {
                // wait releases lockObject, which lets the notifying side acquire it. There is no
                // timeout and no loop re-checking a condition.
                lockObject.wait();
            } catch (InterruptedException e) {
                // After an interrupt the method goes on to read wifiResult as it stands.
                logger.error("An error occurred while wifi-configuration process. Exception follows");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (Exception e) {
                logger.error("A general Exception occurred. Exception follows...");
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        }
        logger.info("Wifi-adapter configuration succeeded: " + wifiResult);
        // If wifiResult is false but the worker stored no result, the incoming result is returned
        // unchanged, which is null from processConfiguration.
        if (!wifiResult) {
            if (wifiResultContainer != null) {
                result = wifiResultContainer;
            }
        }
        return result;
    }

    /**
     * Same worker-thread and lockObject handshake as the wifi-setting step. On success it records
     * the configured SSID instead of a profile entry. On failure it returns WifiConfiguration with
     * an empty detail, and the controller's own result is never passed back.
     */
    private AndroidJobstepResult processJobstepWifiConfiguration(final Context context, final JobstepConfiguration jobstepConfiguration, final String jobTargetId, AndroidJobstepResult result) {
        logger.info("Beginning with configuration of wifi-adapter");
        Thread t1 = new Thread("WifiConfiguration Thread") {
            WifiResponseHandler wResponse;

            @Override
            public void run() {
                //Obligatory: in a tread looper must not be called before Looper.prepare
                Looper.prepare();
                // Logs the worker thread's id only in debug mode.
                if (HelperUtils.isDebugMode()) {
                    logger.info("inner process thread: " + Long.toString(Thread.currentThread().getId()));
                }
                //Initialize the handler in thread to guarantee the handling in the same thread
                wResponse = new WifiResponseHandler(ConfProcessor.this);
                WiFiController wfc = new WiFiController(context, wResponse);
                WiFiConfData wifiDetails = WifiUtility.wrapToWifiConfData((JobstepWifiConfiguration) jobstepConfiguration);
                // The setConf result only decides whether the SSID is remembered. Whether the step
                // passes is decided later by wifiResult.
                if (wfc.setConf(wifiDetails, jobstepConfiguration.JobStepId, jobTargetId).isSuccess()) {
                    // Remember the configured SSID
                    PreferenceEdit
                            .getInstance(context)
                            .setSetting(
                                    com.telledex.android.mdm.controller.PreferenceEdit.PrefenceCommands.AddWlanSsid,
                                    wifiDetails.getSsid());
                }
                //Otherwise the new thread does not work after Looper.prepare()
                Looper.loop();
            }
        };
        // The calling thread sleeps here with no timeout until lockObject is notified.
        synchronized (lockObject) {
            t1.start();
            try {
                lockObject.wait();
            } catch (InterruptedException e) {
                logger.error("An error occurred while wifi-configuration process. Exception follows");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (Exception e) {
                logger.error("A general Exception occurred. Exception follows...");
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        }
        logger.info("Wifi-adapter configuration succeeded: " + wifiResult);
        if (!wifiResult) {
            // The decision rests only on wifiResult, whatever setConf returned on the worker
            // thread.
            result = new AndroidJobstepResult(ErrorCode.WifiConfiguration, "");
        }
        return result;
    }

    @Override
    public void setReceiverResultContainer(ReceiverResultContainer result) {
        // Each call replaces the stored container.
        this.result = result;
    }

}
