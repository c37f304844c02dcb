/*
 * An empty settings type with only an explicit no-argument constructor.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

public class GenericRestrictionSettings {
    public GenericRestrictionSettings()
    {

    }
}
