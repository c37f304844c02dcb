/*
 * Stores and reads the agent's local settings in the key/value store behind SQLiteDBHelper,
 * through a lazily created singleton that holds the application context. Building that singleton
 * first copies every entry of a legacy SharedPreferences file into the database and then clears
 * the file. Writes go through setSetting, which dispatches on a PrefenceCommands value and casts
 * its Object argument to the type the target key needs. Reads use typed getters that supply
 * defaults for missing keys. Profile entries, legacy SSIDs, certificates and blacklist entries are
 * packed into composite keys, so most lookups and deletions scan getAllSettings and match keys by
 * prefix, suffix or substring.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.telledex.android.mdm.persistence.SQLiteDBHelper;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreferenceEdit {
    /**
     * Tag for the android Log calls, which are used beside the slf4j logger in
     * getAllInstalledApnEntries.
     */
    private static final String TAG = PreferenceEdit.class.getName();

    //Strings used to transfer data to server
    public static final String ENROLL_METHOD = "enroll";
    public static final String TRANSFERID_METHOD = "setRegistrationID";
    public static final String TRANSFEREXECSTATES_METHOD = "transferExecutionStates";
    public static final String LOGTRANSFER_METHOD = "transferLogFile";

    public static final String INITCOM_METHOD = "initCom";
    public static final String GETJOB_METHOD = "getJob";
    public static final String GETELMKEY_METHOD = "getELMKey";
    public static final String REQUEST_SENDERID_METHOD = "getSender";

    public static final String REQUEST_CERTS_METHOD = "getCert";

    public static final String CHANGEMANAGEDSTATE = "changeManagedState";

    public static final String KNOWNDEVICE_CHECK_METHOD = "isDeviceManagedByServer";

    /**
     * Besides naming a value for other classes, this text is the database key that getUUID reads,
     * with "" returned when it is absent.
     */
    public static final String DEVICE_UUID = "DeviceUUID";
    public static final String MESSAGE = "message";

    /**
     * These hold the same text as the private SCEP_CERT and CA_CERT keys, so they equal the key
     * prefixes and the type values placed in the maps returned by getCertificates and
     * getThumbprintsOfCertificate.
     */
    public static final String SCEP_CERT_STR = "SCEP_CERT";
    public static final String CA_CERT_STR = "CA_CERT";

    //endpoint used to communicate with the server
    public static final String GENERIC_ENDPOINT = "/generic/";
    private static Logger logger = LoggerFactory.getLogger(PreferenceEdit.class);

    /**
     * Holds the application context that getInstance passes in rather than the caller's context,
     * which is why the static-field lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static PreferenceEdit instance = null;

    private final Context context;
    /**
     * Name of the legacy SharedPreferences file; the constructor is the only place that reads it,
     * to migrate and clear it.
     */
    private final String FILE_NAME = "baraMD";
    //List of predefined keys in SharedPreferences
    private final int defaultPollingInterval = 3600;
    private final int defaultSSLPort = 443;
    private final String C2DM_DEVICE_ID_KEY = "C2DMDeviceId";
    private final String C2DM_DEVICE_ID_TRANSMITTED_KEY = "C2DMDeviceIdTransmitted";
    private final String POLLING_INTERVAL_KEY = "PollingInterval";
    /**
     * Legacy SSID keys take the form "ssid:{n}", where n is the integer index chosen by
     * addLegacyWlanSsid and the value is the SSID itself.
     */
    private final String SSID_MASK_KEY = "ssid:";
    private final String PROFILE_ENTRY_KEY = "profile:"; //profile:profileid:profileEntryId:type -->value
    private final String SERVER_URI_KEY = "SERVER_URI";
    private final String SERVER_PORT_KEY = "ServerPort";
    private final String FIRST_LAUNCH_KEY = "FirstTimeLauchned";
    private final String C2DM_SENDER_ID = "C2DMSender";
    private final String REM_CONNECTED_TO_SERVER = "contoserver";
    private final String ACTIVATION_KEY = "ACTIVATION_KEY";
    private final String SSLTHUMBPRINT = "SSLTHUMBPRINT";
    private final String SUPPORT_SSL_VALIDATION = "SUPPORT_SSL_VALIDATION";
    private final String SERVER_USER_TRUST = "SERVER_USER_TRUST";
    private final String LAST_SERVER_CONTACT = "LAST_SERVER_CONTACT";
    private final String NOTIFICATION_ICON_CLICKET = "NOT_ICON_CLICKED";
    private final String ENDPOINTSTATE_NAME = "ENDPOINTSTATE_NAME";
    private final String ENDPOINTSTATE_USER = "ENDPOINTSTATE_USER";
    /**
     * Blacklist keys are this prefix followed directly by a millisecond timestamp; readers and
     * deleters match only the prefix.
     */
    private final String NATIVE_BLACKLIST_ENTRY_KEY = "NATIVE_BLACKLIST_ENTRY_KEY";
    private final String SAMSUNG_SAFE_VERSION = "SAMSUNG_SAFE_VERSION";
    private final String ELM_ACTIVATION_STATUS = "ELM_ACTIVATION_STATUS";
    private final String PLAY_SERVICES_INSTALLED = "PLAY_SERVICES_INSTALLED_KEY";
    /**
     * These three key texts begin with a space; reads and writes use the same constants, so any
     * edit to the text leaves values stored under the old key unread.
     */
    private final String APP_MGMT_MIGRATED = " APP_MGMT_MIGRATED";
    private final String YOUTUBE_DISABLED_BY_RESTRICTION_STATE = " YOUTUBE_DISABLED_BY_RESTRICTION_STATE";
    private final String PLAYSTORE_DISABLE_BY_RESTRICTION_STATE = " PLAYSTORE_DISABLE_BY_RESTRICTION_STATE";

    private final String TEMPORARY_JOB_TARGET_ID = "temporaryJobTargetId";
    private final String TEMPORARY_JOB_STEP_ID = "temporaryJobStepId";

    private final String SCEP_CERT = "SCEP_CERT"; //SCEP_CERT:{profileId}:{thumbprint}:{subjectName} -->{thumbprint}
    private final String CA_CERT = "CA_CERT";//CA_CERT:{profileId}:{thumbprint}:{subjectName} -->{thumbprint}

    /**
     * Used as the entry-type suffix of profile keys; getProfileEntries returns only the entry id
     * for this type, and deleteAppMgmtList matches it as a bare suffix without a colon.
     */
    private final String AppMgmtListConfiguration = "AppMgmtListConfiguration";


    /**
     * Returns the singleton instance.
     */
    public static PreferenceEdit getInstance(Context context) {
        // The first call runs the constructor and therefore the SharedPreferences migration; every
        // later call returns the same object, whatever context it receives.
        if (PreferenceEdit.instance == null) {
            PreferenceEdit.instance = new PreferenceEdit(context.getApplicationContext());
        }
        return PreferenceEdit.instance;
    }


    ///// Methods for profile handling
    public String getUninstallStringFromProfileEntryId(String profileEntryId) {
        // Returns the value of the first key, in map iteration order, that contains the id
        // anywhere in it, converted with toString, or null when no key contains it.
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.contains(profileEntryId)) {
                return allSettings.get(key).toString();
            }
        }
        return null;
    }

    public String getProfileEntryIdFromAPN(String profileId) {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        // Example: for profileId "ap11" the key "profile:ap11:e7:JobstepAPNConfiguration" matches,
        // and split(":") gives [profile, ap11, e7, JobstepAPNConfiguration], so "e7" is returned;
        // only the first match in iteration order is used.
        String entryKeyPattern = PROFILE_ENTRY_KEY + profileId + ":";
        for (String entryKey : allSettings.keySet()) {
            if (entryKey.startsWith(entryKeyPattern) && entryKey.endsWith(":JobstepAPNConfiguration")) {
                return entryKey.split(":")[2];
            }
        }
        return null;
    }


    /*
     * IMPORTANT NOTES:
	 * pass null as parameter entryType for deleting all matching profile entries
	 * eg: profileId = ap11
	 * 	look for DB rows (in CSV export could be like this):
	 * 		profile:ap11:0f1699f3-1349-47f7-841a-197e9bf8afad:Wifi as uninstallString <whatever>
	 * 		profile:ap11:0f22ffw0-1349-47f7-841a-197e9bf8afff:Wifi as uninstallString <whatever>
	 * 		profile:ap11:0f1000ff-1349-47f7-841a-197e9bf8afad:Email as uninstallString <whatever>		
	 * if profileId = 'ap11' and entryType = 'Wifi' both Wifi rows will be deleted
	 * if profileId = 'ap11' and entryType = 'Email' the Email row will be deleted
     */
    private void deleteProfileEntries(String profileId, String entryType) {
        String keyStartsWith = PROFILE_ENTRY_KEY + profileId + ":";
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        Iterator<String> iter = allSettings.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith(keyStartsWith)) {
                // A null entryType removes every entry of the profile; otherwise the leading colon
                // makes the type match as a whole segment, so ":Wifi" does not match a key ending
                // in ":MyWifi".
                if (entryType == null || key.endsWith(":" + entryType)) {
                    logger.info(String.format("Removing all profile entries regarding " +
                            "profile with id [%s] and type [%s] from agent´s history entries (local db). ", profileId, entryType));
                    SQLiteDBHelper.getInstance(context).deleteSetting(key);
                }
            }
        }
    }

    /**
     * Deletes every "profile:" key in which the given id appears as a whole colon-delimited
     * segment, whatever profile or type the key carries.
     */
    private void deleteProfileEntry(String profileEntryId) {
        String keyStartsWith = PROFILE_ENTRY_KEY;
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        Iterator<String> iter = allSettings.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith(keyStartsWith)) {
                if (key.contains(":" + profileEntryId + ":")) {
                    logger.info(String.format("Removing profile entry with id [%s] from agent´s history entries (local db). ", profileEntryId));
                    SQLiteDBHelper.getInstance(context).deleteSetting(key);
                }
            }
        }
    }

    /**
     * Called through setSetting(AddProfileEntry); a null configuration is ignored, and any
     * exception raised while reading it or writing the row is logged and not rethrown, so the
     * caller gets no sign of failure.
     */
    private void addProfileEntry(JobstepConfiguration jsc) {
        if (jsc == null) {
            return;
        }

        try {
            String profileIdentifier = jsc.getProfileIdentifier();
            // A null or empty profile identifier falls back to the profile id, so the key's
            // profile segment holds whichever of the two is set.
            if (profileIdentifier == null || profileIdentifier.equals("")) {
                profileIdentifier = jsc.getProfileId();
            }

            logger.info(String.format("Adding profile entry with identifier [%s] to " +
                    "agent´s history entries (local db). Entry type: [%s]", profileIdentifier, jsc.getJobStepType()));

            addProfileEntry(profileIdentifier, jsc.getProfileEntryId(), jsc.getJobStepType(), jsc.getUninstallStringFromEntry());
        } catch (Exception n) {
            logger.info("An error occurred while saving profile entry to agent´s history entries (local db): " + n.getMessage());
        }
    }

    private void addProfileEntry(String profileId, String profileEntryId, String entryType, String uninstallString) {
        // Example: profileId "ap11", entry "e1", type "Wifi" gives the key "profile:ap11:e1:Wifi",
        // whose value is the uninstall string that the getters later parse.
        String key = PROFILE_ENTRY_KEY + profileId + ":" + profileEntryId + ":" + entryType;
        SQLiteDBHelper.getInstance(context).setSetting(key, uninstallString);
    }

    /**
     * Stores the thumbprint under whatever key the caller builds; the certificate readers and
     * deleters only find keys that start with SCEP_CERT or CA_CERT followed by the profile
     * segment.
     */
    public void addCertificate(String identifier, String thumbprint) {
        SQLiteDBHelper.getInstance(context).setSetting(identifier, thumbprint);
    }


    //// Methods for profile retrieval

    public boolean checkHasEntry(String profileId, String entryType) {
        // With a null or empty profileId this answers whether any profile holds an entry of the
        // type, because getProfileEntries then scans every key.
        ArrayList<String> entries = getProfileEntries(profileId, entryType);
        return (entries.size() > 0);
    }


    public ArrayList<GenericVpnConfiguration> getVpnProfileEntries(String profileId) {
        ArrayList<GenericVpnConfiguration> retVal = new ArrayList<GenericVpnConfiguration>();

        // Each string has the form "{profileEntryId}///{uninstallString}", which is the form
        // GenericVpnConfiguration.getInstanceFromUninstallString receives here.
        ArrayList<String> entries = getProfileEntries(profileId, "VPN");
        for (String entry : entries) {
            retVal.add(GenericVpnConfiguration.getInstanceFromUninstallString(entry));
        }
        return retVal;
    }

    public String getIdOfInstalledApnEntry(String profileId) {
        String id = null;
        final ArrayList<String> entries = getProfileEntries(profileId, "JobstepAPNConfiguration");
        if (!entries.isEmpty() && entries.size() > 0) {
            // Only the first entry in map iteration order is used when the profile has several APN
            // entries.
            final String entry = entries.get(0);
            try {
                // Takes the text after the last slash; for example "e1///abc/42" yields "42", and
                // "e1///abc" yields "abc".
                id = entry.substring(entry.lastIndexOf("/") + 1);
            } catch (Exception e) {
                logger.error("incorrect format - could not parse entry:" + entry, e);
            }
        }
        return id;
    }

    public ArrayList<String> getAllInstalledApnEntries() {
        ArrayList<String> retVal = new ArrayList<String>();

        // With a null profileId the entries come back as "///{value}", so the text after the last
        // slash is the tail of the stored value.
        ArrayList<String> rawEntries = getProfileEntries(null, "JobstepAPNConfiguration");//all
        for (String rawEntry : rawEntries) {
            try {
                retVal.add(rawEntry.substring(rawEntry.lastIndexOf("/") + 1));
            } catch (Exception e) {
                logger.error("erroneous entry in database (wrong format!): " + rawEntry);
                Log.e(TAG, "erroneous entry in database (wrong format!): " + rawEntry);
            }
        }
        Log.i(TAG, "installed APN Profile IDs: " + retVal);
        return retVal;
    }

    public ArrayList<String> getAppMgmtListEntries(String profileId) {
        // For a given profile this returns bare entry ids; with a null or empty profileId it
        // returns "///{value}" strings instead, because the all-profiles branch does not
        // special-case this type.
        return getProfileEntries(profileId, AppMgmtListConfiguration);
    }

    public ArrayList<String> getAllNativeBlacklistedAppIdentifiers() {
        ArrayList<String> retVal = new ArrayList<String>();
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.startsWith(NATIVE_BLACKLIST_ENTRY_KEY)) {
                // Each matching value is cast to String, so a non-string value under this prefix
                // raises ClassCastException.
                retVal.add((String) allSettings.get(key));
            }
        }
        return retVal;
    }

    public void deleteAllNativeBlacklistedAppIdentifiers() {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.startsWith(NATIVE_BLACKLIST_ENTRY_KEY)) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }

    /**
     * The caller chooses T and the cast is unchecked, so a mismatch appears as ClassCastException
     * where the result is assigned. The first key containing the id decides, the id and value are
     * joined with "///", a type other than Wifi, Email or VPN yields null, and a null entryType
     * throws once a key matches.
     */
    public <T> T getProfileEntriesFromProfileEntryId(String ProfileEntryId, String entryType) {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.contains(ProfileEntryId)) {
                if (entryType.equals("Wifi")) {
                    // The /// (triple slash) is used to separate the ProfileEntryId and the uninstall string
                    return (T) GenericWifiConfiguration.getInstanceFromUninstallString(ProfileEntryId + "///" + allSettings.get(key));
                } else if (entryType.equals("Email")) {
                    return (T) AndroidEmailConfiguration.getInstanceFromUninstallString(ProfileEntryId + "///" + allSettings.get(key));
                } else if (entryType.equals("VPN")) {
                    return (T) GenericVpnConfiguration.getInstanceFromUninstallString(ProfileEntryId + "///" + allSettings.get(key));
                }
            }
        }

        return null;
    }

    public ArrayList<GenericWifiConfiguration> getWifiProfileEntries(String profileId) {
        ArrayList<GenericWifiConfiguration> retVal = new ArrayList<GenericWifiConfiguration>();

        // Each entry is "{profileEntryId}///{uninstallString}" for a named profile, or
        // "///{uninstallString}" when profileId is null, as in the no-argument overload below.
        ArrayList<String> entries = getProfileEntries(profileId, "Wifi");
        for (String entry : entries) {
            retVal.add(GenericWifiConfiguration.getInstanceFromUninstallString(entry));
        }

        return retVal;
    }

    public ArrayList<GenericWifiConfiguration> getWifiProfileEntries() {
        //get all wlan related entries (for all ids)
        return getWifiProfileEntries(null);
    }

    public ArrayList<AndroidEmailConfiguration> getEmailProfileEntries(String profileId) {
        ArrayList<AndroidEmailConfiguration> retVal = new ArrayList<AndroidEmailConfiguration>();

        ArrayList<String> entries = getProfileEntries(profileId, "Email");
        for (String entry : entries) {
            retVal.add(AndroidEmailConfiguration.getInstanceFromUninstallString(entry));
        }
        return retVal;
    }

    /**
     * Passes a null profile id, so it returns the VPN entries of every profile, each parsed from a
     * string with an empty id part.
     */
    public ArrayList<GenericVpnConfiguration> getVPNSettings() {
        ArrayList<GenericVpnConfiguration> retVal = new ArrayList<GenericVpnConfiguration>();
        ArrayList<String> entries = getProfileEntries(null, "VPN");
        for (String entry : entries) {
            retVal.add(GenericVpnConfiguration.getInstanceFromUninstallString(entry));
        }

        return retVal;
    }

    public ArrayList<AndroidEmailConfiguration> getEmailProfileEntries() {
        ArrayList<AndroidEmailConfiguration> retVal = new ArrayList<AndroidEmailConfiguration>();
        //get all email related entries (for all ids)
        ArrayList<String> entries = getProfileEntries(null, "Email");
        for (String entry : entries) {
            retVal.add(AndroidEmailConfiguration.getInstanceFromUninstallString(entry));
        }
        return retVal;
    }


    /*
     * IMPORTANT NOTES:
	 * pass null or empty string "" as parameter profileId to get all matching profile entries with this type
	 * eg: profileId = ap11
	 * 	look for DB rows (in CSV export could be like this):
	 * 		profile:ap11:0f1699f3-1349-47f7-841a-197e9bf8afad:Wifi as uninstallString <whatever>
	 * 		profile:ap11:0f22ffw0-1349-47f7-841a-197e9bf8afff:Wifi as uninstallString <whatever>
	 * 		profile:ap11:0f1000ff-1349-47f7-841a-197e9bf8afad:Email as uninstallString <whatever>		
	 * if profileId = 'ap11' and entryType = 'Wifi' both Wifi rows are returned as "{profileEntryId}///{uninstallString}"
	 * 		(for AppMgmtListConfiguration only the profileEntryId is returned)
	 * if all entries are requested, each is returned as "///{uninstallString}"
	 * 
	 * */
    private ArrayList<String> getProfileEntries(String profileId, String entryType) {
        ArrayList<String> retVal = new ArrayList<String>();

        // Null and "" are both treated as a request for every profile.
        boolean getAll = (profileId == null || profileId.equals(""));
        // With a null profileId this becomes "profile:null:", but that prefix is only tested in
        // the single-profile branch.
        String keyStartsWith = PROFILE_ENTRY_KEY + profileId + ":";

        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (getAll) {
                // In this branch any key ending in ":{entryType}" matches, with no check for the
                // "profile:" prefix, and no entry id is returned.
                if (key.endsWith(":" + entryType)) {
                    // The value is read again through getStringSetting with a null default, and
                    // rows for which that returns null are skipped.
                    String entryValue = SQLiteDBHelper.getInstance(context).getStringSetting(key, null);
                    if (entryValue != null) { //found uninstall string for entry
                        // the /// (triple slash) is used to separate the ProfileEntryId and the uninstall string
                        retVal.add("///" + entryValue);
                    }
                }
            } else {
                if (key.startsWith(keyStartsWith)) {
                    if (key.endsWith(":" + entryType)) {
                        String uninstallString = SQLiteDBHelper.getInstance(context).getStringSetting(key, null);
                        if (uninstallString != null) { //found uninstall string for entry
                            // Index 2 of the colon split is the entry id, as in
                            // "profile:ap11:e1:Wifi" → "e1".
                            String entryId = key.split(":")[2];
                            if (entryType.equals(AppMgmtListConfiguration)) {
                                retVal.add(entryId);
                            } else {
                                // The /// (triple slash) is used to separate the ProfileEntryId and the uninstall string
                                retVal.add(entryId + "///" + uninstallString);
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Returns the value of each "ssid:{n}" key, skipping rows for which getStringSetting returns
     * null; order follows map iteration.
     */
    public ArrayList<String> getLegacyWifiSSIDs() {

        ArrayList<String> retVal = new ArrayList<String>();

        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.startsWith(SSID_MASK_KEY)) {
                String value = SQLiteDBHelper.getInstance(context).getStringSetting(key, null);
                if (value != null) {
                    retVal.add(value);
                }
            }
        }

        return retVal;
    }


    /**
     * Removes every key ending in ":Wifi", which covers the Wifi profile entries of all profiles.
     */
    private void deleteAllBcuWifiEntries() {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.endsWith(":Wifi")) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }

    /**
     * Removes every "ssid:{n}" key; the profile Wifi entries are removed separately by
     * deleteAllBcuWifiEntries.
     */
    private void deleteAllLegacyWifiDBEntries() {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.startsWith(SSID_MASK_KEY)) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }


    //////////// other db manipulations

    public String getFormattedPrefsForSharing(boolean shouldAddDeviceInfo) {
        // Builds plain text: an optional device section, a heading, and then one "key | value"
        // line for each stored setting, in map iteration order.
        String newline = "\n";
        StringBuilder builder = new StringBuilder();

        // Device Information
        if (shouldAddDeviceInfo) addDeviceInformation(builder);

        // Shared Preferences
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();

        builder.append("SharedPreferences").append(newline);
        builder.append("-----------------").append(newline).append(newline);

        for (Entry<String, ?> entry : allSettings.entrySet()) {
            builder.append(entry.getKey()).append(" | ").append(entry.getValue()).append(newline);
        }

        return builder.toString();
    }

    @SuppressLint("HardwareIds")
    private void addDeviceInformation(StringBuilder builder) {
        String newline = "\n";
        builder.append("Device Information").append(newline);
        builder.append("-------------------").append(newline).append(newline);

        // The version text is a literal in this method and is not read from the installed package.
        builder.append("bMA Version: ").append(String.format("%s (%s)", "18.1.17.0", 2018091011)).append(newline);
        builder.append("Version Release: ").append(Build.VERSION.RELEASE).append(newline);
        builder.append("Version Codename: ").append(Build.VERSION.CODENAME).append(newline);
        builder.append("Version SDK: ").append(Build.VERSION.SDK_INT).append(newline);
        builder.append("Manufacturer: ").append(Build.MANUFACTURER).append(newline);
        builder.append("Device: ").append(Build.DEVICE).append(newline);
        builder.append("Model: ").append(Build.MODEL).append(newline);
        builder.append("Product: ").append(Build.PRODUCT).append(newline);
        builder.append("Brand: ").append(Build.BRAND).append(newline);
        builder.append("Display: ").append(Build.DISPLAY).append(newline);
        builder.append("Hardware: ").append(Build.HARDWARE).append(newline);
        builder.append("ID: ").append(Build.ID).append(newline);
        builder.append("Serial: ").append(Build.SERIAL).append(newline);
        builder.append("User: ").append(Build.USER).append(newline);
        builder.append("Host: ").append(Build.HOST).append(newline);
        builder.append("OS version: ").append(System.getProperty("os.version")).append(newline);
        builder.append(newline);
        builder.append("-------------------").append(newline).append("Device Information").append(newline).append(newline);
    }

    /**
     * Compares values case-insensitively and deletes every legacy SSID key whose value matches, so
     * duplicates go together; values are cast to String.
     */
    private void deleteOneSSID(String ssid) {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (Entry<String, ?> entry : allSettings.entrySet()) {
            if (entry.getKey().startsWith(SSID_MASK_KEY)) {
                if (((String) entry.getValue()).equalsIgnoreCase(ssid)) {
                    SQLiteDBHelper.getInstance(context).deleteSetting(entry.getKey());
                }
            }
        }
    }

    private void addLegacyWlanSsid(String ssid) {
        // The new index is one past the highest one in use: keys "ssid:1" and "ssid:4" give
        // "ssid:5", and with no legacy keys the first is "ssid:1", so gaps are never reused.
        int maxId = 0;
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.startsWith(SSID_MASK_KEY)) {
                // A key under this prefix whose second segment is not an integer makes parseInt
                // throw NumberFormatException, and nothing is stored.
                int idx = Integer.parseInt(key.split(":")[1]);
                if (idx > maxId) {
                    maxId = idx;
                }
            }
        }
        String ssidKey = SSID_MASK_KEY + (++maxId);
        SQLiteDBHelper.getInstance(context).setSetting(ssidKey, ssid);
    }

    private void deleteCertificates(final String profileIdentifier) {
        // Keys are "{type}:{profileId}:{thumbprint}:{subject} " as addCertificate writes them. The
        // colon after the id limits the match to the whole profile id, so "ap1" does not select
        // keys of "ap11".
        final Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (final String key : allSettings.keySet()) {
            if (key.startsWith(String.format("%s:%s:", SCEP_CERT, profileIdentifier)) || key.startsWith(String.format("%s:%s:", CA_CERT, profileIdentifier))) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }

    /**
     * Maps each certificate thumbprint to its type across all profiles. Because the map is keyed
     * by thumbprint, one thumbprint stored under several profiles appears once, and if it appears
     * under both types, CA_CERT wins as it is put last.
     */
    public HashMap<String, String> getCertificates() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            String thumbprintString = allSettings.get(key).toString();
            if (key.startsWith(SCEP_CERT)) {
                retVal.put(thumbprintString, SCEP_CERT);
            }
            if (key.startsWith(CA_CERT)) {
                retVal.put(thumbprintString, CA_CERT);
            }
        }
        return retVal;
    }

    /**
     * Matches the type name as a bare suffix, so any key ending in this text is removed, whatever
     * its profile.
     */
    private void deleteAppMgmtList() {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            if (key.endsWith(AppMgmtListConfiguration)) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }

    /**
     * Prefix matching with no colon removes certificate keys of every profile.
     */
    private void deleteAllCertificates() {
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            // Removes keys starting with either certificate type name, as addCertificate writes them.
            if (key.startsWith(SCEP_CERT) || key.startsWith(CA_CERT)) {
                SQLiteDBHelper.getInstance(context).deleteSetting(key);
            }
        }
    }


    /**
     * Use this method to set values
     */
    public void setSetting(PrefenceCommands command, Object value) {
        // Each case casts value to the type its key stores, so a wrong type throws
        // ClassCastException and a null value for an int, long or boolean case throws
        // NullPointerException on unboxing.
        switch (command) {
            case SetAppMgmtMigrated:
                // The value argument is ignored; this command can only store true.
                SQLiteDBHelper.getInstance(context).setSetting(APP_MGMT_MIGRATED, true);
                break;
            case SetFirstTime:
                SQLiteDBHelper.getInstance(context).setSetting(FIRST_LAUNCH_KEY, (boolean) value);
                break;
            case SetPlayServicesInstalled:
                SQLiteDBHelper.getInstance(context).setSetting(PLAY_SERVICES_INSTALLED, (boolean) value);
                break;
            case SetC2DMSenderId:
                SQLiteDBHelper.getInstance(context).setSetting(C2DM_SENDER_ID, (String) value);
                break;
            case SetC2DMDeviceId:
                SQLiteDBHelper.getInstance(context).setSetting(C2DM_DEVICE_ID_KEY, (String) value);
                break;
            case SetPollingInterval:
                SQLiteDBHelper.getInstance(context).setSetting(POLLING_INTERVAL_KEY, (int) value);
                break;
            case SetServerURL:
                SQLiteDBHelper.getInstance(context).setSetting(SERVER_URI_KEY, (String) value);
                break;
            case SetServerPort:
                SQLiteDBHelper.getInstance(context).setSetting(SERVER_PORT_KEY, (int) value);
                break;
            case SetActivationKey:
                SQLiteDBHelper.getInstance(context).setSetting(ACTIVATION_KEY, (String) value);
                break;
            case SetSSLThumbprint:
                String s = ((String) value);
                SQLiteDBHelper.getInstance(context).setSetting(SSLTHUMBPRINT, s);
                // Validation support is derived from the thumbprint: "" stores false, any other
                // text stores true, and a null value throws at s.equals.
                SQLiteDBHelper.getInstance(context).setSetting(SUPPORT_SSL_VALIDATION, (s.equals("") ? false : true));
                break;
            case SetUserServerTrustThumbprint:
                SQLiteDBHelper.getInstance(context).setSetting(SERVER_USER_TRUST, (String) value);
                break;
            case SetC2DMIdTransmitted:
                SQLiteDBHelper.getInstance(context).setSetting(C2DM_DEVICE_ID_TRANSMITTED_KEY, (boolean) value);
                break;
            case SetRemConnectedToServer:
                SQLiteDBHelper.getInstance(context).setSetting(REM_CONNECTED_TO_SERVER, (int) value);
                break;
            case SetLastServerContact:
                SQLiteDBHelper.getInstance(context).setSetting(LAST_SERVER_CONTACT, (long) value);
                break;
            case SetNotificationBarClicked:
                SQLiteDBHelper.getInstance(context).setSetting(NOTIFICATION_ICON_CLICKET, (boolean) value);
                break;
            case SetTemporaryJobTargetId:
                SQLiteDBHelper.getInstance(context).setSetting(TEMPORARY_JOB_TARGET_ID, (String) value);
                break;
            case SetTemporaryJobStepId:
                SQLiteDBHelper.getInstance(context).setSetting(TEMPORARY_JOB_STEP_ID, (String) value);
                break;
            case ResetJobTargetIdAndJobStepId:
                // Both temporary job ids are removed together, so getTemporaryJobTargetId and
                // getTemporaryJobStepId then fall back to the helper's default.
                SQLiteDBHelper.getInstance(context).deleteSetting(TEMPORARY_JOB_STEP_ID);
                SQLiteDBHelper.getInstance(context).deleteSetting(TEMPORARY_JOB_TARGET_ID);
                break;
            case SetEndpointName:
                SQLiteDBHelper.getInstance(context).setSetting(ENDPOINTSTATE_NAME, (String) value);
                break;
            case SetEndpointUser:
                SQLiteDBHelper.getInstance(context).setSetting(ENDPOINTSTATE_USER, (String) value);
                break;
            case DeleteAllLegacyWifiSSIDs:
                deleteAllLegacyWifiDBEntries();
                break;
            case DeleteSingleLegacyWifiSSID:
                deleteOneSSID((String) value);
                break;
            case DeleteProfileEntries:
                // Expects a String array with at least two elements: [0] is the profile id and [1]
                // the entry type, where null selects every type of that profile.
                String[] params = (String[]) value;
                deleteProfileEntries(params[0], params[1]);
                break;
            case DeleteProfileEntry:
                deleteProfileEntry((String) value);
                break;
            case DeleteCertificates:
                deleteCertificates((String) value);
                break;
            case DeleteAllBcuWifiSSIDs:
                deleteAllBcuWifiEntries();
                break;
            case AddProfileEntry:
                addProfileEntry((JobstepConfiguration) value);
                break;
            case AddWlanSsid:
                addLegacyWlanSsid((String) value);
                break;
            case AddNativeBlacklistEntry:
                // The key is the prefix plus the current millisecond time, so two entries added in
                // the same millisecond share one key.
                SQLiteDBHelper.getInstance(context).setSetting(NATIVE_BLACKLIST_ENTRY_KEY + System.currentTimeMillis(), (String) value);
                break;
            case DeleteAppMgmtList:
                deleteAppMgmtList();
                break;
            case DeleteAllCertificates:
                deleteAllCertificates();
                break;
            case SetSamsungSafeVersion:
                SQLiteDBHelper.getInstance(context).setSetting(SAMSUNG_SAFE_VERSION, (String) value);
                break;
            case SetELMactivationStatus:
                SQLiteDBHelper.getInstance(context).setSetting(ELM_ACTIVATION_STATUS, (boolean) value);
                break;
            case SetYoutubeRestrictionState:
                SQLiteDBHelper.getInstance(context).setSetting(YOUTUBE_DISABLED_BY_RESTRICTION_STATE, (boolean) value);
                break;
            case SetPlayStoreRestrictionState:
                SQLiteDBHelper.getInstance(context).setSetting(PLAYSTORE_DISABLE_BY_RESTRICTION_STATE, (boolean) value);
                break;
            // Unknown and AddCertificate have no case here, so they reach this branch and only
            // log; certificates are stored through addCertificate instead.
            default:
                logger.info("Unknown local db command.");
                break;
        }
    }


    /**
     * Get all Thumbprints of the certificates stored for the given profileIdentifier
     *
     * @param profileIdentifier profile identifier the certificates were stored with
     * @return map of thumbprint to certificate type for all certificates set via given profileIdentifier
     */
    public HashMap<String, String> getThumbprintsOfCertificate(String profileIdentifier) {
        HashMap<String, String> retVal = new HashMap<String, String>();
        Map<String, ?> allSettings = SQLiteDBHelper.getInstance(context).getAllSettings();
        for (String key : allSettings.keySet()) {
            // The colon after profileIdentifier limits the match to the whole id; it matches the
            // keys written by addCertificate(CertificateWithPW).
            if (key.startsWith(String.format("%s:%s:", SCEP_CERT, profileIdentifier))) {
                String thumbprint = allSettings.get(key).toString();
                if (thumbprint != null) {
                    retVal.put(thumbprint, SCEP_CERT);
                }
            }
            // Both checks run for every key, so a thumbprint found under both types for this
            // profile ends up mapped to CA_CERT.
            if (key.startsWith(String.format("%s:%s:", CA_CERT, profileIdentifier))) {
                String thumbprint = allSettings.get(key).toString();
                if (thumbprint != null) {
                    retVal.put(thumbprint, CA_CERT);
                }
            }
        }
        return retVal;
    }

    public void addCertificate(final CertificateWithPW cert) {
        // Any type other than SCEP_CERT is stored under the CA_CERT prefix. The thumbprint is both
        // the last value and part of the key, and the key ends in a space; readers match only its
        // leading "{type}:{profileId}:".
        final String identifierToSave = cert.getCertificateType().equals(CertificateWithPW.CertificateType.SCEP_CERT) ?
                String.format("%s:%s:%s:%s ", CertificateWithPW.CertificateType.SCEP_CERT, cert.getProfileIdentifier(), cert.getThumbprint(), cert.getCertificateSubectName()) :
                String.format("%s:%s:%s:%s ", CertificateWithPW.CertificateType.CA_CERT, cert.getProfileIdentifier(), cert.getThumbprint(), cert.getCertificateSubectName());
        addCertificate(identifierToSave, cert.getThumbprint());
    }

    /**
     * Use this method to get Values for the keys specified in class
     */
    public String getSamsungSafeVersion() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(SAMSUNG_SAFE_VERSION);
    }

    public boolean getELMactivationStatus() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(ELM_ACTIVATION_STATUS, false);
    }

    public String getC2DMDeviceId() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(C2DM_DEVICE_ID_KEY);
    }

    public int getPollingInterval() {
        // Returns 3600 when no interval was ever stored.
        return SQLiteDBHelper.getInstance(context).getIntSetting(POLLING_INTERVAL_KEY, defaultPollingInterval);
    }

    public boolean getFirstTime() {
        // Defaults to true, so a fresh database reports a first launch until SetFirstTime stores
        // false.
        boolean result = SQLiteDBHelper.getInstance(context).getBoolSetting(FIRST_LAUNCH_KEY, true);
        logger.debug("Returning flag first time: " + result);
        return result;
    }

    public boolean getPlayServicesInstalled() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(PLAY_SERVICES_INSTALLED, false);
    }

    public boolean reset() {
        // Delegates to the helper and returns its result; the singleton and its context stay in
        // place.
        return SQLiteDBHelper.getInstance(context).resetAllSettings();
    }

    public String getServerUri() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(SERVER_URI_KEY);
    }

    public int getServerPort() {
        // Returns 443 when unset, which is also the value ConfigureServerUrl stores before parsing
        // a URL.
        return SQLiteDBHelper.getInstance(context).getIntSetting(SERVER_PORT_KEY, defaultSSLPort);
    }

    public String getUUID() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(DEVICE_UUID, "");
    }

    public String getActivationKey() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(ACTIVATION_KEY);
    }

    public boolean isPlayStoreDisabledByRestriction() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(PLAYSTORE_DISABLE_BY_RESTRICTION_STATE, false);
    }

    public boolean isYoutubeDisabledByRestriction() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(YOUTUBE_DISABLED_BY_RESTRICTION_STATE, false);
    }

    public String getSSLThumbprint() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(SSLTHUMBPRINT);
    }

    public boolean getSupportThumbprintValidation() {
        // This flag is written only as a side effect of SetSSLThumbprint, so it is true exactly
        // when a non-empty thumbprint was last stored there.
        return SQLiteDBHelper.getInstance(context).getBoolSetting(SUPPORT_SSL_VALIDATION, false);
    }

    public boolean isAppMgmtMigrated() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(APP_MGMT_MIGRATED, false);
    }

    /**
     * Returns the server thumbprint accepted by the user, or null if none is stored.
     */
    public String getUserAcceptedServerThumbprint() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(SERVER_USER_TRUST, null);
    }

    public String getC2DM_ServerId() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(C2DM_SENDER_ID);
    }

    public boolean getC2DMIdTransmitted() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(C2DM_DEVICE_ID_TRANSMITTED_KEY, false);
    }

    public long getLastServerContact() {
        // Returns 0 when no contact time was ever stored.
        return SQLiteDBHelper.getInstance(context).getLongSetting(LAST_SERVER_CONTACT, 0L);
    }


    @SuppressLint("ApplySharedPref")
    private PreferenceEdit(Context context) {
        this.context = context;
        // Migrate legacy SharedPreferences entries into the local database and clear them
        SharedPreferences.Editor tmp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Every value is stored through toString, so booleans and numbers become text in the
        // database; later typed reads depend on how SQLiteDBHelper converts them back.
        Map<String, ?> allSettings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll();

        if (allSettings.size() > 0) {
            for (Entry<String, ?> entry : allSettings.entrySet()) {
                logger.info("MIGRATION entry: " + entry.getKey() + "     value: " + entry.getValue().toString());
                SQLiteDBHelper.getInstance(context).setSetting(entry.getKey(), entry.getValue().toString());
            }
            // The file is cleared only when it held entries, and it is committed synchronously,
            // which the ApplySharedPref suppression allows; an empty file leaves this constructor
            // doing nothing beyond keeping the context.
            tmp.clear();
            tmp.commit();
        }
    }

    public boolean ConfigureServerUrl(String newServerUrl) {
        // Resetting the port first means a URL without a port ends with 443, and a failure further
        // down still leaves the port at 443.
        setSetting(PrefenceCommands.SetServerPort, getDefaultSSLPort()); //reset port to default


        // Clean up URL values
        if (newServerUrl.contains(" ")) {
            newServerUrl = newServerUrl.replace(" ", "");
        }
        if (newServerUrl.contains("https://")) {
            newServerUrl = newServerUrl.replace("https://", "");
        }

        if (newServerUrl.contains(":")) {
            // Split into server name and SSL port
            final String newServerURI = newServerUrl.substring(0, newServerUrl.indexOf(":"));

            // ":8443" yields an empty name, so the method returns false with only the port reset
            // stored.
            if (newServerURI.length() > 0) {
                setSetting(PrefenceCommands.SetServerURL, newServerURI);
                logger.info(String.format("Configuration of server [%s] name was successful.", newServerURI));
            } else {
                logger.error("Configuration of server name failed. Received server name was empty");
                return false;
            }


            // Everything after the first colon is the port; "srv:" yields "", which fails the
            // check after "srv" has already been stored as the server name.
            String newServerPort = newServerUrl.substring(newServerUrl.indexOf(":") + 1, newServerUrl.length());

            if (newServerPort.length() > 0 && HelperUtils.isDigitOnly(newServerPort)) {
                // parseInt runs only on digit-only text, but a digit string beyond int range still
                // throws NumberFormatException here.
                setSetting(PrefenceCommands.SetServerPort, Integer.parseInt(newServerPort));
                logger.info(String.format("Configuration of ssl port [%s] was successful.", newServerPort));
            } else {
                logger.error(String.format("Configuration of ssl port [%s] failed. Received port was empty.", newServerPort));
                return false;
            }

        } else { // fall back, if no port was specified by URL
            // Without a colon the whole cleaned text is stored as the server name, paired with the
            // default port stored above.
            setSetting(PrefenceCommands.SetServerURL, newServerUrl);
        }

        return true;
    }

    public boolean isPushable() {
        // Depends on getStringSetting returning null when no device id is stored.
        return (getC2DMDeviceId() != null);
    }

    public boolean isConnectedToServer() {
        // Only a stored value of exactly 1 counts as connected; 0, a missing key or any other
        // number reports false.
        if (SQLiteDBHelper.getInstance(context).getIntSetting(REM_CONNECTED_TO_SERVER, 0) == 1)
            return true;
        else
            return false;
    }

    public boolean isNotificationBarClicked() {
        return SQLiteDBHelper.getInstance(context).getBoolSetting(NOTIFICATION_ICON_CLICKET, false);
    }

    public Context getContext() {
        return this.context;
    }

    public String getTemporaryJobTargetId() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(TEMPORARY_JOB_TARGET_ID);
    }

    public String getTemporaryJobStepId() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(TEMPORARY_JOB_STEP_ID);
    }

    public String getEndpointName() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(ENDPOINTSTATE_NAME);
    }

    public String getEndpointUser() {
        return SQLiteDBHelper.getInstance(context).getStringSetting(ENDPOINTSTATE_USER);
    }

    public int getDefaultPollingInterval() {
        return defaultPollingInterval;
    }

    public int getDefaultSSLPort() {
        return defaultSSLPort;
    }

    /**
     * Commands accepted by setSetting.
     */
    public enum PrefenceCommands {
        /**
         * The numeric ids are separate from enum ordinals and skip 9 and 10; getId exposes them,
         * while setSetting switches on the constants themselves.
         */
        Unknown(0), SetFirstTime(1), SetC2DMDeviceId(2), SetC2DMSenderId(3), SetPollingInterval(4),
        SetServerURL(5), SetServerPort(6), SetActivationKey(7), SetC2DMIdTransmitted(8),
        SetRemConnectedToServer(11), SetLastServerContact(12), SetNotificationBarClicked(13),
        SetTemporaryJobTargetId(14), SetTemporaryJobStepId(15),ResetJobTargetIdAndJobStepId(16),
        SetEndpointName(17), SetEndpointUser(18), DeleteAllLegacyWifiSSIDs(19),
        DeleteSingleLegacyWifiSSID(20), DeleteProfileEntries(21), DeleteProfileEntry(22),
        AddProfileEntry(23), SetSSLThumbprint(24), SetUserServerTrustThumbprint(25),
        DeleteAllBcuWifiSSIDs(26), AddWlanSsid(27), AddCertificate(28), DeleteCertificates(29),
        DeleteAllCertificates(30), DeleteAppMgmtList(31), AddNativeBlacklistEntry(32),
        SetSamsungSafeVersion(33), SetELMactivationStatus(34), SetAppMgmtMigrated(35),
        SetPlayServicesInstalled(36), SetYoutubeRestrictionState(37), SetPlayStoreRestrictionState(38);

        private int id;

        PrefenceCommands(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

}
