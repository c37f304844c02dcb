package com.telledex.android.mdm.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Base64;

import com.telledex.android.mdm.util.HelperUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs request bodies with the private key of the client key store, so the server can check
 * which enrolled device sent them. The key is read once per instance; reset drops the instance, so
 * the next getInstance reads the key store again (for example after enrollment replaced it).
 */
public class SignatureSigner {

    private static Logger logger = LoggerFactory.getLogger(SignatureSigner.class);

    private static SignatureSigner instance;

    private PrivateKey privateKey;

    private SignatureSigner(Context context) {
        privateKey = readPrivateKey(context);
    }

    public static synchronized SignatureSigner getInstance(Context context) {
        if (instance == null) {
            instance = new SignatureSigner(context);
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Returns the SHA256withRSA signature of exactly these bytes, Base64 encoded on one line. Returns
     * null when there is no key or signing fails.
     */
    public String getSignature(byte[] body, Context context) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(body);
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            logger.error("Unable to sign the request: " + e.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        }
        return null;
    }

    /**
     * Takes the key of the first alias, as KeyStoreHelper does for the client certificate. A
     * missing or empty key store gives null.
     */
    @TargetApi(19)
    private PrivateKey readPrivateKey(Context context) {
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
        try (InputStream in = keyStoreHelper.readKeyStore()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = keyStoreHelper.getDefaultPass().toCharArray();
            keyStore.load(in, password);
            return (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password);
        } catch (Exception e) {
            logger.error("Unable to read the client key from the key store. Exception follows.");
            logger.error(HelperUtils.getStackTraceAsString(e));
        }
        return null;
    }
}
