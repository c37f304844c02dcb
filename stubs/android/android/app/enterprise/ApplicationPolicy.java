/*
 * Stand-in for the Samsung Knox SDK's ApplicationPolicy (a device API no registry serves): keeps
 * what it is set to. Black- and whitelist entries are filed under the admin package this policy
 * was made for; disabled packages are kept in a set (all packages start enabled).
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private final String adminPackageName;
    private final List<String> blackList = new ArrayList<>();
    private final List<String> whiteList = new ArrayList<>();
    private final List<String> preventStartBlackList = new ArrayList<>();
    private final Set<String> disabledPackages = new HashSet<>();

    ApplicationPolicy(String adminPackageName) {
        this.adminPackageName = adminPackageName;
    }

    /**
     * Only records the package in a set and always returns true; on a Knox device the call
     * disables the app itself.
     */
    public boolean setDisableApplication(String packageName) {
        disabledPackages.add(packageName);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        disabledPackages.remove(packageName);
        return true;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabledPackages.contains(packageName);
    }

    public void disableAndroidMarket() {
        disabledPackages.add(PLAY_STORE_PACKAGE);
    }

    public void enableAndroidMarket() {
        disabledPackages.remove(PLAY_STORE_PACKAGE);
    }

    public void disableYouTube() {
        disabledPackages.add(YOUTUBE_PACKAGE);
    }

    public void enableYouTube() {
        disabledPackages.remove(YOUTUBE_PACKAGE);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        addOnce(blackList, packageName);
        return true;
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        addOnce(whiteList, packageName);
        return true;
    }

    /**
     * With defaultBlackList every other package is blacklisted, kept as the "*" entry.
     */
    public boolean addAppPackageNameToWhiteList(String packageName, boolean defaultBlackList) {
        addOnce(whiteList, packageName);
        if (defaultBlackList) {
            addOnce(blackList, "*");
        }
        return true;
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        blackList.remove(packageName);
        return true;
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        whiteList.remove(packageName);
        return true;
    }

    public boolean clearAppPackageNameFromList() {
        blackList.clear();
        whiteList.clear();
        return true;
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return asControlInfoList(blackList);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return asControlInfoList(whiteList);
    }

    /**
     * Returns the packages that were added.
     */
    public List<String> addPackagesToPreventStartBlackList(List<String> packageNames) {
        for (String packageName : packageNames) {
            addOnce(preventStartBlackList, packageName);
        }
        return new ArrayList<>(packageNames);
    }

    public List<String> getPackagesFromPreventStartBlackList() {
        return new ArrayList<>(preventStartBlackList);
    }

    public boolean clearPreventStartBlackList() {
        preventStartBlackList.clear();
        return true;
    }

    private static void addOnce(List<String> list, String packageName) {
        if (!list.contains(packageName)) {
            list.add(packageName);
        }
    }

    private List<AppControlInfo> asControlInfoList(List<String> list) {
        List<AppControlInfo> result = new ArrayList<>();
        if (list.isEmpty()) {
            return result;
        }
        AppControlInfo info = new AppControlInfo();
        info.adminPackageName = adminPackageName;
        info.entries = new ArrayList<>(list);
        result.add(info);
        return result;
    }
}
