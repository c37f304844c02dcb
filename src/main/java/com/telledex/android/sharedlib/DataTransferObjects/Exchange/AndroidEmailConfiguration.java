/*
 * Holds one Android email setup, made of a single Exchange account setting and a list of
 * platform-specific configurations, and can rebuild the account setting from a "///"-separated
 * uninstall string.
 */
package com.telledex.android.sharedlib.DataTransferObjects.Exchange;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

import java.io.Serializable;
import java.util.ArrayList;

public class AndroidEmailConfiguration implements Serializable{

    private AndroidExchangeSetting exchangeSetting;
    private ArrayList<SpecificConfiguration> specificConfigurations;

    public AndroidEmailConfiguration() {
        // No field initializer exists, so the list is always null at this point and each new
        // instance starts with an empty list; the setter can still replace it with null.
        if (specificConfigurations == null) {
            specificConfigurations = new ArrayList<>();
        }
    }

    public AndroidExchangeSetting getExchangeSetting() {
        return exchangeSetting;
    }

    public void setExchangeSetting(AndroidExchangeSetting exchangeSetting) {
        this.exchangeSetting = exchangeSetting;
    }

    public ArrayList<SpecificConfiguration> getSpecificConfigurations() {
        return specificConfigurations;
    }

    public void setSpecificConfigurations(ArrayList<SpecificConfiguration> specificConfigurations) {
        this.specificConfigurations = specificConfigurations;
    }

    public static AndroidEmailConfiguration getInstanceFromUninstallString(String uninstallString) {
        AndroidEmailConfiguration androidEmailConfiguration = new AndroidEmailConfiguration();
        AndroidExchangeSetting exchangeSetting = new AndroidExchangeSetting();
        // Expects five segments in this order: profile entry id, domain, username, server, email,
        // so "id///dom///user///srv///mail" yields those five values. Fewer segments throw
        // ArrayIndexOutOfBoundsException, and this includes an empty trailing email, because split
        // drops it.
        String[] splitedUninstallStrings = uninstallString.split("///");
        exchangeSetting.setExchangeDomain(splitedUninstallStrings[1]);
        exchangeSetting.setExchangeUsername(splitedUninstallStrings[2]);
        exchangeSetting.setExchangeServerAddress(splitedUninstallStrings[3]);
        exchangeSetting.setExchangeEmailAddress(splitedUninstallStrings[4]);
        androidEmailConfiguration.setExchangeSetting(exchangeSetting);
        exchangeSetting.setProfileEntryId(splitedUninstallStrings[0]);
        return androidEmailConfiguration;
    }
}
