package com.telledex.android.sharedlib.DataTransferObjects.restrictions;

import com.telledex.android.sharedlib.DataTransferObjects.ProfileEntryBase;

import java.util.List;

/**
 * An app management list: the listed apps are either blocked (blacklist) or the only ones allowed
 * (whitelist).
 */
public class GenericAppMgmtListSettings extends ProfileEntryBase {
    private boolean blacklist;
    private List<SoftwareVersionLightDTO> listedApps;

    public boolean isBlacklist() {
        return blacklist;
    }

    public List<SoftwareVersionLightDTO> getListedApps() {
        return listedApps;
    }

    @Override
    public String getUninstallString() throws Exception {
        return "";
    }
}
