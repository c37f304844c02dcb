/*
 * Applies an Exchange e-mail jobstep and returns null on success or an error result. setEmailConf
 * first fills in certificate data from the certificate cache, then picks a path by manufacturer.
 * On HTC it calls the device controller and blocks on a two-party CyclicBarrier until an
 * HtcResultReceiver, which is handed this controller, stores its outcome through
 * setReceiverResultContainer. On Samsung it either configures the account natively after license
 * activation or passes the configuration to a separate extension app. Successful configurations
 * are recorded as profile entries in PreferenceEdit, and one instance, bound to the application
 * context, is shared until reset.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordActivityLauncher;
import com.telledex.android.mdm.controller.constants.DeviceManufacturer;
import com.telledex.android.mdm.controller.manufacturer.ReceiverResultContainer;
import com.telledex.android.mdm.controller.manufacturer.htc.HtcDeviceControl;
import com.telledex.android.mdm.controller.manufacturer.htc.HtcResultReceiver;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IAcceptReceiverResultContainers;
import com.telledex.android.mdm.controller.manufacturer.interfaces.IDeviceControl;
import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.exceptions.UserAbortedPasswordEntryException;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepEmailConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.SoundEx;
import com.telledex.android.mdm.util.StackTraceUtility;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidExchangeSetting;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailController implements IAcceptReceiverResultContainers
{
    /**
     * Created in the HTC branch of setEmailConf and used by addEasAccount; it is null until then.
     */
    private              IDeviceControl           deviceController;
    private              Logger                   logger = LoggerFactory.getLogger(
		EmailController.class);
    @SuppressLint("StaticFieldLeak")
    private static       EmailController          instance;
    /**
     * Last outcome delivered through setReceiverResultContainer. It is read after each barrier
     * wait and replaced by an empty container when a wait fails.
     */
    private              ReceiverResultContainer  result = new ReceiverResultContainer();
    private final        Context                  context;
	/**
	 * Number of password attempts allowed when adding an HTC Exchange account.
	 */
	private              int                      retryLimit = 3;
    
    private EmailController(Context ctx)
    {
        this.context = ctx;
    }
    
    public static void reset()
    {
        // Drops the shared instance, so the next getInstance builds a new one with a fresh result
        // and device controller.
        instance = null;
    }
    
    public static EmailController getInstance(Context ctx)
    {
        if(instance == null)
        {
            // The application context is stored, so the static instance does not keep the caller's
            // context alive.
            instance = new EmailController(ctx.getApplicationContext());
        }
        
        return instance;
    }
    
    /**
     * Returns null when the account was configured or, for a removal request, when it is already
     * gone or was removed.
     */
    public AndroidJobstepResult setEmailConf(final JobstepEmailConfiguration emailConfig)
    {
        final AndroidEmailConfiguration config = emailConfig.getAndroidEmailConfiguration();
        AndroidExchangeSetting settings = config.getExchangeSetting();
        
        // Copies the jobstep's profile entry id into the Exchange settings.
        settings.setProfileEntryId(emailConfig.getProfileEntryId());
        config.setExchangeSetting(settings);
        
        // When the settings name a scep entry, the certificate and its password come from
        // GenericCertificateCache; with no match in the cache, the step fails before any device
        // call.
        if (settings.getScepEntry() != null && !settings.getScepEntry().equals("") && !settings.getScepEntry().equals("00000000-0000-0000-0000-000000000000"))
        {
            CertificateWithPW certificateWithPW = GenericCertificateCache.getInstance().getCertificateWithPW(settings.getScepEntry());
            if (certificateWithPW != null)
            {
                settings.setCertificate_data(certificateWithPW.getCertificate());
                settings.setCertificate_password(certificateWithPW.getCertPassword());
            }
            else
            {
                String errMsg = String.format("No matching certificate found for exchange account '%s'", settings.getExchangeEmailAddress());
                logger.info(errMsg);
                return new AndroidJobstepResult(ErrorCode.UnableToAddExchangeAccount, errMsg);
            }
        }
        
        // Only the SoundEx form of the manufacturer is compared, so the DeviceManufacturer values
        // must be in that same form.
        final String manufacturer = SoundEx.soundex(Build.MANUFACTURER);
        // Shared by every HTC wait in this call; a CyclicBarrier re-arms after it trips, so the
        // same barrier serves each retry.
        final CyclicBarrier barrier = new CyclicBarrier(2);
		HtcResultReceiver receiver;
		PasswordActivityLauncher passwordLauncher;
        
        logger.info("Setting email configuration");
        
        // Stays null unless a branch sets an error.
        AndroidJobstepResult result = null;
        if(HelperUtils.equals(manufacturer, DeviceManufacturer.HTC))
        {
            logger.info("Setting email information for vendor \"HTC\" ");
            
            IntentFilter filter = new IntentFilter();
            // The receiver is registered for the HTC device-policy error-status action only.
            filter.addAction("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS");
            
            try
            {
                deviceController = new HtcDeviceControl(context);
            }
            catch(Exception e)
            {
                // A failure to create the HTC controller is reported as unsupported rather than
                // thrown.
                return new AndroidJobstepResult(ErrorCode.UnsupportedOperation,
                                                context.getString(R.string.onlyCompatibleOnHTCandKNOXdevice));
            }
            
            if(emailConfig.getAndroidEmailConfiguration().getExchangeSetting().isDeleteExchangeProfile())
            {
                if(!HelperUtils.checkWhetherEmailAccountExists(context,
															   emailConfig.getAndroidEmailConfiguration().getExchangeSetting().getExchangeEmailAddress()))
                {
                    // returns null because the E-Mail account is already deleted
                    return null;
                }
                
                // remove the Exchange profile
                receiver = new HtcResultReceiver(barrier, this);
                // Registered before the removal call, so its broadcast cannot arrive while no
                // receiver is listening.
                context.registerReceiver(receiver, filter);
                
                deviceController.removeEasAccount(config);
                
                stopUntilBarrierIsReached(barrier);
                
                context.unregisterReceiver(receiver);
                
                // Reads the outcome the receiver stored during the wait.
                if(this.result.isSuccess()) return null;
                else return new AndroidJobstepResult(ErrorCode.ExchangeAccountRemoveFailed, "");
            }
            
            // configure the exchange profile
            for(int i = this.retryLimit; i > 0; i--)
            {
                // Attempts count down from retryLimit, and a fresh receiver is registered and
                // unregistered for each one.
                receiver = new HtcResultReceiver(barrier, this);
                context.registerReceiver(receiver, filter);
                
                String retryMsg = null;
                // The first attempt shows no retry note; later ones pass i, the number of attempts
                // left. Example: with retryLimit 3, the second attempt shows 2 and the third shows
                // 1.
                if (i < this.retryLimit)
                    retryMsg = String.format(context.getResources().getString(R.string.exchangeError_retryCount), i);
                
                passwordLauncher = new PasswordActivityLauncher(context);
                String userPassword;
                try
                {
                    userPassword = passwordLauncher.showPasswordActivity(context.getString(R.string.exchangetickertext),
                                                                         String.format(context.getString(R.string.exchangeconfiguration),
                                                                                       config.getExchangeSetting().getExchangeEmailAddress()), retryMsg);
                }
                catch(UserAbortedPasswordEntryException e)
                {
                    // Cancelling the password dialog unregisters the receiver and ends the step as
                    // declined, with no further attempts.
                    context.unregisterReceiver(receiver);
                    return new AndroidJobstepResult(ErrorCode.ExchangeConfigurationDeclinedByUser, "");
                }
                
                config.getExchangeSetting().setExchangePassword(userPassword);
                
                // This call returns nothing; its outcome is read from the container the receiver
                // fills during the following wait.
                addEasAccount(config);
                
                stopUntilBarrierIsReached(barrier);
                
                context.unregisterReceiver(receiver);
                
                // A user decision also stops retrying and records the profile entry, but unless
                // the container also reports success, the checks after the loop still return a
                // declined result.
                if(this.result.isSuccess() || this.result.isUsersDecision())
                {
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, emailConfig);
                    
                    result = null;
                    break;
                }
            }
            
            // If every attempt failed, the info message from the last attempt becomes the error
            // text.
            if(!this.result.isSuccess())
            {
                if(this.result.isUsersDecision())
                {
                    result = new AndroidJobstepResult(ErrorCode.ExchangeConfigurationDeclinedByUser, "");
                }
                else
                {
                    result = new AndroidJobstepResult(
                                                      ErrorCode.UnableToAddExchangeAccount,
                                                      this.result.getInfoMsg());
                }
            }
        }
        else if(HelperUtils.equals(manufacturer, DeviceManufacturer.Samsung))
        {
        	// If there is no certificate in the profile or the profile entry could not be loaded from cache
			if (settings.getScepEntry() == null || settings.getScepEntry().equals("") || settings.getScepEntry().equals("00000000-0000-0000-0000-000000000000") || settings.getCertificate_data() == null)
			{
				// The password is asked for only when no certificate data is attached, so accounts
				// that use a certificate skip the dialog.
				passwordLauncher = new PasswordActivityLauncher(context);
				String userPassword;
				try
				{
					userPassword = passwordLauncher.showPasswordActivity(context.getString(R.string.exchangetickertext),
							String.format(context.getString(R.string.exchangeconfiguration),
									config.getExchangeSetting().getExchangeEmailAddress()), null);
				}
				catch(UserAbortedPasswordEntryException e)
				{
					return new AndroidJobstepResult(ErrorCode.ExchangeConfigurationDeclinedByUser, "");
				}

				config.getExchangeSetting().setExchangePassword(userPassword);
			}

			result = addSamsungEasAccount(config,emailConfig);
        }
        else
        {
            // Any manufacturer other than HTC or Samsung is unsupported.
            result = new AndroidJobstepResult(
                                              ErrorCode.UnsupportedOperation,
                                              context.getString(R.string.onlyCompatibleOnHTCandKNOXdevice));
        }
        
        logger.debug("returning result");
        return result;
        
    }
    
    private void addEasAccount(AndroidEmailConfiguration config)
    {
        deviceController.addEasAccount(config);
    }
    
    /**
     * Returns null on success. With license support it activates the license if needed, configures
     * the account natively and records the profile entry only when that succeeds; without it, the
     * configuration goes to the extension app if that app is installed, and otherwise the step
     * fails.
     */
    public AndroidJobstepResult addSamsungEasAccount(AndroidEmailConfiguration configuration, JobstepEmailConfiguration emailConfiguration)
    {
        AndroidJobstepResult result;

        if(HelperUtils.isSamsungKnoxDeviceWithELMSupport())
        {
            result = HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
            // A non-null activation result is a failure and is returned before any configuration.
            if (result != null) return result;
            
            logger.info("ELM device. Trying to perform native exchange configuration");	
            result = (new SamsungEmailController()).setExchangeAccount(context, configuration);
            if (result == null) PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, emailConfiguration);
        }
        else
        {
            if(HelperUtils.isSamsungExtensionInstalled(context))
            {
                logger.info("##SamsgExt## Beginning with samsung email configuration.");
                // The configuration is queued for the extension app and null is returned at once,
                // without waiting for an outcome and without recording a profile entry here.
                SamsungCommunicationHandler.getInstance(context).addMessage(
                        CommunicationCode.EmailExchangeConfig, configuration);
                logger.info("##SamsgExt## Finished Samsung email configuration.");
                result = null;
            }
            else
            {
                logger.info("No Samsung SAFE Extension app found on the device. Aborting...");
                result = new AndroidJobstepResult(ErrorCode.UnableToAddExchangeAccount,
                                                  context.getString(R.string.errorSamsungExtensionNotInstalled));
            }
        }
        
        return result;
    }
    
    /**
     * Blocks until the HTC receiver reaches the barrier. Interruption or a broken barrier is
     * logged, the stored result is replaced by an empty one and the barrier is reset.
     */
    private void stopUntilBarrierIsReached(CyclicBarrier barrier)
    {
        try
        {
            logger.info("Thread will sleep right now until user entered passwort or quit configuration");
            barrier.await();
            logger.info("Thread continued work");
        }
        catch(InterruptedException e)
        {
            logger.error("Barrier was interrupted, exception details follow...");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
            // An empty container replaces the outcome, so a result from an earlier attempt is not
            // read again.
            this.result = new ReceiverResultContainer();
            // Resetting re-arms the barrier for the next attempt; any party still waiting at it
            // gets a BrokenBarrierException.
            barrier.reset();
            // Restores the interrupt flag that the exception cleared, so callers can see it.
            Thread.currentThread().interrupt();
        }
        catch(BrokenBarrierException e)
        {
            logger.error("Barrier broken exception. Details follow... ");
            logger.error(StackTraceUtility.getStackTraceAsString(e));
            this.result = new ReceiverResultContainer();
            barrier.reset();
        }
    }
    
    /**
     * Called through IAcceptReceiverResultContainers; HtcResultReceiver is given this controller
     * when setEmailConf creates it.
     */
    @Override
    public void setReceiverResultContainer(ReceiverResultContainer result)
    {
        this.result = result;
    }
}
