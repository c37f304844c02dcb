/*
 * Carries five text details of a server certificate: issuer, subject, serial number, validity and
 * thumbprint. Each is set one by one and read back for display, and each stays null until it is
 * set.
 */
package com.telledex.android.mdm.results;

import java.io.Serializable;

/**
 * Details of a server certificate shown to the user when asked to trust it.
 */
public class CertificateInformation implements Serializable {

    private String issuer;
    private String subject;
    private String serialnumber;
    private String validity;
    private String thumbprint;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    /**
     * This is the value ServerConfigurationActivity stores as the user-trusted thumbprint when the
     * person accepts the certificate.
     */
    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    @Override
    public String toString() {
        // Subject comes before issuer in this text, and validity is labelled "Valid until"; a
        // field that was never set prints as "null".
        return String.format("[Subject: %s, Issuer: %s, Serialnumber: %s, Valid until: %s, Thumbprint: %s]",
                subject, issuer, serialnumber, validity, thumbprint);
    }
}
