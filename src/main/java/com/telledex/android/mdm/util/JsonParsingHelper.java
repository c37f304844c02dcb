/*
 * Reads single fields from a Gson JsonObject and returns "", false or 0 when the field is missing
 * or JSON null.
 */
package com.telledex.android.mdm.util;

import com.google.gson.JsonObject;

public class JsonParsingHelper {

    //parse Data in json object without error e.g. if field is not accessible
    public static String nullSaveParsingString(JsonObject jObject, String fieldName) {
        String result = "";
        // Only absence and JSON null fall back to the default; a value of the wrong kind, such as
        // a nested object, still makes getAsString throw.
        if (jObject.has(fieldName) && !jObject.get(fieldName).isJsonNull()) {
            result = jObject.get(fieldName).getAsString();
        }
        return result;
    }


    public static boolean nullSaveParsingBoolean(JsonObject jObject, String fieldName) {
        boolean result = false;
        if (jObject.has(fieldName) && !jObject.get(fieldName).isJsonNull()) {
            result = jObject.get(fieldName).getAsBoolean();
        }
        return result;
    }


    public static int nullSaveParsingInteger(JsonObject jObject, String fieldName) {
        int result = 0;
        if (jObject.has(fieldName) && !jObject.get(fieldName).isJsonNull()) {
            // A JSON string "12" converts to 12, while "abc" throws NumberFormatException.
            result = jObject.get(fieldName).getAsInt();
        }
        return result;
    }

}
