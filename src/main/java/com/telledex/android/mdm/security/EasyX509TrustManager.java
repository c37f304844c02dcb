/*
 * checkServerTrusted picks one of two paths from the thumbprint-validation preference. One path
 * strictly compares the leaf certificate's thumbprint with the configured one. The other lets a
 * thumbprint the user accepted earlier skip the platform check. If the platform check fails on
 * that second path, the certificate details are broadcast to RemoveWaitDialogReceiver and the
 * handshake is aborted, so the user's answer can only take effect on a later handshake through the
 * stored accepted thumbprint. Client checks and the accepted issuers come straight from the
 * platform trust manager.
 */
package com.telledex.android.mdm.security;

import android.content.Context;
import android.content.Intent;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.receiver.RemoveWaitDialogReceiver;
import com.telledex.android.mdm.results.CertificateInformation;
import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager that validates the server certificate against a configured thumbprint or,
 * otherwise, with the default trust manager, asking the user when that check fails.
 */
public class EasyX509TrustManager implements X509TrustManager {
	
	/**
	 * Set once in the constructor to the first trust manager produced for the given keystore;
	 * every fallback check and getAcceptedIssuers delegate to it.
	 */
	private X509TrustManager standardTrustManager = null;
	private Logger logger = LoggerFactory.getLogger(EasyX509TrustManager.class);
	private final Context context;

	/**
	 * Constructor for EasyX509TrustManager.
	 * 
	 * @param keystore
	 *            the keystore
	 */
	public EasyX509TrustManager(KeyStore keystore, Context context)
			throws NoSuchAlgorithmException, KeyStoreException {
		super();
		this.context = context;

		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first trust manager is used, and the cast assumes the default algorithm returns
		// an X509TrustManager first.
		this.standardTrustManager = (X509TrustManager)trustmanagers[0];
		
	}
	
	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */
	public void checkClientTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */
	public void checkServerTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
        // An empty chain is rejected up front because every later step reads certificates[0].
        if(certificates.length <= 0){
            throw new CertificateException(context.getString(R.string.CertificateChainEmpty));
        }
        String servercertThumbPrint = null;

		// The leaf thumbprint is computed before either branch runs. Any failure here aborts the
		// handshake with the cause's message instead of going on without a thumbprint.
		try {
			servercertThumbPrint =  SharedCertificateHelper.getThumbPrint(certificates[0]);
	
		}
		catch (Exception ex)
		{
			logger.error("An error occurred during thumbprint evaluation. Abort enrollment for security reasons!");
			logger.error(String.format("Detailed error description: %s", ex.getMessage()));
			throw new CertificateException(ex.getMessage());
		}
			
		if (PreferenceEdit.getInstance(context).getSupportThumbprintValidation())
		{
			try
			{
				// A null server thumbprint is rejected outright. The comparison with the
				// configured thumbprint ignores case, so "AB12" and "ab12" match.
				if(servercertThumbPrint == null)
				{
					logger.error("Cannot validate servers certificate thumbprint");
					logger.error("Abort enrollment for security reasons");
					throw new CertificateException(context.getString(R.string.CertError_Thumbprint_empty));
				}
				else if (!servercertThumbPrint.equalsIgnoreCase(PreferenceEdit.getInstance(context).getSSLThumbprint()))
				{
					String certError = String.format("Responding servers certificate (thumbprint: %s) does not match the expected certificate (thumbprint: %s)",servercertThumbPrint, PreferenceEdit.getInstance(context).getSSLThumbprint());
					logger.error(certError);
					logger.error("Abort enrollment for security reasons");

					// On a mismatch the whole received chain is logged before the handshake is
					// refused, to record which certificates the server actually presented.
					logger.info("Received the following certificate chain from the server");
					for (X509Certificate cert : certificates)
					{
						logger.info("BEGIN CERT >>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");
						logger.info(cert.toString());
						logger.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< END CERT\n");
					}
					throw new CertificateException(String.format(context.getString(R.string.CertError_Thumbprint_mismatch), servercertThumbPrint, PreferenceEdit.getInstance(context).getSSLThumbprint()));				
				}
			}
			catch (CertificateException cex)
			{
				// Rethrown unchanged so the localized messages built above are not replaced by the
				// generic wrapping in the next catch.
				throw cex;
			}
			catch (Exception e)
			{
				logger.error("An error occured during thumbprint evaluation. Abort enrollment for security reasons!");
				logger.error(String.format("Detailed error description: %s", e.getMessage()));
				throw new CertificateException(e.getMessage());
			}

			
			logger.info(String.format("Validation of server certificate (thumbprint: %s) successfully finished", servercertThumbPrint));
		}
		else
		{
			// Built before the branches because the broadcast below needs it; it is created even
			// when a stored acceptance makes it unnecessary.
			CertificateInformation serverCert = BuildCertificateInfo(certificates[0]);
			String userAcceptedServerThumbprint = PreferenceEdit.getInstance(context).getUserAcceptedServerThumbprint();			
			
			if(servercertThumbPrint != null)
			{
				
				// A leaf whose thumbprint equals the user-accepted one, ignoring case, is trusted
				// without the platform check. A missing or different acceptance falls through to
				// the platform check.
				if((userAcceptedServerThumbprint == null) || (!servercertThumbPrint.equalsIgnoreCase(userAcceptedServerThumbprint)))
				{
					try
					{
						standardTrustManager.checkServerTrusted(certificates, authType);						
					}	
					catch(Exception ex)
					{
						// The broadcast hands the certificate details to the receiver so the user
						// can be asked. The handshake still fails here, with the literal text
						// NO_TOAST as the exception message.
						Intent i = new Intent();
						i.setAction(RemoveWaitDialogReceiver.removeAction);
						i.putExtra(RemoveWaitDialogReceiver.activityAskUser, true);
						i.putExtra(RemoveWaitDialogReceiver.certificateInformation, serverCert);					
						context.getApplicationContext().sendBroadcast(i);

						logger.info(String.format("User will be asked for server acceptance of server %s", serverCert.toString()));
						throw new CertificateException("NO_TOAST");
					}
				}
			}
			else
			{
				// Without a thumbprint no acceptance can be compared, so a platform failure here
				// propagates directly and the user is not asked.
				standardTrustManager.checkServerTrusted(certificates, authType);
			}
		}
	}

	/**
	 * Builds the details shown to the user. substring(3) drops only the first three characters of
	 * each distinguished name, so "CN=host, O=Org" becomes "host, O=Org". A thumbprint failure is
	 * ignored and leaves the thumbprint unset.
	 */
	private CertificateInformation BuildCertificateInfo(X509Certificate cert) {
		
		CertificateInformation certInfo = new CertificateInformation();
		certInfo.setIssuer(cert.getIssuerDN().getName().substring(3));
		certInfo.setSubject(cert.getSubjectDN().getName().substring(3));
		certInfo.setSerialnumber(cert.getSerialNumber().toString());
		certInfo.setValidity(cert.getNotAfter().toString());
		
		try {
			certInfo.setThumbprint(SharedCertificateHelper.getThumbPrint(cert));
		} catch (Exception e) {
		}
		return certInfo;
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}
	
}
