/*
 * Carries the outcome of one jobstep: a success flag, an error code with optional detail text, a
 * SCEP error code and an optional software inventory. The success flag is independent of the error
 * code. Constructors that take an error code therefore still leave success false until setSuccess
 * is called, and ProtoJobResultProcessor checks only isSuccess.
 */
package com.telledex.android.mdm.results;

import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;

import java.io.Serializable;

/**
 * JobstepResult class. Can consist of SoftwareInventory or just error/success
 */
public class AndroidJobstepResult extends ExecutionResult implements Serializable {


    private ErrorCode errorCodeForStep;
    private String detailedError;

    /**
     * -1 is the value used when no SCEP code is given, both as the field default and by the
     * two-argument constructor.
     */
    private int scepErrorCode = -1;

    private boolean success;

    private AndroidSoftwareInventory androidSoftwareInventory; // if Jobstep was installed Software




    /**
     * Leaves error code, detail text and inventory null, success false and the SCEP code at -1.
     */
    public AndroidJobstepResult() {}

    public AndroidJobstepResult(ErrorCode errorCode, String detailedError, int scepErrorCode) {
        this.detailedError = detailedError;
        this.errorCodeForStep = errorCode;
        this.scepErrorCode = scepErrorCode;
    }

    public AndroidJobstepResult(ErrorCode errorCode, String detailedError) {
        this(errorCode, detailedError, -1);
    }

    /**
     * The type tag comes from a getter rather than a field, unlike the inventory classes, and is
     * the same for every instance.
     */
    public String get__type() {
        return "AndroidJobstepResult:#Telledex.Bms.Endpoint.Android";
    }

    public AndroidSoftwareInventory getAndroidSoftwareInventory() {
        return androidSoftwareInventory;
    }

    public void setAndroidSoftwareInventory(AndroidSoftwareInventory androidSoftwareInventory) {
        this.androidSoftwareInventory = androidSoftwareInventory;
    }

    /**
     * Returns the value stored by setErrorCodeForStep or the constructors, under a ResultCode
     * name.
     */
    public ErrorCode getResultCodeForStep() {
        return this.errorCodeForStep;
    }

    public String getDetailedError() {
        return detailedError;
    }

    public void setErrorCodeForStep(ErrorCode errorCodeForStep) {
        this.errorCodeForStep = errorCodeForStep;
    }

    public void setDetailedError(String detailedError) {
        this.detailedError = detailedError;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getScepErrorCode() {
        return scepErrorCode;
    }

    public void setScepErrorCode(int scepErrorCode) {
        this.scepErrorCode = scepErrorCode;
    }

}
