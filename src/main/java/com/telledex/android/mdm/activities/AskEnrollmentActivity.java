package com.telledex.android.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.policycontrol.DeviceAdminHelper;
import com.telledex.android.mdm.util.HelperUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown while the device admin is inactive or the device is not enrolled yet. On the person's
 * request it asks for the runtime permissions, the device admin and, while first-time is set, the
 * server configuration, one after the other. It opens LaunchActivity only once the admin is active
 * and first-time is cleared, so LaunchActivity does not send the person straight back.
 */
public class AskEnrollmentActivity extends Activity {

    private static Logger logger = LoggerFactory.getLogger(AskEnrollmentActivity.class);

    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SERVER_CONFIGURATION = 2;

    /**
     * The permissions are asked for once per screen; a refusal does not stop the enrollment.
     */
    private boolean permissionsRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_enrollment);

        findViewById(R.id.askenrollment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueEnrollment();
            }
        });
    }

    /**
     * Takes the next open step. Each step that needs the person ends here and continues from its
     * result.
     */
    private void continueEnrollment() {
        if (!permissionsRequested && !HelperUtils.hasPermissions(this)) {
            permissionsRequested = true;
            ActivityCompat.requestPermissions(this, HelperUtils.getPermissions(), REQUEST_CODE_PERMISSIONS);
            return;
        }

        if (!DeviceAdminHelper.isAdminActive(this)) {
            logger.info("Asking for device admin activation.");
            DeviceAdminHelper.enableAdmin(this);
            return;
        }

        if (PreferenceEdit.getInstance(this).getFirstTime()) {
            startActivityForResult(new Intent(this, ServerConfigurationActivity.class), REQUEST_CODE_SERVER_CONFIGURATION);
            return;
        }

        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            continueEnrollment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused admin or a server configuration left without enrolling keeps this screen, so
        // the person can start again.
        if (requestCode == DeviceAdminHelper.REQUEST_CODE_DEVICE_ADMIN_ENABLE && DeviceAdminHelper.isAdminActive(this)) {
            continueEnrollment();
        } else if (requestCode == REQUEST_CODE_SERVER_CONFIGURATION && !PreferenceEdit.getInstance(this).getFirstTime()) {
            continueEnrollment();
        }
    }
}
