/*
 * Installs a CA certificate using two threads that meet at a two-party CyclicBarrier.
 * installCertificate holds a class-wide lock while it stores the pending certificate, registers
 * DialogTouchedReceiver on a private HandlerThread, shows a notification that carries the click
 * action, and waits up to ten minutes. When the click broadcast arrives, the receiver removes the
 * notification and starts the system KeyChain installer. It then waits a minute, looks for the
 * thumbprint in AndroidCAStore and writes currentResult before reaching the barrier. The caller
 * then unregisters the receiver, stops the thread, clears the pending certificate and returns
 * currentResult, where null means success.
 */
package com.telledex.android.mdm.controller;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.security.KeyChain;
import android.util.Log;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.NotificationHelper;
import com.telledex.android.mdm.util.StackTraceUtility;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;
import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateController
{
    private static final String TAG = CertificateController.class.getName();
    
    /**
     * Extra key under which the certificate is placed in the notification's click intent.
     */
    public static final String SERIALIZED_CERT_EXTRA                     = "SerializedCert";
    /**
     * Action of the click intent, and the only action that both the receiver's filter and
     * onReceive accept.
     */
    public static String       USER_CLICKED_CERTIFICATE_INSTALLATION_ACTION = "com.telledex.android.mdm.installcertificateaction";
    
    /**
     * Static, so installations from every CertificateController instance run one at a time.
     */
    private static final Object lockObject = new Object();
    private              Context context;
    /**
     * Set for each installation, then unregistered and cleared before installCertificate returns.
     */
    private BroadcastReceiver  receiver;
    
    /**
     * The same id is used to show the notification and, after a tap or a timeout, to remove it.
     */
    private static final int             NOTIFICATION_ID = 484848;
    private              IntentFilter    intentFilter    = new IntentFilter(
		USER_CLICKED_CERTIFICATE_INSTALLATION_ACTION);
    /**
     * Written on the receiver thread by launchInstallationIntent, or by the caller on timeout, and
     * returned by installCertificate; null means the certificate was found in the store. The
     * barrier orders the receiver's write before the caller reads it after a successful await.
     */
    private AndroidJobstepResult currentResult;
    /**
     * Read by the receiver when the notification is tapped; it is null outside an installation, so
     * a broadcast at that time installs nothing.
     */
    private CertificateWithPW    pendingCertificate;
    
    private static Logger logger = LoggerFactory.getLogger(CertificateController.class);
    
    public CertificateController(Context context)
    {
        this.context = context;
    }
    
    /**
     * Blocks the calling thread until the receiver reaches the barrier, which is at least the
     * one-minute wait in launchInstallationIntent, or at most ten minutes. Returns null when the
     * certificate was found in the CA store, otherwise an error result.
     */
    public AndroidJobstepResult installCertificate(CertificateWithPW certificate)
    {
        synchronized(lockObject)
        {
            // Below API 14 the KeyChain install intent and the AndroidCAStore keystore used later
            // are not available, so the step fails at once and no notification is shown.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                logger.error("preICS (4.0) device: certificate installation not supported");
                return new AndroidJobstepResult(
                                                ErrorCode.CACertInstallationError,
                                                context.getString(R.string.error_certificateInstallation_atLeastAndroidICSVersion));
            }
            
            // The two parties are this thread and the receiver thread, which arrives after its
            // installation attempt.
            final CyclicBarrier barrier = new CyclicBarrier(2);
            // Set before the receiver is registered, so a tap can find the certificate.
            pendingCertificate = certificate;
            receiver = new DialogTouchedReceiver(barrier);
            // The receiver waits a minute, so it runs on its own thread rather than the main one.
            HandlerThread receiverThread = new HandlerThread("CertificateInstallation");
            receiverThread.start();
            // Passing this handler makes onReceive run on receiverThread's looper.
            context.registerReceiver(receiver, intentFilter, null, new Handler(receiverThread.getLooper()));
            
            Intent clickIntent = new Intent();
            clickIntent.setAction(USER_CLICKED_CERTIFICATE_INSTALLATION_ACTION);
            // The certificate also travels in the intent, but the receiver reads
            // pendingCertificate instead.
            clickIntent.putExtra(SERIALIZED_CERT_EXTRA, certificate);
            
            NotificationHelper.showNotificationIcon(
                                                    context,
                                                    NOTIFICATION_ID,
                                                    context.getResources().getString(R.string.new_cert),
                                                    context.getResources().getString(
                                                                                     R.string.certificate_install_notification_text),
                                                    clickIntent,
                                                    null,
                                                    true);
            
            try
            {
                // wait until user performed action
                Log.d(TAG, "waiting at barrier for user to click certificate notification");
                logger.info("waiting for user to click certificate installation");
                // An interrupt or broken barrier is only logged. The code still unregisters and
                // returns whatever currentResult holds. After ten minutes without a tap, as for
                // app steps, the step ends as declined.
                barrier.await(10, TimeUnit.MINUTES);
                Log.d(TAG, "barrier breached, continuing work...");
            }
            catch(InterruptedException e)
            {
                Log.e(TAG, "error while waiting at barrier", e);
                logger.error("Barrier interrupted, exception details follow:");
                logger.error(StackTraceUtility.getStackTraceAsString(e));
            }
            catch(BrokenBarrierException e)
            {
                Log.e(TAG, "error while waiting at barrier", e);
                logger.error("Barrier broken, exception details follow:");
                logger.error(StackTraceUtility.getStackTraceAsString(e));
            }
            catch(TimeoutException e)
            {
                logger.error("certificate installation notification was not tapped in time");
                // The notification is withdrawn because its receiver is about to be unregistered.
                NotificationHelper.removeNotificationIcon(context, NOTIFICATION_ID);
                currentResult = new AndroidJobstepResult(
                                                ErrorCode.CACertInstallationError,
                                                context.getString(R.string.error_certificateInstallation_userDeclinedRequest));
            }
            
            // The null check, together with clearing the field afterwards, keeps one registration
            // from being unregistered twice.
            if(receiver != null)
            {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            // Each installation creates a new HandlerThread, so its looper is stopped here to keep
            // threads from piling up.
            receiverThread.quit();
            // Cleared so that a broadcast still being handled after this point finds nothing to
            // install.
            pendingCertificate = null;
            return currentResult;
        }
    }
    
    /**
     * Runs on the receiver thread and blocks it for about a minute. It builds the KeyChain install
     * intent with the DER-encoded certificate, starts the system installer, sleeps 60 seconds and
     * then sets currentResult to null if the store check finds the thumbprint, or to the declined
     * error otherwise.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void launchInstallationIntent(CertificateWithPW certificate)
    {
        // Prepared up front and used whenever the certificate is not found after the wait, which
        // covers both a refused and a failed install.
        final AndroidJobstepResult result = new AndroidJobstepResult(
		ErrorCode.CACertInstallationError,
		context.getString(R.string.error_certificateInstallation_userDeclinedRequest));
        
        Log.i(TAG, "trying to install certificate: " + certificate.getCertificateSubectName());
        logger.info("trying to install certificate: " + certificate.getCertificateSubectName());
        
        Intent installIntent = KeyChain.createInstallIntent();
        
        try
        {
            byte[] x509EncodedCertificate = certificate.getX509Certificate().getEncoded();
            
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, x509EncodedCertificate);
            // The thumbprint is passed as the credential name for the installer.
            installIntent.putExtra(KeyChain.EXTRA_NAME, certificate.getThumbprint());
            // NEW_TASK is needed because the stored context may not be an Activity.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch(CertificateEncodingException e)
        {
            Log.e(TAG, "error installing certificate", e);
            logger.error("unable to get encoded form of certificate");
            // An encoding failure ends the attempt before the installer starts; the receiver still
            // reaches the barrier, so the caller receives this error.
            currentResult = new AndroidJobstepResult(ErrorCode.CACertInstallationError,
                                                     "certificate encoding failed");
            return;
        }
        
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        //launch activity
        context.startActivity(installIntent);
        
        try
        {
            Log.i(TAG, "waiting for 1 minute...");
            // The installer's outcome is not delivered back here, so a fixed wait is followed by a
            // store check; an interrupt only ends the wait early.
            Thread.sleep(60 * 1000);
        }
        catch(InterruptedException e)
        {}
        
        if(checkIfCertWasInstalledCorrectly(certificate))
        {
            currentResult = null;
        }
        else
        {
            currentResult = result;
        }
        
    }
    
    /**
     * After asking the system to install the passed CA certificate, this method
     * tries to validate that the certificate has indeed been installed in the system keystore.
     *
     * @param certificate The previously installed certificate.
     * @return <b>true</b> if the certificate could be found in the system keystore, else <b>false</b> is returned.
     */
    private boolean checkIfCertWasInstalledCorrectly(CertificateWithPW certificate)
    {
        Log.i(TAG, "now checking if certificate was installed successfully");
        boolean       success = false;
        KeyStore      caStore;
        String        thumbprint;
        X509Certificate x509Certificate;
        
        try
        {
            // The Android CA store lists the CA certificates the device trusts, including
            // user-installed ones; load(null, null) needs no stream or password for it.
            caStore = KeyStore.getInstance("AndroidCAStore");
            if(caStore != null)
            {
                caStore.load(null, null);
                Enumeration<String> aliases = caStore.aliases();
                String              alias;
            	
                while(aliases.hasMoreElements())
                {
                    alias = aliases.nextElement();
                    x509Certificate = (X509Certificate) caStore.getCertificate(alias);
                    // The thumbprint of each stored certificate is computed with the shared
                    // helper, so it can be compared with the value the certificate object carries.
                    thumbprint = SharedCertificateHelper.getThumbPrint(x509Certificate);
                    
                    // The first match ends the search.
                    if(HelperUtils.equals(thumbprint, certificate.getThumbprint()))
                    {
                        String infoMsg = String.format("certificate successfully installed: Subject: '%s' Thumbprint: '%s'",
                                                       certificate.getCertificateSubectName(),
                                                       certificate.getThumbprint());
                        
                        Log.i(TAG, infoMsg);
                        logger.info(infoMsg);
                        
                        success = true;
                        break;
                    }
                    
                }
            }
        }
        catch(Exception e)
        {
            // Any failure to open or read the store counts as not installed.
            logger.error("error while trying to analyze installed CA certificates");
            Log.e(TAG, "error while trying to analyze installed CA certificates", e);
        }
        
        if(!success)
        {
            logger.error(String.format(
		    "certificate installation failed: Subject: '%s' Thumbprint: '%s'",
		    certificate.getCertificateSubectName(), certificate.getThumbprint()));
        }
        
        return success;
    }
    
    /**
     * Handles the notification click. When no certificate is pending it returns before the
     * barrier, so installCertificate keeps waiting until its ten-minute timeout.
     */
    private class DialogTouchedReceiver extends BroadcastReceiver
    {
        private CyclicBarrier barrier;
        
        public DialogTouchedReceiver(CyclicBarrier barrier)
        {
            this.barrier = barrier;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.v(TAG, "onReceive()");
            if(intent.getAction().equals(USER_CLICKED_CERTIFICATE_INSTALLATION_ACTION))
            {
                // take the certificate that is waiting for installation
                CertificateWithPW certificate = pendingCertificate;
                if(certificate == null)
                {
                    return;
                }
                
                NotificationHelper.removeNotificationIcon(context, NOTIFICATION_ID);
                Log.i(TAG, "user touched install certificate notification");
                
                // launch certificate installation
                launchInstallationIntent(certificate);
                
                try
                {
                    Log.d(TAG, "barrier in receiver reached");
                    // As the second party, this arrival trips the barrier and wakes
                    // installCertificate.
                    barrier.await();
                }
                catch(InterruptedException e)
                {
                    Log.e(TAG, "error while waiting at barrier", e);
                    logger.error("Barrier interrupted, exception details follow:");
                    logger.error(StackTraceUtility.getStackTraceAsString(e));
                }
                catch(BrokenBarrierException e)
                {
                    logger.error("Barrier broken, exception details follow:");
                    logger.error(StackTraceUtility.getStackTraceAsString(e));
                    Log.e(TAG, "error while waiting at barrier", e);
                }
                
            }
        }
        
        
    }
}
