package com.telledex.android.sharedlib.exceptions;

/**
 * Thrown when the certificate needed to encrypt a message for the extension is not available.
 */
public class CertificateNotFoundException extends Exception {
    public CertificateNotFoundException() {
        super();
    }
}
