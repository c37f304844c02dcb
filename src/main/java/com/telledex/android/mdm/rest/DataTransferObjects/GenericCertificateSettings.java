package com.telledex.android.mdm.rest.DataTransferObjects;

/**
 * The certificate to install, as Base64 text of its bytes.
 */
public class GenericCertificateSettings {
    private String certificateFile;

    public String getCertificateFile() {
        return certificateFile;
    }
}
