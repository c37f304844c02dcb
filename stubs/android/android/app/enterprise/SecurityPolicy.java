/*
 * Stand-in for the Samsung Knox SDK's SecurityPolicy (a device API no registry serves): keeps what
 * it is set to. Certificates are kept with the keystores they were installed into; as in the SDK a
 * keystore argument is a bit mask (1 default, 2 Wi-Fi, 4 VPN and apps), so 6 and 7 name several
 * keystores at once. The credential storage here is always unlocked (status 1).
 */
package android.app.enterprise;

import android.content.ComponentName;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityPolicy {

    private static final int CREDENTIAL_STORAGE_UNLOCKED = 1;
    private static final int KEYSTORE_DEFAULT = 1;

    private final Map<CertificateInfo, Integer> certificates = new LinkedHashMap<>();
    private boolean externalStorageEncryption;

    public void setExternalStorageEncryption(boolean isEncrypt) {
        externalStorageEncryption = isEncrypt;
    }

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        return externalStorageEncryption;
    }

    public int getCredentialStorageStatus() {
        return CREDENTIAL_STORAGE_UNLOCKED;
    }

    /**
     * type is "CERT" (an X.509 certificate) or "PKCS12" (a bundle opened with the password; its
     * key entry's certificate is kept). False if the data cannot be read.
     */
    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        Certificate certificate = readCertificate(type, value, password);
        if (certificate == null) {
            return false;
        }
        certificates.put(new CertificateInfo(name, certificate), keystore);
        return true;
    }

    public boolean installCertificate(String type, byte[] value, String name, String password) {
        return installCertificateToKeystore(type, value, name, password, KEYSTORE_DEFAULT);
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> result = new ArrayList<>();
        for (Map.Entry<CertificateInfo, Integer> entry : certificates.entrySet()) {
            if ((entry.getValue() & keystore) != 0) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public List<CertificateInfo> getInstalledCertificates() {
        return new ArrayList<>(certificates.keySet());
    }

    public CertificateInfo getInstalledCertificate(String name) {
        for (CertificateInfo info : certificates.keySet()) {
            if (info.getAlias().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Takes the certificate out of the given keystores; it is gone once it is in none.
     */
    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        Integer installedIn = certificates.get(certificate);
        if (installedIn == null) {
            return false;
        }
        int remaining = installedIn & ~keystore;
        if (remaining == 0) {
            certificates.remove(certificate);
        } else {
            certificates.put(certificate, remaining);
        }
        return true;
    }

    /**
     * Removes the certificates installed under name; false if there is none.
     */
    public boolean removeCertificate(String name, String type) {
        boolean removed = false;
        Iterator<CertificateInfo> iterator = certificates.keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getAlias().equals(name)) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static Certificate readCertificate(String type, byte[] value, String password) {
        try {
            if ("PKCS12".equals(type)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(value), password == null ? null : password.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        return keyStore.getCertificate(alias);
                    }
                }
                return null;
            }
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
        } catch (Exception e) {
            return null;
        }
    }
}
