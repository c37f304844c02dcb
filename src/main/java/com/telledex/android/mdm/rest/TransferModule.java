/*
 * Sends HTTP requests through one shared, pooled client and records the time of the last
 * successful contact. getInstance keeps a single module and rebuilds it when the enrollment flag
 * changes; reset drops it so that the next getInstance call builds a fresh one. Every send goes
 * through execute, which logs pool, DNS and network details, adds a version header, and then tries
 * the request up to three times with growing pauses. executeRequest first requires an active
 * device admin and returns null otherwise, while executeRequestWithoutCheck skips that gate.
 */
package com.telledex.android.mdm.rest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.telledex.android.mdm.controller.PolicyController;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.security.SecureHttpClient;
import com.telledex.android.mdm.util.HelperUtils;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRoute;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferModule {
    /**
     * The header name under which every sent request carries the app version string.
     */
    public final static String HEADER_KEY_BMA_VERSION = "bMA-version";
    @SuppressLint("StaticFieldLeak")
    private static TransferModule instance;
    /**
     * Static so that getInstance can compare the current instance's flag with the requested one;
     * the constructor writes it.
     */
    private static boolean enrollment;
    private static Logger logger = LoggerFactory.getLogger(TransferModule.class);
    private Context context;
    private HttpClient client;

    /**
     * Each route may hold at most 10 pooled connections. Connecting and waiting for data each time
     * out after 60000 ms, which is one minute.
     */
    private TransferModule(Context context, boolean enrollment) {
        TransferModule.enrollment = enrollment;
        this.context = context;

        BasicHttpParams httpParameters = new BasicHttpParams();
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 10;
            }
        });

        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

        client = new SecureHttpClient(context, httpParameters, enrollment);
    }

    public static synchronized TransferModule getInstance(Context context, boolean enrollment) {
        if (instance == null || TransferModule.enrollment != enrollment) {
            // Only the old client's idle pooled connections are closed. A request that another
            // thread still runs on it keeps its connection.
            if (instance != null) {
                instance.client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            }
            // The application context is kept instead of the caller's, so the static instance does
            // not hold on to an activity or a service.
            instance = new TransferModule(context.getApplicationContext(), enrollment);
        }
        return instance;
    }

    /**
     * Closes the idle pooled connections of the current client and forgets the instance. The next
     * getInstance call builds a new one whatever flag it is given.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
        instance = null;
    }

    /**
     * Returns null instead of throwing when the device admin is inactive, so callers must test for
     * null before they read the response.
     */
    public HttpResponse executeRequest(HttpRequest request, HttpHost host) throws IOException {
        //check if device admin is active
        if (!new PolicyController(context).checkIfAdminIsActive()) {
            logger.error("Connection denied, due to inactive DeviceAdmin.");
            return null;
        }

        return execute(request, host);
    }

    public HttpResponse executeRequestWithoutCheck(HttpRequest request, HttpHost host) throws IOException {
        return execute(request, host);
    }

    private HttpResponse execute(HttpRequest request, HttpHost host) throws IOException {

        // The cast requires the client's connection manager to be a ThreadSafeClientConnManager;
        // any other kind fails here with a ClassCastException.
        ThreadSafeClientConnManager clientConnectionManager = (ThreadSafeClientConnManager) client.getConnectionManager();
        int currentPoolCount =  clientConnectionManager.getConnectionsInPool();
        logger.info(String.format(Locale.US,"Current number of connections %d", currentPoolCount));

        // Drops pooled connections whose keep-alive has run out before the request takes one from
        // the pool.
        clientConnectionManager.closeExpiredConnections();

        // host must be non-null. Its name is read outside the try in logHostInformation, so a null
        // host throws out of execute.
        logHostInformation(host);
        logCurrentConnectionDetails();
        // addHeader appends rather than replaces, so a request object sent twice through here
        // carries the version header twice.
        addVersionStringToHeader(request);

        int retries = 3;
        int count = 0;
        HttpResponse response = null;
        boolean successful = false;
        // count is raised inside the loop test, so the attempts are numbered 1 to 3. For example,
        // attempts 1 and 2 fail and wait 500 ms and 1000 ms, and a failure on attempt 3 is
        // rethrown, after 1500 ms of waiting in all.
        while (!successful && count++ < retries) {
            try {
                response = client.execute(host, request);

                successful = true;
            }
            catch (IOException e) {
                // A handshake failure marked this way is rethrown at once, skipping both the pause
                // and any remaining attempts.
                if (checkIfRequestShouldBeIgnored(e)) {
                    logger.info("HttpRequest failed because the server certificate is not yet trusted, there will be no retries for this request.");
                    throw e;
                }
                if (count == retries) {
                    logger.warn("HttpRequest failed on final attempt: " + count + ". Letting Exception break through to caller.  ");
                    throw e;
                } else {
                    logger.warn("HttpRequest failed on attempt: " + count);
                    int retryWaitTimeMillis = count * 500;

                    try {
                        Thread.sleep(retryWaitTimeMillis);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        // Only a 200 status updates the last-contact time. Any other status is still returned to
        // the caller unchanged.
        if(response != null && response.getStatusLine().getStatusCode() == 200) {
            PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetLastServerContact, System.currentTimeMillis());
        }

        return response;
    }

    /**
     * True only for an SSLHandshakeException whose message is exactly "NO_TOAST". A null message
     * or any other IOException type gives false, and the retries continue.
     */
    private boolean checkIfRequestShouldBeIgnored(IOException e) {
        boolean ignoreRequest = false;
        if (e instanceof SSLHandshakeException) {
            ignoreRequest = e.getMessage() != null && e.getMessage().equals("NO_TOAST");
        }
        return ignoreRequest;
    }

    private void addVersionStringToHeader(HttpRequest request) {
        request.addHeader(HEADER_KEY_BMA_VERSION, HelperUtils.getVersionString(context));
    }

    /**
     * Purely diagnostic: any failure, such as a missing connectivity service, is logged and never
     * stops the request.
     */
    private void logCurrentConnectionDetails() {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()){
                // An empty or null subtype name is logged as "none specified", and the numeric
                // type and subtype are logged beside the names.
                String subtypeName = TextUtils.isEmpty(activeNetworkInfo.getSubtypeName()) ? "none specified" : activeNetworkInfo.getSubtypeName();
                String connectionInfo = String.format("Current connection type '%s (%s)' subtype '%s (%s)'", activeNetworkInfo.getTypeName(), activeNetworkInfo.getType(), subtypeName, activeNetworkInfo.getSubtype());
                logger.info(connectionInfo);

            } else {
                logger.info("device is NOT CONNECTED to a network");
            }
        } catch (Exception e) {
            logger.error("could not determine connection type", e);
        }
    }

    /**
     * Performs a blocking DNS lookup only to log the resolved address. A failed lookup is logged,
     * and the request still goes ahead.
     */
    private void logHostInformation(HttpHost host) {
        String hostName = host.getHostName();
        try {
            InetAddress address = InetAddress.getByName(hostName);
            logger.info(String.format("Trying to connect to %s which resolves to IP address %s", hostName, address.getHostAddress()));

        } catch (Exception e){
            logger.error(String.format("Unable to resolve IP address of host %s error is: %s", hostName, e.getMessage()));
        }
    }
}
