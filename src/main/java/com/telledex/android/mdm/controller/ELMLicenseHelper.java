/*
 * Static helpers around the enterprise device and license managers. They classify the device's
 * enterprise SDK version, to decide whether license activation is needed or newer features are
 * present, start license activation with a key, and turn numeric license result codes into text.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.util.Log;

/**
 * Silences lint's constant check, because the enterprise policy service is requested by a plain
 * string name.
 */
@SuppressLint("WrongConstant")
public class ELMLicenseHelper
{
    
    private static final String TAG = "SamsungAdminReceiver";
    
    /**
     * Checks the status of ELM
     *
     * @param context Context
     * @return true if the ELM is activated <br />
     * false if not activated
     */
    
    public static boolean checkELMStatus(Context context)
    {
        // Versions 2 through 3 count as activated without any check. For every other version the
        // answer is the activation flag kept in PreferenceEdit, so it reflects only an activation
        // the app has recorded there.
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService(
                "enterprise_policy");
        Log.i(TAG, edm.getEnterpriseSdkVer().toString());
        switch(edm.getEnterpriseSdkVer())
        {
            case ENTERPRISE_SDK_VERSION_2:
            case ENTERPRISE_SDK_VERSION_2_1:
            case ENTERPRISE_SDK_VERSION_2_2:
            case ENTERPRISE_SDK_VERSION_3:
                return true;
            default:
                return PreferenceEdit.getInstance(context).getELMactivationStatus();
        }
        
    }
    
    /**
     * Returns false for each listed version up to 5.2 and for VERSION_NONE, and true for any other
     * value, so an unlisted version counts as 5.3 or newer. Example: VERSION_5_2 gives false.
     */
    public static boolean enterpriseSDKAtLeastV5_3(Context context)
    {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService(
                "enterprise_policy");
        
        switch(edm.getEnterpriseSdkVer())
        {
            case ENTERPRISE_SDK_VERSION_2:
            case ENTERPRISE_SDK_VERSION_2_1:
            case ENTERPRISE_SDK_VERSION_2_2:
            case ENTERPRISE_SDK_VERSION_3:
            case ENTERPRISE_SDK_VERSION_4:
            case ENTERPRISE_SDK_VERSION_4_0_1:
            case ENTERPRISE_SDK_VERSION_4_1:
            case ENTERPRISE_SDK_VERSION_5:
            case ENTERPRISE_SDK_VERSION_NONE:
            case ENTERPRISE_SDK_VERSION_5_1:
            case ENTERPRISE_SDK_VERSION_5_2:
                return false;
            default:
                return true;
        }
        
    }
    
    /**
     * Only hands the key to the license manager; no outcome is returned or recorded here.
     */
    public static void activateELMService(Context context, final String licenseKey)
    {
        EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(context);
        Log.i(TAG, "Activate License");
        elm.activateLicense(licenseKey);
    }
    
    /**
     * Maps a license result code to a short message. 0 gives "Success", while 102 and any unlisted
     * code give "Unknown error"; for example, 205 yields "Not current date".
     */
    public static String lookUpELMErrorCode(int errorCode)
    {
        String message = "";
        
        switch(errorCode)
        {
            case 401:
                message = "Internal server error";
                break;
            case 101:
                message = "Null parameter";
                break;
            case 201:
                message = "Invalid license";
                break;
            case 202:
                message = "No more registration with this license";
                break;
            case 203:
                message = "License terminated";
                break;
            case 204:
                message = "Invalid package name";
                break;
            case 205:
                message = "Not current date";
                break;
            case 301:
                message = "Internal error";
                break;
            case 501:
                message = "Network disconnected";
                break;
            case 502:
                message = "General network error";
                break;
            case 601:
                message = "User disagrees License agreement";
                break;
            case 102:
                message = "Unknown error";
                break;
            case 0:
                message = "Success";
                break;
            default:
                message = "Unknown error";
        }
        
        return message;
    }
}
