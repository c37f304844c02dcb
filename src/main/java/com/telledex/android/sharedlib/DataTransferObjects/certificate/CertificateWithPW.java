/*
 * Wraps certificate bytes and their password, parses them once at construction into an
 * X509Certificate, and keys the entry by the certificate's thumbprint. The constructor checks the
 * inputs, picks the parser by certificate type, and then computes the alias. The alias must come
 * after parsing because getThumbprint reads the parsed certificate. The alias is returned as the
 * uninstall string.
 */
package com.telledex.android.sharedlib.DataTransferObjects.certificate;

import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class CertificateWithPW implements Serializable {

    /**
     * The certificate password must not be empty for SCEP certs. For RootCA certs, it will be ignored and might be empty.
     */
    public CertificateWithPW(byte[] certificate, String certPassword, boolean isAlreadyUsed, String profileIdentifier, CertificateType certificateType) {
        // && binds tighter than ||, so an empty password is rejected only for SCEP_CERT, while
        // null bytes or a null password fail for every type, including a null certificateType.
        if (certificate == null || certPassword == null || certificateType == CertificateType.SCEP_CERT && certPassword.equals(""))
            throw new RuntimeException("Invalid certificate data");

        this.certificate = certificate;
        this.certificateType = certificateType;
        // Only CA_CERT skips the password; any other type, null included, is read as an identity
        // using certPassword.
        x509Certificate = (certificateType == CertificateType.CA_CERT) ?
                SharedCertificateHelper.getX509CertificateFromByteArray(certificate) :
                SharedCertificateHelper.getX509IdentityFromByteArray(certificate, certPassword);
        // Installs name the certificate by its thumbprint, so that is the key to find it again.
        certificateAlias = getThumbprint();
        this.certPassword = certPassword;
        this.isAlreadyUsed = isAlreadyUsed;
        this.profileIdentifier = profileIdentifier;
    }

    private byte[] certificate;
    private String certPassword;
    /**
     * The false initializer runs before the constructor body, which then overwrites it with the
     * argument.
     */
    private boolean isAlreadyUsed = false;
    private X509Certificate x509Certificate;
    private String certificateAlias;
    private String subjectName;
    private String profileIdentifier;
    private CertificateType certificateType;

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public CertificateType getCertificateType() {
        return certificateType;
    }

    public String getThumbprint() {
        return SharedCertificateHelper.getThumbPrint(x509Certificate);
    }

    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * Replaces only the raw bytes; the parsed x509Certificate and the alias keep the values taken
     * from the original bytes.
     */
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    public boolean isAlreadyUsed() {
        return isAlreadyUsed;
    }

    public void setIsAlreadyUsed(boolean isAlreadyUsed) {
        this.isAlreadyUsed = isAlreadyUsed;
    }

    public String getCertificateSubectName() {
        return x509Certificate.getSubjectDN().getName();
    }

    public String getProfileIdentifier() {
        return profileIdentifier;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public String getUninstallString() throws Exception {
        return certificateAlias;
    }

    public enum CertificateType {
        SCEP_CERT,
        CA_CERT
    }
}
