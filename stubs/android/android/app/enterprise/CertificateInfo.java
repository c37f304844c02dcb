/*
 * Stand-in for the Samsung Knox SDK's CertificateInfo (a device API no registry serves): an
 * installed certificate with the alias it was installed under.
 */
package android.app.enterprise;

import java.security.cert.Certificate;

public class CertificateInfo {

    private final String alias;
    private final Certificate certificate;

    public CertificateInfo(String alias, Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
