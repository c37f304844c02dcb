/*
 * A restriction entry whose only setting is the public, freely writable CameraDisabled flag, which
 * is false by default.
 */
package com.telledex.android.mdm.rest.DataTransferObjects;

import com.telledex.android.sharedlib.DataTransferObjects.SpecificConfiguration;

public class AndroidRestrictionSpecificConfiguration extends SpecificConfiguration {
    public boolean CameraDisabled;

    @Override
    public String getUninstallString() throws Exception {
        return "";
    }
}
