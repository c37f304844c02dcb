/*
 * Reads the AppIcon string inside the response's Data object and returns it decoded from Base64 as
 * raw bytes.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.util.Base64;

import com.telledex.android.mdm.util.JsonParsingHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Extracts the Base64 encoded app icon from the Data object of a response.
 */
public class JobIconAdapter implements JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // A null element yields null; a non-object element fails the cast below with
        // ClassCastException.
        if(json==null) return null;
        JsonObject eventJson = (JsonObject) json;

        // A Data member that is not an object makes getAsJsonObject throw ClassCastException.
        JsonObject jdata = eventJson.getAsJsonObject("Data");

        return Base64.decode(JsonParsingHelper.nullSaveParsingString(jdata,"AppIcon"), Base64.DEFAULT);
    }
}
