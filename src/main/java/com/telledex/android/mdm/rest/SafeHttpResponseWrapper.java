/*
 * Wraps an HTTP response so it can be used in a try-with-resources block; closing the wrapper
 * releases the entity's content stream.
 */
package com.telledex.android.mdm.rest;

import android.annotation.TargetApi;
import android.os.Build;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SafeHttpResponseWrapper implements AutoCloseable {
    private static Logger logger = LoggerFactory.getLogger(SafeHttpResponseWrapper.class);
    private HttpResponse response;

    public SafeHttpResponseWrapper(HttpResponse response) {
        this.response = response;
    }

    /**
     * Returns null when the wrapper was built around null.
     */
    public HttpResponse getHttpResponse(){
        return response;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void close() throws Exception {
        try {
            if (response == null) {
                return;
            }

            try (InputStream instream = response.getEntity().getContent()) {
                instream.close();
            }

        } catch (Exception e) {
            logger.debug("An exception occurred while closing a HttpResponse...", e);
        }
    }
}
