/*
 * Serializes an AndroidSoftwareInventory into a JSON object that holds its __type and three lists.
 * The lists of installed packages, installed apps and available accounts are each mapped with a
 * plain Gson under PascalCase keys.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

import com.telledex.android.mdm.results.AndroidSoftwareInventory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AndroidSoftwareInventoryAdapter implements
        JsonSerializer<AndroidSoftwareInventory> {

    private final Context context;

    public AndroidSoftwareInventoryAdapter(Context cxt)
    {
        this.context=cxt;
    }

    @Override
    public JsonElement serialize(final AndroidSoftwareInventory src,
                                 final Type typeOfSrc, final JsonSerializationContext context) throws JsonParseException {
        // Without registered adapters, the list elements keep the field names of their Java
        // classes.
        Gson gson = new Gson();

        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("__type", src.__type);

        jsonObject.add("InstalledPackages", gson.toJsonTree(src.installedPackages));
        jsonObject.add("InstalledApps", gson.toJsonTree(src.installedApps));
        jsonObject.add("AvailableAccounts", gson.toJsonTree(src.availableAccounts));

        return jsonObject;
    }
}
