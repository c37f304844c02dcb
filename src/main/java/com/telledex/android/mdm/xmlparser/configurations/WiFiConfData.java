/*
 * Collects the settings of one WiFi network as parsed from text: SSID and BSSID, security bitsets,
 * keys, proxy, static IP and DNS, EAP credentials and certificates, and delete flags. Text values
 * for ciphers, authentication algorithms, key management and protocols are matched without regard
 * to case. Each match sets a bit, indexed by its WifiConfiguration constant, in the matching
 * BitSet, so repeated calls add up and unknown words are ignored. Several getters reshape values
 * for WifiConfiguration: the SSID and the pre-shared key come back wrapped in double quotes, WEP
 * keys are quoted or have their 0x prefix removed, and empty DNS entries read as null.
 */
package com.telledex.android.mdm.xmlparser.configurations;

import android.net.wifi.WifiConfiguration;

import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.NetworkSecurityTypeEnum;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.WifiNetworkSecurityEapMethod;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Container for WIFI configuration
 * 
 */
public class WiFiConfData {

	/**
	 * Each BitSet starts empty and only gains bits through the string setters. The getters return
	 * this same BitSet object, so any change a caller makes to it is also seen here.
	 */
	private BitSet allowedAuthAlgorithms = new BitSet();
	private BitSet allowedGroupCiphers = new BitSet();
	private BitSet allowedKeyManagement = new BitSet();
	private BitSet allowedProtocols = new BitSet();
	public boolean EnableWifi;
	private boolean hiddenSsid;
	private BitSet allowedPairwiseCiphers = new BitSet();
	private int priority;
	private String ssid;
	/**
	 * Keys are kept in the order they were added; getWepKey returns no more than the first four.
	 */
	private ArrayList<String> wepKey = new ArrayList<String>();
	private String preSharedkey;
	private boolean isActive;
	private String bssid;

	private boolean useProxy = false;

	private String proxyHost;
	private int proxyPort;

	private String proxyExceptions;

	private String dns1;
	private String dns2;

	private boolean useStaticIP = false;
	private String staticIp;
	private String defaultGateway;
	private String netmask;
	private String eapUsername;

	private WifiNetworkSecurityEapMethod eapMethod;

	private String eapUserPw;

    /* The CA certificate */
	private X509Certificate caCertificate;

    /* The client certificate */
	private X509Certificate clientCertificate;

    /* The private key belonging to the client certificate */
	private PrivateKey privateKey;

	private String scepEntry;

    /* Entry for the CA certificate */
	private String caCertEntry;

	/**
	 * Set through setNetMaskSuffix and kept separate from the netmask string; neither value is
	 * derived from the other.
	 */
	private int networkMaskSuffix;

	private boolean DeleteSSID;
	private boolean DeleteAllSSIDs;

	private NetworkSecurityTypeEnum networkSecurityTypeEnum;

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey PrivateKey) {
		this.privateKey = PrivateKey;
	}

	public X509Certificate getClientCertificate() {
		return clientCertificate;
	}

	public void setClientCertificate(X509Certificate clientCert) {
		this.clientCertificate = clientCert;
	}

	public X509Certificate getCaCertificate() {
		return caCertificate;
	}

	public void setCaCertificate(X509Certificate caCert) {
		this.caCertificate = caCert;
	}

	public String getCaCertEntry() {
		return caCertEntry;
	}

	public void setCaCertEntry(String name) {
		this.caCertEntry = name;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean isStaticIPEnabled() {
		return this.useStaticIP;
	}

	public void setStaticIPEnabled(boolean b) {
		this.useStaticIP = b;
	}

	public void setProxyExceptions(String pe) {
		this.proxyExceptions = pe;
	}

	public void setProxyHost(String phost) {
		this.proxyHost = phost;
	}

	public void setProxyPort(int pport) {
		this.proxyPort = pport;
	}

	public String getProxyExceptions() {
		return proxyExceptions;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Null, or a value HelperUtils.equals matches against the empty string, is returned as null,
	 * so callers need only one null check.
	 */
	public String getDns1() {
        return (dns1 == null || HelperUtils.equals(dns1, "") ?
                null : dns1);
	}

	public void setDns1(String dns) {
		this.dns1 = dns;
	}

	public String getDns2() {
        return (dns2 == null || HelperUtils.equals(dns2, "") ?
                null : dns2);
	}

	public void setDns2(String dns) {
		this.dns2 = dns;
	}

	/**
	 * Only the exact text "true" sets the flag. Any other text leaves it as it was, so this setter
	 * can turn the flag on but never off; setActiveAsBool can clear it. A null argument throws
	 * NullPointerException.
	 */
	public void setActive(String isActive) {
		if (isActive.equals("true")) {
			this.isActive = true;
		}
	}

	public boolean isActive() {
		return isActive;
	}

	public BitSet getAllowedPairwiseCiphers() {
		return allowedPairwiseCiphers;
	}

	/**
	 * For example, "CCMP" is lowered to "ccmp" and sets the CCMP bit, while a word such as "gcmp"
	 * matches no branch and leaves the set unchanged.
	 */
	public void setAllowedPairwiseCiphers(String allowedPairwiseCiphers) {
		allowedPairwiseCiphers = allowedPairwiseCiphers.toLowerCase();
		if (allowedPairwiseCiphers.equals("ccmp")) {
			this.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

		} else {
			if (allowedPairwiseCiphers.equals("tkip")) {
				this.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			} else {
				if (allowedPairwiseCiphers.equals("none")) {
					this.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
				}
			}
		}
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
        // Null, and the text "null" in any case, are ignored, so any BSSID stored earlier is kept.
        if(bssid == null || bssid.toLowerCase().equals("null")) {
			return;
		}
		this.bssid = bssid;
	}

    /**
     * 
     * @return null if the value of ssid is null or equals an empty String,
     *         otherwise the SSID will be returned within quotes
     */
    public String getSsidWithQuotes() {
        // For an ssid of MyNet this returns "MyNet" with the quotes included, the quoted form
        // WifiConfiguration uses for a plain-text SSID.
        return (ssid == null || HelperUtils.equals(ssid, "") ?
                null : "\"" + ssid + "\"");
	}

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

	public BitSet getAllowedAuthAlgorithms() {
		return allowedAuthAlgorithms;
	}

	/**
	 * Recognizes open, shared and leap; any other value leaves the set unchanged.
	 */
	public void setAllowedAuthAlgorithms(String allowedAuthAlgorithms) {
		allowedAuthAlgorithms = allowedAuthAlgorithms.toLowerCase();
		if (allowedAuthAlgorithms.equals("open")) {
			this.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		} else {
			if (allowedAuthAlgorithms.equals("shared")) {
				this.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			} else {
				if (allowedAuthAlgorithms.equals("leap")) {
					this.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
				}
			}
		}
	}

	public BitSet getAllowedGroupCiphers() {
		return allowedGroupCiphers;
	}

	/**
	 * Recognizes tkip, wep104, wep40 and ccmp.
	 */
	public void setAllowedGroupCiphers(String allowedGroupCiphers) {
		allowedGroupCiphers = allowedGroupCiphers.toLowerCase();
		if (allowedGroupCiphers.equals("tkip")) {
			this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		} else {
			if (allowedGroupCiphers.equals("wep104")) {
				this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			} else {
				if (allowedGroupCiphers.equals("wep40")) {
					this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				} else {
					if (allowedGroupCiphers.equals("ccmp")) {
						this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					}
				}
			}
		}
	}

	public BitSet getAllowedKeyManagement() {
		return allowedKeyManagement;
	}

	/**
	 * "wpa_eap" sets two bits, IEEE8021X and WPA_EAP, whereas "ieee8021x" on its own sets only
	 * IEEE8021X.
	 */
	public void setAllowedKeyManagement(String allowedKeyManagement) {
		allowedKeyManagement = allowedKeyManagement.toLowerCase();
		if (allowedKeyManagement.equals("ieee8021x")) {
			this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

		} else {
			if (allowedKeyManagement.equals("wpa_psk")) {
				this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			} else {
				if (allowedKeyManagement.equals("wpa_eap")) {
					/*
					 * The naming conventions for WPA encryption algorithms
					 * can be very confusing.
					 * 
					 * In short, for WPA/WPA2 Personal the encryption
					 * algorithm is WPA_PSK and for WPA/WPA2 Enterprise the
					 * encryption algorithm is WPA_EAP.
					 */
					this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
					this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
				} else {
					if (allowedKeyManagement.equals("none")) {
						this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					}
				}
			}
		}
	}

	public BitSet getAllowedProtocols() {
		return allowedProtocols;
	}

	/**
	 * Only rsn and wpa are recognized.
	 */
	public void setAllowedProtocols(String allowedProtocols) {
		allowedProtocols = allowedProtocols.toLowerCase();
		if (allowedProtocols.equals("rsn")) {
			this.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		} else {
			if (allowedProtocols.equals("wpa")) {
				this.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			}
		}
	}

	public boolean isHiddenSsid() {
		return hiddenSsid;
	}

	/**
	 * Any casing of true, such as TRUE, enables the flag, and every other text disables it. Unlike
	 * setActive, this setter can clear the flag.
	 */
	public void setHiddenSsid(String hiddenSsid) {
        this.hiddenSsid = hiddenSsid.toLowerCase().equals("true");
	}

    /**
     * 
     * @return null if the value of preSharedkey is null,
     *         otherwise the pre-shared key will be returned within quotes
     */
    public String getPreSharedkey() {
        // A stored key abc123 comes back as "abc123" with the quotes included. An empty stored key
        // still gets quoted, which gives two quote characters.
        return (preSharedkey != null ?
                "\"" + preSharedkey + "\"" : null);
	}

	public void setPreSharedkey(String preSharedkey) {
		this.preSharedkey = preSharedkey;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(String priority) {
		// Spaces are removed before parsing, so " 1 0 " becomes 10. Other text that is not a
		// number throws NumberFormatException.
		this.priority = Integer.parseInt(priority.replace(" ", ""));
	}

	public String[] getWepKey() {
		String[] res;
		// Only four WEP key slots are returned. With six keys added, the first four are copied and
		// the rest are dropped; with four or fewer, the whole list is copied, and the result may
		// be empty.
		if (this.wepKey.size() > 4) {
			res = new String[4];
			for (int i = 0; i < 4; i++) {
				res[i] = this.wepKey.get(i);
			}
		} else {
			res = wepKey.toArray(new String[wepKey.size()]);
		}
		return res;
	}

	public void setWepKey(String wepKey) {

		if (wepKey == null) {
			return;
		}

		// A key beginning with 0x is stored without the prefix and without quotes, so 0x1A2B
		// becomes 1A2B. Any other key is stored wrapped in double quotes.
		if (wepKey.startsWith("0x")) {
			this.wepKey.add(wepKey.replace("0x", ""));
		} else {
			this.wepKey.add("\"" + wepKey + "\"");
		}
	}

	/**
	 * The typed setters store their values directly, skipping the parsing done by setPriority,
	 * setHiddenSsid and setActive.
	 */
	public void setPriorityAsInt(int priority) {
		this.priority = priority;
	}

	public void setHiddenSsidAsBool(boolean isHiddenSsid) {
		this.hiddenSsid = isHiddenSsid;
	}

	/**
	 * Returns false every time; no field is inspected.
	 */
	public boolean checkDataAvailability() {
		return false;
	}

	public void setActiveAsBool(boolean isActive) {
		this.isActive = isActive;
	}

	public String getStaticIp() {
		return staticIp;
	}

	public void setStaticIp(String staticIp) {
		this.staticIp = staticIp;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public int getNetworkMaskSuffix() {
		return networkMaskSuffix;
	}

    public void setNetMaskSuffix(int netMask) {
        this.networkMaskSuffix = netMask;
    }

	public boolean isDeleteSSID() {
		return DeleteSSID;
	}

	public void setDeleteSSID(boolean deleteSSID) {
		DeleteSSID = deleteSSID;
	}

	public boolean isDeleteAllSSIDs() {
		return DeleteAllSSIDs;
	}

    public void setDeleteAllSSIDs(boolean deleteAllSSIDs) {
        DeleteAllSSIDs = deleteAllSSIDs;
    }

    public NetworkSecurityTypeEnum getNetworkSecurityTypeEnum() {
        return networkSecurityTypeEnum;
    }

	public void setNetworkSecurityTypeEnum(NetworkSecurityTypeEnum networkSecurityTypeEnum) {
		this.networkSecurityTypeEnum = networkSecurityTypeEnum;
	}

    public String getEapUsername() {
        return eapUsername;
    }

	public void setEapUsername(String eapUsername) {
		this.eapUsername = eapUsername;
	}

	public WifiNetworkSecurityEapMethod getEapMethod() {
		return eapMethod;
	}

	public void setEapMethod(WifiNetworkSecurityEapMethod eapMethod) {
		this.eapMethod = eapMethod;
	}

	public String getEapUserPw() {
		return eapUserPw;
	}

	public void setEapUserPw(String eapUserPw) {
		this.eapUserPw = eapUserPw;
	}

	/**
	 * setSCEPEntry and setScepEntry both write the same scepEntry field.
	 */
	public void setSCEPEntry(String scepEntry) {
		this.scepEntry = scepEntry;
	}

	public String getScepEntry() {
		return scepEntry;
	}

	public void setScepEntry(String scepEntry) {
		this.scepEntry = scepEntry;
	}

}
