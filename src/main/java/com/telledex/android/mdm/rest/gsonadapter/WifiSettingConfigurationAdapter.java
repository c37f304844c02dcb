/*
 * Reads a Wi-Fi configuration. wifiSettings is mapped into GenericWifiSettings, and then each
 * specificConfigurations entry whose __type starts with the Android Wi-Fi type name is mapped by a
 * plain Gson and added to the list. Any failure is logged at warn level with its exception, and
 * the configuration is returned as filled so far.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidWifiSpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiSettings;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiSettingConfigurationAdapter implements JsonDeserializer<GenericWifiConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(WifiSettingConfigurationAdapter.class);

    @Override
    public GenericWifiConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GenericWifiConfiguration configuration = new GenericWifiConfiguration();

        try {
            JsonObject eventJson = json.getAsJsonObject();
            JsonObject wifiSettings = eventJson.getAsJsonObject("wifiSettings");
            // Both members may be missing: getAsJsonObject and getAsJsonArray return null, which
            // gives null settings and adds no entries.
            JsonArray specificConfigurationsJsonArray = eventJson.getAsJsonArray("specificConfigurations");

            // Settings are mapped before the list, so a settings failure means no entries are read
            // at all.
            configuration.setWifiSettings(new Gson().fromJson(wifiSettings, GenericWifiSettings.class));

            if (specificConfigurationsJsonArray != null) {
                for (int i = 0; i < specificConfigurationsJsonArray.size(); i++) {

                    // An entry that is not an object or lacks __type is skipped; later entries are still read.
                    JsonElement entry = specificConfigurationsJsonArray.get(i);
                    JsonElement typeValue = entry.isJsonObject() ? entry.getAsJsonObject().get("__type") : null;
                    // A __type that is an object, array or JSON null is not a primitive, so it is
                    // also skipped with a warning naming the entry index.
                    if (typeValue == null || !typeValue.isJsonPrimitive()) {
                        logger.warn("Skipping specific configuration entry {} without a usable __type", i);
                        continue;
                    }
                    Gson gson = new Gson();

                    // Only this one type prefix is kept; entries of other types are dropped
                    // without a log message.
                    if (typeValue.getAsString().startsWith("AndroidWifiSpecificConfiguration")) {
                        AndroidWifiSpecificConfiguration conf = gson.fromJson(specificConfigurationsJsonArray.get(i), AndroidWifiSpecificConfiguration.class);
                        configuration.getSpecificConfigurationList().add(conf);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Error while deserializing JobstepWifiSettingConfiguration", e);
        }
        return configuration;
    }
}
