/*
 * Wraps each HTTPS exchange between the device agent and its management server: certificate
 * download, push-token registration, management-state checks and changes, job polling, result
 * upload, APK download, and generic JSON "message" requests for kiosk, compliance, icon and
 * inventory data. Every public call follows the same path. It checks the stored server name,
 * builds an HttpHost from SERVER_URI and SERVER_PORT, and validates the combined URL string. It
 * passes the request and its JSON body through DataTransferHelper.addMDMHeader, executes it with
 * TransferModule, and closes the response in a finally block. Generic requests are serialized by
 * createGenericRequest and decoded by unpackGenericQuery, which can also broadcast an error text.
 * Failures are logged and reported as null, false or an error result rather than thrown.
 */
package com.telledex.android.mdm.rest;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import telledex.hubs.android.common.mdmmessages.AndroidEndpointMessages;

import com.telledex.android.mdm.BmaApplication;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.execution.JobExecutionWorkType;
import com.telledex.android.mdm.persistence.ExecutionResultContainer;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSCEPConfiguration;
import com.telledex.android.mdm.rest.gsonadapter.ExecutionResultContainerAdapter;
import com.telledex.android.mdm.rest.gsonadapter.GenericRequestResultAdapter;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.JobInstanceAndroid;
import com.telledex.android.mdm.rest.parsedobjs.JobStepAdapter;
import com.telledex.android.mdm.rest.parsedobjs.JobStepInstanceAndroid;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequest;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestKey;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestStatus;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestType;
import com.telledex.android.mdm.rest.universaljobprocessing.ProtoJobFactory;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.RequestResult;
import com.telledex.android.mdm.security.SignatureSigner;
import com.telledex.android.mdm.services.ServiceControlWrapper;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.mdm.util.RootDetection;
import com.telledex.android.sharedlib.SamsungSafeUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one server address and port per instance, read from preferences when the instance is
 * built; changeManagementState is the only method that changes them afterwards.
 */
public class DataTransferController {
    /**
     * Compared against the full toString of the response's Content-Type header, name included, so
     * only this exact header value selects the protobuf branch in getJob.
     */
    private static final String CONTENT_TYPE_APPLICATION_X_PROTOBUF = "Content-Type: application/x-protobuf";

    private final Context context;
    /**
     * Shared by all instances; extended stack traces are logged only when HelperUtils reports
     * extended logging, except in getCert, getSenderId, getJob, getELMKey and
     * transferExecutionStates, which always log them.
     */
    private static Logger logger = LoggerFactory.getLogger(DataTransferController.class);
    /**
     * Path segment shared by the enroll endpoints (getSender, setRegistrationID,
     * changeManagedState).
     */
    private final String ENROLL = "enroll";
    /**
     * Passed to addMDMHeader in place of a body for the requests that send none (getSenderId,
     * checkManagementState, getJob, getELMKey).
     */
    private final String EMPTY = "   ";
    /**
     * Combined with MESSAGE into the single endpoint path that all generic PUT requests go to.
     */
    private final String GENERICENDPOINT = "/generic/";
    /**
     * Null when preferences hold no server; every public request method except reset and
     * getEndpointState checks for null before building a request. Not final, because
     * changeManagementState may overwrite it.
     */
    private String SERVER_URI;
    private int SERVER_PORT;
    /**
     * Sent as a request header only by getCert; elsewhere it appears only in log lines.
     */
    private int comScheme = 0;

    /**
     * Second half of the generic endpoint path, which results in GENERICENDPOINT + MESSAGE.
     */
    private final String MESSAGE = "message";

    /**
     * A null context falls back to the application context, so callers without an Activity or
     * Service can still build a controller. Server URI and port are read once here. Later
     * preference changes are not seen by an existing instance.
     */
    public DataTransferController(Context context) {
        if (context != null) {
            this.context = context;
        } else {
            this.context = BmaApplication.getAppContext();
        }
        SERVER_URI = PreferenceEdit.getInstance(this.context).getServerUri();
        SERVER_PORT = PreferenceEdit.getInstance(this.context).getServerPort();
        // Set here after the field initializer; this is the value that getCert sends in its
        // comScheme header.
        comScheme = 880;
    }

    /**
     * Downloads the certificate package named by the argument. On success it returns the raw bytes
     * with an empty message; otherwise it returns null bytes with a localized error text. The
     * special text NO_TOAST is returned when the TLS handshake is refused pending user trust, so
     * the caller can ask the user and repeat the request. This method uses
     * TransferModule.getInstance(context, true), whereas every other method here passes false.
     */
    @TargetApi(19)

    public RequestResult getCert(String certificate) {
        if (SERVER_URI == null) {
            logger.error("Certificate download failed because the server name was not set properly (empty).");
            return new RequestResult(null, context.getString(R.string.CertError_Empty_Server));
        }

        // trim leading and trailing whitespace before encoding
        certificate = certificate.replaceAll("^\\s+", "");
        // Both anchored expressions together act as a trim on any whitespace, so " AB CD " becomes
        // "AB CD". The inner space is kept, and encoding then turns it into "AB+CD".
        certificate = certificate.replaceAll("\\s+$", "");

        try {
            // URL-encoding keeps slashes or other reserved characters in the certificate name from
            // changing the request path. If encoding fails, the trimmed raw name is used as is.
            certificate = URLEncoder.encode(certificate, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 should be supported at least
        }
        // Create https schemed url
        HttpGet request = null;
        String certUrl = "";
        HttpHost target = null;
        try {
            // A failure here or while building the request leaves certUrl empty. The isValidUrl
            // check below then rejects it, so request is never used while still null.
            target = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            // With thumbprint validation enabled, the same path gets the extra SslThumbprintCheck
            // segment appended after the encoded name.
            if (PreferenceEdit.getInstance(context).getSupportThumbprintValidation()) {
                request = new HttpGet("/android-mdm/initCom/getCert/" + certificate + "/SslThumbprintCheck");
            } else {
                request = new HttpGet("/android-mdm/initCom/getCert/" + certificate);
            }
            // The absolute URL is built only for validation and logging; the request itself keeps
            // a relative path and is sent to the separate target host.
            certUrl = target.toURI() + request.getURI().toString();
        } catch (Exception creationException) {
            logger.error("An exception occurred while creating https url.");
            logger.error(creationException.getMessage());
            logger.error(HelperUtils.getStackTraceAsString(creationException));
        }


        String errorText;
        if (URLUtil.isValidUrl(certUrl)) {
            logger.info(String.format(Locale.US, "Client is trying to download certificates from url [%s] and communication scheme version [%d]", certUrl, comScheme));
            HttpResponse httpResponse = null;
            try {
                // This header is added only in getCert; no other request in this class sends the
                // communication scheme value.
                request.addHeader("comScheme", String.valueOf(comScheme));
                httpResponse = TransferModule.getInstance(context, true).executeRequest(request, target);

                if (httpResponse == null) {
                    errorText = context.getString(R.string.CertError_NoResponse);
                    logger.error("Download of certificates failed! No response from management server.");
                } else if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    byte[] responseContent;

                    // The body is fully buffered into memory before validation, because the zip
                    // check below and the returned RequestResult both need the whole byte array.
                    try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8196];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            responseContent = outputStream.toByteArray();
                        }
                    }


                    // the downloaded package has to be a non-empty zip file

                    if (responseContent != null && responseContent.length > 0) {
                        // Only the first entry is probed. A body that does not start with a zip
                        // entry header yields null from getNextEntry, and corrupt data throws.
                        // Both cases leave contentValid false.
                        boolean contentValid = false;
                        ZipInputStream zipInputStream = null;
                        try {
                            zipInputStream = new ZipInputStream(new ByteArrayInputStream(responseContent));
                            if (zipInputStream != null && zipInputStream.getNextEntry() != null) {
                                contentValid = true;
                            }
                        } catch (Exception ex) {
                            //we get here if content is not a valid zip file
                            logger.error("zip file validation error");
                        } finally {
                            if (zipInputStream != null) {
                                zipInputStream.close();
                            }
                        }
                        // A 200 response ends here with either the bytes or a zip error, so the
                        // shared failure log at the bottom is reached only from the non-200,
                        // exception and invalid-URL branches.
                        if (contentValid) {
                            logger.info("Certificates were successfully downloaded.");
                            return new RequestResult(responseContent, "");
                        } else {
                            logger.error("Downloaded certificate package was not a valid zip file");
                            return new RequestResult(null, context.getString(R.string.CertError_Invalid_Zip));
                        }
                    } else {
                        logger.error("Downloaded certificate package was not valid or empty");
                        return new RequestResult(null, context.getString(R.string.CertError_Invalid_CertPackage));
                    }
                } else {
                    // Non-200 status: both the code and the reason phrase go into the localized
                    // message shown to the user.
                    errorText = context.getString(R.string.CertError_Other, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
                    logger.error(String.format(Locale.US, "Download of certificates failed. Return code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
            } catch (Exception e) {

                // An SSLHandshakeException whose message is exactly NO_TOAST is passed through as
                // the error text instead of being formatted, so the caller can tell it apart from
                // real download errors.
                if (e instanceof SSLHandshakeException && e.getMessage() != null && e.getMessage().equals("NO_TOAST")) {
                    errorText = "NO_TOAST";
                    logger.error("Server not yet trusted. User is asked and request will be repeated");
                } else {
                    errorText = String.format(Locale.US, context.getString(R.string.CertError_Other_Exception), e.getMessage());
                    logger.error("An exception occurred while downloading the certificates. Exception follows.");
                    logger.error(e.getMessage());
                    logger.error(HelperUtils.getStackTraceAsString(e));
                }

            } finally {
                // Runs on every exit from the try, including the early returns with certificate
                // bytes; responseContent has already been copied out by then.
                DataTransferHelper.closeHttpResponse(httpResponse);
            }

        } else {
            // Reached when the server name, port or encoded certificate produce a string that
            // URLUtil does not accept, or when URL creation threw earlier and certUrl stayed
            // empty.
            errorText = String.format(Locale.US, context.getString(R.string.CertError_InvalidUrl), certUrl);
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", certUrl));
        }
        // Shared tail for all failure branches; errorText has been set by exactly one of them.
        logger.error("Client was unable to download the certificates.");
        return new RequestResult(null, errorText);
    }

    /**
     * Fetches the project id from the enroll getSender endpoint. It returns the response body as a
     * string on HTTP 200, which is an empty string if the response has no entity, and null on
     * every other outcome.
     */
    public String getSenderId() {
        if (SERVER_URI == null) {
            logger.error("Client is not able to get the project id because the server name was not set properly (empty).");
            return null;
        }
        String target = "";

        // Create https schemed url
        HttpGet request = null;
        HttpHost targetHost = null;
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            request = new HttpGet("/android-mdm/" + ENROLL + "/" + "getSender");
            // The request is replaced by the object that addMDMHeader returns, so the later send
            // uses that returned request, not the one created above.
            request = (HttpGet) DataTransferHelper.addMDMHeader(request, EMPTY, context);

            target = targetHost.toURI() + request.getURI().toString();
        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            logger.error(HelperUtils.getStackTraceAsString(creationException));
        }

        if (URLUtil.isValidUrl(target)) {
            logger.info(String.format(Locale.US, "Client is trying to get the project id from server [%s] and communication scheme version [%d]", target, comScheme));
            HttpResponse httpResponse = null;
            try {
                // If building the request threw, request is null, but the URL check above has
                // already failed in that case, so this line is only reached with a built request.
                httpResponse = TransferModule.getInstance(context, false).executeRequest(request, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity responseEntity = httpResponse.getEntity();
                    // Starts as an empty string so a 200 response without an entity still counts
                    // as success and returns "" rather than null.
                    String responseString = "";
                    if (responseEntity != null) {
                        responseString = EntityUtils.toString(responseEntity);
                    }
                    logger.info("Project id was successfully received");
                    return responseString;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Project id from server cannot be received. Return code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Project id from server cannot be received! No response from management server.");
                }

            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while client tried to request servers project id. Exception follows.");
                logger.error(cpException.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(cpException));
            } catch (Exception e) {
                logger.error("A general exception occurred while app was downloading servers project id. Exception follows.");
                logger.error(e.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(e));
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Client was unable to request servers project id");
        return null;
    }

    /**
     * Posts the push token to the enroll setRegistrationID endpoint. It returns true only on HTTP
     * 200 and false for a missing server, a null token, URL errors, non-200 replies or exceptions.
     */
    public boolean transferPushToken(String id) {

        if (SERVER_URI == null) {
            logger.error("Client is not able to transfer the push token because the server name was not set properly (empty).");
            return false;
        }

        if (id == null) {
            logger.error("Client was not able to transfer the push token because the token was empty.");
            return false;
        }

        HttpPost httpPost = null;
        String target = "";
        HttpHost targetHost = null;
        try {
            // Blocks the calling thread for 3000 ms before anything is built. An interrupt during
            // this wait lands in the catch below and makes the method return false.
            Thread.sleep(3000);
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            httpPost = new HttpPost("/android-mdm/" + ENROLL + "/" + "setRegistrationID");

            target = targetHost.toURI() + httpPost.getURI().toString();
        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return false;
        }

        if (URLUtil.isValidUrl(target)) {
            logger.info(String.format(Locale.US, "Client is trying to transfer its push token to server [%s] and communication scheme version [%d]", target, comScheme));
            HttpResponse httpResponse = null;
            try {
                // Gson serializes the token as a JSON string literal, so the body is the token
                // wrapped in quotes. The same string goes to addMDMHeader and becomes the body.
                String jsonToken = new GsonBuilder().create().toJson(id);
                httpPost = (HttpPost) DataTransferHelper.addMDMHeader(httpPost, jsonToken, context);

                // The entity length is taken from the encoded string, and the content type is set
                // to application/json before the entity is attached.
                InputStream jsonStream = new ByteArrayInputStream(jsonToken.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonToken.getBytes().length);
                reqEntity.setContentType("application/json");
                httpPost.setEntity(reqEntity);

                // Uses the checked executeRequest, like getJob and the other non-generic calls;
                // the generic PUTs below use executeRequestWithoutCheck instead.
                httpResponse = TransferModule.getInstance(context, false).executeRequest(httpPost, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    logger.info("Id successfully transferred.");
                    return true;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Push token cannot be transferred to server. Return code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Push token cannot be transferred to server! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while id-transfer. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("A general Exception occurred while id-transfer. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Clients push token was not transferred.");
        return false;
    }

    /**
     * Asks the server whether it still knows this device. It returns true only on HTTP 200, and
     * then also stores the current time as the last server contact. A 400 gets its own log line;
     * every other outcome returns false.
     */
    public boolean checkManagementState() {

        if (SERVER_URI == null) {
            logger.error("Client is not able to check management state because the server name was not set properly (empty).");
            return false;
        }

        HttpGet httpGet = null;
        String target = "";
        HttpHost targetHost = null;
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");
            httpGet = new HttpGet("/android-mdm/isDeviceManagedByServer");

            target = targetHost.toURI() + httpGet.getURI().toString();
        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return false;
        }

        if (URLUtil.isValidUrl(target)) {
            logger.info(String.format(Locale.US, "Client is trying to check if device is known by server with url [%s] and communication scheme version [%d]", target, comScheme));
            HttpResponse httpResponse = null;
            try {
                // No body is sent, so addMDMHeader receives the EMPTY placeholder string instead
                // of JSON.
                httpGet = (HttpGet) DataTransferHelper.addMDMHeader(httpGet, EMPTY, context);
                httpResponse = TransferModule.getInstance(context, false).executeRequest(httpGet, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    logger.info("Device is known by server");
                    // Only this success path updates the last-contact timestamp; failed checks
                    // leave the previous value in place.
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetLastServerContact, System.currentTimeMillis());
                    return true;
                } else if (httpResponse != null) {
                    // 400 is the code that this method treats as "possibly no longer managed". It
                    // still returns false, the same as every other non-200 reply.
                    if (httpResponse.getStatusLine().getStatusCode() == 400) {
                        logger.error("Management state check returned Response code [400]. It is possible that device is not or no longer known as managed by server");
                    } else {
                        logger.error(String.format(Locale.US, "Management state check not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                    }
                } else {
                    logger.error("Management state check not possible! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while checking the management state for device. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("An Error occurred while checking the management state for device");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Management state check failed!");
        return false;
    }

    /**
     * Reports a new management state to the enroll changeManagedState endpoint. Pass an empty or
     * null serverUri, or -1 as serverPort, to keep the values from preferences. It returns true
     * only on HTTP 200.
     */
    public boolean changeManagementState(EndpointManagementState state, String serverUri, int serverPort) {

        // An override is stored in the instance field, not just used for this call, so every later
        // request made through this instance also goes to the new server.
        if (!TextUtils.isEmpty(serverUri)) {
            SERVER_URI = serverUri;
        }

        // Only -1 means "keep the current port"; any other value, including 0, replaces
        // SERVER_PORT.
        if (serverPort != -1) {
            SERVER_PORT = serverPort;
        }

        if (SERVER_URI == null) {
            logger.error("Client is not able to change management state because the server name was not set properly (empty).");
            return false;
        }

        HttpPost httpPost = null;
        String target = "";
        HttpHost targetHost = null;
        try {

            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");
            httpPost = new HttpPost("/android-mdm/" + ENROLL + "/" + "changeManagedState");

            target = targetHost.toURI() + httpPost.getURI().toString();
        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return false;
        }

        if (URLUtil.isValidUrl(target)) {
            logger.info(String.format(Locale.US, "Client is trying to change management state to [%s] on server side with url [%s] and communication scheme version [%d]", state.name(), target, comScheme));
            HttpResponse httpResponse = null;
            try {
                // The body is the JSON form of state.getCode(), not the enum name. The name is
                // used only in log messages.
                String stateJson = new GsonBuilder().create().toJson(state.getCode());
                httpPost = (HttpPost) DataTransferHelper.addMDMHeader(httpPost, stateJson, context);

                InputStream jsonStream = new java.io.ByteArrayInputStream(stateJson.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, stateJson.getBytes().length);
                reqEntity.setContentType("application/json");
                httpPost.setEntity(reqEntity);

                // Sent with executeRequestWithoutCheck, unlike the other enroll calls in this
                // class, which use executeRequest.
                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpPost, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    logger.info(String.format(Locale.US, "Server was informed about changing the clients management state to [%s]", state.name()));
                    return true;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Management state change not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Server could not be informed about management state change! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while changing the management state for device. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("An Exception occurred while informing the server about device admin state change. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Management state change not possible!");
        return false;
    }

    /**
     * Polls the server for the next job. It returns a JobInstanceAndroid built either from a
     * protobuf message or from JSON, depending on the response content type, and returns null when
     * no job is available or on any failure.
     */
    public JobInstanceAndroid getJob() {
        if (SERVER_URI == null) {
            logger.error("Client is not able to get a job because the server name was not set properly (empty).");
            return null;
        }

        // Create https schemed url
        HttpHost target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
        // Unlike most methods here, the host and request are built outside a try block, so an
        // exception from HttpHost is not caught by this method.
        HttpGet request = new HttpGet("/android-mdm/" + "getJob");
        String address = target.toURI() + request.getURI().toString();


        // A rejected URL skips the request entirely and returns null after the shared failure log.
        if (URLUtil.isValidUrl(address)) {
            logger.info(String.format(Locale.US, "Starting requesting a job from server with url [%s] and communication scheme version [%d]", address, comScheme));
            HttpResponse httpResponse = null;
            try {
                request = (HttpGet) DataTransferHelper.addMDMHeader(request, EMPTY, context);

                httpResponse = TransferModule.getInstance(context, false).executeRequest(request, target);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Any HTTP 200 counts as server contact, even if the body later turns out to
                    // hold no job or cannot be parsed.
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetLastServerContact, System.currentTimeMillis());
                    logger.info("Requesting a job was successful");

                    String contentType = null;
                    // contentType stays null when there is no entity or no Content-Type header,
                    // and that sends the response down the JSON branch.
                    if (httpResponse.getEntity() != null && httpResponse.getEntity().getContentType() != null) {
                        contentType = httpResponse.getEntity().getContentType().toString();
                    }

                    // Start protobuf branch of transfer
                    if (contentType != null && contentType.equals(CONTENT_TYPE_APPLICATION_X_PROTOBUF)) {
                        // The protobuf branch is taken only when the header string matches the
                        // constant exactly; a header with extra parameters, for example a charset,
                        // goes to the JSON branch.
                        logger.info("Universal Job");
                        AndroidEndpointMessages.AndroidJobRequest jobRequest = AndroidEndpointMessages.AndroidJobRequest.parseFrom(httpResponse.getEntity().getContent());
                        // A protobuf message without a microstep identifier yields no job:
                        // execution falls through to the error log below and ends in the final
                        // return null.
                        if (jobRequest.hasAndroidMicrostepIdentifier()) {
                            // Get identifier/jobstep type
                            logger.info("JobstepType: " + jobRequest.getJobStepType().toString() + " JobstepId: " + jobRequest.getAndroidMicrostepIdentifier());

                            // The identifier is passed to ProtoJobFactory as a string alongside
                            // the parsed request.
                            return ProtoJobFactory.getJobInstanceFromAndroidJobRequest(jobRequest, jobRequest.getAndroidMicrostepIdentifier().toString());
                        }
                        // This log prints the status code of the response, which is 200 here
                        // because the outer branch has already checked it.
                        logger.error(String.format(Locale.US, "Job request from server failed! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                    } else {
                        // End protobuf branch start json
                        String responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        GsonBuilder builder = new GsonBuilder();
                        // The hierarchy adapter makes JobStepAdapter handle every
                        // JobStepInstanceAndroid subtype inside the job, not just the base class.
                        Gson gson = builder.registerTypeHierarchyAdapter(JobStepInstanceAndroid.class, new JobStepAdapter()).enableComplexMapKeySerialization().create();

                        JobInstanceAndroid job = gson.fromJson(responseString, JobInstanceAndroid.class);

                        // Gson returns null for an empty body, so a 200 response with an empty
                        // body is reported as "no new job" rather than as an error.
                        if (job != null) {
                            logger.info("A new job for execution is available.");
                            return job;
                        } else {
                            logger.info("No new job for execution available");
                            return null;
                        }
                    }
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Job request from server failed! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Job request from server failed! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while requesting a new job. Exception follows...");
                logger.error(cpException.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(cpException));
            } catch (Exception ex) {
                logger.error("An exception occurred while requesting a new job. Exception follows...");
                logger.error(ex.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(ex));
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", address));
        }
        logger.error("Request of a new job failed");
        return null;
    }

    /**
     * Fetches the ELM key as a UTF-8 string. On HTTP 404 it returns the literal string "404", so
     * callers can tell a missing key from other failures, which return null.
     */
    public String getELMKey() {
        if (SERVER_URI == null) {
            logger.error("Client is not able to get a job because the server name was not set properly (empty).");
            return null;
        }

        // Create https schemed url
        HttpHost target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
        HttpGet request = new HttpGet("/android-mdm/" + "getELMKey");
        String address = target.toURI() + request.getURI().toString();

        if (URLUtil.isValidUrl(address)) {
            logger.info(String.format(Locale.US, "Starting requesting a job from server with url [%s] and communication scheme version [%d]", address, comScheme));
            HttpResponse httpResponse = null;
            try {
                request = (HttpGet) DataTransferHelper.addMDMHeader(request, EMPTY, context);

                httpResponse = TransferModule.getInstance(context, false).executeRequest(request, target);

                // A 200 response without an entity returns an empty string, the same as
                // getSenderId.
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity responseEntity = httpResponse.getEntity();
                    String responseString = "";
                    if (responseEntity != null) {
                        responseString = EntityUtils.toString(responseEntity, "UTF-8");
                    }
                    logger.info("Project id was successfully received");
                    return responseString;
                } else if (httpResponse != null) {
                    // No error is logged for 404; the "404" sentinel is the only signal, and the
                    // shared failure log below is skipped.
                    if (httpResponse.getStatusLine().getStatusCode() == 404) {
                        return "404";
                    } else {
                        logger.error(String.format(Locale.US, "ELM key from server cannot be received. Return code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                    }
                } else {
                    logger.error("ELM Key from server cannot be received! No response from management server.");
                }

            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while client tried to request servers project id. Exception follows.");
                logger.error(cpException.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(cpException));
            } catch (Exception e) {
                logger.error("A general exception occurred while app was downloading servers project id. Exception follows.");
                logger.error(e.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(e));
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", address));
        }
        logger.error("Client was unable to request ELM key.");
        return null;
    }

    /**
     * Requests a SCEP certificate through the generic message endpoint, with the configuration
     * under the SCEPRequest key. It returns the decoded GenericRequestResult on HTTP 200 without
     * running validateResult, and null otherwise.
     */
    public GenericRequestResult getSCEPCertificate(GenericSCEPConfiguration scepConfig) {
        HashMap<String, Object> addInfo = new HashMap<>();
        addInfo.put(RequestKey.SCEPRequest.getValue(), scepConfig);
        // The JSON is built before the server check, so serialization runs even when the method
        // then returns null for a missing server.
        String jsonGenericPut = this.createGenericRequest(null, RequestType.GetSCEPCertificate, addInfo);

        if (SERVER_URI == null) {
            logger.error("SCEP Request: Client is not able to transfer SCEP request because the server name was not set properly (empty).");
            return null;
        }
        logger.info("SCEP Request: Beginning with scep request job list.");
        HttpPut httpSCEPJobRequestPut = null;
        String address = "";
        HttpHost target = null;
        try {
            target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
            httpSCEPJobRequestPut = new HttpPut(GENERICENDPOINT + MESSAGE);
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Sets a socket timeout of 60000 ms on this request only. No other request in this
            // class sets its own timeout.
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            httpSCEPJobRequestPut.setParams(httpParameters);
            address = target.toURI() + httpSCEPJobRequestPut.getURI().toString();
            // Header creation is inside the URL-building try, so an exception from addMDMHeader
            // also ends in the creation error log and a null return.
            httpSCEPJobRequestPut = (HttpPut) DataTransferHelper.addMDMHeader(httpSCEPJobRequestPut, jsonGenericPut, context);
        } catch (Exception creationException) {
            logger.error("SCEP Request: An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return null;
        }

        if (URLUtil.isValidUrl(address)) {

            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonGenericPut.getBytes("UTF-8"));
                InputStreamEntity entityRequest = new InputStreamEntity(jsonStream, jsonGenericPut.getBytes().length);
                entityRequest.setContentType("application/json");
                httpSCEPJobRequestPut.setEntity(entityRequest);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpSCEPJobRequestPut, target);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {

                    String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    // Passing false skips validateResult, so a non-success status is returned to
                    // the caller without any broadcast.
                    GenericRequestResult jobFromJson = this.unpackGenericQuery(response, false);

                    return jobFromJson;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "SCEP request: Requesting SCEP certificate failed, because of the following error: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("SCEP request: Requesting SCEP certificate failed! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("SCEP request: A ClientProtocolException occurred while requesting SCEP certificate. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("SCEP request: An Exception occurred while requesting SCEP certificate. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "SCEP-Url %s not valid! Invalid Parameter?", address));
        }
        logger.error("SCEP request: Requesting SCEP certificate not possible.");

        return null;
    }


    /**
     * Uploads the stored execution results as a JSON array. On HTTP 200 it starts
     * ServiceControlWrapper with the PushRequest job type and returns true; every failure returns
     * false so the results can be sent again later.
     */
    public boolean transferExecutionStates(List<ExecutionResultContainer> containerList) {
        if (SERVER_URI == null) {
            logger.error("Client is not able to transfer execution states because server name was not set properly (empty).");
            return false;
        }

        // Create https schemed url
        HttpHost target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
        HttpPost request = new HttpPost("/android-mdm/" + "transferExecutionStates");
        String address = target.toURI() + request.getURI().toString();

        if (URLUtil.isValidUrl(address)) {
            logger.info(String.format(Locale.US, "Starting transferring of job execution results to server [%s] and communication scheme version [%d]", address, comScheme));
            HttpResponse httpResponse = null;
            try {
                GsonBuilder builder = new GsonBuilder();
                // The Gson created at the end of this line is discarded; what matters is that the
                // adapter is now registered on the builder, which the next line's create() picks
                // up.
                builder.registerTypeAdapter(ExecutionResultContainer.class, new ExecutionResultContainerAdapter(context)).enableComplexMapKeySerialization().create();

                // ExecutionResultContainerAdapter, which receives the context, controls how each
                // container in the list becomes JSON. An empty list becomes "[]".
                String stateJson = builder.create().toJson(containerList);
                request = (HttpPost) DataTransferHelper.addMDMHeader(request, stateJson, context);

                InputStream jsonStream = new java.io.ByteArrayInputStream(stateJson.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, stateJson.getBytes().length);
                reqEntity.setContentType("application/json");
                request.setEntity(reqEntity);

                httpResponse = TransferModule.getInstance(context, false).executeRequest(request, target);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    logger.info("Job execution results have been transferred successfully.");

                    // The follow-up service call runs only after a successful upload, never when
                    // the transfer failed.
                    Intent intent = new Intent(context, ServiceControlWrapper.class);
                    intent.putExtra("jobType", JobExecutionWorkType.PushRequest.getValue());
                    context.startService(intent);
                    return true;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Transfer of job execution results failed! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Transfer of job execution results failed! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred occurred while transferring job execution results. Exception follows...");
                logger.error(cpException.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(cpException));
            } catch (Exception e) {
                logger.error("An Exception occurred while transferring job execution results. Exception follows.");
                logger.error(e.getMessage());
                logger.error(HelperUtils.getStackTraceAsString(e));
                // Returns directly, so a general exception skips the warning log at the end; a
                // ClientProtocolException still reaches it.
                return false;
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", address));
        }
        logger.warn("Client was not able to transfer job execution results. Retry happens later!");
        return false;
    }

    /**
     * Downloads an APK with up to three attempts. downloadFileInternal returns null on success,
     * which returns at once. Each failed attempt is followed by a wait of attempt squared seconds:
     * attempt 1 waits 1000 ms, attempt 2 waits 4000 ms, attempt 3 waits 9000 ms. The error of the
     * third attempt is then returned, after about 14 s of total waiting.
     */
    public AndroidJobstepResult downloadFile(String package_) {
        int recalls = 0;
        AndroidJobstepResult result;
        do {
            logger.info(String.format(Locale.US, "Trying to download app '%s'. Attempt '%d'", package_, recalls + 1));
            result = this.downloadFileInternal(package_);

            // The wait also runs after the third failure, before the loop condition ends the loop,
            // so the caller waits those 9 s before receiving the error.
            if (result != null) {
                try {
                    // Calculate the time to wait: wait = attempt^2 * 1000ms
                    long backOffTime = (long) Math.pow(recalls + 1, 2) * 1000;

                    logger.debug("Sleeping ms: " + backOffTime);
                    Thread.sleep(backOffTime);
                } catch (InterruptedException e) {
                    //Ignore this exception!
                }
            }

            // A null result means the file was written, so success returns before recalls is
            // advanced.
            if (result == null) {
                return result;
            } else {
                recalls++;
            }
        } while (recalls < 3);

        // Here result is always the non-null error from the last of three attempts.
        return result;
    }

    /**
     * Saves package_ + ".apk" in the "telledex" folder of external storage. Returns null on
     * success and an AndroidJobstepResult describing the error otherwise.
     */
    @TargetApi(19)
    @Nullable
    private AndroidJobstepResult downloadFileInternal(String package_) {
        try {
            // Anything other than MEDIA_MOUNTED, including read-only media, is treated as unusable
            // external storage.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Every APK goes into this one folder, named after the package with an .apk
                // suffix, so a later download of the same package overwrites the earlier file.
                String target = Environment.getExternalStorageDirectory() + "/telledex/";

                logger.info("App-Download target dir: " + target);

                File file = new File(target);
                // mkdirs creates any missing parent folders as well. A false result when the
                // folder does not exist yet ends the attempt with TargetpathNotExistsOrNotCreated.
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        return new AndroidJobstepResult(ErrorCode.TargetpathNotExistsOrNotCreated, "");
                    }
                }

                File targetFile = new File(file, package_ + ".apk");
                // Canonical paths resolve "..", separators and links inside package_. For example,
                // a package_ of "../x" resolves to a file whose parent is the external storage
                // root, not the target folder, and the download is refused.
                File targetParent = targetFile.getCanonicalFile().getParentFile();
                if (targetParent == null || !targetParent.equals(file.getCanonicalFile())) {
                    logger.error(String.format(Locale.US, "App-Download target file for package '%s' is not located in the target dir.", package_));
                    return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, "");
                }
                // Opening the stream creates or truncates the target file before any request is
                // sent. The error returns below do not delete it, so a failed attempt can leave an
                // empty or partial file.
                try (FileOutputStream outStream = new java.io.FileOutputStream(targetFile)) {
                    // Create https schemed url
                    HttpHost targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");
                    // The package name is not part of the path; it travels as the JSON body, and
                    // addMDMHeader receives the same string.
                    HttpPost request = new HttpPost("/android-mdm/" + "store" + "/");
                    String address = targetHost.toURI() + request.getURI().toString();


                    if (URLUtil.isValidUrl(address)) {
                        logger.info(String.format(Locale.US, "Trying to start file download from server [%s] and communication scheme version [%d]", address, comScheme));
                        HttpResponse httpResponse = null;
                        try {
                            // Add header with parameters
                            String jsonApp = new GsonBuilder().create().toJson(package_);
                            // Header creation is inside this try, so a failure here is returned as
                            // AppInstallFileCannotBeDownloaded with the exception message.
                            request = (HttpPost) DataTransferHelper.addMDMHeader(request, jsonApp, context);

                            // Add body
                            InputStream jsonStream = new java.io.ByteArrayInputStream(jsonApp.getBytes("UTF-8"));
                            InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonApp.getBytes().length);
                            reqEntity.setContentType("application/json");
                            request.setEntity(reqEntity);

                            // Execute request and download apk
                            httpResponse = TransferModule.getInstance(context, false).executeRequest(request, targetHost);

                            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                                // The body is streamed straight into the open file in chunks
                                // instead of being held in memory as in getCert. No size or format
                                // check is made on the data.
                                try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                                    byte[] buffer = new byte[8196];
                                    int len = 0;
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        outStream.write(buffer, 0, len);
                                    }
                                }
                                logger.info("App(s) were successfully downloaded.");
                                // Null is the success signal that downloadFile checks for; every
                                // other return builds an error result.
                                return null;
                            } else if (httpResponse != null) {
                                logger.error(String.format(Locale.US, "Client was unable to download the apk! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                                return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, String.format(Locale.US, "The apk file cannot be downloaded: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                            } else {
                                logger.error("Agent was unable to download the apk. No response from management server.");
                                return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, "The apk file cannot be downloaded: Reason unknown");
                            }
                        } catch (ClientProtocolException cpException) {
                            logger.error("A ClientProtocolException occurred. Exception follows.");
                            logger.error(cpException.getMessage());
                            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                                logger.error(HelperUtils.getStackTraceAsString(cpException));
                            }
                            return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, cpException.getMessage());
                        } catch (Exception ex) {
                            logger.error("A general Exception occurred. Exception follows.");
                            logger.error(ex.getMessage());
                            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                                logger.error(HelperUtils.getStackTraceAsString(ex));
                            }
                            return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, ex.getMessage());
                        } finally {
                            DataTransferHelper.closeHttpResponse(httpResponse);
                        }
                    } else {
                        logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", address));
                        // An invalid URL also causes a retry in downloadFile, because any non-null
                        // result counts as a failed attempt.
                        return new AndroidJobstepResult(ErrorCode.MalformedDownloadUrl, "");
                    }
                }
            } else {
                logger.error("SD card is mounted. Therefore a application download is impossible.");
                return new AndroidJobstepResult(ErrorCode.UnableToAccessSDCard, "");
            }
        } catch (IOException ex) {
            logger.error("A IOException occurred. AndroidJobstepResult are correspondingly handled.");
            logger.error(ex.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(ex));
            }
            // Only MalformedURLException gets a specific error code with the attempted path as
            // detail; other IOExceptions fall through to the generic error at the end of the
            // method.
            if (ex instanceof MalformedURLException) {
                return new AndroidJobstepResult(ErrorCode.MalformedDownloadUrl, SERVER_URI + "/store/" + package_);
            }
        } catch (Exception e) {
            logger.error("A general Exception occurred. AndroidJobstepResult are correspondingly handled.");
            logger.error(e.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
            return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, e.getMessage());
        }
        // Reached only from the IOException handler when the exception is not a
        // MalformedURLException.
        return new AndroidJobstepResult(ErrorCode.AppInstallFileCannotBeDownloaded, "");
    }

    /**
     * Resets the shared SignatureSigner and TransferModule state. The server URI and port held by
     * this instance are not affected.
     */
    public void reset() {
        SignatureSigner.reset();
        TransferModule.reset();
    }

    /**
     * Fetches the kiosk job list through the generic message endpoint. It returns the decoded
     * result on HTTP 200, whatever its status, and null otherwise; the job count is computed only
     * for the log line.
     */
    public GenericRequestResult getKioskList() {
        // A request with null additional information; every generic request in this class passes
        // null as the custom class.
        String jsonGetKioskJobs = this.createGenericRequest(null, RequestType.GetKioskList, null);

        if (SERVER_URI == null) {
            logger.error("Kiosk: Client is not able to transfer kiosks job list because the server name was not set properly (empty).");
            return null;
        }
        logger.info("Kiosk: Beginning with download of kiosk job list.");
        HttpPut httpKioskJobListGet = null;
        String address = "";
        HttpHost target = null;
        try {
            target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
            httpKioskJobListGet = new HttpPut(GENERICENDPOINT + MESSAGE);
            address = target.toURI() + httpKioskJobListGet.getURI().toString();
            httpKioskJobListGet = (HttpPut) DataTransferHelper.addMDMHeader(httpKioskJobListGet, jsonGetKioskJobs, context);
        } catch (Exception creationException) {
            logger.error("Kiosk: An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return null;
        }

        if (URLUtil.isValidUrl(address)) {

            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonGetKioskJobs.getBytes("UTF-8"));
                InputStreamEntity entityRequest = new InputStreamEntity(jsonStream, jsonGetKioskJobs.getBytes().length);
                entityRequest.setContentType("application/json");
                httpKioskJobListGet.setEntity(entityRequest);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpKioskJobListGet, target);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {

                    String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    GenericRequestResult jobFromJson = this.unpackGenericQuery(response, false);
                    // A non-OK status is only logged here; the result is still returned, and no
                    // broadcast is sent because validation is off.
                    if (jobFromJson.isStatusOk()) {
                        int jobs = 0;
                        // The KioskList value is cast to a raw List only to count entries; if the
                        // key is missing the log shows 0 jobs.
                        if (jobFromJson.getData().containsKey("KioskList")) {
                            List test = (List) jobFromJson.getData().get("KioskList");
                            jobs = test.size();
                        }
                        logger.info(String.format(Locale.US, "Kiosk: Successfully received kiosk jobs. %d jobs are available.", jobs));
                    } else {
                        logger.info("Kiosk: Server did not provide jobs. Reply-Error");
                    }
                    return jobFromJson;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Kiosk: Retrieving kiosks job list failed, because of the following error: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Kiosk: Job list from kiosk could not be retrieved! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("Kiosk: A ClientProtocolException occurred while retrieving job list from kiosk. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("Kiosk: An Exception occurred while retrieving job list from kiosk. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Kiosk: Url %s not valid! Invalid Parameter?", address));
        }
        logger.error("Kiosk: Transferring kiosks job list not possible.");

        return null;
    }

    /**
     * Sends a GetState generic request with no additional data; all transport and decoding is left
     * to getGenericEndpointResult.
     */
    public GenericRequestResult getEndpointState() {
        String result = this.createGenericRequest(null, RequestType.GetState, null);
        return this.getGenericEndpointResult(result);
    }

    /**
     * Sends one generic PUT with the given JSON. It returns the decoded result on HTTP 200, even
     * when its status is not OK, and null on no response, a non-200 reply or any exception. It has
     * no server-name check and no URL validation, unlike the public methods.
     */
    private GenericRequestResult getGenericEndpointResult(String jsonStateRequest) {
        HttpPut httpStatusRequestPut = null;
        HttpResponse httpResponse = null;
        GenericRequestResult genericResult = null;

        try {
            HttpHost target;
            try {
                target = new HttpHost(SERVER_URI, SERVER_PORT, "https");
                // Here the HttpPut is built and passed through addMDMHeader in one step, so the
                // request that is sent is exactly the object that addMDMHeader returns.
                httpStatusRequestPut = DataTransferHelper.addMDMHeader(new HttpPut(GENERICENDPOINT + MESSAGE), jsonStateRequest, context);
            } catch (Exception creationException) {
                logger.error("getGenericEndpointResult: An exception occurred while creating http url.");
                // Rethrowing hands creation errors to the outer catch, so they share the exception
                // log and the null result.
                throw creationException;
            }

            InputStream jsonStream = new java.io.ByteArrayInputStream(jsonStateRequest.getBytes("UTF-8"));
            InputStreamEntity entityRequest = new InputStreamEntity(jsonStream, jsonStateRequest.getBytes().length);
            entityRequest.setContentType("application/json");
            httpStatusRequestPut.setEntity(entityRequest);

            httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpStatusRequestPut, target);

            // Both early returns still go through the finally block, so the response is closed in
            // every case.
            if (httpResponse == null) {
                logger.error("getGenericEndpointResult: No response from management server.");
                return null;
            }
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                logger.error(String.format(Locale.US, "getGenericEndpointResult: Retrieving response failed, because of the following error: response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                return null;
            }
            String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // Decodes without validateResult, so error statuses never trigger the user broadcast
            // from this path.
            genericResult = this.unpackQueryWithoutContentValidation(response);
            // A non-OK status is logged but kept: genericResult is still returned to the caller.
            if (!genericResult.isStatusOk()) {
                logger.error("getGenericEndpointResult: Reply-Error");
            }
        } catch (Exception ex) {
            logger.error("getGenericEndpointResult: An Exception occurred while retrieving response. Exception follows...");
            logger.error(ex.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(ex));
            }
        } finally {
            DataTransferHelper.closeHttpResponse(httpResponse);
        }
        // Null when an exception occurred before decoding finished; otherwise the decoded result.
        return genericResult;
    }


    /**
     * Reports a small inventory through a ReportState generic request: agent version, safe
     * version, rooted flag with detection variant, and the default time zone id. It returns true
     * only on HTTP 200.
     */
    public boolean transferMiniInventory() {

        HashMap<String, Object> addInfo = new HashMap<>();
        // All values are collected, and root detection is run, before the server-name check below,
        // so that work is done even when the method returns false.
        addInfo.put(RequestKey.BMAVersion.getValue(), HelperUtils.getVersionString(context));


        //add extended samsung inventory values
        addInfo.put(RequestKey.SamsungSafeVersion.getValue(), SamsungSafeUtils.getSamsungSafeVersion(context));

        //add root detection info
        RootDetection.RootDetectionVariant rootDetection = RootDetection.checkIfDeviceIsRooted(context);

        // Two entries describe one detection: a boolean derived from the variant, and the
        // variant's string form for detail.
        addInfo.put(RequestKey.Rooted.getValue(), RootDetection.stateIsRootState(rootDetection));
        addInfo.put(RequestKey.RootDetectionVariant.getValue(), rootDetection.toString());

        //add time zone id
        addInfo.put(RequestKey.TimeZoneId.getValue(), TimeZone.getDefault().getID());

        // The map is embedded as the request's additional information; its keys come from
        // RequestKey values.
        String jsonGenericPut = this.createGenericRequest(null, RequestType.ReportState, addInfo);

        if (SERVER_URI == null) {
            logger.error("Client is not able to transfer rooting state because the server name was not set properly (empty).");
            return false;
        }

        // The safe version is saved to preferences before the request is sent, so it is stored
        // even when the transfer then fails.
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetSamsungSafeVersion, SamsungSafeUtils.getSamsungSafeVersion(context));

        HttpPut httpPut = null;
        String target = "";
        HttpHost targetHost = null;
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            httpPut = new HttpPut(GENERICENDPOINT + MESSAGE);

            target = targetHost.toURI() + httpPut.getURI().toString();

            httpPut = (HttpPut) DataTransferHelper.addMDMHeader(httpPut, jsonGenericPut, context);

        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return false;
        }

        if (URLUtil.isValidUrl(target)) {
            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonGenericPut.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonGenericPut.getBytes().length);
                reqEntity.setContentType("application/json");
                httpPut.setEntity(reqEntity);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpPut, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    return true;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Rooting state transfer not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Server could not be informed about rooting state! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while transferring rooting state for device. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("An Exception occurred while informing the server about device rooting state change. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Rooting state transfer not possible!");
        return false;
    }

    /**
     * Asks for the compliance state through a GetComplianceState generic request. On HTTP 200 it
     * records server contact and returns the decoded result without validation; all other outcomes
     * return null.
     */
    public GenericRequestResult queryComplianceStatus() {
        String jsonGenericPut = this.createGenericRequest(null, RequestType.GetComplianceState, null);

        if (SERVER_URI == null) {
            logger.error("Client is not able to transfer compliance-status request because the server name was not set properly (empty).");
            return null;
        }

        HttpPut httpStatusRequestPut = null;
        String target = "";
        HttpHost targetHost = null;
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            httpStatusRequestPut = new HttpPut(GENERICENDPOINT + MESSAGE);

            target = targetHost.toURI() + httpStatusRequestPut.getURI().toString();

            httpStatusRequestPut = (HttpPut) DataTransferHelper.addMDMHeader(httpStatusRequestPut, jsonGenericPut, context);


        } catch (Exception creationException) {
            logger.error("An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return null;
        }

        if (URLUtil.isValidUrl(target)) {
            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonGenericPut.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonGenericPut.getBytes().length);
                reqEntity.setContentType("application/json");
                httpStatusRequestPut.setEntity(reqEntity);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpStatusRequestPut, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    // The timestamp is written before the body is read, so a later decoding
                    // failure still leaves contact recorded.
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetLastServerContact, System.currentTimeMillis());
                    logger.info("Requesting the compliance-status was successful");
                    String responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    // Passing false means a non-success compliance reply comes back to the caller
                    // without any broadcast.
                    return this.unpackGenericQuery(responseString, false);
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Compliance-status request transfer not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Compliance-status request could not be sent! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("A ClientProtocolException occurred while transferring status request for device. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("An Exception occurred while sending status request. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Transferring the compliance-status request not possible!");
        return null;
    }

    /**
     * Fetches one app icon by bundle identifier through a GetAppIcon generic request. It returns
     * the bytes stored under the AppIcon key when the reply status is Success, and null otherwise.
     */
    public byte[] getAppIcon(String bundleIdentifier) {
        HashMap<String, Object> addInfo = new HashMap<>();
        // The identifier is the only additional information sent; the reply is matched to it only
        // by being the response to this request.
        addInfo.put(RequestKey.BundleIdentifier.getValue(), bundleIdentifier);
        String jsonRequestAppIcon = this.createGenericRequest(null, RequestType.GetAppIcon, addInfo);

        if (SERVER_URI == null) {
            logger.error("Kiosk: Client is not able to retrieve app-icon because the server name was not set properly (empty).");
            return null;
        }

        HttpPut httpAppIconRequestPut = null;
        String target = "";
        HttpHost targetHost = null;
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            httpAppIconRequestPut = new HttpPut(GENERICENDPOINT + MESSAGE);

            target = targetHost.toURI() + httpAppIconRequestPut.getURI().toString();

            httpAppIconRequestPut = (HttpPut) DataTransferHelper.addMDMHeader(httpAppIconRequestPut, jsonRequestAppIcon, context);
        } catch (Exception creationException) {
            logger.error("Kiosk: An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return null;
        }

        if (URLUtil.isValidUrl(target)) {
            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonRequestAppIcon.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonRequestAppIcon.getBytes().length);
                reqEntity.setContentType("application/json");
                httpAppIconRequestPut.setEntity(reqEntity);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpAppIconRequestPut, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    String responseString = EntityUtils.toString(httpResponse.getEntity());
                    GenericRequestResult iconData = this.unpackGenericQuery(responseString, false);
                    if (iconData.getStatus() == RequestStatus.Success) {
                        // The cast depends on GenericRequestResultAdapter putting a byte array
                        // under AppIcon. Any other type throws ClassCastException, which the
                        // general catch turns into a null return.
                        return (byte[]) iconData.getData().get("AppIcon");
                    } else {
                        logger.info(String.format(Locale.US, "Kiosk: Icon with bundle identifier %s could not be downloaded", bundleIdentifier));
                        return null;
                    }

                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Kiosk: App icon request not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Kiosk: App icons (kiosk usage) could not be downloaded! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("Kiosk: A ClientProtocolException occurred while trying to download app icons. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("Kiosk: An Exception occurred while trying to download app icons. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Kiosk: Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Kiosk: App icon download not possible!");
        return null;
    }

    /**
     * Asks the server to run the kiosk job with the given definition id. It returns true only when
     * the reply is HTTP 200 and the decoded status is Success.
     */
    public boolean requestJobFromKiosk(String jobDefinitionId) {
        HashMap<String, Object> addInfo = new HashMap<>();
        addInfo.put(RequestKey.JobDefinitionId.getValue(), jobDefinitionId);
        String jsonStartKioskJobPut = this.createGenericRequest(null, RequestType.RunJob, addInfo);

        if (SERVER_URI == null) {
            logger.error("Kiosk: Client is not able to request job from kiosk because the server name was not set properly (empty).");
            return false;
        }

        // Build generic put
        logger.info(String.format(Locale.US, "Kiosk: Requesting job with id: %s", jobDefinitionId));
        HttpPut httpStartKioskJobRequestPut = null;
        String target = "";
        HttpHost targetHost = null;

        // Create https schemed url
        try {
            targetHost = new HttpHost(SERVER_URI, SERVER_PORT, "https");

            httpStartKioskJobRequestPut = new HttpPut(GENERICENDPOINT + MESSAGE);

            target = targetHost.toURI() + httpStartKioskJobRequestPut.getURI().toString();

            httpStartKioskJobRequestPut = (HttpPut) DataTransferHelper.addMDMHeader(httpStartKioskJobRequestPut, jsonStartKioskJobPut, context);

        } catch (Exception creationException) {
            logger.error("Kiosk: An exception occurred while creating http url.");
            logger.error(creationException.getMessage());
            if (HelperUtils.isExtendedLoggingEnabled(context)) {
                logger.error(HelperUtils.getStackTraceAsString(creationException));
            }
            return false;
        }

        if (URLUtil.isValidUrl(target)) {
            HttpResponse httpResponse = null;
            try {
                InputStream jsonStream = new java.io.ByteArrayInputStream(jsonStartKioskJobPut.getBytes("UTF-8"));
                InputStreamEntity reqEntity = new InputStreamEntity(jsonStream, jsonStartKioskJobPut.getBytes().length);
                reqEntity.setContentType("application/json");
                httpStartKioskJobRequestPut.setEntity(reqEntity);

                httpResponse = TransferModule.getInstance(context, false).executeRequestWithoutCheck(httpStartKioskJobRequestPut, targetHost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetLastServerContact, System.currentTimeMillis());
                    String responseString = EntityUtils.toString(httpResponse.getEntity());
                    logger.info(String.format(Locale.US, "Kiosk: Job with id: %s was successfully requested", jobDefinitionId));

                    // This is the only call that passes true, so a failed start triggers
                    // validateResult and its user-facing broadcast.
                    GenericRequestResult jobStartResponse = this.unpackGenericQuery(responseString, true);
                    // The last-contact time and the success log above are already recorded even
                    // when this status check then returns false.
                    return jobStartResponse.getStatus() == RequestStatus.Success;
                } else if (httpResponse != null) {
                    logger.error(String.format(Locale.US, "Kiosk: Status request transfer not possible! An error occurred: Response code [%d %s]", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                } else {
                    logger.error("Kiosk: Job request could not be sent! No response from management server.");
                }
            } catch (ClientProtocolException cpException) {
                logger.error("Kiosk: A ClientProtocolException occurred while requesting job. Exception follows...");
                logger.error(cpException.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(cpException));
                }
            } catch (Exception ex) {
                logger.error("Kiosk: An Exception occurred while requesting job. Exception follows...");
                logger.error(ex.getMessage());
                if (HelperUtils.isExtendedLoggingEnabled(context)) {
                    logger.error(HelperUtils.getStackTraceAsString(ex));
                }
            } finally {
                DataTransferHelper.closeHttpResponse(httpResponse);
            }
        } else {
            logger.error(String.format(Locale.US, "Kiosk: Url %s not valid! Invalid Parameter?", target));
        }
        logger.error("Kiosk: Transferring job request not possible!");
        return false;
    }

    /**
     * Decodes a generic reply with GenericRequestResultAdapter, which receives the context; Gson
     * returns null for an empty response string.
     */
    private GenericRequestResult unpackQueryWithoutContentValidation(String response) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.registerTypeAdapter(GenericRequestResult.class, new GenericRequestResultAdapter(context)).enableComplexMapKeySerialization().create();

        GenericRequestResult returnResult = gson.fromJson(response, GenericRequestResult.class);
        return returnResult;
    }

    /**
     * The flag only decides whether validateResult runs; the decoded result is returned either
     * way.
     */
    private GenericRequestResult unpackGenericQuery(String response, boolean alwaysReturnObject) {
        GenericRequestResult returnResult = unpackQueryWithoutContentValidation(response);
        if (alwaysReturnObject) {
            validateResult(returnResult);
        }
        return returnResult;
    }

    /**
     * For any status other than Success, sends a broadcast carrying a message under the baraMSG
     * extra. The text is the old-server-version or agent-update-required string when the data
     * holds that key, checked in that order. Otherwise no text is chosen, but the broadcast is
     * still sent.
     */
    private void validateResult(GenericRequestResult returnResult) {
        //check for errors and display the appropriate message
        if (returnResult.getStatus() != RequestStatus.Success) {
            String errorMessage = "";
            // Only the presence of these keys is checked; their values are ignored.
            if (returnResult.getData().containsKey("OldServerVersion")) {
                errorMessage = context.getResources().getString(R.string.oldserverversion);
            } else if (returnResult.getData().containsKey("AgentUpdateRequired")) {
                errorMessage = context.getResources().getString(R.string.agentupdaterequired);
            }

            // Sent on every call with a non-Success status, so repeated failures produce repeated
            // broadcasts.
            Intent intent = new Intent("com.telledex.android.mdm.visualizetext");
            intent.putExtra("baraMSG", errorMessage);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Serializes one GenericRequest to JSON with a plain Gson; the resulting string is used both
     * as the request body and as the input to addMDMHeader by its callers.
     */
    private String createGenericRequest(String customClass, RequestType requestType, Map<String, Object> additionalInformation) {
        // The request is stamped with the current time when it is built, which is before the
        // server-name check in the calling methods.
        GenericRequest request = new GenericRequest(customClass, requestType, 1, new Date(), additionalInformation);

        // serialize json
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        return gson.toJson(request);
    }

}
