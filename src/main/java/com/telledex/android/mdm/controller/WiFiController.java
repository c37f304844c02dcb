package com.telledex.android.mdm.controller;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordActivityLauncher;
import com.telledex.android.mdm.controller.controllerutility.WifiUtility;
import com.telledex.android.mdm.exceptions.UserAbortedPasswordEntryException;
import com.telledex.android.mdm.receiver.specialpurposereceiver.DeleteBroadcastReceiver;
import com.telledex.android.mdm.receiver.specialpurposereceiver.WifiActivationReceiver;
import com.telledex.android.mdm.receiver.specialpurposereceiver.WifiBCReceiver;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.results.WifiConfigurationInventory;
import com.telledex.android.mdm.util.GenericCertificateCache;
import com.telledex.android.mdm.util.LockType;
import com.telledex.android.mdm.util.StackTraceUtility;
import com.telledex.android.mdm.util.handler.WifiResponseHandler;
import com.telledex.android.mdm.xmlparser.configurations.WiFiConfData;
import com.telledex.android.sharedlib.DataTransferObjects.certificate.CertificateWithPW;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.GenericWifiConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.NetworkSecurityTypeEnum;
import com.telledex.android.sharedlib.DataTransferObjects.wifi.WifiNetworkSecurityEapMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, updates and deletes saved Wi-Fi networks for jobsteps, and collects them for inventory.
 * Outcomes go to the optional response handler.
 */
public class WiFiController {
	private Logger logger = LoggerFactory.getLogger(WiFiController.class);
	
	private final WifiManager wifiManager;
	private final Context context;
	private WifiResponseHandler wResponse;
	private static final Object lockObject = new Object();
	
	List<WifiConfiguration> wifiConfigurations = new ArrayList<WifiConfiguration>();

	public WiFiController(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The list is read here and read again by deleteWifiConfiguration before each search.
		wifiConfigurations = wifiManager.getConfiguredNetworks();
		
		this.context = context;
	}

	public WiFiController(Context context, WifiResponseHandler handleResponse) {
		this(context);
		this.wResponse = handleResponse;
	}

	public AndroidJobstepResult setConf(WiFiConfData wlanConfiguration, String jobstepGuid, String jobTargetId) {

		AndroidJobstepResult result = new AndroidJobstepResult();
		result.setErrorCodeForStep(ErrorCode.WifiConfiguration);
		result.setSuccess(true);
		
		// A delete-all request may come without an SSID; every other request needs one.
		if (wlanConfiguration.getSsidWithQuotes() == null && !wlanConfiguration.isDeleteAllSSIDs()) {
			logger.error("SSID was null or empty, therefore the wifi-configuration was skipped");
			notifyHandler(false, jobstepGuid, jobTargetId);
			result.setSuccess(false);
			result.setDetailedError(context.getString(R.string.error_wifiConfiguration_missingSSID));
			return result;
		}
		
		
		if (wlanConfiguration.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.eap_wpa2 || wlanConfiguration.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.eap_wpa ) {
			
			//EAP is only supported for devices >= API level 18
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				notifyHandler(false, jobstepGuid, jobTargetId);
				result.setSuccess(false);
				result.setDetailedError(context.getString(R.string.error_wifiConfiguration_eapAndroidVersion));
				return result;
			}
			
			
			//android requires that the eap-method is either PEAP, TTLS or TLS
			//Also, only MSCHAPv2 is accepted as phase 2 auth method
			if (
					wlanConfiguration.getEapMethod() != WifiNetworkSecurityEapMethod.PEAP_MSCHAPv2 &&
					wlanConfiguration.getEapMethod() != WifiNetworkSecurityEapMethod.TTLS_MSCHAPv2 && 
					wlanConfiguration.getEapMethod() != WifiNetworkSecurityEapMethod.TLS) {
				
				notifyHandler(false, jobstepGuid, jobTargetId);
				result.setSuccess(false);
				result.setDetailedError(String.format(context.getString(R.string.error_wifiConfiguration_eapMethodNotcompatible), wlanConfiguration.getEapMethod().name()));
				return result;
			}

			
			String caCertEntry = wlanConfiguration.getCaCertEntry();
			
			//If we need a CA certificate: retrieve and check it
			if (caCertEntry != null && !caCertEntry.equals("") && !caCertEntry.equals("00000000-0000-0000-0000-000000000000")) {
				CertificateWithPW certWithPW  = GenericCertificateCache.getInstance().getCertificateWithPW(caCertEntry);

			    if(certWithPW == null) {
			        notifyHandler(false, jobstepGuid, jobTargetId);
			        logger.error("The certificate cache returned no suitable CA-certificate to perform wi-fi configuration for ssid: " + wlanConfiguration.getSsid());
					result.setSuccess(false);
					result.setDetailedError(context.getString(R.string.error_wifiConfiguration_noCACertcertificate));
					return result;
			    }
			    
			    // The certificate lookup comes first, so a missing certificate is reported before
			    // an unsecured lock screen. Both must pass before anything is written to the
			    // configuration.
			    if (isLockscreenInsufficientlySecured(jobstepGuid, jobTargetId, result)) {
					return result;
			    }
			    
			    wlanConfiguration.setCaCertificate(certWithPW.getX509Certificate());
			}

			//If the EAP-Method is TLS, a client certificate is needed
			if (wlanConfiguration.getEapMethod() == WifiNetworkSecurityEapMethod.TLS) {
				String scepEntry = wlanConfiguration.getScepEntry();
				
				// TLS cannot work without a client certificate, so a missing, empty or all-zero
				// SCEP entry stops the step here.
				if (scepEntry == null || scepEntry.equals("") || scepEntry.equals("00000000-0000-0000-0000-000000000000")) {
					notifyHandler(false, jobstepGuid, jobTargetId);
					logger.error("tls wifi configuration without certificate does not work!");
					result.setSuccess(false);
					result.setDetailedError(context.getString(R.string.error_wifiConfiguration_noSCEPcertificateEntry));
					return result;
				}
				
				CertificateWithPW certWithPW = GenericCertificateCache.getInstance().getCertificateWithPW(scepEntry);
			    if(certWithPW == null) {
			        notifyHandler(false, jobstepGuid, jobTargetId);
			        logger.error("The certificate cache returned no suitable certificate to perform wi-fi configuration for ssid: " + wlanConfiguration.getSsid());
					result.setSuccess(false);
					result.setDetailedError(context.getString(R.string.error_wifiConfiguration_noSCEPcertificate));
					return result;
			    }
			    
			    if (isLockscreenInsufficientlySecured(jobstepGuid, jobTargetId, result)) {
					return result;
			    }
			    
			    setCertificateDataOnConfig(certWithPW, wlanConfiguration);
			    if (wlanConfiguration.getPrivateKey() == null || wlanConfiguration.getClientCertificate() == null) {
			        notifyHandler(false, jobstepGuid, jobTargetId);
			        logger.error("No private key or client certificate could be read for ssid: " + wlanConfiguration.getSsid());
					result.setSuccess(false);
					result.setDetailedError(context.getString(R.string.error_wifiConfiguration_noSCEPcertificate));
					return result;
			    }
			    
			}
			//For PEAP an TTLS we will need a password
			else {
				PasswordActivityLauncher pasLauncher = new PasswordActivityLauncher(context);
				String password;
					try {
						password = pasLauncher.showPasswordActivity(context.getString(R.string.wifi_notification_ticker), String.format(context.getString(R.string.wifi_notification_content),wlanConfiguration.getSsid(), wlanConfiguration.getEapUsername()), null);
					} catch (UserAbortedPasswordEntryException eEntry) {
						logger.info(String.format("Wifi configuration has been aborted for SSID '%1$s' by canceling password entry of user '%2$s' ",wlanConfiguration.getSsid(), wlanConfiguration.getEapUsername()));
						
						notifyHandler(false, jobstepGuid, jobTargetId);
						result.setSuccess(false);
						result.setDetailedError(context.getString(R.string.error_wifiConfiguration_userAbortedPWEntry));
						return result;
					} catch(Exception e) {
						logger.error(String.format("Wifi configuration for SSID '%1$s' has failed. Could not gather password for user '%2$s'.",wlanConfiguration.getSsid(), wlanConfiguration.getEapUsername()));
						logger.error(StackTraceUtility.getStackTraceAsString(e));
						notifyHandler(false, jobstepGuid, jobTargetId);
						result.setSuccess(false);
						// Unlike the abort case, no detailed error text is set for this failure.
						return result;
				}
				wlanConfiguration.setEapUserPw(password);

			}
		}
			

		
		logger.info("Beginning to persist a wifi-configuration.");

		boolean oldWlanState = wifiManager.isWifiEnabled();
		// True when the job asks for Wi-Fi to be on, otherwise the state found before this step;
		// the receiver gets it together with the configuration.
		boolean newWlanState = wlanConfiguration.EnableWifi ? true : oldWlanState;

		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			
			boolean configSuccessful = configureWiFi(wlanConfiguration, wifiManager, true, jobstepGuid, jobTargetId);
			result.setSuccess(configSuccessful);
			return result;
		} else {
				
			IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// The receiver is created before Wi-Fi is switched on, so the state-change broadcast
			// cannot be missed between the two calls.
			new WifiBCReceiver(this, wlanConfiguration, wifiManager, newWlanState, context, wifiFilter, jobstepGuid, jobTargetId);
			// Wlan-module needs to be enabled
			wifiManager.setWifiEnabled(true);
			
			// The result still says success because the configuration has not run yet; it runs
			// later from the receiver, so this return value does not reflect its outcome.
			return result;
		}
	}

	private boolean isLockscreenInsufficientlySecured(String jobstepGuid,
			String jobTargetId, AndroidJobstepResult result) {
		// An unlocked device fails the step; the result is filled in here and true tells the
		// caller to return it unchanged.
		if (!LockType.isDeviceSecured(context)) {
			notifyHandler(false, jobstepGuid, jobTargetId);
			logger.error("The device is not locked with a pattern, pin or password ; needs to be locked for accessing the keyStore");
			result.setSuccess(false);
			result.setDetailedError(context.getString(R.string.error_wifiConfiguration_deviceNotLocked));
			return true;
			}
		return false;
	}

	private void setCertificateDataOnConfig(CertificateWithPW certWithPW, WiFiConfData wlanConfiguration) {
		ByteArrayInputStream p12Stream = null;
		try {
		    p12Stream = new ByteArrayInputStream(certWithPW.getCertificate());
		    
		    KeyStore ks = KeyStore.getInstance("pkcs12");
		    char[] password = certWithPW.getCertPassword().toCharArray();
		    ks.load(p12Stream, password);
		    
		    // Only the first alias in the PKCS#12 store is used for both the key and the
		    // certificate.
		    String keyAlias = ks.aliases().nextElement();

		    PrivateKey privateKey = (PrivateKey) ks.getKey(keyAlias, password);
		    X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias);
		    
		    wlanConfiguration.setClientCertificate(cert);
		    wlanConfiguration.setPrivateKey(privateKey);
		    
		}catch (Exception e) {
			logger.error("error while trying to get private key from cert", e);
		}
		finally {
			try {
				if(p12Stream != null) {
					p12Stream.close();
				}
			} catch (IOException e) {}
		}
	}

	/**
	 * Configures the WiFi access to the behavior dictated by wiFiConf
	 * 
	 * @param wiFiConf
	 *            The class representing information about the configuration
	 * @param wM
	 *            The wifiManager for Wi-Fi management operations
	 * @param enableWifi
	 *            True when Wi-Fi should be turned on after configuring it
	 * @return true if the configuration was persisted
	 */
	public boolean configureWiFi(WiFiConfData wiFiConf, WifiManager wM, boolean enableWifi, String jobstepGuid, String jobTargetId) {
		
		
		//Wait for the wifi manager before configuring
		try {
			// A fixed 3-second pause before touching the manager; if interrupted, the pause is cut
			// short, logged, and configuration goes ahead.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean success = true;
		if(!wiFiConf.isDeleteAllSSIDs() && !wiFiConf.isDeleteSSID())
		{

	    	int netID = WifiUtility.checkIfConfExists(context, wiFiConf.getSsidWithQuotes());
	
	    	WifiConfiguration wifiConfig = null;
	    	
	    	
	    	//Creation itself
	    	try {
				wifiConfig = createWifiConfiguration(wiFiConf);
	    	} catch (Exception e){
	    		logger.error(String.format("Creation of wifi configuration object for SSID '%1$s' failed: %2$s",wiFiConf.getSsidWithQuotes(), e.getMessage()));
	    		success  = false;
	    	}
	
	    	//Persisting itself
	    	if (success == true) {
	    		// checkIfConfExists returns -1 when no network with this SSID exists, so -1
	    		// chooses add over update.
	    		if (netID != -1) {
	    			//get the existing entry and change it
	    			wifiConfig.networkId = netID;
	    			netID = wM.updateNetwork(wifiConfig);
	    		} else {
	    			//create a new entry
	    			netID = wifiManager.addNetwork(wifiConfig);
	    		}
	
	    		// addNetwork and updateNetwork return -1 on failure, which turns success false
	    		// here.
	    		if (netID == -1) {
	    			success = false;
	    		}
	    	}
	    	
	    	//Activation
	    	if (wiFiConf.isActive() && success) {
	    	    // Passing false leaves all other saved networks enabled; only this one is turned
	    	    // on, and only after it was persisted.
	    	    wifiManager.enableNetwork(netID, false);
	    	}
	    	
	    	//Enabling / disabling Wi-Fi itself
	    	wM.saveConfiguration();
	    	wM.setWifiEnabled(enableWifi);
	
	    	notifyHandler(success, jobstepGuid, jobTargetId);
	    	String logMessage = success ? "Successfully persisted new wifi-configuration." : "Wifi-configuration could not be persisted.";
	    	logger.info(logMessage);

		} else {
			deleteLegacyWifiConfiguration(wiFiConf, jobstepGuid, jobTargetId);
		}
		return success;
	}

	/**
	 * Does nothing when the controller was built without a handler. The receiver reads the bundle
	 * keys "result", "jobstepguid" and "jobtargetid".
	 */
	private void notifyHandler(boolean success, String jobstepGuid, String jobTargetId) {
		if (wResponse != null) {
			Message msg = wResponse.obtainMessage();

			Bundle b = new Bundle();
			b.putBoolean("result", success);
			b.putString("jobstepguid", jobstepGuid);
			b.putString("jobtargetid", jobTargetId);

			msg.setData(b);
			wResponse.sendMessage(msg); // Inform parent thread about finished
										// task.
		}
	}

	/**
	 * Creates a WifiConfiguration-object based on the provided wiFiConf object
	 */
	private WifiConfiguration createWifiConfiguration(WiFiConfData wiFiConf) throws Exception {

		WifiConfiguration wifiConf;
		try {
			wifiConf = new WifiConfiguration();

			//Set SSID
			if (wiFiConf.getBssid() != null && !wiFiConf.getBssid().equals("")) {
				wifiConf.BSSID = wiFiConf.getBssid();
			}
			// getSsidWithQuotes is used because WifiConfiguration expects a plain SSID in double
			// quotes.
			wifiConf.SSID = wiFiConf.getSsidWithQuotes();

			
			//Set allowed stuff
			wifiConf.allowedAuthAlgorithms = wiFiConf.getAllowedAuthAlgorithms();
			wifiConf.allowedGroupCiphers = wiFiConf.getAllowedGroupCiphers();
			wifiConf.allowedKeyManagement = wiFiConf.getAllowedKeyManagement();
			wifiConf.allowedProtocols = wiFiConf.getAllowedProtocols();
			wifiConf.allowedPairwiseCiphers = wiFiConf.getAllowedPairwiseCiphers();

			wifiConf.hiddenSSID = wiFiConf.isHiddenSsid();

			//Set password
			if (wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.wep) {

				// Only the first WEP key is used and it is made the transmit key; an empty key
				// array leaves WEP keys unset.
				if (wiFiConf.getWepKey().length > 0) {
					wifiConf.wepKeys[0] = wiFiConf.getWepKey()[0];
					wifiConf.wepTxKeyIndex = 0;
				}
				
			} else if (wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.wpa ||
						wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.wpa2 ||
						wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.none) {

				// The same assignment covers open networks, so whatever getPreSharedkey returns
				// for "none" is written as well.
				wifiConf.preSharedKey = wiFiConf.getPreSharedkey(); // handles none and
				// wpa too
				
			} else if ((wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.eap_wpa) ||
							wiFiConf.getNetworkSecurityTypeEnum() == NetworkSecurityTypeEnum.eap_wpa2) {
				// Repeats the API 18 (JELLY_BEAN_MR2) check from setConf, so direct callers of
				// configureWiFi hit it too.
				if (Build.VERSION.SDK_INT < 18) {
					throw new Exception("Enterprise WiFi is only compatible with at least Android 4.3");
				}

				//EAP-Config object needs to be created separately and then assigned at the end
				WifiEnterpriseConfig eapConf = new WifiEnterpriseConfig();
				
				
				//PEAP_MSCHAPv2
				if (wiFiConf.getEapMethod() == WifiNetworkSecurityEapMethod.PEAP_MSCHAPv2) {
					eapConf.setIdentity(wiFiConf.getEapUsername());
					eapConf.setPassword(wiFiConf.getEapUserPw());
					eapConf.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
					eapConf.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				}
				//TTLS_MSCHAPv2
				else if (wiFiConf.getEapMethod() == WifiNetworkSecurityEapMethod.TTLS_MSCHAPv2) {
					eapConf.setIdentity(wiFiConf.getEapUsername());
					eapConf.setPassword(wiFiConf.getEapUserPw());
					eapConf.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
					eapConf.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
				}
				//TLS
				else if (wiFiConf.getEapMethod() == WifiNetworkSecurityEapMethod.TLS) {
					eapConf.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
					eapConf.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
					// TLS uses no user name; the identity is built from the SSID, e.g. SSID Office
					// gives identity Office_ID.
					eapConf.setIdentity(wiFiConf.getSsid() + "_ID");
					eapConf.setClientKeyEntry(wiFiConf.getPrivateKey(), wiFiConf.getClientCertificate());
				}else {
					throw new Exception("Unsupported WiFi eap method type.");
				}
				
				
				
				//Apply the certificate itself, if there is one
				if (wiFiConf.getCaCertificate() != null) {
					eapConf.setCaCertificate(wiFiConf.getCaCertificate());
				}
				
				wifiConf.enterpriseConfig = eapConf;
			}
			else {
				throw new Exception("Unsupported WiFi security type.");
			}

			// Every network written by this class gets priority 90 and starts out enabled.
			wifiConf.priority = 90;
			wifiConf.status = WifiConfiguration.Status.ENABLED;
			
			
			//Configure additional settings
			configureIPSettings(wifiConf, wiFiConf);
			configureProxySettings(wifiConf, wiFiConf);

		} catch (Exception e) {
			//re-Throws exception from an earlier step, or provides a new one
			throw e;
		}

		return wifiConf;
	}
	
	/**
	 * Configures the according proxy settings. Sets the proxy to "NONE" in there isn't a proxy configuration at our disposal.
	 * @param wifiConf The wifiConfiguration object to be soon persisted
	 * @param wiFiConf The custom wi-fi configuration object
	 * @throws Exception When anything goes wrong
	 */
	private void configureProxySettings(WifiConfiguration wifiConf, WiFiConfData wiFiConf) throws Exception {
		if (wiFiConf.isUseProxy()) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					WifiUtility.setProxySettings(true, wiFiConf.getProxyHost(), wiFiConf.getProxyPort(), wiFiConf.getProxyExceptions(), wifiConf);
				} else {
					logger.info("Proxyconfiguration is not supported on devices < 3.1");
				}
			} catch (Exception e) {
				logger.error(String.format("Static proxy configuration for SSID '%s' failed",wiFiConf.getSsidWithQuotes()));
				throw e;
			}

		} else {
			// Proxy settings will be set to "NONE"; otherwise the default settings will have a value for it which is not NONE.
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
					logger.info("Proxyconfiguration is not supported on devices < 3.1");
				} else {
					// With false the proxy is reset; the empty host, port 8080 and empty exception
					// list are only filler arguments.
					WifiUtility.setProxySettings(false, "", 8080, "", wifiConf);
				}
			} catch (Exception e) {
				logger.error(String.format("Proxy configuration reset for SSID '%s' failed",wiFiConf.getSsidWithQuotes()));
				throw e;
			}
		}
	}

	/**
	 * Configures the IP settings of the provided WI-fi Configuration by applying them to wifiConf.
	 * Uses a static IP if one is given or enabled, DHCP otherwise.
	 * @param wifiConf The wifiConfiguration object to be soon persisted
	 * @param wiFiConf The custom wi-fi configuration object
	 * @throws Exception When anything goes wrong
	 */
	private void configureIPSettings(WifiConfiguration wifiConf, WiFiConfData wiFiConf) throws Exception {
	
		// A non-empty static IP is enough to choose static mode, even when the static flag is off.
		if ((wiFiConf.getStaticIp() != null && !wiFiConf.getStaticIp().equals("")) || wiFiConf.isStaticIPEnabled()) {
			
			//Static IP
			try {
				if (Build.VERSION.SDK_INT >= 11) {
					WifiUtility.setIPConfiguration("STATIC", wifiConf, wiFiConf);
				} else {
	
					// For Android 2, this uses the system settings
					Settings.System.putString(context.getContentResolver(), "wifi_use_static_ip","1");
					Settings.System.putString(context.getContentResolver(), "wifi_static_ip",wiFiConf.getStaticIp());
					Settings.System.putString(context.getContentResolver(), "wifi_static_netmask", wiFiConf.getNetmask());
					Settings.System.putString(context.getContentResolver(), "wifi_static_gateway", wiFiConf.getDefaultGateway());
					Settings.System.putString(context.getContentResolver(), "wifi_static_dns1", wiFiConf.getDns1());
					Settings.System.putString(context.getContentResolver(), "wifi_static_dns2", wiFiConf.getDns2());
				}
			} catch (Exception e) {
				logger.error(String.format("Static IP configuration for SSID '%s' failed",wiFiConf.getSsidWithQuotes()));
				throw e;
			}
		}
		else {
			//DHCP
			try {
			if (Build.VERSION.SDK_INT >= 11) {
				WifiUtility.setIPConfiguration("DHCP", wifiConf, wiFiConf);
			} else {
				// Essentially, this removes the "static" setting for wifi used in Android 2
				Settings.System.putString(context.getContentResolver(), "wifi_use_static_ip","0");
			}
		} catch (Exception e) {
			logger.error(String.format("DHCP configuration for SSID '%s' failed",wiFiConf.getSsidWithQuotes()));
			throw e;
		}
	}
	
	}
	
	public void deleteAllWifiConfigurations() {
		logger.info("Start deleting all wifi configurations");
		
		int oldState = wifiManager.getWifiState();
		boolean newWifiState = false;  
		
		//Wifi module needs to be enabled in order to delete configurations
		if (oldState == WifiManager.WIFI_STATE_DISABLED || oldState == WifiManager.WIFI_STATE_DISABLING) {
			IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			new WifiActivationReceiver(context, wifiFilter, lockObject);
			try {
				synchronized (lockObject) {
					logger.info("Wifi module is disabled. Activating wifi module in order to delete wifi configurations.");
					wifiManager.setWifiEnabled(true);
					// Waits at most 15 seconds on the shared static lock, which is also handed to
					// the activation receiver; after a timeout or an exception the deletion goes
					// ahead anyway.
					lockObject.wait(15000);
				}
			} catch (Exception e) {
				//If  anything goes wrong,  we will just attempt it anyway
			}
			newWifiState = true;
		}
		
		deleteAllLegacyWifiProfiles();
		deleteAllBcuWifiProfiles();
		
		// Wi-Fi is switched back off only when this method switched it on, so a module that was
		// already on stays on.
		if (newWifiState) {
			wifiManager.setWifiEnabled(false);
		}
		
	}
	
	/**
	 * 
	 * Deletes a wifi configuration by SSID iff wifi is enabled.
	 * If it is not enabled, there will be a BroadcastReceiver to handle that task.
	 * The handler is only notified if jobstepGuid and jobTargetId are not null.
	 * On successful deletion of a single SSID it will update the deletion list.
	 * 
	 * @param currentConfig the configuration describing what to delete
	 * @param jobstepGuid the jobstep guid reported to the handler
	 * @param jobTargetId the job target id reported to the handler
	 */
	public void deleteLegacyWifiConfiguration(WiFiConfData currentConfig, String jobstepGuid, String jobTargetId){
		
		boolean success = true;
		boolean wifiWasOff = false;
		
		IntentFilter deleteReceiverFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		
		//Wi-Fi is activated, we can simply delete as required by the configuration
		if (wifiManager.isWifiEnabled()) {
			
			if (currentConfig.isDeleteAllSSIDs()) {
				deleteAllLegacyWifiProfiles();
			} else if (currentConfig.isDeleteSSID()) {
				success = deleteWifiConfiguration(currentConfig.getSsidWithQuotes());
				
				if (success) {
					// Only a successful single deletion is passed on to the stored settings.
					PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteSingleLegacyWifiSSID, currentConfig.getSsidWithQuotes());
				}
			}
			
			// If we have to notify the central instance, do that here
			if (jobstepGuid != null && jobTargetId != null) {
				// The handler is notified only when both IDs are present, so internal callers can
				// pass null to stay silent.
				notifyHandler(success, jobstepGuid, jobTargetId);
			}
			wifiWasOff = false;
			
			
			
		} 
		//Wifi is disabled, we have to activate it and deregister the receiver as soon as we are done to return Wi-Fi to the state that it was before
		else {
			// When Wi-Fi is off, the deletion is handed to this receiver along with the IDs, and
			// the handler is not notified from this branch.
			new DeleteBroadcastReceiver(this, context, deleteReceiverFilter, currentConfig, jobstepGuid, jobTargetId);
			
			
			//Needs to be enabled for the changes to take effect
			wifiManager.setWifiEnabled(true);
			// Wi-Fi stays on here so the delete receiver can see it enabled and run.
			wifiWasOff = false;
		}
		
		if (wifiWasOff) {
			wifiManager.setWifiEnabled(false);
		}
	}

	private void deleteAllLegacyWifiProfiles() {
		logger.info("Start deleting all legacy wifi profiles.");

		for (String deleteSSID : PreferenceEdit.getInstance(context).getLegacyWifiSSIDs()) {
			deleteWifiConfiguration(deleteSSID);
		}
		// The stored legacy list is cleared whatever the outcome of each deletion above.
		PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteAllLegacyWifiSSIDs, null);
	}
	
	private void deleteAllBcuWifiProfiles() {
		logger.info("Start deleting all wifi profiles.");
		boolean success;
		
		// The loop runs over the list fetched at its start; the stored entries are cleared as soon
		// as any one deletion succeeds.
		for (GenericWifiConfiguration config : PreferenceEdit.getInstance(context).getWifiProfileEntries()) {
			success = deleteWifiConfiguration(config.getWifiSettings().getSsidWithQuotes());
			if (success) {
				PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteAllBcuWifiSSIDs, null);
			}
		}
	}
	
	/**
	 * Deletes a wifi configuration from the memory.
	 * @param ssid SSID which is to be deleted
	 * @return true if a configuration with that SSID was removed, false otherwise
	 */
	public boolean deleteWifiConfiguration(String ssid) {
		
		logger.info(String.format("Attempting to delete wifi configuration with the SSID %s", ssid));
		
		// Adds quotes when they are missing, so Office and "Office" match the same stored SSID.
		if(ssid.startsWith("\"") && ssid.endsWith("\"")){
	    } else {
	    	ssid = "\"" + ssid + "\"";
	    }
		
		boolean configExisted = false; 
		boolean success = false;
			
		wifiConfigurations = wifiManager.getConfiguredNetworks();
		if (wifiConfigurations == null) {
			wifiConfigurations = new ArrayList<WifiConfiguration>();
		}
		
		// Every stored network with this SSID is removed; success is true if at least one removal
		// worked.
		for (WifiConfiguration storedConf : wifiConfigurations) {
			if(storedConf.SSID.equals(ssid))
			{
				configExisted = true;
				if (wifiManager.removeNetwork(storedConf.networkId)) {
					success = true;
					logger.info(String.format("Successfully deleted wifi configuration with the SSID %s", ssid));
				} else {
					logger.error(String.format("Error while trying to delete wifi configuration with the SSID %s", ssid));
				}
			}
		}
		
		if (!configExisted) {
			logger.info(String.format("There was no wifi configuration with the SSID %s configured on the device", ssid));
		}
		
		//Must persist the change; otherwise it won't be deleted
		wifiManager.saveConfiguration();
		
		return success;
	}
	
	/**
	 * Collects all currently saved wifi configurations on the device and returns them accordingly.
	 * @return Currently saved wifi configurations
	 */
	public ArrayList<WifiConfigurationInventory> collectWifiConfigurations() {
		ArrayList<WifiConfigurationInventory> ret = new ArrayList<WifiConfigurationInventory>();
		
		WifiConfigurationInventory currentWifiInventoryConfig;
		
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) {
			return ret;
		}
		
		for (WifiConfiguration currentAndroidWifiConf : configs) {
			currentWifiInventoryConfig = new WifiConfigurationInventory();
			currentWifiInventoryConfig.setSSID(currentAndroidWifiConf.SSID);
			currentWifiInventoryConfig.setBSSID(currentAndroidWifiConf.BSSID);
			
			//LEAP
			if (currentAndroidWifiConf.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP)) {
				currentWifiInventoryConfig.addAllowedAuthAlogrithms("LEAP");
			}
			//OPEN
			if (currentAndroidWifiConf.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN)) {
				currentWifiInventoryConfig.addAllowedAuthAlogrithms("OPEN");
			}
			//SHARED
			if (currentAndroidWifiConf.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
				currentWifiInventoryConfig.addAllowedAuthAlogrithms("SHARED");
			}
			
			//CCMP
			if (currentAndroidWifiConf.allowedGroupCiphers.get(GroupCipher.CCMP)) {
				currentWifiInventoryConfig.addAllowedGroupCiphers("CCMP");
			}
			//TKIP
			if (currentAndroidWifiConf.allowedGroupCiphers.get(GroupCipher.TKIP)) {
				currentWifiInventoryConfig.addAllowedGroupCiphers("TKIP");
			}
			//WEP104
			if (currentAndroidWifiConf.allowedGroupCiphers.get(GroupCipher.WEP104)) {
				currentWifiInventoryConfig.addAllowedGroupCiphers("WEP104");
			}
			//WEP40
			if (currentAndroidWifiConf.allowedGroupCiphers.get(GroupCipher.WEP40)) {
				currentWifiInventoryConfig.addAllowedGroupCiphers("WEP40");
			}
			
			
			//802.11x / Enterprise
			if (currentAndroidWifiConf.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
				currentWifiInventoryConfig.addAllowedKeyManagement("IEEE8021X");
			}
			//NONE
			if (currentAndroidWifiConf.allowedKeyManagement.get(KeyMgmt.NONE)) {
				currentWifiInventoryConfig.addAllowedKeyManagement("NONE");
			}
			//WPA_EAP
			if (currentAndroidWifiConf.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
				currentWifiInventoryConfig.addAllowedKeyManagement("WPA_EAP");
			}
			//WPA_PSK
			if (currentAndroidWifiConf.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
				currentWifiInventoryConfig.addAllowedKeyManagement("WPA_PSK");
			}
			
			
			//Pairwise Ciphers
			//CCMP
			if (currentAndroidWifiConf.allowedPairwiseCiphers.get(PairwiseCipher.CCMP)) {
				currentWifiInventoryConfig.addAllowedPairwiseCiphers("CCMP");
			}
			//NONE
			if (currentAndroidWifiConf.allowedPairwiseCiphers.get(PairwiseCipher.NONE)) {
				currentWifiInventoryConfig.addAllowedPairwiseCiphers("NONE");
			}
			//TKIP
			if (currentAndroidWifiConf.allowedPairwiseCiphers.get(PairwiseCipher.TKIP)) {
				currentWifiInventoryConfig.addAllowedPairwiseCiphers("TKIP");
			}
			
			//Protocols
			//RSN
			if (currentAndroidWifiConf.allowedProtocols.get(Protocol.RSN)) {
				currentWifiInventoryConfig.addAllowedProtocols("RSN");
			}
			
			//WPA
			if (currentAndroidWifiConf.allowedProtocols.get(Protocol.WPA)) {
				currentWifiInventoryConfig.addAllowedProtocols("WPA");
			}
			
			
			//Hidden?
			currentWifiInventoryConfig.setHidden(currentAndroidWifiConf.hiddenSSID);
			

			String status = null;
		
			// Status values other than these three leave the status null in the inventory.
			switch(currentAndroidWifiConf.status) {
			case Status.CURRENT:
				status = "current";
				break;
			case Status.DISABLED:
				status = "disabled";
				break;
			case Status.ENABLED:
				status = "enabled";
				break;
			}
			
			currentWifiInventoryConfig.setStatus(status);
			
			//Priority
			currentWifiInventoryConfig.setPriority(currentAndroidWifiConf.priority);


			//Add it
			ret.add(currentWifiInventoryConfig);
		}
		
		return ret;
	}
	
}
