/*
 * Writes an AndroidJobstepResult as a JSON object holding its type tag, step result code, detailed
 * error and SCEP error code. The software inventory is added only when one is present, and it is
 * serialized through AndroidSoftwareInventoryAdapter with the stored Context.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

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

/**
 * Custom Serializer to create the Json to return for androidJobstepResults.
 */
public class JobstepResultAdapter implements JsonSerializer<AndroidJobstepResult> {

    private final Context context;

    /**
     * The constructor.
     *
     * @param _context the application's Context
     */
    public JobstepResultAdapter(Context _context) {
        this.context = _context;
    }

    @Override
    public JsonElement serialize(AndroidJobstepResult result, Type type, JsonSerializationContext jsonSerializationContext) throws JsonParseException {
        JsonObject json = new JsonObject();



        json.addProperty("__type", result.get__type());
        // The numeric code of the step result is written, not the object itself; a null result
        // code makes this throw NullPointerException.
        json.addProperty("ErrorCodeForStep", result.getResultCodeForStep().getCode());
        // addProperty writes a null value as JSON null, so these four keys are always present.
        json.addProperty("DetailedError", result.getDetailedError());
        json.addProperty("ScepErrorCode", result.getScepErrorCode());

        // With no inventory, the AndroidSoftwareInventory key is left out entirely rather than
        // written as null.
        if (result.getAndroidSoftwareInventory() != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.registerTypeAdapter(AndroidSoftwareInventory.class, new AndroidSoftwareInventoryAdapter(this.context))
                    .enableComplexMapKeySerialization()
                    .create();
            JsonElement jsonElement = gson.toJsonTree(result.getAndroidSoftwareInventory());
            json.add("AndroidSoftwareInventory", jsonElement);
        }


        return json;
    }

}
