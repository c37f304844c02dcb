package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

import com.telledex.android.mdm.persistence.ExecutionResultContainer;
import com.telledex.android.mdm.results.AndroidHardwareInventory;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.AndroidSoftwareInventory;
import com.telledex.gson.Gson;
import com.telledex.gson.GsonBuilder;
import com.telledex.gson.JsonElement;
import com.telledex.gson.JsonObject;
import com.telledex.gson.JsonParseException;
import com.telledex.gson.JsonSerializationContext;
import com.telledex.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the header fields of an execution result. The inventory or jobstep result goes under
 * "PostResult", serialized by its own adapter.
 */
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

        // All three adapters are registered on one builder. Only the Gson from the final create()
        // below is used, so every registration must come before that call.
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
        jsonObject.addProperty("JobInstanceId", src.getJobInstanceId());
        jsonObject.addProperty("Uid", src.getUid());
        jsonObject.addProperty("IsSucceeded", src.isIsSucceeded());
        jsonObject.addProperty("JobStepInstanceId", src.getJobStepInstanceId());

        // A result of any other class, or null, leaves the "PostResult" key out entirely.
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
