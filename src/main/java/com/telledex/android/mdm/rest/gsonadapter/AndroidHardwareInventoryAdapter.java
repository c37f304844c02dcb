/*
 * Serializes an AndroidHardwareInventory into a JSON object with PascalCase keys, copying scalar
 * fields one by one and mapping nested lists through a plain Gson. External and removable storage
 * are written only when their totals are positive. The three string maps are turned into arrays of
 * Key/Value objects by createDictionaryForDotNet.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

import com.telledex.android.mdm.results.AndroidHardwareInventory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;

public class AndroidHardwareInventoryAdapter implements
        JsonSerializer<AndroidHardwareInventory> {


    private final Context context;

    public AndroidHardwareInventoryAdapter(Context cxt)
    {
        this.context=cxt;
    }


    @Override
    public JsonElement serialize(final AndroidHardwareInventory src,
                                 final Type typeOfSrc, final JsonSerializationContext context) throws JsonParseException {
        Gson gson = new Gson();

        final JsonObject jsonObject = new JsonObject();

        // __type is copied from the source object as the first property, the same discriminator
        // key the deserializers in this package read.
        jsonObject.addProperty("__type", src.__type);

        jsonObject.addProperty("ProcessorCount", src.processorCount);
        jsonObject.addProperty("MinProcessorFrequency",
                src.minProcessorFrequency);
        jsonObject.addProperty("MaxProcessorFrequency",
                src.maxProcessorFrequency);

        // The deprecated RAM fields are still sent under RamTotal and MemAvailable, next to the
        // newer TotalDeviceRAM and AvailableDeviceRAM keys.
        jsonObject.addProperty("RamTotal", src.ramTotalDeprecated);
        jsonObject.addProperty("MemAvailable", src.memAvailableDeprecated);

        jsonObject.addProperty("TotalDeviceRAM", src.totalDeviceRAM);
        jsonObject.addProperty("AvailableDeviceRAM", src.availableDeviceRAM);

        jsonObject.addProperty("Imei", src.imei);

        jsonObject.addProperty("TimeZoneId", src.TimeZoneId);

        jsonObject.addProperty("InternStorageTotal", src.internStorageTotal);
        jsonObject.addProperty("InternStorageAvailable",
                src.internStorageAvailable);

        // With a total of 0 or less, both keys, including the Available one, are left out rather
        // than sent as zero.
        if (src.externStorageTotal > 0) {
            jsonObject.addProperty("ExternStorageTotal",
                    src.externStorageTotal);
            jsonObject.addProperty("ExternStorageAvailable",
                    src.externStorageAvailable);
        }

        if (src.removableExternStorageTotal > 0) {
            jsonObject.addProperty("RemovableExternStorageTotal",
                    src.removableExternStorageTotal);
            jsonObject.addProperty("RemovableExternStorageAvailable",
                    src.removableExternStorageAvailable);
        }

        jsonObject.addProperty("MacAddress", src.macAddress);
        jsonObject.addProperty("StaticIpAddress", src.staticIpAddress);
        jsonObject.addProperty("StaticNetworkMask", src.staticNetworkMask);
        jsonObject.addProperty("StaticDefaultGateWay",
                src.staticDefaultGateWay);
        jsonObject.addProperty("StaticFirstDns", src.staticFirstDns);
        jsonObject.addProperty("StaticSecondDns", src.staticSecondDns);
        jsonObject.addProperty("IpAddress", src.ipAddress);
        jsonObject.addProperty("NetworkMask", src.networkMask);
        jsonObject.addProperty("DefaultGateWay", src.defaultGateWay);
        jsonObject.addProperty("FirstDns", src.firstDns);
        jsonObject.addProperty("SecondDns", src.secondDns);

        jsonObject.addProperty("DeviceModel", src.deviceModel);
        jsonObject.addProperty("Manufacturer", src.manufacturer);
        jsonObject.addProperty("NetworkType", src.networkType);
        jsonObject.addProperty("NetworkProvider", src.networkProvider);
        jsonObject.addProperty("PhoneNumber", src.phoneNumber);

        jsonObject.addProperty("Resolution", src.resolution);

        // Nested collections go through a plain Gson, so their field names come from the Java
        // fields, not from this adapter's PascalCase naming.
        jsonObject.add("ProcessorInformation", gson.toJsonTree(src.processorInformation));
        jsonObject.add("AvailableFeatures", gson.toJsonTree(src.availableFeatures));
        jsonObject.add("Certificates", gson.toJsonTree(src.certificates));
        jsonObject.add("ConfiguredWifis", gson.toJsonTree(src.configuredWifis));
        jsonObject.add("configuredExchangeAccounts", gson.toJsonTree(src.configuredExchangeAccounts));
        jsonObject.add("configuredAPNProfileNames", gson.toJsonTree(src.configuredAPNProfileNames));
        jsonObject.add("Oscd", gson.toJsonTree(src.oscd));

        // These maps are sent as arrays of Key/Value objects rather than as JSON objects.
        jsonObject.add("Gsc", createDictionaryForDotNet(src.getGsc()));
        jsonObject.add("Grc", createDictionaryForDotNet(src.getGrc()));
        jsonObject.add("AppMgmtListEntries", createDictionaryForDotNet(src.getAppMgmtListEntries()));

        jsonObject.addProperty("AndroidApiLevel", src.androidApiLevel);
        jsonObject.addProperty("AndroidVersion", src.androidVersion);
        jsonObject.addProperty("AndroidKernelVersion", src.androidKernelVersion);
        jsonObject.addProperty("CurrentNetworkType", src.currentNetworkType);

        return jsonObject;
    }

    /**
     * Builds one {"Key":k,"Value":v} object per map entry; for example {"a":"1","b":null} becomes
     * [{"Key":"a","Value":"1"},{"Key":"b","Value":""}]. The order follows HashMap iteration, and
     * the map must not be null because keySet is called on it directly.
     */
    private JsonArray createDictionaryForDotNet(
            HashMap<String, String> currentHashMap) {
        JsonArray list = new JsonArray();
        for (String key : currentHashMap.keySet()) {

            JsonObject dictEntry = new JsonObject();
            dictEntry.add("Key", new JsonPrimitive(key));
            // A null value is written as an empty string, so every entry carries a string Value.
            dictEntry.add("Value", new JsonPrimitive((currentHashMap.get(key) != null) ? currentHashMap.get(key) : ""));
            list.add(dictEntry);
        }
        return list;
    }
}
