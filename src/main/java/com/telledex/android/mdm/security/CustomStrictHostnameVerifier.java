/*
 * Wraps the library's strict hostname verifier so that, when the configured server address is an
 * IPv4 or IPv6 literal, certificates are matched against that address instead of the hostname the
 * connection reports. The server URI is read from preferences once, in the constructor. Every
 * verify overload passes its hostname through checkHostnameFallback before delegating, so all four
 * checks apply the same substitution.
 */
package com.telledex.android.mdm.security;

import android.content.Context;
import android.text.TextUtils;

import com.telledex.android.mdm.controller.PreferenceEdit;

import cz.msebera.android.httpclient.conn.ssl.StrictHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier;
import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomStrictHostnameVerifier implements X509HostnameVerifier {


    private static Logger logger = LoggerFactory.getLogger(CustomStrictHostnameVerifier.class);
    StrictHostnameVerifier strictHostnameVerifier = new StrictHostnameVerifier();
    /**
     * This value is captured at construction, so a verifier built before the server URI changes
     * keeps using the old value.
     */
    private String hostFromPref;


    public CustomStrictHostnameVerifier(Context context)
    {
        hostFromPref = PreferenceEdit.getInstance(context).getServerUri();
        logger.info(String.format("Using '%s' as hostname for verifier", hostFromPref));
    }

    @Override
    public void verify(String hostname, SSLSocket sslSocket) throws IOException {
        strictHostnameVerifier.verify(checkHostnameFallback(hostname), sslSocket);
    }

    @Override
    public void verify(String hostname, X509Certificate certificate) throws SSLException {
        strictHostnameVerifier.verify(checkHostnameFallback(hostname), certificate);
    }

    @Override
    public void verify(String hostname, String[] strings, String[] strings2) throws SSLException {
        strictHostnameVerifier.verify(checkHostnameFallback(hostname), strings, strings2);
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return strictHostnameVerifier.verify(checkHostnameFallback(hostname), sslSession);
    }

    private String checkHostnameFallback(String hostname)
    {
        if (!TextUtils.isEmpty(hostFromPref) && ((InetAddressUtils.isIPv4Address(hostFromPref)) || (InetAddressUtils.isIPv6Address(hostFromPref))))
        {
             logger.info(String.format("Hostname from preferences (%s) is an IP v4 or v6 address. Using it for validation instead of '%s'", hostFromPref, hostname));
             return hostFromPref;
        }
        else
        {
            return hostname;
        }
    }
}
