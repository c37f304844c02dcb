package com.telledex.android.mdm.rest.gsonadapter;

import android.util.Base64;

import com.telledex.android.mdm.util.JsonParsingHelper;
import com.telledex.gson.JsonDeserializationContext;
import com.telledex.gson.JsonDeserializer;
import com.telledex.gson.JsonElement;
import com.telledex.gson.JsonObject;
import com.telledex.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Extracts the Base64 encoded app icon from the Data object of a response.
 */
public class JobIconAdapter implements JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        if(json==null) return null;
        JsonObject eventJson = (JsonObject) json;

        JsonObject jdata = eventJson.getAsJsonObject("Data");

        return Base64.decode(JsonParsingHelper.nullSaveParsingString(jdata,"AppIcon"), Base64.DEFAULT);
    }
}
