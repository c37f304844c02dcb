package com.telledex.android.mdm.controller.policycontrol;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DeviceAdminHelper {
    /**
     * Request code for startActivityForResult; compare it in onActivityResult to recognise the
     * activation result.
     */
    public static final int REQUEST_CODE_DEVICE_ADMIN_ENABLE = 555;

    /**
     * This call starts an activity for the system to show the device admin activation dialog.
     * The onActivityResult should contain request-codes to check whether the activity was actually started.
     */
    public static void enableAdmin(Activity activity) {
        // Retrieve Policy Manager
        DevicePolicyManager policyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // PolicyReceiver is the class extending DeviceAdminReceiver
        ComponentName devAdminReceiver = new ComponentName(activity, PolicyReceiver.class);

        // Check if the administrator has been already activated.
        if (!policyManager.isAdminActive(devAdminReceiver)) {
            // Tries to ask user to activate the administrator
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
            // Nothing is started when the admin is already active, so in that case no result
            // arrives for this request code.
            activity.startActivityForResult(intent, REQUEST_CODE_DEVICE_ADMIN_ENABLE);
        }
    }

    /**
     * Checks the same PolicyReceiver component that enableAdmin asks the user to activate.
     */
    public static boolean isAdminActive(Context context) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(context, PolicyReceiver.class));
    }
}
