package com.telledex.android.mdm.rest.DataTransferObjects;

/**
 * Server answer to a SCEP certificate request. On success it carries the PKCS12 identity as Base64
 * with its password; otherwise the error fields describe the failure.
 */
public class SCEPRequestResponse {

    public enum SCEPRequestStatus {
        SUCCESS,
        PENDING,
        FAILED
    }

    private SCEPRequestStatus status;
    private String certificateBase64;
    private String certificatePasswd;
    private String errorMessage;
    private int errorCode;

    public SCEPRequestStatus getStatus() {
        return status;
    }

    public String getCertificateBase64() {
        return certificateBase64;
    }

    public String getCertificatePasswd() {
        return certificatePasswd;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
