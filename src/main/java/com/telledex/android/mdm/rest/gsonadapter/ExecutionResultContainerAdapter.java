/*
 * Serializes an ExecutionResultContainer into a JSON object with four identifier and status fields
 * plus a PostResult. A Gson is built with the hardware inventory, software inventory and job step
 * result adapters registered, and it serializes whichever of those three types the container's
 * result is.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

import com.telledex.android.mdm.persistence.ExecutionResultContainer;
import com.telledex.android.mdm.results.AndroidHardwareInventory;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.AndroidSoftwareInventory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ExecutionResultContainerAdapter implements
        JsonSerializer<ExecutionResultContainer> {

    private final Context context;

    public ExecutionResultContainerAdapter(Context cxt)
    {
        this.context=cxt;
    }

    @Override
    public JsonElement serialize(final ExecutionResultContainer src,
                                 final Type typeOfSrc, final JsonSerializationContext context)
            throws JsonParseException {

        // All three result adapters are registered on the same builder, so the Gson made from it
        // handles any of the three result types.
        GsonBuilder bsonbuilder = new GsonBuilder();
        bsonbuilder
                .registerTypeAdapter(AndroidHardwareInventory.class,
                        new AndroidHardwareInventoryAdapter(this.context))
                .enableComplexMapKeySerialization().create();
        bsonbuilder
                .registerTypeAdapter(AndroidSoftwareInventory.class,
                        new AndroidSoftwareInventoryAdapter(this.context))
                .enableComplexMapKeySerialization().create();
        bsonbuilder
                .registerTypeAdapter(AndroidJobstepResult.class,
                        new JobstepResultAdapter(this.context))
                .enableComplexMapKeySerialization().create();

        Gson gson = bsonbuilder.create();

        JsonObject jsonObject = new JsonObject();
        // These four properties are written whatever the result type is.
        jsonObject.addProperty("JobInstanceId", src.getJobInstanceId());
        jsonObject.addProperty("Uid", src.getUid());
        jsonObject.addProperty("IsSucceeded", src.isIsSucceeded());
        jsonObject.addProperty("JobStepInstanceId", src.getJobStepInstanceId());

        // The result is cast to its concrete type so Gson picks the matching registered adapter; a
        // result of any other type, or null, leaves PostResult out.
        if(src.getAndroidResult() instanceof AndroidHardwareInventory){
            jsonObject.add("PostResult", gson.toJsonTree((AndroidHardwareInventory)src.getAndroidResult()));
        }else if(src.getAndroidResult() instanceof  AndroidSoftwareInventory){
            jsonObject.add("PostResult", gson.toJsonTree((AndroidSoftwareInventory)src.getAndroidResult()));
        }else if(src.getAndroidResult() instanceof AndroidJobstepResult){
            jsonObject.add("PostResult",gson.toJsonTree((AndroidJobstepResult)src.getAndroidResult()));
        }

        return jsonObject;
    }
}
