/*
 * Builds a GenericAPNConfiguration from a JSON object for Gson. The apnSettings member is mapped
 * directly onto GenericAPNSettings. Each entry of the specificConfigurations array is then checked
 * by its __type string, and only AndroidAPNSpecificConfiguration entries are mapped and stored.
 * Any failure while reading is logged and rethrown as JsonParseException.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidAPNSpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNSettings;
import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APNConfigurationAdapter implements JsonDeserializer<GenericAPNConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(APNConfigurationAdapter.class);

    @Override
    public GenericAPNConfiguration deserialize(final JsonElement json,
                                               final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        GenericAPNConfiguration conf = new GenericAPNConfiguration();
        try {

            // A plain Gson without registered adapters maps the nested objects, so adapters
            // registered on the calling Gson do not apply to them.
            Gson gson = new Gson();

            // If json is not an object, this cast throws, and the catch turns that into a
            // JsonParseException.
            JsonObject obj = (JsonObject) json;
            JsonArray specificConfigurations = obj
                    .getAsJsonArray("specificConfigurations");

            GenericAPNSettings apnsettings = gson.fromJson(obj.get("apnSettings"), GenericAPNSettings.class);
            conf.setApnSettings(apnsettings);

            // A missing array leaves the specific configurations at whatever the new
            // GenericAPNConfiguration holds by default.
            if (specificConfigurations != null) {
                for (int i = 0; i < specificConfigurations.size(); i++) {
                    // The prefix test below lets __type carry text after the class name; an entry
                    // without __type throws here and aborts the whole parse.
                    String classType = specificConfigurations.get(i).getAsJsonObject().get("__type").getAsString();

                    // Entries of any other type are skipped without error.
                    if (classType.startsWith("AndroidAPNSpecificConfiguration")) {
                        AndroidAPNSpecificConfiguration specificConfig = gson.fromJson(specificConfigurations.get(i), AndroidAPNSpecificConfiguration.class);
                        // Each match sets a fresh one-element list, so when several entries match,
                        // only the last one is kept.
                        ArrayList<SpecificConfiguration> configs = new ArrayList<SpecificConfiguration>();
                        configs.add(specificConfig);
                        conf.setSpecificConfigurations(configs);
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse failure is logged and reported to the caller as a JsonParseException.
            logger.error("Error trying parse json restriction configuration", ex);
            throw new JsonParseException("Error trying parse json restriction configuration", ex);
        }

        return conf;
    }
}
