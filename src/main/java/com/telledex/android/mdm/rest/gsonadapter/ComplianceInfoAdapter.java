/*
 * Reads a JSON array of compliance incidents into a list of IncidentInformation. Each element
 * supplies a numeric Type, a UTC timestamp, a description and a rule identifier. For app-related
 * and OS incidents it also supplies an Apps array, and for OutdatedInfo a Dates array, each turned
 * into IncidentApp or IncidentDate objects that repeat the incident's description. Errors are
 * logged and not rethrown, so the caller receives whatever incidents were completed before the
 * failure.
 */
package com.telledex.android.mdm.rest.gsonadapter;

import android.content.Context;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.common.Compliance.IncidentApp;
import com.telledex.android.mdm.common.Compliance.IncidentDate;
import com.telledex.android.mdm.common.Compliance.IncidentInformation;
import com.telledex.android.mdm.common.Compliance.IncidentType;
import com.telledex.android.mdm.util.JsonParsingHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplianceInfoAdapter implements JsonDeserializer<List<IncidentInformation>> {

    private static Logger logger = LoggerFactory.getLogger(ComplianceInfoAdapter.class);
    private Context context;

    public ComplianceInfoAdapter(Context context){
        this.context = context;
    }

    @Override
    public List<IncidentInformation> deserialize(final JsonElement json,
                                        final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {

        List<IncidentInformation> listIncidents = new ArrayList<IncidentInformation>();
        try{
            // Input that is not an array yields an empty list.
            if(json.isJsonArray()){
                JsonArray objArray = json.getAsJsonArray();
                for(int i = 0; i < objArray.size(); i++){
                    IncidentInformation incidentInformation = new IncidentInformation();
                    JsonObject jsonObjectIncidentInformation = objArray.get(i).getAsJsonObject();
                    // The numeric Type is mapped through IncidentType.valueOf(int), and the switch
                    // below depends on the result.
                    incidentInformation.setType(IncidentType.valueOf(jsonObjectIncidentInformation.get("Type").getAsInt()));

                    // Timestamps are read as UTC in the form yyyy-MM-dd'T'HH:mm:ss; parse(String)
                    // accepts trailing text such as fractional seconds after the seconds field.
                    SimpleDateFormat dfFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    dfFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                    incidentInformation.setTimeStamp(dfFormatter.parse(jsonObjectIncidentInformation.get("Timestamp").getAsString()));
                    incidentInformation.setDescription(JsonParsingHelper.nullSaveParsingString(jsonObjectIncidentInformation,"Description"));
                    // ViolatedRuleIdentifier is read without the null-tolerant helper, so a
                    // missing or JSON-null value throws and ends the parse.
                    incidentInformation.setViolatedRuleIdentifier(jsonObjectIncidentInformation.get("ViolatedRuleIdentifier").getAsString());


                    // Incident types not listed here get no apps or dates.
                    switch (incidentInformation.getType()){
                        case BlacklistedApp:
                        case InvalidVersionApp:
                        case MissingApp:
                        case OS:
                            // The Apps key must be present: a missing key gives null here, and the
                            // call throws, stopping all remaining incidents.
                            if(!jsonObjectIncidentInformation.get("Apps").isJsonNull()){
                                JsonArray appObjArray = jsonObjectIncidentInformation.getAsJsonArray("Apps");
                                for(int app = 0; app < appObjArray.size(); app++){
                                    JsonObject appObject = appObjArray.get(app).getAsJsonObject();
                                    String name = appObject.get("Name").getAsString();
                                    String bundleIdentifier = appObject.get("BundleIdentifier").getAsString();
                                    String version = appObject.get("Version").getAsString();
                                    String targetVersion;
                                    // A null or empty TargetVersion is replaced by the localized
                                    // allVersions string, which is why the Android Context is
                                    // kept.
                                    if(appObject.get("TargetVersion").isJsonNull() || appObject.get("TargetVersion").getAsString().equals(""))
                                        targetVersion = this.context.getResources().getString(R.string.allVersions);
                                    else
                                        targetVersion = appObject.get("TargetVersion").getAsString();

                                    String inventoryName;

                                    // A null or empty InventoryName becomes an empty string.
                                    if(appObject.get("InventoryName").isJsonNull() || appObject.get("InventoryName").getAsString().equals(""))
                                        inventoryName = "";
                                    else
                                        inventoryName = appObject.get("InventoryName").getAsString();

                                    // Each app gets a copy of its incident's description.
                                    IncidentApp incidentApp = new IncidentApp(name, bundleIdentifier, version, targetVersion,inventoryName,incidentInformation.getDescription());
                                    incidentInformation.getApps().add(incidentApp);
                                }
                            }
                            break;
                        case OutdatedInfo:
                            if(!jsonObjectIncidentInformation.get("Dates").isJsonNull()){
                                JsonArray appObjArray = jsonObjectIncidentInformation.getAsJsonArray("Dates");
                                for(int date = 0; date < appObjArray.size(); date++){
                                    JsonObject dateObject = appObjArray.get(date).getAsJsonObject();
                                    String type = dateObject.get("Type").getAsString();
                                    String lastUpdate = dateObject.get("LastUpdate").getAsString();
                                    String requiredUpdateTime = dateObject.get("RequiredUpdateTime").getAsString();
                                    // Each date entry also takes the incident's description and
                                    // timestamp.
                                    IncidentDate incidentDate = new IncidentDate(type,lastUpdate,requiredUpdateTime,incidentInformation.getDescription(),incidentInformation.getTimeStamp());
                                    incidentInformation.getDates().add(incidentDate);
                                }
                            }
                            break;
                    }

                    // An incident is added only after all its apps or dates are read, so one that
                    // fails partway is dropped.
                    listIncidents.add(incidentInformation);
                }
            }


        } catch (Exception ex) {
            // The failure is swallowed: incidents finished before it are returned, and the
            // remaining ones are skipped.
            logger.error("Error trying parse ClientStatusInformation");
        }


        return listIncidents;
    }
}
