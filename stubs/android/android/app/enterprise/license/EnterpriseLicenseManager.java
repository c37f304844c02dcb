/*
 * Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager (a licence server no registry
 * serves). It always refuses: every activation is answered with an
 * "edm.intent.action.license.status" broadcast to the calling app carrying status "fail" and error
 * code 201 (invalid license). No key makes it succeed.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    private static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    private static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    private static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }
}
