/*
 * Posts serialized AndroidJobResult messages over HTTPS to the server whose host and port are read
 * from preferences. After an HTTP 200 reply it starts ServiceControlWrapper with a PushRequest job
 * type so the next step is fetched. The constructor reads host and port once.
 * transferAndroidJobResult rebuilds the target host from those cached values, checks the full URL,
 * adds the MDM headers computed from the body bytes and executes the request through
 * TransferModule. A rejected URL, a non-200 status, a missing response or an exception inside the
 * request all end in TRANSMISSION_FAILED rather than propagating.
 */
package com.telledex.android.mdm.rest.universaljobprocessing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.URLUtil;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import com.telledex.android.mdm.BmaApplication;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.rest.DataTransferHelper;
import com.telledex.android.mdm.rest.SafeHttpResponseWrapper;
import com.telledex.android.mdm.rest.TransferModule;
import com.telledex.android.mdm.services.ServiceControlWrapper;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller Class for Data Transmission of messages between bMA and bServer
 */
public class UniversalJobDataTransferController {
    private static Logger logger = LoggerFactory.getLogger(UniversalJobDataTransferController.class);

    private final Context context;
    private String serverUri;
    private int serverPort;
    private HttpHost targetHost;

    private final String URI_PREFIX_ANDROID = "/android-mdm/";
    private final String URI_UNIVERSAL_ANDROID = URI_PREFIX_ANDROID + "universal/";
    private final String URI_UNIVERSAL_JOBRESULT = URI_UNIVERSAL_ANDROID + "jobresult";

    /**
     * A null context falls back to the application context so preferences and the service start
     * still have a context to use.
     */
    public UniversalJobDataTransferController(Context ctx) {
        if(ctx != null) {
            this.context = ctx;
        } else {
            this.context = BmaApplication.getAppContext();
        }

        serverUri = PreferenceEdit.getInstance(this.context).getServerUri();
        serverPort = PreferenceEdit.getInstance(this.context).getServerPort();
        // Host and port are read only here, so preference changes made after construction are not
        // seen by this instance.
        targetHost = new HttpHost(serverUri, serverPort, "https");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public JobResultTransferStatus transferAndroidJobResult(AndroidEndpointMessages.AndroidJobResult resultMessage) {

        // The whole message is serialized up front because its byte length sizes the entity and
        // the same bytes are passed to the MDM header helper.
        byte[] content = resultMessage.toByteArray();
        InputStream inputStream = new ByteArrayInputStream(content);
        InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, content.length);
        inputStreamEntity.setContentType("application/x-protobuf");

        HttpPost requestToPost = new HttpPost(URI_UNIVERSAL_JOBRESULT);

        // Rebuilt from the cached fields, so this yields the same host as the constructor did.
        targetHost = new HttpHost(serverUri, serverPort, "https");

        // HttpHost.toURI gives the https scheme, host and port, to which the relative jobresult
        // path is appended to form the URL that is checked and logged.
        String fullUrl = targetHost.toURI() + requestToPost.getURI().toString();

        // A URL that URLUtil rejects ends the call here, before any request is sent.
        if (URLUtil.isValidUrl(fullUrl)) {
            logger.info("Attemt to transmit AndroidJobResult to the Server URL [" + fullUrl + "].");
        } else {
            logger.error("Transmission of AndroidJobResults failed, the Server URL [" + fullUrl + "] is invalid.");
            return JobResultTransferStatus.TRANSMISSION_FAILED;
        }

        requestToPost.setEntity(inputStreamEntity);

        // addMDMHeader receives the raw body bytes; its returned request replaces the local one,
        // and the cast expects it to still be an HttpPost.
        requestToPost = (HttpPost) DataTransferHelper.addMDMHeader(requestToPost, content, context);

        // try-with-resources closes the response wrapper on every exit, including the early
        // success return.
        try (SafeHttpResponseWrapper safeHttpResponse = new SafeHttpResponseWrapper(TransferModule.getInstance(context, false).executeRequest(requestToPost, targetHost))) {
            if (safeHttpResponse.getHttpResponse() != null) {
                // Only exactly 200 counts as success; another 2xx code such as 204 is logged and
                // reported as a failure.
                if (safeHttpResponse.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    logger.info("AndroidJobResult successfully transferred. Triggering getJob() to get next jobstep.");
                    // The next job fetch is triggered only after the server has accepted the
                    // result, and before success is returned.
                    triggerGetJob();
                    return JobResultTransferStatus.TRANSMISSION_SUCCESSFUL;
                } else {
                    String log = String.format(Locale.US, "AndroidJobResult cannot be transferred to server. Return code [%d %s]",
                            safeHttpResponse.getHttpResponse().getStatusLine().getStatusCode(),
                            safeHttpResponse.getHttpResponse().getStatusLine().getReasonPhrase());
                    logger.error(log);
                }
            } else {
                logger.error("AndroidJobResult cannot be transferred to server! No response from management server.");
            }
        } catch (Exception e) {
            logger.error("AndroidJobResult cannot be transferred to server! An Exception occurred while sending the HTTP message:", e);
        }

        return JobResultTransferStatus.TRANSMISSION_FAILED;
    }

    /**
     * Starts ServiceControlWrapper through the stored context with a "jobType" extra holding
     * PushRequest's value.
     */
    private void triggerGetJob() {
        Intent startIntent= new Intent(context, ServiceControlWrapper.class);
        startIntent.putExtra("jobType", JobExecutionWorkType.PushRequest.getValue());
        context.startService(startIntent);
    }

    /**
     * Outcome of transferAndroidJobResult; failures carry no finer reason, which is only written
     * to the log.
     */
    public enum JobResultTransferStatus {
        TRANSMISSION_SUCCESSFUL,
        TRANSMISSION_FAILED
    }
}
