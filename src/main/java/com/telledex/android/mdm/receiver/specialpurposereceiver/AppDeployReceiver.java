/*
 * Receives one app install, uninstall or self-update result broadcast and passes it on to the
 * ApplicationHandlingController. The constructor registers the instance on the application
 * context, so creating it is enough to start listening. The first broadcast that reaches onReceive
 * forwards a result through sendToHandler and then unregisters the receiver. Install-applied and
 * uninstall-applied forward null, and the other four actions forward the AndroidJobstepResult
 * carried in the extra named androidjobstepresult.
 */
package com.telledex.android.mdm.receiver.specialpurposereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telledex.android.mdm.controller.ApplicationHandlingController;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDeployReceiver extends BroadcastReceiver{
    private static Logger logger = LoggerFactory.getLogger(AppDeployReceiver.class);
    private final ApplicationHandlingController ac;
    /**
     * Used in onReceive to unregister through the same application context that the constructor
     * registered on.
     */
    private final Context context;

    /**
     * These are the actions onReceive recognises, but the IntentFilter given to the constructor
     * decides which of them are actually delivered.
     */
    public static final String APP_INSTALL_APPLIED = "com.telledex.android.mdm.intent.action.appinstallapplied";
    public static final String APP_SELFUPDATE = "com.telledex.android.mdm.intent.action.appselfupdate";
    public static final String APP_INSTALL_DECLINED = "com.telledex.android.mdm.intent.action.appinstalldeclined";
    public static final String APP_INSTALL_FAILURE = "com.telledex.android.mdm.intent.action.appinstallfailure";

    public static final String APP_UNINSTALL_APPLIED = "com.telledex.android.mdm.intent.action.appuninstallapplied";
    public static final String APP_UNINSTALL_DECLINED = "com.telledex.android.mdm.intent.action.appuninstalldeclined";
    /** Signature permission that the app declares and holds, so only apps signed like it send results. */
    public static final String RESULT_PERMISSION = "com.telledex.android.mdm.permission.APP_HANDLING_RESULT";

    public AppDeployReceiver(ApplicationHandlingController ac, Context context,
                             IntentFilter filter) {

        // From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
        // from this app reach it. Older versions require senders to hold RESULT_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler argument makes onReceive run on the main thread.
            context.getApplicationContext().registerReceiver(this, filter, RESULT_PERMISSION, null);
        }
        this.ac = ac;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.info("App handling result was received by broadcast receiver");
        if(HelperUtils.isDebugMode()){
            logger.info("AppDeployReceiver received action: " + action);
        }
        // Every action, matched or not, ends with the unregistration at the bottom of this method.
        // Each instance therefore handles one broadcast, and a new receiver must be constructed
        // for the next result.
        if(APP_INSTALL_APPLIED.equals(action)){
            logger.info("App handling result was send to app handling controller");
            // Both applied actions forward null, so sendToHandler cannot tell an install from an
            // uninstall by its argument alone.
            ac.sendToHandler(null);
        } else if (APP_SELFUPDATE.equals(action)) {
            // The sender must put the AndroidJobstepResult under the key androidjobstepresult. If
            // the key is missing, getSerializable yields null, and that null is forwarded just as
            // in the applied cases.
            AndroidJobstepResult jobstepResult = (AndroidJobstepResult)
                    intent.getExtras().getSerializable("androidjobstepresult");
            logger.info("App handling result was send to app handling controller");
            ac.sendToHandler(jobstepResult);
        } else if(APP_INSTALL_DECLINED.equals(action)){
            AndroidJobstepResult jobstepResult = (AndroidJobstepResult)
                    intent.getExtras().getSerializable("androidjobstepresult");
            logger.info("App handling result was send to app handling controller");
            ac.sendToHandler(jobstepResult);
        } else if(APP_INSTALL_FAILURE.equals(action)){
            AndroidJobstepResult jobstepResult = (AndroidJobstepResult)
                    intent.getExtras().getSerializable("androidjobstepresult");
            logger.info("App handling result was send to app handling controller");
            ac.sendToHandler(jobstepResult);
        } else if(APP_UNINSTALL_APPLIED.equals(action)){
            logger.info("App handling result was send to app handling controller");
            ac.sendToHandler(null);
        } else if(APP_UNINSTALL_DECLINED.equals(action)){
            AndroidJobstepResult jobstepResult = (AndroidJobstepResult)
                    intent.getExtras().getSerializable("androidjobstepresult");
            logger.info("App handling result was send to app handling controller");
            ac.sendToHandler(jobstepResult);
        }
        // Unregister the Receiver
        this.context.getApplicationContext().unregisterReceiver(this);
    }
}
