/*
 * Keeps certificates in a process-wide singleton map keyed by alias and tracks which ones have
 * been handed out. Entries come in as raw bytes or Base64 text, and a second add under the same
 * alias replaces the earlier entry. getCertificateWithPW marks an entry used on lookup.
 * getNotLinkedCertificates returns the entries not marked used.
 */
package com.telledex.android.mdm.util;

import android.util.Base64;

import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenericCertificateCache {


    private HashMap<String, CertificateWithPW> _certificateCache;


    /**
     * Created lazily on the first getInstance call and then shared by every caller for the life of
     * the process.
     */
    private static GenericCertificateCache instance = null;


    public static GenericCertificateCache getInstance() {
        if (instance == null) {
            instance = new GenericCertificateCache();
        }
        return instance;
    }

    private GenericCertificateCache() {
        _certificateCache = new HashMap<>();
    }


    public void clear() {
        _certificateCache.clear();
    }


    public void addCertificateEntry(String alias, byte[] certificate, String keyStorePW, String certificateFileName,
                                    CertificateWithPW.CertificateType p12CertificateType) {

        _certificateCache.put(alias, new CertificateWithPW(certificate, keyStorePW, false, certificateFileName,
                p12CertificateType));
    }


    public void addCertificateEntry(String alias, String certificateBase64, String keyStorePW,
                                    String certificateFileName, CertificateWithPW.CertificateType p12CertificateType) {
        // Flag 0 is Base64.DEFAULT, so the standard alphabet is used; text that is not valid
        // Base64 makes decode throw IllegalArgumentException.
        addCertificateEntry(alias, Base64.decode(certificateBase64, 0), keyStorePW, certificateFileName,
                p12CertificateType);
    }


    public ArrayList<CertificateWithPW> getNotLinkedCertificates() {

        ArrayList<CertificateWithPW> blubb = new ArrayList<>();

        for (Map.Entry<String, CertificateWithPW> entry : _certificateCache.entrySet()) {
            if (!entry.getValue().isAlreadyUsed()) {
                blubb.add(entry.getValue());
            }
        }
        return blubb;
    }


    /**
     * Returns false as soon as any entry has type CA_CERT, and true otherwise, including for an
     * empty cache.
     */
    public boolean containsOnlySCEPCertificates() {

        for (Map.Entry<String, CertificateWithPW> entry : _certificateCache.entrySet()) {
            if (entry.getValue().getCertificateType().equals(CertificateWithPW.CertificateType.CA_CERT)) {
                return false;
            }
        }
        return true;
    }


    public CertificateWithPW getCertificateWithPW(String certificateName) {

        if (!_certificateCache.containsKey(certificateName))
            return null;

        CertificateWithPW result = _certificateCache.get(certificateName);

        // Looking up a name marks it used, so it drops out of later getNotLinkedCertificates
        // results; an unknown name returns null and changes nothing.
        if (!_certificateCache.get(certificateName).isAlreadyUsed()) {
            _certificateCache.get(certificateName).setIsAlreadyUsed(true);
        }
        return result;
    }
}
