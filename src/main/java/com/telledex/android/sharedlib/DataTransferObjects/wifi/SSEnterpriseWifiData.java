/*
 * Carries an SSID, raw certificate bytes and a certificate password, set once in the constructor.
 * No setters exist, but the getter returns the stored array itself, so changes to that array show
 * through.
 */
package com.telledex.android.sharedlib.DataTransferObjects.wifi;

import java.io.Serializable;

public class SSEnterpriseWifiData implements Serializable {
    private String ssid;
    private byte[] certificateBytes;
    private String certPasswword;

    public SSEnterpriseWifiData(String ssid, byte[] certificateBytes, String certPasswword) {
        this.ssid = ssid;
        this.certificateBytes = certificateBytes;
        this.certPasswword = certPasswword;
    }

    public String getSsid() {
        return ssid;
    }

    public byte[] getCertificateBytes() {
        return certificateBytes;
    }

    public String getCertPasswword() {
        return certPasswword;
    }
}
