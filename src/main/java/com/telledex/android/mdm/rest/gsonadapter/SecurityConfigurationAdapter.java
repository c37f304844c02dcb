/*
 * Reads a security configuration. Each specificConfigurations entry whose __type starts with one
 * of two known type names is mapped by a plain Gson into its class and added to the list, and then
 * securitySettings is mapped into GenericSecuritySettings. Unlike the restriction, VPN and Wi-Fi
 * adapters, this one logs a failure and rethrows it as JsonParseException, so the caller never
 * gets a partial configuration.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidSecuritySpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecuritySettings;
import com.telledex.android.sharedlib.DataTransferObjects.security.SSSecuritySpecificConfiguration;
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

public class SecurityConfigurationAdapter implements JsonDeserializer<GenericSecurityConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(SecurityConfigurationAdapter.class);

    @Override
    public GenericSecurityConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GenericSecurityConfiguration configuration = new GenericSecurityConfiguration();

        try {
            JsonObject eventJson = json.getAsJsonObject();
            JsonArray specificConfigurationsJsonArray;
            JsonObject securitySettings;

            // A missing array gives null and skips the loop; the settings below are still read.
            specificConfigurationsJsonArray = eventJson.getAsJsonArray("specificConfigurations");

            if (specificConfigurationsJsonArray != null) {
                for (int i = 0; i < specificConfigurationsJsonArray.size(); i++) {

                    // An entry without __type makes getAsString below throw NullPointerException,
                    // and a non-object entry makes getAsJsonObject throw; both end in the
                    // JsonParseException below.
                    JsonElement typeValue = specificConfigurationsJsonArray.get(i).getAsJsonObject().get("__type");
                    Gson gson = new Gson();

                    // Matching is by prefix; entries whose __type matches neither name are dropped
                    // without notice.
                    if (typeValue.getAsString().startsWith("SSSecuritySpecificConfiguration")) {
                        SSSecuritySpecificConfiguration conf = gson.fromJson(specificConfigurationsJsonArray.get(i), SSSecuritySpecificConfiguration.class);
                        configuration.getSpecificConfigurationList().add(conf);
                    } else if(typeValue.getAsString().startsWith("AndroidSecuritySpecificConfiguration")) {
                        AndroidSecuritySpecificConfiguration conf = gson.fromJson(specificConfigurationsJsonArray.get(i), AndroidSecuritySpecificConfiguration.class);
                        configuration.getSpecificConfigurationList().add(conf);
                    }

                }
            }
            // Read after the list; any entry failure is reported to the caller. A missing
            // securitySettings gives null, and Gson turns a null tree into null settings.
            securitySettings = eventJson.getAsJsonObject("securitySettings");
            configuration.setSecuritySettings(new Gson().fromJson(securitySettings,GenericSecuritySettings.class));

        } catch (Exception e) {
            logger.error("Error trying parse json restriction configuration", e);
            // The cause is kept in the rethrown exception, so the original error stays visible to
            // the caller.
            throw new JsonParseException("Error trying parse json restriction configuration", e);
        }

        return configuration;
    }
}
