/*
 * Base for certificate installers that refuses installation unless LockType reports the device as
 * secured, then hands the list to the subclass's installCertificateInternal. A null result means
 * success, and a non-null AndroidJobstepResult describes the failure.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.LockType;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;

import org.slf4j.Logger;

public abstract class AbstractCertificateController {

    /**
     * Supplied by the subclass, so pre-check errors are logged under the subclass's logger.
     */
    private final Logger logger;


    public AbstractCertificateController(Logger logger) {
        this.logger = logger;
    }


    /**
     * Performs pre-check and calls installCertificateInternal if successful
     */
    public AndroidJobstepResult installCertificate(Context ctx, ArrayList<CertificateWithPW> certWithPWList) {
        AndroidJobstepResult preCheckResult = preCheck(ctx);
        // A failed check ends the call before any certificate reaches the subclass.
        if (preCheckResult != null) return preCheckResult;

        return  installCertificateInternal(ctx, certWithPWList);
    }

    /**
     * @return  AndroidJobstepResult if install failed; null if install was successful
     */
    protected abstract AndroidJobstepResult installCertificateInternal(Context ctx, ArrayList<CertificateWithPW> certWithPWList);



    /**
     * @return  AndroidJobstepResult if the device is not secured; null otherwise
     */
    private AndroidJobstepResult preCheck(Context ctx) {

        // An unsecured device yields SCEPCertificateInstallationError, even for installers that do
        // not use SCEP.
        if (!LockType.isDeviceSecured(ctx)) {
            logger.error("The device is not locked with a pattern, pin or password. Needs to be locked for accessing the keyStore in order to install certificates.");
            return (new AndroidJobstepResult(ErrorCode.SCEPCertificateInstallationError, (ctx.getString(R.string.error_certificateInstallation_displayNotSecuredWithPassword))));
        } else {
            return null;
        }
    }


}
