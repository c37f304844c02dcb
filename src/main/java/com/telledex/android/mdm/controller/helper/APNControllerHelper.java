/*
 * Turns the server's generic APN description into an ApnSettings object and fetches the
 * ApnSettingsPolicy from the enterprise policy service, so a caller can pass one to the other. The
 * helper keeps only the Context it was built with.
 */
package com.telledex.android.mdm.controller.helper;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.telledex.android.mdm.rest.DataTransferObjects.AndroidAPNSpecificConfiguration;
import com.telledex.android.mdm.rest.DataTransferObjects.GenericAPNSettings;

public class APNControllerHelper {

	private Context context;

	public APNControllerHelper(Context context) {
		this.context = context;
	}

	public ApnSettingsPolicy getApnSettingsPolicy() {
		// The service is looked up by its string name and cast, so the call fails here if the
		// service is absent or of another type.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
				.getSystemService("enterprise_policy");
		ApnSettingsPolicy apnPolicy = edm.getApnSettingsPolicy();
		return apnPolicy;
	}

	public ApnSettings getApnSettingsFromGenericAPNSettings(GenericAPNSettings genericAPNSettings,
			AndroidAPNSpecificConfiguration androidAPNSpecificConf) {

		ApnSettings apnSettings = new ApnSettings();

		apnSettings.name = genericAPNSettings.getDisplayname();
		// The display name fills name, while the generic name field becomes the APN string itself.
		apnSettings.apn = genericAPNSettings.getName();
		apnSettings.user = genericAPNSettings.getUsername();
		apnSettings.password = genericAPNSettings.getPassword();
		apnSettings.authType = genericAPNSettings.getAuthenticationType();
		// Without Android-specific data, the proxy, MCC, MNC, type, MMS and server fields keep
		// whatever values a fresh ApnSettings has.
		if (androidAPNSpecificConf != null) {
			apnSettings.proxy = androidAPNSpecificConf.getProxyServerAddress();
			apnSettings.mcc = androidAPNSpecificConf.getMcc();
			apnSettings.mnc = androidAPNSpecificConf.getMnc();
			apnSettings.type = androidAPNSpecificConf.getType();
			apnSettings.mmsPort = androidAPNSpecificConf.getMmsport();
			apnSettings.mmsc = androidAPNSpecificConf.getMmsc();
			apnSettings.mmsProxy = androidAPNSpecificConf.getMmsproxy();
			apnSettings.server = androidAPNSpecificConf.getServer();
		}

		return apnSettings;
	}

}
