/*
 * Stand-in for the platform's store of trusted CA certificates: the KeyStore "AndroidCAStore" that
 * apps read. The JVM has none. Apps only read it; the host's certificate installer adds the
 * certificates the person accepts, named as the platform names user certificates.
 */
package com.telledex.android.mdm.host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaStore extends Provider {

    private final Map<String, Certificate> certificates = Collections.synchronizedMap(new LinkedHashMap<String, Certificate>());

    /** Registers the empty store of a new device in place of the previous device's. */
    static CaStore register() {
        // The new store holds no certificates until the installer adds some. The platform's
        // AndroidCAStore also lists the system CAs, under aliases beginning "system:".
        CaStore store = new CaStore();
        Security.removeProvider(store.getName());
        Security.addProvider(store);
        return store;
    }

    private CaStore() {
        super("HostCAStore", "1.0", "The device's trusted CA certificates");
        putService(new Service(this, "KeyStore", "AndroidCAStore", View.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new View();
            }
        });
    }

    /** Stores a certificate the person accepted in the installer. */
    void add(byte[] encoded) {
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
        if (!certificates.containsValue(certificate)) {
            int index = 0;
            // The hex number after "user:" is the Java hashCode of the subject principal. The
            // platform builds this part of the alias from an OpenSSL-style hash of the subject
            // name, so the aliases here do not match a device's.
            String hash = String.format("user:%08x.", certificate.getSubjectX500Principal().hashCode());
            while (certificates.containsKey(hash + index)) {
                index++;
            }
            certificates.put(hash + index, certificate);
        }
    }

    /** What an app sees of the store. */
    private class View extends KeyStoreSpi {
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(certificates.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return certificates.containsKey(alias); }
        @Override public int engineSize() { return certificates.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certificates.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            synchronized (certificates) {
                for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                    if (entry.getValue().equals(certificate)) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
