/*
 * Installs a list of certificates on devices that use enterprise license activation: it makes sure
 * the license is active, then passes the whole list to SamsungCertificateController.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElmCertificateController extends AbstractCertificateController
{
    private static Logger logger = LoggerFactory.getLogger(KnoxCertificateController.class);
    
    public ElmCertificateController()
    {
        super(logger);
    }
    
    @Override
    protected AndroidJobstepResult installCertificateInternal(Context context, ArrayList<CertificateWithPW> certificatesList)
    {
        AndroidJobstepResult result = HelperUtils.activateELMifNecessaryReturnAndroidJobStepResult(context);
        // A non-null result is an activation failure and is returned before any certificate is
        // installed.
        if (result != null) return result;
        
        logger.info("Begin installation of certificates on SAMSUNG-ELM device");
        return (new SamsungCertificateController()).installCertificates(context, certificatesList);
    }
}
