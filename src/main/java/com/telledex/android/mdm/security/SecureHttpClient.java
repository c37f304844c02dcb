package com.telledex.android.mdm.security;

import android.annotation.TargetApi;
import android.content.Context;

import com.telledex.android.mdm.util.HelperUtils;

import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client that speaks only https to the management server. Outside enrollment it presents the
 * client certificate from the key store and checks the server against the trust store. During
 * enrollment neither store exists yet, so no client certificate is sent and the server is checked
 * against the platform CAs or the configured thumbprint.
 */
public class SecureHttpClient extends DefaultHttpClient {

    private static Logger logger = LoggerFactory.getLogger(SecureHttpClient.class);

    private final Context context;
    private final boolean enrollment;

    public SecureHttpClient(Context context, HttpParams params, boolean enrollment) {
        super(params);
        this.context = context;
        this.enrollment = enrollment;
    }

    /**
     * Called on first use of the connection manager. The pool takes its per-route limit from the
     * client's parameters. 443 applies only to hosts given without a port.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", 443, createSSLSocketFactory()));
        return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
    }

    @TargetApi(19)
    private SSLSocketFactory createSSLSocketFactory() {
        try {
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
            char[] password = keyStoreHelper.getDefaultPass().toCharArray();
            KeyManager[] keyManagers = null;
            // A null trust store makes EasyX509TrustManager use the platform's trusted CAs.
            KeyStore trustStore = null;

            if (!enrollment) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = keyStoreHelper.readKeyStore()) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, password);
                keyManagers = keyManagerFactory.getKeyManagers();

                trustStore = KeyStore.getInstance("BKS");
                try (InputStream in = keyStoreHelper.readTrustStore()) {
                    trustStore.load(in, password);
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{new EasyX509TrustManager(trustStore, context)}, null);
            return new SSLSocketFactory(sslContext, new CustomStrictHostnameVerifier(context));
        } catch (Exception e) {
            logger.error("Unable to set up the TLS connection to the server. Exception follows.");
            logger.error(HelperUtils.getStackTraceAsString(e));
            throw new IllegalStateException(e);
        }
    }
}
