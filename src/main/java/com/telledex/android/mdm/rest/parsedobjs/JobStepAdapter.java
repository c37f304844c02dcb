/*
 * Builds a concrete job-step object from one JSON element by reading its "__type" string and
 * matching its start against known job-step class names. Most types are parsed with a plain Gson.
 * Types that carry a generic configuration payload get a Gson with the matching adapter registered
 * for that field type. A type matching no name becomes JobstepUnknown. Every failure, including a
 * missing "__type", is logged and turned into a null result instead of an exception.
 */
package com.telledex.android.mdm.rest.parsedobjs;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericRestrictionConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.android.mdm.rest.gsonadapter.APNConfigurationAdapter;
import com.telledex.android.mdm.rest.gsonadapter.AndroidEmailConfigurationAdapter;
import com.telledex.android.mdm.rest.gsonadapter.RestrictionConfigurationAdapter;
import com.telledex.android.mdm.rest.gsonadapter.SecurityConfigurationAdapter;
import com.telledex.android.mdm.rest.gsonadapter.VpnConfigurationAdapter;
import com.telledex.android.mdm.rest.gsonadapter.WifiSettingConfigurationAdapter;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepDirectTask;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepUnknown;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationInstall;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.applicationdeploy.JobstepApplicationUninstall;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepAPNConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepAppMgmtListConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepCertificateInstallation;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepEmailConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepOtherSettingsConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepPolicyConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepRestrictionConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepSCEPConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepSecurityConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepVpnConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiSettingConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepHardwareInventory;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepProfileUninstall;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.inventory.JobstepSoftwareInventory;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a raw deserializer, so typeOfT is never consulted and the returned class depends
 * only on "__type".
 */
public class JobStepAdapter implements JsonDeserializer {
    private static Logger logger = LoggerFactory.getLogger(JobStepAdapter.class);



    @Override
    public Object deserialize(JsonElement json, Type typeOfT,
                                 JsonDeserializationContext context) throws JsonParseException {

        // The context argument is not used. Adapters registered on the calling Gson therefore do
        // not apply to the step's own fields; only those registered in the branches below do.
        Gson gson = new Gson();
        Object mJobstep = null;
        try{
            // getAsJsonObject throws IllegalStateException for an array, a primitive or a JSON
            // null. The catch below turns that into a null result.
            JsonObject jsonObject = json.getAsJsonObject();
            // A missing key gives null and leads to the JsonParseException below. An explicit JSON
            // null gives JsonNull, whose getAsString throws; both end in the catch.
            JsonElement jsonElement = jsonObject.get("__type");

            if(jsonElement != null){
                // Prefix matching accepts extra text after the name, so "JobstepDirectTask"
                // followed by more characters still yields JobstepDirectTask. No listed name is a
                // prefix of another, so the order of the checks does not change which class is
                // chosen.
                if(jsonElement.getAsString().startsWith("JobstepDirectTask")){
                    mJobstep = gson.fromJson(jsonObject, JobstepDirectTask.class);
                } else if(jsonElement.getAsString().startsWith("JobstepHardwareInventory")){
                    mJobstep = gson.fromJson(jsonObject, JobstepHardwareInventory.class);
                } else if(jsonElement.getAsString().startsWith("JobstepSoftwareInventory")){
                    mJobstep = gson.fromJson(jsonObject, JobstepSoftwareInventory.class);
                } else if(jsonElement.getAsString().startsWith("JobstepWifiConfiguration")){
                    mJobstep = gson.fromJson(jsonObject, JobstepWifiConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepWifiSettingConfiguration")){
                    // Any field declared as GenericWifiConfiguration is handed to
                    // WifiSettingConfigurationAdapter instead of Gson reflection. A new builder
                    // and Gson are created on every call that takes this branch.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(GenericWifiConfiguration.class, new WifiSettingConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepWifiSettingConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepPolicyConfiguration")){
                    mJobstep = gson.fromJson(jsonObject, JobstepPolicyConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepOtherSettingsConfiguration")){
                    mJobstep = gson.fromJson(jsonObject, JobstepOtherSettingsConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepApplicationInstall")){
                    mJobstep = gson.fromJson(jsonObject, JobstepApplicationInstall.class);
                } else if(jsonElement.getAsString().startsWith("JobstepApplicationUninstall")){
                    mJobstep = gson.fromJson(jsonObject, JobstepApplicationUninstall.class);
                } else if(jsonElement.getAsString().startsWith("JobstepEmailConfiguration")){
                    // Same pattern as above, here for fields declared as
                    // AndroidEmailConfiguration.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(AndroidEmailConfiguration.class, new AndroidEmailConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepEmailConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepRestrictionConfiguration")){
                    // Same pattern as above, for fields declared as
                    // GenericRestrictionConfiguration.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(GenericRestrictionConfiguration.class, new RestrictionConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepRestrictionConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepSecurityConfiguration")){
                    // Same pattern as above, for fields declared as GenericSecurityConfiguration.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(GenericSecurityConfiguration.class, new SecurityConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepSecurityConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepVpnConfiguration")){
                    // Same pattern as above, for fields declared as GenericVpnConfiguration.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(GenericVpnConfiguration.class, new VpnConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepVpnConfiguration.class);
                } else if(jsonElement.getAsString().startsWith("JobstepSCEPConfiguration")){
                    // The SCEP, profile-uninstall, certificate and app-list steps need no custom
                    // adapter and use the plain Gson.
                    mJobstep = gson.fromJson(jsonObject, JobstepSCEPConfiguration.class);
                } else if (jsonElement.getAsString().startsWith("JobstepProfileUninstall")) {
                    mJobstep = gson.fromJson(jsonObject, JobstepProfileUninstall.class);
                } else if (jsonElement.getAsString().startsWith("JobstepCertificateInstallation")) {
                    mJobstep = gson.fromJson(jsonObject, JobstepCertificateInstallation.class);
                } else if (jsonElement.getAsString().startsWith("JobstepAppMgmtListConfiguration")) {
                    mJobstep = gson.fromJson(jsonObject, JobstepAppMgmtListConfiguration.class);
                } else if (jsonElement.getAsString().startsWith("JobstepAPNConfiguration")) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(GenericAPNConfiguration.class, new APNConfigurationAdapter());
                    Gson mGson = gsonBuilder.create();

                    mJobstep = mGson.fromJson(jsonObject, JobstepAPNConfiguration.class);
                } else {
                    // A type with no match still yields an object, not null, so the step keeps its
                    // place in the list.
                    mJobstep = gson.fromJson(jsonObject, JobstepUnknown.class);
                }
            } else
                throw new JsonParseException("Unable to gather jobStepType from json message");
        } catch(Exception e){
            // Catching Exception covers parse errors and runtime failures inside the nested
            // adapters alike, and only a fixed message is logged. The step comes back as null,
            // which executeJobSteps treats as invalid; that step and every step after it are
            // skipped.
            logger.error("Deserialization of jobstep failed");
            return null;
        }
        return mJobstep;
    }
}
