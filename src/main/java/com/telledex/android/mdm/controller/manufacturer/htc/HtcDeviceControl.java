/*
 * Implements IDeviceControl on HTC devices by turning the app's configuration objects into HTC
 * admin types and passing them to HtcIfDevicePolicyManager, which the constructor gets by casting
 * the standard device policy service. Exchange accounts are added from a full profile and removed
 * by its email address alone. Certificates are read from files as raw bytes before they are
 * installed. The public methods return nothing, and HtcResultReceiver interprets DPM_ERROR_STATUS
 * broadcasts whose codes describe EAS add and remove results.
 */
package com.telledex.android.mdm.controller.manufacturer.htc;

import android.annotation.SuppressLint;
import android.app.admin.HtcIfDevicePolicyManager;
import android.content.Context;

import com.telledex.android.mdm.controller.manufacturer.interfaces.IDeviceControl;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidExchangeSetting;
import com.htc.app.admin.CertInfo;
import com.htc.app.admin.EasAccountInfo;
import com.htc.app.admin.VpnConfigInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HtcDeviceControl implements IDeviceControl {
	
	private HtcIfDevicePolicyManager dPM;
	private Context context;
	 
	  @SuppressLint("ServiceCast")
	  public HtcDeviceControl(Context context){
		   this.context =context;
		   // The cast throws ClassCastException when the service is not HTC's type, and
		   // HTCExchangeHelper relies on this as its device check.
		   this.dPM =  (HtcIfDevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	   }

	@Override
	public void addEasAccount(AndroidEmailConfiguration emailConfig) {
	     AndroidExchangeSetting exchangeProfile = emailConfig.getExchangeSetting();
	     EasAccountInfo account = new EasAccountInfo();
		 account.setDisplayName(exchangeProfile.getExchangeDisplayName());
		 account.setEmailAddress(exchangeProfile.getExchangeEmailAddress());
		 account.setServerAddress(exchangeProfile.getExchangeServerAddress());
		 account.setDomainName(exchangeProfile.getExchangeDomain());
		 account.setUserName(exchangeProfile.getExchangeUsername());
		 account.setPassword(exchangeProfile.getExchangePassword());
		 account.setUseSsl(exchangeProfile.isSslEncryption());
	     dPM.addEasAccount(account);
	 }

	@Override
	public void removeEasAccount(AndroidEmailConfiguration emailConfig) {
		AndroidExchangeSetting exchangeProfile = emailConfig.getExchangeSetting();
	    // Only the email address identifies the account to delete; the other exchange fields are
	    // ignored.
	    dPM.deleteEasAccount(exchangeProfile.getExchangeEmailAddress());	
	  }
	  
	public void installCert(ArrayList<File> certificates) {
		for(File cert : certificates) {
		    byte[] data;
		    try {
		        data = readFile(cert);
		    } catch (IOException e) {
		        // A certificate file that cannot be read is skipped silently, and the remaining
		        // files are still installed.
		        continue;
		    }
		    CertInfo info = new CertInfo(cert.getName(), 2, 0, 0, data);
		    dPM.installCertification(info);
		}
	  } 
	
	private static byte[] readFile(File file) throws IOException {
		// The buffer is sized from file.length(), and readFully either fills it completely or
		// throws EOFException if the file ends early.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			// Closing in finally releases the stream even when the read throws.
			in.close();
		}
		return data;
	}

	public void addVPN(Object VPN){
	    VpnConfigInfo vpn = new VpnConfigInfo();
	    vpn.setConfigId("Config-Id");
	    vpn.setUsername("User-Name");
	    vpn.setPassword("Password");
	    vpn.setIPSec_XauthPSK_VPN("VPN-Name", "Serveradress", "IPSec-ID", "IPSec-PSK");
	    vpn.setVpnOption("Searchdomains", "DNS-Server", "Forward-Routes");
	    dPM.addVPN(vpn);
	}
	
	public void deleteVPN(Object VPN){
		VpnConfigInfo vpn = new VpnConfigInfo();
	    vpn.setConfigId("Config-Id");
	    dPM.deleteVPN(vpn);
	}
	
}
