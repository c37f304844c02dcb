/*
 * Lists, installs and removes device certificates through the Samsung enterprise SecurityPolicy,
 * obtained from the "enterprise_policy" system service. Each method branches on
 * ELMLicenseHelper.enterpriseSDKAtLeastV5_3: when it returns true, the keystore-usage calls are
 * used; otherwise the older install and remove calls are used. installCertificates records every
 * certificate it handles through PreferenceEdit.addCertificate. The two removal methods read those
 * records back as a map from key to certificate-type string, and use it to choose what to delete
 * and with which usage or prefix. The atLeastOneFailed field is instance state that
 * deleteCertificates resets at its start and reads at its end.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;
import android.util.Base64;

import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;
import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("WrongConstant")
public class SamsungCertificateController
{
    /** Logging tag */
    private static final String TAG = SamsungCertificateController.class.getName();

    /**
     * Failure flag for deleteCertificates. Any failed delete or remove sets it, so the result
     * covers the whole recorded map rather than only the last certificate.
     */
    private boolean atLeastOneFailed = false;

    private Logger logger;

    public SamsungCertificateController()
    {
        logger = LoggerFactory.getLogger(SamsungCertificateController.class);
    }

    /**
     * Returns DER encodings as Base64 strings with DEFAULT flags, so they contain line breaks.
     * Duplicates are dropped by string equality, so a certificate listed twice in the source
     * yields one entry.
     */
    public static ArrayList<String> getInstalledCertificates(Context context)
    {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        SecurityPolicy securityPolicy = edm.getSecurityPolicy();
        ArrayList<String> certificatesAsString = new ArrayList<>();

        //first check if we really have an ELM-API greater or equals to 5.3
        List<CertificateInfo> certificateInfoList;
        // When the check is true, only keystore usage 6 is read. Otherwise every installed
        // certificate is returned.
        if(ELMLicenseHelper.enterpriseSDKAtLeastV5_3(context))
            certificateInfoList = securityPolicy.getCertificatesFromKeystore(6);
        else
            certificateInfoList = securityPolicy.getInstalledCertificates();

        for(CertificateInfo cInfo : certificateInfoList)
        {
            try
            {
                String certAsString = Base64.encodeToString(cInfo.getCertificate().getEncoded(), Base64.DEFAULT);
                // contains is a linear scan, so deduplication cost grows with the square of the
                // list length.
                if(!certificatesAsString.contains(certAsString))
                    certificatesAsString.add(certAsString);
            }
            catch (CertificateEncodingException e)
            {
                // A certificate that cannot be encoded is skipped, and the remaining ones are
                // still listed.
                e.printStackTrace();
            }
        }
        return certificatesAsString;
    }


    /**
     * Installs the given certificates on the device.
     *
     * @param context The context.
     * @param certificateWithPWs A list with the certificates that should be installed on the device.
     *
     * @return {@code null}, if all certificates are installed and the information should be send back to the client.
     * Otherwise the information that the certificate installation failed.
     */
    public AndroidJobstepResult installCertificates(final Context context,
            final ArrayList<CertificateWithPW> certificateWithPWs)
    {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");

        SecurityPolicy securityPolicy = edm.getSecurityPolicy();

        // The status is checked once before the loop, so a locked keystore aborts the whole batch
        // before any certificate is attempted.
        int credentialStorageStatus = securityPolicy.getCredentialStorageStatus();
        logger.info(String.format(Locale.US, "Keystore status: %d", credentialStorageStatus));
        //1 means the credential storage is unlocked
        if (1 != credentialStorageStatus)
        {
            logger.error("The installation of the certificate failed: Keystore is locked.");
            return new AndroidJobstepResult(
                    ErrorCode.SCEPCertificateInstallationError,
                    "The installation of the certificate failed: Keystore is locked.");
        }

        // Evaluated once and reused for every certificate in the batch.
        boolean atLeastApi53 = ELMLicenseHelper.enterpriseSDKAtLeastV5_3(context);
        for (CertificateWithPW certWithPw : certificateWithPWs)
        {
            // Only SCEP_CERT installs as PKCS12 (usage 6 on the newer path). Every other type
            // installs as CERT (usage 7).
            boolean isScepCertificate = certWithPw.getCertificateType()
                    .equals(CertificateWithPW.CertificateType.SCEP_CERT);
            logger.info(String.format("Trying to install certificate with thumbprint '%s' and type '%s'",
                    certWithPw.getThumbprint(), isScepCertificate ? "SCEP-Certificate" : "RootCA"));

            String certificateTyp;
            if (isScepCertificate)
                certificateTyp = "PKCS12";
            else
                certificateTyp = "CERT";

            boolean isInstallSuccessful = false;

            if (atLeastApi53)
            {
                //SCEP certificates use keystore usage 6, root CAs usage 7
                int keyStoreUsage = 6;

                if (!isScepCertificate)
                    keyStoreUsage = 7;

                //we can handle the certificate password directly in the installCertificateToKeystore-Command
                //in sdk version 5.3 and upper
                isInstallSuccessful = securityPolicy.installCertificateToKeystore(certificateTyp,
                        certWithPw.getCertificate(),
                        certWithPw.getThumbprint(), certWithPw.getCertPassword(), keyStoreUsage);

                // Recorded before the success check, so a certificate whose install fails is still
                // recorded for later removal.
                PreferenceEdit.getInstance(context).addCertificate(certWithPw);
            }
            else
            {
                //older sdk versions install the certificate without a keystore usage
                isInstallSuccessful = securityPolicy.installCertificate(certificateTyp,
                        certWithPw.getCertificate(), certWithPw.getThumbprint(), certWithPw.getCertPassword());
                PreferenceEdit.getInstance(context).addCertificate(certWithPw);
            }

            // The first failure returns at once. For example, with three certificates where the
            // second fails, the first stays installed, the third is never attempted, and the error
            // names the second one's subject and profile identifier.
            if (!isInstallSuccessful)
            {
                String error = String.format(Locale.US, "The Installation of the certificate with subject name [%s] and profile identifier [%s] failed.",
                        certWithPw.getCertificateSubectName(), certWithPw.getProfileIdentifier());
                logger.error(error);
                return new AndroidJobstepResult(ErrorCode.SCEPCertificateInstallationError, error);
            }
        }
        return null;
    }

    /**
     * Removes the certificates recorded for one profile identifier. Returns true when nothing is
     * recorded, when the newer path finds an empty keystore list, or when no removal failed.
     * Returns false when the keystore is locked or any removal failed.
     */
    public boolean deleteCertificates(final Context context, String profileIdentifier)
    {
        boolean isSuccessful = true;

        //get certificates
        HashMap<String, String> certificateHashkeys = PreferenceEdit.getInstance(context)
                .getThumbprintsOfCertificate(profileIdentifier);

        // With no records, success is returned without touching the keystore, so a missing profile
        // never counts as a failure.
        if (certificateHashkeys == null || certificateHashkeys.isEmpty())
        {
            logger.info(TAG + ": " + String.format("No certificates are installed with profile identifier: %s", profileIdentifier));
            return true;
        }

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        SecurityPolicy securityPolicy = edm.getSecurityPolicy();

        int credentialStorageStatus = securityPolicy.getCredentialStorageStatus();
        logger.info(TAG + ": " + String.format(Locale.US, "Keystore status: %d", credentialStorageStatus));
        // Unlike installCertificates, which returns an error result, a locked keystore here yields
        // plain false.
        if (1 != credentialStorageStatus)
        {
            logger.error("Keystore is locked.");
            return false;
        }

        // Reset so that a failure from an earlier call on this instance does not carry into this
        // result.
        atLeastOneFailed = false;

        if(ELMLicenseHelper.enterpriseSDKAtLeastV5_3(context))
        {
            logger.info(TAG + ": " + "Deinstall certificate with sdk 5.3 and upper method");

            //use version 5.3 method
            List<CertificateInfo> certificateInfoList =
                    securityPolicy.getCertificatesFromKeystore(7);
            // A null or empty list returns true before any recorded key is examined.
            if(certificateInfoList != null && !certificateInfoList.isEmpty())
            {
                for (String certKey : certificateHashkeys.keySet())
                {
                    logger.info(TAG + ": " + String.format("Thumbprint to deinstall: %s", certKey));

                    // Each recorded key is compared against every keystore entry. A key that
                    // matches no entry is skipped silently and does not count as a failure.
                    for (CertificateInfo cInfo : certificateInfoList)
                    {
                        // CA_CERT records match on the thumbprint computed from the X509
                        // certificate and are deleted with usage 7. Records of any other type
                        // match on the entry alias and are deleted with usage 6.
                        if(certificateHashkeys.get(certKey)
                                .equals(CertificateWithPW.CertificateType.CA_CERT.toString()))
                        {
                            if(certKey.equals(SharedCertificateHelper.getThumbPrint((X509Certificate)cInfo.getCertificate())))
                            {
                                if(!securityPolicy.deleteCertificateFromKeystore(cInfo, 7))
                                    atLeastOneFailed = true;
                            }
                        }
                        else
                        {
                            if(certKey.equals(cInfo.getAlias()))
                            {
                                if(!securityPolicy.deleteCertificateFromKeystore(cInfo, 6))
                                    atLeastOneFailed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                logger.info(TAG + ": " + "There are no installed certificates on this device");
                return true;
            }

        }
        else
        {
            //use version 4.4 method
            CertificateInfo cInfo;
            for (Map.Entry<String, String> entry : certificateHashkeys.entrySet())
            {
                // The older path looks each key up directly. A certificate that is not found is
                // only logged and does not set the failure flag.
                cInfo = securityPolicy.getInstalledCertificate(entry.getKey());
                if (cInfo != null)
                {
                    // CA_CERT records are removed with the "CACERT_" prefix and all other types
                    // with "USRCERT_".
                    if(entry.getValue().equals(CertificateWithPW.CertificateType.CA_CERT.toString()))
                    {
                        if (!securityPolicy.removeCertificate(
                                entry.getKey(),
                                "CACERT_"))
                        {
                            atLeastOneFailed = true;
                        }
                    }
                    else
                    {
                        if (!securityPolicy.removeCertificate(
                                entry.getKey(),
                                "USRCERT_"))
                        {
                            atLeastOneFailed = true;
                        }
                    }
                }
                else
                {
                    logger.info(TAG + ": " + String.format("No certificate found for thumbprint %s.", entry.getKey()));
                }
            }
        }

        if (atLeastOneFailed)
        {
            isSuccessful = false;
            logger.info(TAG + ": " + "Uninstall of at least one certificate failed." +
                    String.format("Removing certificate with profile identifier %s failed.", profileIdentifier));
        }
        else
        {
            logger.info(TAG + ": " + "All certificates were uninstalled successfully.");
        }

        return isSuccessful;
    }

    /**
     * Best-effort removal of every recorded certificate. Deletion results are ignored, and each
     * certificate's exceptions are swallowed so that one failure does not stop the rest. Returns
     * early when there are no records.
     */
    public void removeAllCertificates(Context context)
    {
        HashMap<String, String> certificateThumbprints6 = PreferenceEdit.getInstance(context).getCertificates();
        if(certificateThumbprints6 == null || certificateThumbprints6.isEmpty())
            return;

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        SecurityPolicy securityPolicy = edm.getSecurityPolicy();
        if(ELMLicenseHelper.enterpriseSDKAtLeastV5_3(context))
        {
            List<CertificateInfo> certificateInfoList =
                    securityPolicy.getCertificatesFromKeystore(7);
            if(certificateInfoList != null && !certificateInfoList.isEmpty())
            {
                for (CertificateInfo cInfo : certificateInfoList)
                {
                    try
                    {
                        // On the newer path, iteration is over keystore usage 7 entries, matched
                        // by computed thumbprint. A cast or thumbprint failure skips only that
                        // entry.
                        String thumbprint = SharedCertificateHelper.getThumbPrint((X509Certificate) cInfo.getCertificate());
                        if (certificateThumbprints6.keySet().contains(thumbprint))
                        {
                            // SCEP_CERT records are deleted with usage 6, and every other type
                            // with usage 7.
                            if (certificateThumbprints6.get(thumbprint)
                                    .equals(CertificateWithPW.CertificateType.SCEP_CERT.toString()))
                            {
                                securityPolicy.deleteCertificateFromKeystore(cInfo, 6);
                            }
                            else
                            {
                                securityPolicy.deleteCertificateFromKeystore(cInfo,
                                        7);
                            }
                        }
                    }
                    catch(Exception e)
                    {};
                }
            }
        }
        else
        {
            CertificateInfo cInfo;
            // The older path iterates the records instead of the keystore. SCEP_CERT maps to
            // "USRCERT_" and every other type to "CACERT_", the reverse pairing of the type test
            // in deleteCertificates.
            for (String thumbprint : certificateThumbprints6.keySet())
            {
                try
                {
                    cInfo = securityPolicy.getInstalledCertificate(thumbprint);
                    if (cInfo != null)
                    {
                        if (certificateThumbprints6.get(thumbprint)
                                .equals(CertificateWithPW.CertificateType.SCEP_CERT.toString()))
                        {
                            securityPolicy.removeCertificate(thumbprint,
                                    "USRCERT_");
                        }
                        else
                        {
                            securityPolicy.removeCertificate(thumbprint,
                                    "CACERT_");
                        }
                    }
                }
                catch(Exception e)
                {};
            }
        }
    }

}
