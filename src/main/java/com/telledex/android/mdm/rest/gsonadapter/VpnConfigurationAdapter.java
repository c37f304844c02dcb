/*
 * Reads only the vpnSettings object of a VPN configuration into GenericVpnSettings with a plain
 * Gson; every other member is ignored.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnSettings;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnConfigurationAdapter implements JsonDeserializer<GenericVpnConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(VpnConfigurationAdapter.class);

    @Override
    public GenericVpnConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GenericVpnConfiguration configuration = new GenericVpnConfiguration();

        // The cast is outside the try, so a non-object element throws ClassCastException to the
        // caller.
        JsonObject eventJson = (JsonObject) json;
        JsonObject vpnSettings;

        try {
            // A missing vpnSettings gives null, and Gson then returns null settings. A non-object
            // value throws into the catch, which logs the error and leaves the settings unset.
            vpnSettings = eventJson.getAsJsonObject("vpnSettings");
            configuration.setGenericVpnSettings(new Gson().fromJson(vpnSettings,GenericVpnSettings.class));
        } catch (Exception e) {
            logger.error("Error trying parse json vpn configuration");
        }

        return configuration;
    }
}
