package com.telledex.android.mdm.controller.manufacturer.interfaces;

import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;

/**
 * Interface for handling device-specific actions which dont belong to restrictions or security. (e.g. addding a new Exchange Account)
 */

public interface IDeviceControl {
    /**
     * Adds an Exchange ActiveSync account described by the given configuration.
     */
    void addEasAccount(AndroidEmailConfiguration easConfig);

    /**
     * Removes the account described by the given configuration.
     */
    void removeEasAccount(AndroidEmailConfiguration easConfig);
}
