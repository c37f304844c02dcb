/*
 * Turns a server response object into a GenericRequestResult. deserialize copies the top-level
 * status, request type, id, version and UTC timestamp, each only when present and not JSON null,
 * then passes the Data object to parseDataElement. parseDataElement builds a key-to-value map in
 * which three known keys get typed values (decoded icon bytes, a JobKioskItem list, an incident
 * list read through ComplianceInfoAdapter) and every other key keeps a string or a raw
 * JsonElement.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;
import android.util.Base64;

import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;
import com.telledex.android.mdm.rest.parsedobjs.generic.GenericRequestResult;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestStatus;
import com.telledex.android.mdm.rest.parsedobjs.generic.RequestType;
import com.telledex.android.mdm.util.JsonParsingHelper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for parsing incoming generic request results.
 */
public class GenericRequestResultAdapter implements JsonDeserializer<GenericRequestResult> {

    /**
     * Held only so it can be passed to the ComplianceInfoAdapter used for IncidentInformation.
     */
    private Context context;
    private Logger logger = LoggerFactory.getLogger(GenericRequestResult.class);

    public GenericRequestResultAdapter(Context _context) {
        this.context = _context;
    }

    /**
     * Member names of the top-level response object; lookups are case-sensitive, so these must
     * match the server's keys exactly.
     */
    private final String status = "Status";
    private final String requestType = "RequestType";
    private final String requestId = "RequestId";
    private final String version = "Version";
    private final String timeStamp = "Timestamp";
    private final String data = "Data";

    private final String description = "Description";
    private final String iconHint = "IconHint";
    private final String jobDefinitionId = "JobDefinitionId";
    private final String jobName = "JobName";
    private final String state = "State";
    private final String jobType = "JobType";

    @Override
    public GenericRequestResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GenericRequestResult result = new GenericRequestResult();
        // The cast throws ClassCastException if the element is not a JSON object.
        JsonObject jsonObj = (JsonObject) json;

        // valueOf needs the exact enum constant name; an unknown or differently cased name throws
        // IllegalArgumentException out of deserialize.
        if(isNotNullOrJsonNull(jsonObj, status)) result.setStatus(RequestStatus.valueOf(jsonObj.get(status).getAsString()));
        if(isNotNullOrJsonNull(jsonObj, requestType)) result.setRequestType(RequestType.valueOf(jsonObj.get(requestType).getAsString()));
        if(isNotNullOrJsonNull(jsonObj, requestId)) result.setRequestId(jsonObj.get(requestId).getAsString());
        if(isNotNullOrJsonNull(jsonObj, version)) result.setVersion(jsonObj.get(version).getAsInt());

        if(isNotNullOrJsonNull(jsonObj, timeStamp)){
            // A new formatter is built for each call, so none is shared between calls.
            // parse(String) does not need to consume the whole text, so trailing text such as
            // fractional seconds is ignored.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = null;
            try {
                date = df.parse(jsonObj.get(timeStamp).getAsString());
            } catch (ParseException e) {
                // an unparseable timestamp leaves the date null
            }
            result.setTimeStamp(date);
        }

        // Data must be a JSON object when present; any other kind makes getAsJsonObject throw.
        if(isNotNullOrJsonNull(jsonObj, data)) result.setData(this.parseDataElement(jsonObj.get(data).getAsJsonObject()));

        return result;
    }

    /**
     * Stores one map entry for each member of Data, so the map ends up with the same keys as Data.
     */
    private HashMap<String,Object> parseDataElement(JsonObject jdata){
        HashMap<String,Object> ret = new HashMap<>();

        for(Map.Entry<String, JsonElement> prop : jdata.entrySet()){
            String key = prop.getKey();

            if(key.equals("AppIcon")){
                // AppIcon is stored as the byte array decoded from Base64, not as the string.
                ret.put(key, Base64.decode(prop.getValue().getAsString(), Base64.DEFAULT));
            }
            else if (key.equals("KioskList")){

                List<JobKioskItem> data = new ArrayList<>();

                // A failure on any entry is logged, and the items parsed so far are kept because
                // the list is stored after the catch.
                try {
                    if(isNotNullOrJsonNull(jdata,"KioskList")) {
                        for (JsonElement jsonElement : jdata.getAsJsonArray("KioskList")) {
                            JsonObject obj = jsonElement.getAsJsonObject();
                            JobKioskItem item = new JobKioskItem();
                            item.setDescription(JsonParsingHelper.nullSaveParsingString(obj,description));
                            item.setIconHint(JsonParsingHelper.nullSaveParsingString(obj,iconHint));
                            item.setJobDefinitionId(JsonParsingHelper.nullSaveParsingString(obj,jobDefinitionId));
                            item.setJobName(JsonParsingHelper.nullSaveParsingString(obj,jobName));
                            item.setState(JsonParsingHelper.nullSaveParsingInteger(obj,state));
                            item.setJobType(JsonParsingHelper.nullSaveParsingInteger(obj,jobType));
                            data.add(item);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error trying parse json kiosk information");
                }

                ret.put("KioskList", data);
            }
            else if(key.equals("IncidentInformation")) {
                ArrayList<Object> data = new ArrayList<>();

                // A separate Gson instance reads the value as an ArrayList, with
                // ComplianceInfoAdapter registered for that raw ArrayList class.
                ret.put(key, new GsonBuilder()
                        .registerTypeAdapter(data.getClass(), new ComplianceInfoAdapter(this.context))
                        .enableComplexMapKeySerialization().create()
                        .fromJson(prop.getValue(), data.getClass()));
            }
            else {

                // For all other keys, numbers and booleans are stored in their string form, while
                // objects, arrays and JSON null stay as JsonElement.
                if (prop.getValue().isJsonPrimitive())
                    ret.put(key, prop.getValue().getAsString());
                else ret.put(key, prop.getValue());
            }
        }
        return ret;
    }

    /**
     * Returns false both when the member is absent and when it is an explicit JSON null.
     */
    private boolean isNotNullOrJsonNull(JsonObject obj, String name){
        return obj.get(name)!=null && !obj.get(name).isJsonNull();
    }
}
