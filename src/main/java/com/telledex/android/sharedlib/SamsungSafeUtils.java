/*
 * Reads the enterprise SDK version name from the Samsung enterprise policy service. It returns an
 * empty string when the service, the version or its name is missing, or when any call throws.
 */
package com.telledex.android.sharedlib;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

public class SamsungSafeUtils {

	@SuppressLint("WrongConstant")
	public static String getSamsungSafeVersion(Context ctx)
	{
		String safeVersion ="";
		try{
			
			EnterpriseDeviceManager mTemp = (EnterpriseDeviceManager) ctx.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			if (mTemp == null || mTemp.getEnterpriseSdkVer() == null || mTemp.getEnterpriseSdkVer().name() == null)
				return "";

			safeVersion = mTemp.getEnterpriseSdkVer().name();
		}
		catch (Exception e)
		{
			safeVersion="";
		}
		return safeVersion;
	}
}
