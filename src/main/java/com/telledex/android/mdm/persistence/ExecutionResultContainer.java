/*
 * Holds one job-step result together with its serialized bytes and the ExecutionResult rebuilt
 * from those bytes. One constructor takes the bytes directly. The other first turns a Serializable
 * into bytes with Java object serialization. Both then deserialize through the same private
 * helper, so PostResult always comes from SerializationResult. Either constructor can override the
 * caller's success flag for an AndroidJobstepResult whose step code is AppAlreadyInstalled or
 * AppNotInstalled. Serialization and deserialization failures are logged and leave the bytes or
 * the result null instead of throwing.
 */
package com.telledex.android.mdm.persistence;

import android.annotation.TargetApi;
import android.os.Build;

import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.ExecutionResult;
import com.telledex.android.mdm.util.HelperUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is designed for persistent storage within the database
 */
public class ExecutionResultContainer  {

    private static Logger logger = LoggerFactory.getLogger(ExecutionResultContainer.class);

    //region attris

    private int DbId;

    private boolean IsSucceeded;

    private String JobInstanceId;

    private String Uid;

    private String JobStepInstanceId;

    private String Content;

    private byte[] SerializationResult;

    private ExecutionResult PostResult;

    //endregion

    //region ctors

    public ExecutionResultContainer(int id, String jobInstanceId, String uid, int isSucceeded, String jobStepInstanceId, byte[] serialized){
        // Any nonzero integer counts as success here; for example 1 and 2 both give true.
        IsSucceeded = (isSucceeded != 0);
        JobStepInstanceId = jobStepInstanceId;
        SerializationResult = serialized;
        PostResult = (ExecutionResult) deserialize(serialized);
        // Steps whose result code is AppAlreadyInstalled or AppNotInstalled are forced to
        // succeeded whatever flag was passed in. The null check keeps equals from being called on
        // a missing code, and instanceof also rules out a null PostResult.
        if ((PostResult instanceof AndroidJobstepResult) &&
                ((AndroidJobstepResult)PostResult).getResultCodeForStep() != null &&
                (((AndroidJobstepResult)PostResult).getResultCodeForStep().equals(ErrorCode.AppAlreadyInstalled) ||
                        ((AndroidJobstepResult)PostResult).getResultCodeForStep().equals(ErrorCode.AppNotInstalled))) {
            IsSucceeded = true;
        }
        DbId = id;
        JobInstanceId = jobInstanceId;
        Uid = uid;
    }

    /**
     * Serializes the given object and then reads it back, so PostResult is a new deserialized
     * copy, not the instance the caller passed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ExecutionResultContainer(int id, String jobInstanceId, String uid, int isSucceeded, String jobStepInstanceId, Serializable object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            // A null object leaves SerializationResult null, which deserialize turns into a null
            // PostResult.
            if(object != null){
                out.writeObject(object);
                SerializationResult = bos.toByteArray();
            }
        } catch (IOException e) {
            logger.error("An IOException occurred. Exception follows.");
            logger.error(HelperUtils.getStackTraceAsString(e));
        } catch (Exception e) {
            logger.error("A general Exception occurred. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));
        }

        PostResult = (ExecutionResult) deserialize(SerializationResult);
        // Here only exactly 1 counts as success, whereas the byte-array constructor accepts any
        // nonzero value; an isSucceeded of 2 is true there and false here.
        IsSucceeded = (isSucceeded == 1);
        if (PostResult instanceof AndroidJobstepResult) {
            AndroidJobstepResult res = (AndroidJobstepResult) PostResult;
            // Unlike the byte-array constructor, the override applies only when the result carries
            // no software inventory. A step with AppAlreadyInstalled that also reports an
            // inventory keeps the caller's flag.
            if (res.getAndroidSoftwareInventory() == null && res.getResultCodeForStep() != null &&
                (res.getResultCodeForStep().equals(ErrorCode.AppAlreadyInstalled) ||
                        res.getResultCodeForStep().equals(ErrorCode.AppNotInstalled))) {
                IsSucceeded = true;
            }
        }

        JobStepInstanceId = jobStepInstanceId;
        DbId = id;
        JobInstanceId = jobInstanceId;
        Uid = uid;
    }

    //endregion

    //region serialize/deserialize

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object deserialize(byte[] buffer) {
        // Returns null for null input or for any read failure, after logging the cause, so callers
        // get a null result rather than an exception.
        if(buffer == null)
            return null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(buffer)){
            try (ObjectInputStream ois = new ObjectInputStream(bis)) {
                Object obj = ois.readObject();
                return obj;
            } catch (IOException e) {
                logger.error("An IOException occurred. Exception follows.");
                logger.error(HelperUtils.getStackTraceAsString(e));
            } catch (ClassNotFoundException e) {
                logger.error("An ClassNotFoundException occurred. Exception follows.");
                logger.error(HelperUtils.getStackTraceAsString(e));
            }
        } catch (Exception e) {
            logger.error("A general Exception occurred. Exception follows...");
            logger.error(HelperUtils.getStackTraceAsString(e));
        }
        return null;
    }

    //endregion

    //region getter / setter

    public String getJobInstanceId() {
        return JobInstanceId;
    }

    public String getUid() {
        return Uid;
    }

    public int getDbId() {
        return DbId;
    }

    public boolean isIsSucceeded() {
        return IsSucceeded;
    }

    public String getJobStepInstanceId() {
        return JobStepInstanceId;
    }

    public String getContent() {
        return Content;
    }

    public byte[] getSerializationResult() {
        return SerializationResult;
    }

    /**
     * Returns the deserialized result, which is null when the bytes were absent or could not be
     * read.
     */
    public ExecutionResult getAndroidResult(){
        return PostResult;
    }

    //endregion
}
