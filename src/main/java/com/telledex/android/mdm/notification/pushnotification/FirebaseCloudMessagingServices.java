/*
 * Decides whether to start RegistrationIntentService to register or unregister the device for
 * Firebase push messages, passing the direction as a boolean "register" extra.
 * registerDeviceInCloud first trusts a stored preference that Play services are installed, and
 * asks GoogleApiAvailability only when that preference is false. It caches a positive answer so
 * later calls skip the check. reRegisterIfNecessary reads a default shared-preference flag and
 * calls registerDeviceInCloud only while that flag is false or absent; nothing here sets that
 * flag.
 */
package com.telledex.android.mdm.notification.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.services.firebase.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseCloudMessagingServices {

    private static Logger logger = LoggerFactory.getLogger(FirebaseCloudMessagingServices.class);

    public static void registerDeviceInCloud(Context activity) {

        // A false preference is not final: it is rechecked live, so a device that gains Play
        // services later can still register.
        if(!PreferenceEdit.getInstance(activity).getPlayServicesInstalled()) {
            logger.debug("Play services not installed according to preference setting, double checking now");
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                logger.warn("Device is not registering with Firebase, because play services are not installed");
                return;
            } else {
                logger.info("Play services installed. Setting preference now");
                // Storing true means later calls skip the availability query entirely; nothing in
                // this class resets it to false.
                PreferenceEdit.getInstance(activity).setSetting(PreferenceEdit.PrefenceCommands.SetPlayServicesInstalled, true);
            }
        }

        logger.info("Play Services installed. Device is trying to get a new Firebase-Id.");
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        // The started service reads this extra to tell registration (true) from unregistration
        // (false).
        intent.putExtra("register", true);
        activity.startService(intent);
    }

    public static void unregisterDeviceInCloud(Context activity) {

        // Unregistration skips the Play services check, so it starts the service even on devices
        // where registerDeviceInCloud would have returned early.
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        intent.putExtra("register", false);
        activity.startService(intent);
    }

    public static void reRegisterIfNecessary(Context activity) {
        // A missing flag defaults to false, so a device that never stored it is treated as still
        // needing registration.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_new_gcm_registration_performed", false)) {
            logger.info("New GCM registration not yet performed. Trying to initialize Firebase push service now!");
            registerDeviceInCloud(activity);
        } else {
            logger.info("'New' GCM registration already performed, the GCM token is compatible with current Firebase API - OK");
        }
    }
}
