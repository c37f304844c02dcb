/*
 * Reads the specificConfigurations array of a restriction configuration. Each entry whose __type
 * starts with one of two known type names is mapped by a plain Gson into the matching class and
 * added to the configuration's list. Entries with other types are dropped without notice. Any
 * exception is logged, and the configuration is returned as filled so far, so no parse failure
 * reaches the caller.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidRestrictionSpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericRestrictionConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SSRestrictionSpecificConfiguration;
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

public class RestrictionConfigurationAdapter implements JsonDeserializer<GenericRestrictionConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(RestrictionConfigurationAdapter.class);

    @Override
    public GenericRestrictionConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GenericRestrictionConfiguration configuration = new GenericRestrictionConfiguration();

        try {
            JsonObject eventJson = json.getAsJsonObject();
            JsonArray specificConfigurationsJsonArray;

            // getAsJsonArray returns null for a missing member, which skips the loop; a member
            // that is not an array throws ClassCastException into the catch.
            specificConfigurationsJsonArray = eventJson.getAsJsonArray("specificConfigurations");

            if (specificConfigurationsJsonArray != null) {
                for (int i = 0; i < specificConfigurationsJsonArray.size(); i++) {

                    // An entry without __type gives null here and is skipped, so later entries
                    // are still read.
                    JsonElement typeValue = specificConfigurationsJsonArray.get(i).getAsJsonObject().get("__type");
                    if (typeValue == null || typeValue.isJsonNull()) {
                        continue;
                    }
                    // A plain Gson has no adapters registered, so the entry's fields are mapped by
                    // default reflection onto the target class.
                    Gson gson = new Gson();

                    // Matching is by prefix, so a __type with extra text after the type name still
                    // matches; the SS prefix is tested first.
                    if (typeValue.getAsString().startsWith("SSRestrictionSpecificConfiguration")) {
                        SSRestrictionSpecificConfiguration conf = gson.fromJson(specificConfigurationsJsonArray.get(i), SSRestrictionSpecificConfiguration.class);
                        configuration.getSpecificConfigurationList().add(conf);
                    } else if(typeValue.getAsString().startsWith("AndroidRestrictionSpecificConfiguration")) {
                        AndroidRestrictionSpecificConfiguration conf = gson.fromJson(specificConfigurationsJsonArray.get(i), AndroidRestrictionSpecificConfiguration.class);
                        configuration.getSpecificConfigurationList().add(conf);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("Error trying parse json restriction configuration");
        }

        return configuration;
    }
}
