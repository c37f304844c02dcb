/*
 * Removes the Exchange accounts listed in the stored email profiles through HTC's device-policy
 * extension. It reads the profiles from PreferenceEdit, checks that each address has an account on
 * the device, and deletes the matching accounts one at a time through HtcDeviceControl.
 */
package com.telledex.android.mdm.controller.manufacturer.htc;

import android.content.Context;

import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidExchangeSetting;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTCExchangeHelper {
	
	private Context context;
	private Logger logger = LoggerFactory.getLogger(HTCExchangeHelper.class);
	
	public HTCExchangeHelper(Context c){
		this.context = c;
	}
	
	public void removeAllExchangeAccounts(){
		
		PreferenceEdit pref = PreferenceEdit.getInstance(context);
		ArrayList<AndroidEmailConfiguration> newAndroidEmailConfiguration = pref.getEmailProfileEntries();
		// A null or empty profile list means there is nothing to remove, and the method returns
		// silently.
		if(newAndroidEmailConfiguration != null && !newAndroidEmailConfiguration.isEmpty()){
			// there are profiles to be removed!
			try{
				//probe whether the HTC device control is available on this device.
				HtcDeviceControl htcDeviceControl = new HtcDeviceControl(context);
			}catch(Exception e){
				// Reached when constructing HtcDeviceControl throws, for example a
				// ClassCastException from its cast of the policy service; no account is touched.
				logger.info("Could not remove Exchange account. Unsupported HTC device.");
				return;
			}
			
			for(AndroidEmailConfiguration emailConfig : newAndroidEmailConfiguration){
				
				AndroidExchangeSetting exchangeSetting = emailConfig.getExchangeSetting();
				String emailAddress = exchangeSetting.getExchangeEmailAddress();
				boolean accountExists = HelperUtils.checkWhetherEmailAccountExists(context, emailAddress);
				// Addresses with no matching account on the device are skipped, so no deletion is
				// requested for them.
				if(accountExists){
					try {
						HtcDeviceControl htcDeviceControl = new HtcDeviceControl(context);		
						htcDeviceControl.removeEasAccount(emailConfig);
						logger.info("AXCHANGE: Attempting to delete exchange account with address " + emailAddress);
						//give the deletion time to finish before the next operation.
						Thread.sleep(1500);
					} catch (Exception e) {
						// Any failure, including an interrupted sleep, is only logged; the loop
						// moves on to the next profile without the pause.
						logger.info("Error removing exchange account with address " + emailAddress);
					}
				}
					
			}
			
		}
		
	}
	

}
