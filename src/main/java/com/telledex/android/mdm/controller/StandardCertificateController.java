/*
 * Installs certificates on devices handled by the non-Samsung path. Before installing anything, it
 * asks the shared GenericCertificateCache whether only SCEP certificates are pending, and if so it
 * returns an error result. Otherwise it passes each CA certificate in the list, in order, to a new
 * CertificateController, and stops at the first non-null result.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate controller implementation for non-Samsung devices.
 */
public class StandardCertificateController extends
		AbstractCertificateController {

	private static Logger logger = LoggerFactory
			.getLogger(KnoxCertificateController.class);

	/**
	 * Hands the class logger to the superclass so that shared certificate handling logs through
	 * it.
	 */
	public StandardCertificateController() {
		super(logger);
	}

	@Override
	protected AndroidJobstepResult installCertificateInternal(Context context,
			ArrayList<CertificateWithPW> certList) {
		logger.info("Begin installation of certificates on non-SAMSUNG device");

		// The cache is consulted rather than certList, so this decision depends on state other
		// code has put into the singleton.
		if (GenericCertificateCache.getInstance()
				.containsOnlySCEPCertificates()) {
			// Only CA certificates can be installed on these devices.
			logger.error("Cannot install SCEP certificate on non-SAMSUNG device");
			return new AndroidJobstepResult(
					ErrorCode.SCEPCertificateInstallationError,
					context.getString(R.string.NotCompatibleOnNonKNOXdevice));
		}

		// install
		CertificateController certificateController = new CertificateController(
				context);
		// This stays null if certList has no CA_CERT entry or if every install call returns null.
		AndroidJobstepResult result = null;

		// install CA certificate
		for (CertificateWithPW cert : certList) {
			if (cert.getCertificateType().equals(
					CertificateWithPW.CertificateType.CA_CERT)) {

				// Entries of any other type are skipped. A non-null result ends the loop and
				// becomes the return value.
				result = certificateController.installCertificate(cert);

				if (result != null)
					break;
			}
		}
		return result;
	}

}
