/*
 * Builds a list of JobKioskItem from the KioskList array inside the response's Data object,
 * reading the same six fields per entry as the KioskList branch of GenericRequestResultAdapter.
 * Failures inside the try are logged and end the loop, and the items read until then are returned.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;
import com.telledex.android.mdm.util.JsonParsingHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the kiosk job list from the Data object of a response.
 */
public class JobKioskAdapter implements JsonDeserializer<List<JobKioskItem>> {
   private static Logger logger = LoggerFactory.getLogger(JobKioskAdapter.class);

    @Override
    public List<JobKioskItem> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        List<JobKioskItem> data = new ArrayList<>();
        // A null element gives an empty list rather than null.
        if(json==null) return data;
        // The cast is outside the try, so a non-object element throws ClassCastException to the
        // caller.
        JsonObject eventJson = (JsonObject) json;

        try {

            JsonObject jdata = eventJson.getAsJsonObject("Data");

            final String description = "Description";
            final String iconHint = "IconHint";
            final String jobDefinitionId = "JobDefinitionId";
            final String jobName = "JobName";
            final String state = "State";
            final String jobType = "JobType";

            // An explicit null KioskList skips the loop. A missing Data or KioskList makes this
            // line throw NullPointerException, which the catch turns into an empty result.
            if (!jdata.get("KioskList").isJsonNull()) {
                for (JsonElement jsonElement : jdata.getAsJsonArray("KioskList")) {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    JobKioskItem item = new JobKioskItem();
                    item.setDescription(JsonParsingHelper.nullSaveParsingString(obj, description));
                    item.setIconHint(JsonParsingHelper.nullSaveParsingString(obj, iconHint));
                    item.setJobDefinitionId(JsonParsingHelper.nullSaveParsingString(obj, jobDefinitionId));
                    item.setJobName(JsonParsingHelper.nullSaveParsingString(obj, jobName));
                    item.setState(JsonParsingHelper.nullSaveParsingInteger(obj, state));
                    item.setJobType(JsonParsingHelper.nullSaveParsingInteger(obj, jobType));
                    data.add(item);
                }
            }
        } catch (Exception e) {
             logger.error("Error trying parse json kiosk information");
        }

        return data;
    }


}
