/*
 * Builds an AndroidEmailConfiguration from a JSON object for Gson. The exchangeSetting member is
 * read field by field through JsonParsingHelper into an AndroidExchangeSetting. Only the first
 * entry of specificConfigurations is mapped, and only when its __type begins with
 * SSExchangeSpecificConfiguration. The setting and that specific configuration are attached to the
 * result only after parsing succeeds; any failure is logged and rethrown as JsonParseException.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.util.JsonParsingHelper;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidExchangeSetting;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.SSExchangeSpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;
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

public class AndroidEmailConfigurationAdapter implements
        JsonDeserializer<AndroidEmailConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(AndroidEmailConfigurationAdapter.class);

    @Override
    public AndroidEmailConfiguration deserialize(final JsonElement json,
                                                 final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        AndroidExchangeSetting exchangeSetting = new AndroidExchangeSetting();
        AndroidEmailConfiguration jobStepConfiguration = new AndroidEmailConfiguration();
        // This starts as null and stays null unless a matching first entry is found below.
        SpecificConfiguration ssExchangeSpecificConfiguration = null;
        try {

            JsonObject obj = (JsonObject) json;

            // Fields are copied one by one with the null-tolerant helpers rather than mapped by
            // Gson, so absent keys do not need matching Java fields.
            JsonObject exchangeSettingObject = obj.getAsJsonObject("exchangeSetting");

            exchangeSetting.setExchangeUsername(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "exchangeUsername"));
            exchangeSetting.setExchangeServerAddress(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "exchangeServerAddress"));
            exchangeSetting.setExchangeDisplayName(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "exchangeDisplayName"));
            exchangeSetting.setExchangeEmailAddress(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "exchangeEmailAddress"));
            exchangeSetting.setExchangeDomain(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "exchangeDomain"));
            exchangeSetting.setSslEncryption(JsonParsingHelper.nullSaveParsingBoolean(exchangeSettingObject, "sslEncryption"));
            exchangeSetting.setDeleteExchangeProfile(JsonParsingHelper.nullSaveParsingBoolean(exchangeSettingObject, "deleteExchangeProfile"));
            exchangeSetting.setScepEntry(JsonParsingHelper.nullSaveParsingString(exchangeSettingObject, "scepEntry"));

            JsonArray specificConfigurationObject = obj.getAsJsonArray("specificConfigurations");

            // Only element 0 is inspected; later entries are ignored even if they match.
            if (specificConfigurationObject != null && specificConfigurationObject.size() > 0) {
                // Only element 0 is inspected. An empty array gives no specific configuration.
                JsonElement classType = specificConfigurationObject.get(0).getAsJsonObject().get("__type");

                Gson gson = new Gson();

                // A first entry of any other type leaves the specific configuration null.
                if (classType.getAsString().startsWith("SSExchangeSpecificConfiguration")) {
                    ssExchangeSpecificConfiguration = gson.fromJson(specificConfigurationObject.get(0), SSExchangeSpecificConfiguration.class);
                }
            }

        } catch (Exception ex) {
            // The exception is passed only to the thrown JsonParseException, not to the log call.
            logger.error("Error trying parse json emailconfiguration");
            throw new JsonParseException("Error trying parse json emailconfiguration", ex);
        }

        // Set outside the try; only reached when the parse succeeded.
        jobStepConfiguration.setExchangeSetting(exchangeSetting);

        // The value from above is appended to the list the configuration already holds; when no
        // SSExchangeSpecificConfiguration entry was seen, that appended value is null.
        jobStepConfiguration.getSpecificConfigurations().add(ssExchangeSpecificConfiguration);

        return jobStepConfiguration;
    }
}
