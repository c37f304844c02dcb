/*
 * Holds a snapshot of device hardware, storage, network, telephony and configuration data as an
 * ExecutionResult, mostly in public fields that collecting code assigns directly. The constructor
 * gives the processor, feature, Wi-Fi, Exchange account and certificate lists and the app
 * management map empty instances. The security and restriction maps, configuredAPNProfileNames and
 * oscd stay null until set. The __type field carries a fixed type tag string alongside the data.
 */
package com.telledex.android.mdm.results;

import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.AndroidOtherSettingsConfiguration;
import com.telledex.android.mdm.results.resultcontainer.ProcessorInformationHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for hardware inventory
 */
public class AndroidHardwareInventory extends ExecutionResult implements Serializable {

    /**
     * Reachable only through its getter and setter; starts as an empty map from the constructor.
     */
    private HashMap<String, String> AppMgmtListEntries;
    /**
     * Filled only by setSecurityConfiguration, which stores the caller's map itself, so later
     * changes to that map show here; null until set.
     */
    private HashMap<String, String> Gsc;
    /**
     * Filled only by setRestrictionConfiguration, with the same shared-map behaviour; null until
     * set.
     */
    private HashMap<String, String> Grc;
    public String __type = "AndroidHardwareInventory:#Telledex.Bms.Endpoint.Android";

    public ArrayList<ProcessorInformationHolder> processorInformation;
    public int minProcessorFrequency;
    public int maxProcessorFrequency;
    public int processorCount;
    public int ramTotalDeprecated;
    public int memAvailableDeprecated;
    public double totalDeviceRAM;
    public double availableDeviceRAM;
    public String deviceModel;
    public String manufacturer;
    public int androidApiLevel;
    public String androidVersion;
    public String androidKernelVersion;
    public long internStorageTotal;
    public long internStorageAvailable;
    public long externStorageTotal;
    public long externStorageAvailable;
    public long removableExternStorageTotal;
    public long removableExternStorageAvailable;

    public String resolution;
    public ArrayList<String> availableFeatures;

    //inventory_network
    public String ipAddress;
    public String defaultGateWay;
    public String networkMask;
    public String firstDns;
    public String secondDns;

    public String staticIpAddress;
    public String staticDefaultGateWay;
    public String staticNetworkMask;
    public String staticFirstDns;
    public String staticSecondDns;

    public String currentNetworkType;
    public String networkProvider;

    // INVENTURY_INTERFACES
    public String macAddress;

    //Wifi configurations
    public ArrayList<WifiConfigurationInventory> configuredWifis;

    //Inventory_telephony
    public String imei;
    public String phoneNumber;
    public String networkType;
    /**
     * Not created in the constructor, unlike the other lists, so it is null until a caller assigns
     * one.
     */
    public ArrayList<String> configuredAPNProfileNames;

    // INVENTURY_MS_EXCHANGE_ACCOUNTS
    public ArrayList<String> configuredExchangeAccounts;

    // Configured certificates
    public ArrayList<String> certificates;

    /**
     * Also null until assigned.
     */
    public AndroidOtherSettingsConfiguration oscd;

    public String TimeZoneId;

    public AndroidHardwareInventory() {
        processorInformation = new ArrayList<>();
        availableFeatures = new ArrayList<>();
        configuredWifis = new ArrayList<>();
        configuredExchangeAccounts = new ArrayList<>();
        certificates = new ArrayList<>();
        AppMgmtListEntries = new HashMap<>();
    }

    public void setSecurityConfiguration (HashMap<String, String> securityConfigMap){
        this.Gsc = securityConfigMap;
    }

    public void setRestrictionConfiguration (HashMap<String, String> restrictionConfigMap) {this.Grc = restrictionConfigMap;}

    /**
     * Replaces the list created in the constructor; passing null leaves getCertificates returning
     * null.
     */
    public void setCertificates (ArrayList<String> certificates){
        this.certificates = certificates;
    }
    public HashMap<String, String> getGsc (){
        return Gsc;
    }
     public HashMap<String, String> getGrc () {return Grc;}

     public HashMap<String, String> getAppMgmtListEntries () {return AppMgmtListEntries;}

     /**
      * Replaces the constructor's empty map; passing null makes getAppMgmtListEntries return null.
      */
     public void setAppMgmtListEntries (HashMap<String, String> appMgmtList) {this.AppMgmtListEntries =appMgmtList;}

    public ArrayList<String> getCertificates (){
        return certificates;
    }
}
