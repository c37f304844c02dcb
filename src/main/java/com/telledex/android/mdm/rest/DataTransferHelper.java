/*
 * Attaches the signature and scheme headers to outgoing HTTP requests, and releases the content
 * stream of a finished response. Callers pass a request through addMDMHeader before sending it and
 * call closeHttpResponse once they are done reading the reply. Both methods are static and keep no
 * state besides the logger.
 */
package com.telledex.android.mdm.rest;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.telledex.android.mdm.security.SignatureSigner;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransferHelper {
    /**
     * Sent as the decimal text "880" in the comScheme header of each request that is signed here.
     */
    private final static int comScheme = 880;

    private static Logger logger = LoggerFactory.getLogger(DataTransferHelper.class);

    /**
     * Converts the text to bytes with the platform default charset, then delegates to the byte
     * overload.
     */
    public static <T> T addMDMHeader(T http, String signResult, Context context) {
        return addMDMHeader(http, signResult.getBytes(), context);
    }

    /**
     * Only an HttpRequest is signed. Any other object, including null, comes back unchanged and no
     * signature is computed. The same object is returned so the call can wrap a request inline.
     */
    public static <T> T addMDMHeader(T http, byte[] signResult, Context context) {
        if (http instanceof HttpRequest) {
            String signature = SignatureSigner.getInstance(context).getSignature(signResult, context);
            ((HttpRequest) http).addHeader("mdm-signature", signature);
            ((HttpRequest) http).addHeader("comScheme", String.valueOf(comScheme));

        }
        return http;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void closeHttpResponse(HttpResponse response) {
        try {
            if (response == null) {
                return;
            }

            // A null entity or an I/O failure falls into the outer catch and is only logged at
            // debug level, so the caller never sees an error.
            try (InputStream instream = response.getEntity().getContent()) {
                instream.close();
            }

        } catch (Exception e) {
            logger.debug("An exception occurred while closing a HttpResponse...", e);
        }
    }
}
