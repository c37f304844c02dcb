/*
 * Installs password-protected certificates by queuing them as one InstallNotLinkedCertificates
 * message on the shared Samsung communication handler, without installing them in this class.
 */
package com.telledex.android.mdm.controller;

import android.content.Context;

import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnoxCertificateController extends AbstractCertificateController {
	
	
	private static Logger logger = LoggerFactory.getLogger(KnoxCertificateController.class);

	public KnoxCertificateController() {
		// The base controller receives this subclass's logger.
		super(logger);
	}

	@Override
	protected AndroidJobstepResult installCertificateInternal(Context context, ArrayList<CertificateWithPW> certificates) {
		
		// Installation is handed off to the Samsung handler; no result is produced here
		SamsungCommunicationHandler sHandler = SamsungCommunicationHandler.getInstance(context);
		// The handler is fetched with the given context on each call, and the whole list goes into
		// a single message, so an empty list is still queued.
		sHandler.addMessage(CommunicationCode.InstallNotLinkedCertificates, certificates);
		
		return null;
	}
	

}
