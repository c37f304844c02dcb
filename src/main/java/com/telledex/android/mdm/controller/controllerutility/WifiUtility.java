/*
 * Converts job-step Wi-Fi descriptions into ExtendedWifiConfData and writes IP, gateway, DNS and
 * proxy settings into an Android WifiConfiguration through reflection. The two wrapToWifiConfData
 * overloads build the internal data; the first infers the security type from the allowed-algorithm
 * lists via getSecurityType, and the second picks the lists from the declared security type.
 * setIPConfiguration and setProxySettings choose a reflection path by SDK level. For API 11 to 20
 * they edit the linkProperties field directly, through setIpAssignment, setIpAddress, setGateway
 * and setDNS; otherwise they edit the object returned by getIpConfiguration. getField,
 * getDeclaredField and setEnumField are the shared reflection helpers, and the class keeps no
 * state besides its logger.
 */
package com.telledex.android.mdm.controller.controllerutility;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidWifiSpecificConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.AndroidWifiConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration.JobstepWifiSettingConfiguration;
import com.telledex.android.mdm.xmlparser.configurations.ExtendedWifiConfData;
import com.telledex.android.mdm.xmlparser.configurations.WiFiConfData;
import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiSettings;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.NetworkSecurityTypeEnum;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiUtility {
    private static Logger logger = LoggerFactory.getLogger(WifiUtility.class);

    /**
     * Checks if the Wi-FI network with the given SSID is known to device.
     *
     * @param context context to get wifi service
     * @param SSID    identifier of wifi to be checked
     * @return network id if found else -1
     */
    public static int checkIfConfExists(Context context, String SSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                // The match is exact and case-sensitive against the stored SSID, which Android
                // keeps in double quotes for text SSIDs, so the caller must pass the same quoted
                // form; the first match's networkId wins.
                if (i.SSID.equals(SSID)) {
                    logger.info("Found configured Wifi with SSID: " + SSID);
                    return i.networkId;
                }
            }
        } else {
            logger.warn("WifiManager getConfiguredNetworks() unexpectedly returned null");
        }
        // -1 is returned both when nothing matches and when the list is null, so callers cannot
        // tell the two cases apart.
        return -1;
    }

    /**
     * Converts a job step wifi configuration into {@link WiFiConfData} for internal handling.
     *
     * @param wifiConfiguration configuration to convert
     * @return an internal data representation as {@link WiFiConfData} containing the parameters of given wifiConfiguration
     */
    public static WiFiConfData wrapToWifiConfData(JobstepWifiConfiguration wifiConfiguration) {
        // Every field of the result is copied from this Android-specific block, so the job step
        // must carry it.
        AndroidWifiConfiguration androidWifiConfData = wifiConfiguration.getAndroidWifiConfig();
        ExtendedWifiConfData wiFiConfData = new ExtendedWifiConfData();
        wiFiConfData.setDns1(androidWifiConfData.getDns1());
        wiFiConfData.setDns2(androidWifiConfData.getDns2());
        wiFiConfData.setBssid(androidWifiConfData.getBSSID());
        wiFiConfData.setSsid(androidWifiConfData.getSSID());
        wiFiConfData.setPriorityAsInt(androidWifiConfData.getPriority());
        wiFiConfData.setAllowedAuthAlgorithms(androidWifiConfData.getAllowedAuthAlgorithms());
        wiFiConfData.setAllowedKeyManagement(androidWifiConfData.getAllowedKeyManagement());
        wiFiConfData.setHiddenSsidAsBool(androidWifiConfData.isHiddenSSID());
        wiFiConfData.setPreSharedkey(androidWifiConfData.getPreSharedKey());
        wiFiConfData.setAllowedProtocols(androidWifiConfData.getAllowedProtocols());
        wiFiConfData.setAllowedGroupCiphers(androidWifiConfData.getAllowedGroupCiphers());
        wiFiConfData.setAllowedPairwiseCiphers(androidWifiConfData.getAllowedPairwiseCiphers());
        wiFiConfData.setActiveAsBool(androidWifiConfData.isActive());
        wiFiConfData.setStaticIp(androidWifiConfData.getStaticIp());
        wiFiConfData.setDefaultGateway(androidWifiConfData.getDefaultGateWay());
        wiFiConfData.setNetmask(androidWifiConfData.getNetmask());
        wiFiConfData.setDeleteAllSSIDs(androidWifiConfData.isDeleteAllSSIDs());
        wiFiConfData.setDeleteSSID(androidWifiConfData.isDeleteSSID());
        // EnableWifi is copied as a public field rather than through a setter.
        wiFiConfData.EnableWifi = androidWifiConfData.EnableWifi;
        wiFiConfData.setWepKey(androidWifiConfData.getWepKey());
        // The job step carries no security type here, so it is inferred from the allowed-algorithm
        // lists copied above.
        wiFiConfData.setNetworkSecurityTypeEnum(getSecurityType(androidWifiConfData));
        return wiFiConfData;
    }

    /**
     * Builds the internal data from the platform-neutral settings plus any Android-specific
     * entries, and returns null when the settings block is missing. Unlike the other overload, the
     * security type is taken as given and the algorithm lists are derived from it.
     */
    public static WiFiConfData wrapToWifiConfData(JobstepWifiSettingConfiguration wifiConfiguration) {
        GenericWifiConfiguration genericWifiConfiguration = wifiConfiguration.getGenericWifiConfiguration();
        GenericWifiSettings wifiSettings = genericWifiConfiguration.getWifiSettings();
        ExtendedWifiConfData mWiFiConfData = new ExtendedWifiConfData();

        // The lists start as null so that only the lists a security branch fills are passed to
        // setters below.
        List<String> mAllowedKeyManagement = null;
        List<String> mAllowedProtocols = null;
        List<String> mAllowedAuthAlgorithms = null;
        List<String> mAllowedPairwiseCiphers = null;
        List<String> mAllowedGroupCiphers = null;

        // genericWifiConfiguration itself must be non-null, because getWifiSettings is called
        // before this check.
        if (wifiSettings == null) {
            return null;
        }
        mWiFiConfData.setNetworkSecurityTypeEnum(wifiSettings.getNetworkSecurityType());
        mWiFiConfData.setSsid(wifiSettings.getSsid());
        // The same password is stored as both WEP key and pre-shared key, so whichever security
        // type is applied later finds it.
        mWiFiConfData.setWepKey(wifiSettings.getPassword());
        mWiFiConfData.setPreSharedkey(wifiSettings.getPassword());
        mWiFiConfData.setHiddenSsidAsBool(wifiSettings.isInvisibleNetwork());
        mWiFiConfData.setActiveAsBool(wifiSettings.isAutomaticConnect());
        mWiFiConfData.setSCEPEntry(wifiSettings.getScepEntry());
        mWiFiConfData.setCaCertEntry(wifiSettings.getCaCertEntry());
        NetworkSecurityTypeEnum type = mWiFiConfData.getNetworkSecurityTypeEnum();
        // For none, only key management is set, to "none"; protocols, ciphers and auth algorithms
        // are left untouched.
        if (type == NetworkSecurityTypeEnum.none) {
            mAllowedKeyManagement = new ArrayList<String>(Arrays.asList("none")  );
        } else if (type == NetworkSecurityTypeEnum.wep) {
            // WEP keeps key management "none" but allows both open and shared authentication and
            // all four group ciphers.
            mAllowedKeyManagement = new ArrayList<String>(Arrays.asList("none")  );
            mAllowedProtocols = new ArrayList<String>(Arrays.asList("rsn", "wpa"));
            mAllowedAuthAlgorithms = new ArrayList<String>(Arrays.asList("open", "shared"));
            mAllowedPairwiseCiphers = new ArrayList<String>(Arrays.asList("ccmp", "tkip"));
            mAllowedGroupCiphers = new ArrayList<String>(Arrays.asList("wep40", "wep104", "tkip", "ccmp"));
        } else if (type == NetworkSecurityTypeEnum.wpa || type == NetworkSecurityTypeEnum.wpa2) {
            // wpa and wpa2 get identical lists here, so the two are not told apart by the lists
            // this method produces.
            mAllowedKeyManagement = new ArrayList<String>(Arrays.asList("wpa_psk")  );
            mAllowedProtocols = new ArrayList<String>(Arrays.asList("rsn", "wpa"));
            mAllowedPairwiseCiphers = new ArrayList<String>(Arrays.asList("ccmp", "tkip"));
            mAllowedGroupCiphers = new ArrayList<String>(Arrays.asList("tkip", "ccmp"));
        } else { //enterprise
            // Any other enum value lands in this branch, and the EAP method and username are
            // copied only here.
            mAllowedKeyManagement = new ArrayList<String>(Arrays.asList("wpa_eap")  );
            mWiFiConfData.setEapMethod(wifiSettings.getEapMethod());
            mWiFiConfData.setEapUsername(wifiSettings.getEapUsername());
        }
        // Key management is always set, since every branch assigns it; the other setters are
        // skipped when their list is still null.
        mWiFiConfData.setAllowedKeyManagement(mAllowedKeyManagement);
        if (mAllowedProtocols != null)
            mWiFiConfData.setAllowedProtocols(mAllowedProtocols);
        if (mAllowedAuthAlgorithms != null)
            mWiFiConfData.setAllowedAuthAlgorithms(mAllowedAuthAlgorithms);
        if (mAllowedPairwiseCiphers != null)
            mWiFiConfData.setAllowedPairwiseCiphers(mAllowedPairwiseCiphers);
        if (mAllowedGroupCiphers != null)
            mWiFiConfData.setAllowedGroupCiphers(mAllowedGroupCiphers);
        // Proxy data from the generic settings is applied first; an Android-specific entry
        // processed below can overwrite it.
        if (wifiSettings.isUseProxy()) {
            mWiFiConfData.setUseProxy(true);
            mWiFiConfData.setProxyHost(wifiSettings.getProxyHost());
            try {
                // A port that is not a decimal integer, such as "80a" or null, raises
                // NumberFormatException and is stored as 0.
                mWiFiConfData.setProxyPort(Integer.parseInt(wifiSettings.getProxyPort()));
            } catch (NumberFormatException ex) {
                mWiFiConfData.setProxyPort(0);
            }
        }

        //parse Specific Configurations
        if (genericWifiConfiguration.getSpecificConfigurationList() != null) {
            List<SpecificConfiguration> confs = genericWifiConfiguration.getSpecificConfigurationList();
            // Every Android-specific entry is applied in list order, so if several are present,
            // the last one's BSSID and proxy exceptions remain.
            for (SpecificConfiguration config : confs) {
                if (config instanceof AndroidWifiSpecificConfiguration) {
                    AndroidWifiSpecificConfiguration androidConf = (AndroidWifiSpecificConfiguration) config;
                    mWiFiConfData.setBssid(androidConf.getBssid());

                    // Static addressing fields are copied only when the entry enables it;
                    // otherwise the data keeps no static IP values from this entry.
                    if (androidConf.IsStaticIPEnabled()) {
                        mWiFiConfData.setStaticIPEnabled(true);
                        mWiFiConfData.setStaticIp(androidConf.getIpAddress());
                        mWiFiConfData.setDefaultGateway(androidConf.getGateway());
                        mWiFiConfData.setNetmask(androidConf.getNetworkMask());
                        mWiFiConfData.setNetMaskSuffix(androidConf.getNetworkMaskSuffix());
                        mWiFiConfData.setDns1(androidConf.getDNS1());
                        mWiFiConfData.setDns2(androidConf.getDNS2());
                    }
                    // This proxy port is taken as an int directly, so no parsing fallback is
                    // needed.
                    if (androidConf.isUseProxy()) {
                        mWiFiConfData.setUseProxy(true);
                        mWiFiConfData.setProxyHost(androidConf.getProxyHost());
                        mWiFiConfData.setProxyPort(androidConf.getProxyPort());
                    }
                    // Proxy exceptions are set even when no proxy is used; null becomes "", so a
                    // later setProxySettings call receives a non-null exclusion list.
                    String Exceptions = androidConf.getProxyExceptions();
                    if (Exceptions == null) {
                        Exceptions = "";
                    }
                    mWiFiConfData.setProxyExceptions(Exceptions);
                }
            }
        }
        return mWiFiConfData;
    }

    /**
     * Returns the security type for a given internal Wi-Fi configuration.
     *
     * @param wifiConfData internal data representation of Wi-fi
     * @return the detected security type, none if no other type matches
     */
    private static NetworkSecurityTypeEnum getSecurityType(AndroidWifiConfiguration wifiConfData) {
        // Falls back to none when no pattern below matches exactly; list sizes are checked, so
        // extra entries defeat a match.
        NetworkSecurityTypeEnum netWorkSecurityType = NetworkSecurityTypeEnum.none;
        // WEP needs auth algorithms exactly {open, shared}, key management exactly {none} and no
        // group ciphers; for example auth [open, shared], km [none], group [] gives wep.
        if (wifiConfData.AllowedAuthAlgorithms.size() == 2 && wifiConfData.AllowedKeyManagement.size() == 1 &&
                wifiConfData.AllowedGroupCiphers.size() == 0 &&
                wifiConfData.AllowedAuthAlgorithms.contains("shared") && wifiConfData.AllowedAuthAlgorithms.contains("open") &&
                wifiConfData.AllowedKeyManagement.contains("none")) {
            netWorkSecurityType = NetworkSecurityTypeEnum.wep;
        } else if (wifiConfData.AllowedKeyManagement.size() == 1 && wifiConfData.AllowedPairwiseCiphers.size() == 1 &&
                wifiConfData.AllowedGroupCiphers.size() == 0 && wifiConfData.AllowedKeyManagement.contains("wpa_psk") &&
                wifiConfData.AllowedPairwiseCiphers.contains("tkip")) {
            netWorkSecurityType = NetworkSecurityTypeEnum.wpa;
        } else if (wifiConfData.AllowedKeyManagement.size() == 1 && (wifiConfData.AllowedPairwiseCiphers.size() == 1 || wifiConfData.AllowedPairwiseCiphers.size() == 0) &&
                wifiConfData.AllowedGroupCiphers.size() == 0 && wifiConfData.AllowedKeyManagement.contains("wpa_psk") &&
                wifiConfData.AllowedPairwiseCiphers.contains("ccmp")) {
            netWorkSecurityType = NetworkSecurityTypeEnum.wpa2;
        }
        return netWorkSecurityType;
    }


    /**
     * Sets the public enum field ipAssignment on WifiConfiguration by constant name, for example
     * "STATIC" or "DHCP"; setIPConfiguration uses it only on API 11 to 20.
     */
    static public void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

        setEnumField(wifiConf, "ipAssignment", assign);
    }

    /**
     * Replaces every address in the private mLinkAddresses list of linkProperties with a single
     * LinkAddress; a prefix length of 24 corresponds to netmask 255.255.255.0.
     */
    static public void setIpAddress(InetAddress addr, int prefixLength, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, ClassNotFoundException, InstantiationException, InvocationTargetException {

        Object linkProperties = getField(wifiConf, "linkProperties");
        // When the configuration has no linkProperties, the call returns without changing anything
        // and without an error.
        if (linkProperties == null)
            return;
        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class, int.class});
        Object linkAddress = laConstructor.newInstance(addr, prefixLength);

        ArrayList mLinkAddresses = (ArrayList) getDeclaredField(linkProperties, "mLinkAddresses");
        // The list is cleared first, so exactly one address remains after the call.
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    /**
     * Replaces all routes in linkProperties' private mRoutes list with one RouteInfo built from
     * the gateway address alone.
     */
    static public void setGateway(InetAddress gateway, WifiConfiguration wifiConf)

            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException,
            ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException {

        Object linkProperties = getField(wifiConf, "linkProperties");
        if (linkProperties == null)
            return;

        Class routeInfoClass = Class.forName("android.net.RouteInfo");
        Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[]{InetAddress.class});
        Object routeInfo = routeInfoConstructor.newInstance(gateway);

        ArrayList mRoutes = (ArrayList) getDeclaredField(linkProperties, "mRoutes");
        mRoutes.clear();
        mRoutes.add(routeInfo);
    }

    /**
     * Writes a proxy host, port and exclusion list, and sets the proxySettings enum to STATIC or
     * NONE, using the same SDK split as setIPConfiguration.
     */
    static public void setProxySettings(boolean useStaticProxy, String host, int port, String exceptions, WifiConfiguration wifiConf)

            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException,
            ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException {

        // API 11 to 20 store a ProxyProperties in linkProperties.mHttpProxy; every other level,
        // including below 11, takes the IpConfiguration path with ProxyInfo.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21) {
            Object linkProperties = getField(wifiConf, "linkProperties");
            if (linkProperties == null)
                return;

            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[]{String.class, int.class, String.class});
            Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, exceptions);

            // The proxy object is built and stored even when useStaticProxy is false; only the
            // enum switches to NONE.
            if (useStaticProxy)
                setEnumField(wifiConf, "proxySettings", "STATIC");
            else
                setEnumField(wifiConf, "proxySettings", "NONE");

            Field f = linkProperties.getClass().getDeclaredField("mHttpProxy");
            f.setAccessible(true);
            // The cast returns the same object; the private field is written directly after
            // setAccessible.
            f.set(linkProperties, proxyProperties.getClass().cast(proxyProperties));
        } else {
            //Android 5.x keeps the proxy as httpProxy in IpConfiguration
            Method getIpConfMethod = wifiConf.getClass().getMethod("getIpConfiguration");
            // Changes below reach the WifiConfiguration only through the object this getter
            // returns.
            Object ipConf = getIpConfMethod.invoke(wifiConf);

            Class proxyPropertiesClass = Class.forName("android.net.ProxyInfo");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[]{String.class, int.class, String.class});
            Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, exceptions);
            if (useStaticProxy)
                setEnumField(ipConf, "proxySettings", "STATIC");
            else
                setEnumField(ipConf, "proxySettings", "NONE");

            Field f = ipConf.getClass().getDeclaredField("httpProxy");
            f.setAccessible(true);
            f.set(ipConf, proxyProperties.getClass().cast(proxyProperties));
        }
        return;
    }

    /**
     * Existing DNS servers are replaced, in order: dns1 first, then dns2 when it is not null.
     */
    static public void setDNS(InetAddress dns1, InetAddress dns2, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

        Object linkProperties = getField(wifiConf, "linkProperties");
        if (linkProperties == null)
            return;

        ArrayList mDnses = (ArrayList) getDeclaredField(linkProperties, "mDnses");
        mDnses.clear(); //replace all existing DNS servers
        // dns1 is added without a null check; only dns2 is optional.
        mDnses.add(dns1);
        if (dns2 != null)
            mDnses.add(dns2);
    }

    /**
     * Reads a public field, looked up on the runtime class and its superclasses; non-public fields
     * raise NoSuchFieldException.
     */
    static public Object getField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        Object out = f.get(obj);
        return out;
    }

    @SuppressWarnings("unused")
    static public Object getDeclaredField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        // Looks only at fields declared on the runtime class itself, not inherited ones, and
        // setAccessible lets private fields be read.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object out = f.get(obj);
        return out;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static public void setEnumField(Object obj, String name, String val)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        f.setAccessible(true);
        // Enum.valueOf needs the exact constant name, so "STATIC" works but "static" raises
        // IllegalArgumentException.
        Object out = Enum.valueOf((Class<Enum>) f.getType(), val);
        f.set(obj, out);
    }

    /**
     * Sets IP configuration of given WifiConfiguration according to given WiFiConfData according to given ipMode.
     */
    public static void setIPConfiguration(String ipMode, WifiConfiguration mWifiConfig, WiFiConfData wiFiConfData) throws Exception {
        try {
            // ipMode is compared ignoring case; any value other than STATIC goes to the non-static
            // branch, and a null ipMode throws NullPointerException.
            if (ipMode.equalsIgnoreCase("STATIC")) {

                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21) {
                    setIpAssignment("STATIC", mWifiConfig);
                    // The prefix length comes from the netmask suffix, for example 24; the static
                    // IP and gateway strings are resolved by InetAddress.getByName.
                    setIpAddress(InetAddress.getByName(wiFiConfData.getStaticIp()), wiFiConfData.getNetworkMaskSuffix(), mWifiConfig);
                    setGateway(InetAddress.getByName(wiFiConfData.getDefaultGateway()), mWifiConfig);
                    String dns2 = wiFiConfData.getDns2();
                    // An empty or null dns2 is passed as null, so setDNS keeps only dns1.
                    setDNS(InetAddress.getByName(wiFiConfData.getDns1()), dns2 == null || dns2.isEmpty() ? null : InetAddress.getByName(dns2), mWifiConfig);
                } else {
                    //Changes in Android 5: static settings live in a StaticIpConfiguration inside IpConfiguration
                    Class linkAddressClass = Class.forName("android.net.LinkAddress");
                    Constructor linkAddressConstructor = linkAddressClass.getConstructor(new Class[]{InetAddress.class, int.class});
                    // On this path the address, gateway and DNS list are prepared first, then
                    // written into a fresh StaticIpConfiguration.
                    Object linkAddress = linkAddressConstructor.newInstance(InetAddress.getByName(wiFiConfData.getStaticIp()), wiFiConfData.getNetworkMaskSuffix());
                    InetAddress gateway = InetAddress.getByName(wiFiConfData.getDefaultGateway());
                    List<InetAddress> dnsAdresses = new ArrayList<>();
                    dnsAdresses.add(InetAddress.getByName(wiFiConfData.getDns1()));
                    String dns2 = wiFiConfData.getDns2();
                    if (dns2 != null && !dns2.isEmpty())
                        dnsAdresses.add(InetAddress.getByName(dns2));

                    Class staticIPConfClass = Class.forName("android.net.StaticIpConfiguration");
                    // A new StaticIpConfiguration is created, so any static values previously held
                    // in the IpConfiguration are discarded, not merged.
                    Object staticIPConf = staticIPConfClass.getConstructor().newInstance();
                    Field f = staticIPConf.getClass().getDeclaredField("ipAddress");
                    f.setAccessible(true);
                    f.set(staticIPConf, linkAddress.getClass().cast(linkAddress));

                    f = staticIPConf.getClass().getDeclaredField("gateway");
                    f.setAccessible(true);
                    f.set(staticIPConf, gateway.getClass().cast(gateway));

                    f = staticIPConf.getClass().getDeclaredField("dnsServers");
                    f.setAccessible(true);
                    // The DNS list holds dns1 and then dns2 only when dns2 is non-empty, matching
                    // the order used by setDNS.
                    f.set(staticIPConf, dnsAdresses.getClass().cast(dnsAdresses));


                    Method getIpConfMethod = mWifiConfig.getClass().getMethod("getIpConfiguration");
                    Object ipConf = getIpConfMethod.invoke(mWifiConfig);
                    //Enum STATIC
                    setEnumField(ipConf, "ipAssignment", "STATIC");
                    f = ipConf.getClass().getDeclaredField("staticIpConfiguration");
                    f.setAccessible(true);
                    f.set(ipConf, staticIPConf.getClass().cast(staticIPConf));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21) {
                    // On API 11 to 20 every non-static mode is written as DHCP, whatever ipMode
                    // actually says.
                    setIpAssignment("DHCP", mWifiConfig);
                } else {
                    Method getIpConfMethod = mWifiConfig.getClass().getMethod("getIpConfiguration");
                    Object ipConf = getIpConfMethod.invoke(mWifiConfig);
                    // ipMode is upper-cased before Enum.valueOf, which is case-sensitive. On this
                    // path a non-static mode must match a constant name such as "DHCP", ignoring
                    // case, or IllegalArgumentException is thrown.
                    setEnumField(ipConf, "ipAssignment", ipMode.toUpperCase(Locale.US));
                    //don't use statics
                    Field f = ipConf.getClass().getDeclaredField("staticIpConfiguration");
                    f.setAccessible(true);
                    // Clearing staticIpConfiguration stops values left from an earlier static
                    // setup from staying attached to the configuration.
                    f.set(ipConf, null);
                }
            }
        } catch (Exception ex) {
            // The exception is rethrown unchanged, so callers see the original reflection, lookup
            // or argument error.
            throw ex;
        }
    }
}
