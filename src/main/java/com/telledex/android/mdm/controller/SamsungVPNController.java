/*
 * Creates and deletes VPN profiles through the enterprise device manager's VpnPolicy, working from
 * the app's generic VPN settings. setDeviceVPNConfiguration copies the name, credentials and
 * server into a VpnAdminProfile and adds fields specific to the VPN type. removeVPNConfiguration
 * deletes a profile by its name. removeAllVPNSettings walks the VPN configurations stored in
 * PreferenceEdit and deletes the profile of each one.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.VpnPolicy;
import android.content.Context;

import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.vpn.GenericVpnSettings;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("WrongConstant")
public class SamsungVPNController {

	private Logger logger = LoggerFactory.getLogger(SamsungVPNController.class);

	/**
	 * Assign received settings to device.
	 *
	 * @param context		Application context.
	 * @param vpnSettings	VPN settings.
	 * @return true if application was successful, false otherwise.
	 */
	public boolean setDeviceVPNConfiguration(Context context, GenericVpnSettings vpnSettings) throws Exception {
		// Any exception, e.g. from a null VPN type, is caught and reported as false, with the
		// exception text in the log.
		try {
			EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();

			VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();

			vpnAdminProfile.profileName = vpnSettings.getName();
			vpnAdminProfile.userName = vpnSettings.getUsername();
			vpnAdminProfile.userPassword = vpnSettings.getPassword();
			vpnAdminProfile.serverName = vpnSettings.getServerAddress();

			// The type is a numeric string: "1" selects PPTP with its encryption flag, while "2"
			// selects IPsec XAuth PSK and "3" L2TP/IPsec PSK, both using the group name and shared
			// secret. Any other value returns false before a profile is created.
			if (vpnSettings.getVpnType().equals("1")) {
				vpnAdminProfile.vpnType = "PPTP";
				vpnAdminProfile.PPTPEncryptionEnable = vpnSettings.isPptpEncryption();
			} else if (vpnSettings.getVpnType().equals("2")) {
				vpnAdminProfile.vpnType = "IPSEC_XAUTH_PSK";
				vpnAdminProfile.ipsecIdentifier = vpnSettings.getGroupName();
				vpnAdminProfile.IPSecPreSharedKey = vpnSettings.getSharedSecret();
			} else if (vpnSettings.getVpnType().equals("3")) {
				vpnAdminProfile.vpnType = "L2TP_IPSEC_PSK";
				vpnAdminProfile.ipsecIdentifier = vpnSettings.getGroupName();
				vpnAdminProfile.IPSecPreSharedKey = vpnSettings.getSharedSecret();
			} else {
				logger.error("Trying to set invalid VPN type");
				return false;
			}

			// The result mirrors createProfile; false here falls through to the final return
			// false.
			boolean result = vpnPolicy.createProfile(vpnAdminProfile);
			if (result) {
				logger.info("VPN configuration successfully set");
				return true;
			}
			logger.info("VPN configuration could not be set");

		} catch (Exception ex) {
			logger.info("VPN configuration could not be set [An error occurred.]" + ex.toString());
			return false;
		}

		return false;
	}

	public boolean removeVPNConfiguration(Context context, GenericVpnSettings vpnSettings) throws Exception {
		try {
			EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();

			// The deleteProfile result is not read, so true only means that no exception was
			// thrown, as the log line says.
			vpnPolicy.deleteProfile(vpnSettings.getName());

			logger.info("VPN configuration remove triggered. Status unknown");
			return true;
		} catch (Exception ex) {
			logger.info("VPN configuration could not be removed [An error occurred.]" + ex.toString());
			return false;
		}
	}

	public void removeAllVPNSettings(Context context) {
		ArrayList<GenericVpnConfiguration> vpnSettingsList = PreferenceEdit.getInstance(context).getVPNSettings();
		// A null or empty stored list does nothing. Each entry is removed inside its own try, so
		// one failing profile does not stop the rest; removal uses the profile name from the
		// stored settings.
		if (vpnSettingsList != null && !vpnSettingsList.isEmpty()) {
			SamsungVPNController samsungVPNController = new SamsungVPNController();
			for (GenericVpnConfiguration genericVpnConfiguration : vpnSettingsList) {
				try {
					samsungVPNController.removeVPNConfiguration(context, genericVpnConfiguration.getGenericVpnSettings());
				} catch (Exception e) {
					//Ignore
				}
			}
		}
	}
}
