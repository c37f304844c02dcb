/*
 * Applies, clears and reads app blacklists and whitelists through the Knox ApplicationPolicy. The
 * constructor reads the SDK version once, and each method uses it to choose between per-entry
 * calls and bulk calls. installAppMgmtList always calls resetAll first, then either blacklists the
 * listed packages or makes them the only allowed ones. On SDK 5 and above it also fills the start
 * prevention list. resetAll runs a one-time migration step and requires an activated licence flag;
 * it then removes owned list entries, clears the start prevention list and re-enables disabled
 * system apps. performInventory reports which owned list is present, and a shared helper splits
 * installed packages by system flag and enabled state for both flows.
 */
package com.telledex.android.mdm.controller;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.telledex.android.mdm.controller.manufacturer.samsung.SamsungCommunicationHandler;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.mdm.util.HelperUtils;
import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SoftwareVersionLightDTO;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one ApplicationPolicy and one SDK version for its whole lifetime. Nothing re-reads the
 * version after construction, so every branch below is decided by the value captured in the
 * constructor.
 */
public class AppMgmtListControllerELM implements IAppMgmtListController {

    private static Logger logger = LoggerFactory.getLogger(AppMgmtListControllerELM.class);
    /**
     * Used by resetAll, the migration check and the package scan. installAppMgmtList has a
     * parameter of the same name that shadows this field, so its preference writes go through the
     * caller's context instead.
     */
    private Context context;
    /**
     * Obtained by the literal service name and used only in the constructor to get the policy
     * object and the SDK version.
     */
    private EnterpriseDeviceManager edm;
    private ApplicationPolicy appPolicy;
    /**
     * Every comparison uses this enum's ordinal, so the enum's declaration order defines the
     * thresholds: ordinal 1 for the 2.1 check and ORDINAL_KNOX_5_0 for the SDK 5 paths.
     */
    private EnterpriseDeviceManager.EnterpriseSdkVersion knoxVersion;

    /**
     * At or above this ordinal the code uses the bulk list clear, the start prevention list and
     * the two-argument whitelist call. Below it, per-entry removal and wildcard blacklisting run
     * instead.
     */
    public static final int ORDINAL_KNOX_5_0 = 7;

    /**
     * Resolves the policy object and SDK version eagerly. The result of getSystemService is
     * dereferenced on the next lines without a check, so construction assumes the enterprise
     * policy service exists on the device.
     */
    public AppMgmtListControllerELM(Context context) {
        logger.info("AppMgmtListControllerELM for local app mgmt handling instantiated");
        this.context = context;
        this.edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        appPolicy = edm.getApplicationPolicy();
        knoxVersion = edm.getEnterpriseSdkVer();
    }


    /**
     * Returns null once every step has completed, and an AndroidJobstepResult with
     * AppMgmtListInstallationError at the first failing step. Steps applied before a failure stay
     * in place; they are undone only by the resetAll at the start of the next install.
     */
    @Override
    public AndroidJobstepResult installAppMgmtList(Context context, GenericAppMgmtListSettings settings, JobstepConfiguration jobstep) {
        // Runs before the version check, so even a device reporting an SDK below 2.1 is reset. The
        // boolean result is not checked here, and installation goes on whatever resetAll returned.
        resetAll(); //initially delete all

        //ordinal 1 = KNOX 2.1
        if (knoxVersion.ordinal() < 1) {
            // Reached after the reset has already run, so such a device ends with its owned list
            // entries removed and nothing new applied.
            return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, "KNOX version >= 2.1 required");
        }

        // Blacklist mode denies each listed package. The else branch treats the listed packages as
        // the only ones allowed.
        if (settings.isBlacklist()) {
            // Taken once before the loop. A listed package that is a user app or an already
            // disabled system app is not in this list, so it is only blacklisted and never
            // disabled.
            List<String> sysApps = getIdentifiersOfInstalledSystemApps(true); //to make sure only enabled system apps are disabled
            // Collects every listed package, system or not. It is submitted only on SDK 5 and
            // above; on older SDKs it is filled and then ignored.
            List<String> appsToDisableStartFor = new ArrayList<>();

            //blacklist listed apps
            for (SoftwareVersionLightDTO app : settings.getListedApps()) {

                // This identifier is the package name passed to every policy call; the app name
                // appears only in log lines and error text.
                String packageName = app.getIdentifier();

                //1st - collect all packages that need to be prevented from start
                appsToDisableStartFor.add(packageName);

                //2nd - disable this app if it is an enabled system app
                if (sysApps.contains(packageName)) {
                    // A failed disable is only logged and the job continues, unlike a failed
                    // blacklist call below. Apps disabled here are found again by resetAll's scan
                    // of disabled system apps and re-enabled there.
                    if (appPolicy.setDisableApplication(packageName)) {
                        logger.info(String.format("Disabling sysapp '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    } else {
                        logger.info(String.format("Disabling sysapp '%s' [%s] failed", app.getName(), app.getIdentifier()));
                    }
                }

                //3rd - blacklist
                if (!appPolicy.addAppPackageNameToBlackList(packageName)) {
                    // Aborts at the first failure. Packages earlier in the list stay blacklisted
                    // (and disabled, if they were system apps), later packages are not touched and
                    // the start prevention step does not run. Example: listed [a, b, c] with b
                    // failing leaves a blacklisted, c untouched, and the error text names b.
                    logger.info(String.format("Blacklisting of '%s' [%s] failed", app.getName(), app.getIdentifier()));
                    return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));

                } else {
                    logger.info(String.format("Blacklisting of '%s' [%s] successful", app.getName(), app.getIdentifier()));
                }
            }


            //additional start prevention of the listed apps on KNOX >= 5
            if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0) {
                // Skipped when the settings list no apps, so an empty blacklist leaves the device
                // in its freshly reset state.
                if (!appsToDisableStartFor.isEmpty()) {
                    //prevent start of listed packages
                    List<String> skippedPackages = appPolicy.addPackagesToPreventStartBlackList(appsToDisableStartFor);
                    // A null or empty returned list ends the job with an error. Any other list
                    // counts as success, and the log reports its size against the number
                    // submitted, e.g. 3 out of 3.
                    if (skippedPackages == null || skippedPackages.isEmpty()) {
                        logger.info("Failure while adding apps to start prevention list");
                        return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, "Failure while adding apps to start prevention list");

                    } else {
                        logger.info(String.format("%s out of %s apps were successfully added to start prevention list",
                                skippedPackages.size(), appsToDisableStartFor.size()));
                    }
                }
            }


        } else { //whitelist

            // On SDK 5 and above, whitelisting combines per-package whitelist entries with start
            // prevention for every other enabled user app.
            if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0) {
                logger.info("Whitelisting on a knox sdk >= 5 device");
                //1. collect all enabled installed user apps (not system apps!) as candidates for the prevention list
                List<String> appsToDisableStartFor = getIdentifiersOfInstalledApps(true);


                //2. whitelist the listed apps and remove them from the list of potentially-to-disable apps
                for (SoftwareVersionLightDTO app : settings.getListedApps()) {

                    // Removing the package before the whitelist call keeps it off the prevention
                    // list even if whitelisting then fails. A listed package that is not an
                    // installed enabled user app matches nothing and leaves the list unchanged.
                    // Example: enabled user apps [x, y, z] with listed [y] leaves [x, z] to be
                    // blocked from starting.
                    appsToDisableStartFor.remove(app.getIdentifier());
                    // Uses the two-argument overload with true, while older SDKs use the
                    // single-argument call. System apps were never collected as candidates, so
                    // this path does not block them from starting.
                    if (!appPolicy.addAppPackageNameToWhiteList(app.getIdentifier(), true)) {
                        logger.error(String.format("Whitelisting of '%s' [%s] failed", app.getName(), app.getIdentifier()));
                        return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));

                    } else {

                        logger.info(String.format("Whitelisting of '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    }
                }

                //3. add the remaining apps to the start prevention list
                if (!appsToDisableStartFor.isEmpty()) {

                    // Only the packages left after removing the listed ones are submitted. If
                    // every enabled user app was listed, the list is empty and this call is
                    // skipped.
                    List<String> skippedPackages = appPolicy.addPackagesToPreventStartBlackList(appsToDisableStartFor);
                    if (skippedPackages == null || skippedPackages.isEmpty()) {
                        logger.info("Failure while adding apps to start prevention list");
                        return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, "Failure while adding apps to start prevention list");

                    } else {
                        // The log compares the size of the returned list with the number of
                        // packages submitted. A null or empty return takes the error branch above
                        // instead.
                        logger.info(String.format("%s out of %s apps were successfully added to start prevention list",
                                skippedPackages.size(), appsToDisableStartFor.size()));
                    }
                }


            } else { //KNOX sdk 2.1 - 4.x
                // Older SDKs have no start prevention list, so denial comes from broad wildcard
                // blacklist entries, and the whitelist entries added next exempt the listed apps
                // from them.
                logger.info("Whitelisting on a knox sdk < 5 device");
                //1. all TLDs must be blocked prior to whitelisting apps
                blackListAllKnownTLDs();


                //2. now whitelist all listed apps
                for (SoftwareVersionLightDTO app : settings.getListedApps()) {

                    // Runs only after the wildcard blacklist is in place. A failure returns with
                    // all wildcards still set and only the listed apps before the failing one
                    // whitelisted.
                    if (!appPolicy.addAppPackageNameToWhiteList(app.getIdentifier())) {
                        logger.error(String.format("Whitelisting '%s' [%s] failed", app.getName(), app.getIdentifier()));
                        return new AndroidJobstepResult(ErrorCode.AppMgmtListInstallationError, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));

                    } else {

                        logger.info(String.format("Whitelisting '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    }
                }
            }
        }

        // Reached only when no step returned early. Both writes store the same jobstep and go
        // through the context parameter, not the field.
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.DeleteAppMgmtList, jobstep);
        PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.AddProfileEntry, jobstep);

        return null;

    }


    /**
     * delete all telledex-owned blacklist / whitelist entries, clear the start prevention list (KNOX 5)
     * and re-enable disabled system apps
     *
     * @return false if the ELM licence is not activated or a removal failed
     */
    public boolean resetAll() throws SecurityException {
        logger.debug("resetAll() called");
        // Runs before the licence check, so the migration step and its flag happen even when the
        // reset itself is refused.
        checkAppMgmtMigrationStatus();

        // Without the activation flag nothing on the device is changed and false is returned: no
        // list, start prevention or re-enable call is attempted.
        if (!PreferenceEdit.getInstance(context).getELMactivationStatus()) {
            logger.info("Request to reset all app restrictions was canceled because ELM Licence is not yet activated!");
            return false;
        }

        //remove all telledex-owned app blacklist / whitelist entries
        boolean success = false;

        //display blacklist and whitelist entries to logger
        List<AppControlInfo> blacklistedEntries = displayAllBlacklistEntries();
        // Both lists are read once here, before any change, and these same lists drive the removal
        // loops below. The display helpers return them unchanged, including null.
        List<AppControlInfo> whitelistedEntries = displayAllWhitelistEntries();
        displayAllAppStartPreventionListEntries();
        printAllDisabledAppsInDebugMode();

        // On SDK 5 and above one call replaces the per-entry loop, and this code applies no admin
        // prefix filter on this path.
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0) {

            //on KNOX 5 all entries can be cleared at once
            success = appPolicy.clearAppPackageNameFromList();
            // success is set from the bulk clear here and then combined with the start prevention
            // clear further down.
            logger.info("Clearing all app black- / whitelist entries, success: " + success);

        } else {

            // With nothing on either list the method returns true here. That also skips the
            // system-app re-enable loop at the end, so on these SDKs apps disabled earlier stay
            // disabled after such a reset.
            if ((blacklistedEntries == null || blacklistedEntries.isEmpty()) &&
                    (whitelistedEntries == null || whitelistedEntries.isEmpty()))

            {
                logger.debug("No black- or whitelisted entries. nothing to cleanup!");
                return true;

            } else {

                //unblacklist all telledex entries
                if (blacklistedEntries != null) {
                    // Only entries whose admin package name starts with the prefix are removed.
                    // Entries owned by other admins are left in place and do not change success.
                    for (AppControlInfo appEntry : blacklistedEntries) {

                        if (appEntry.adminPackageName.startsWith("com.telledex")) {

                            for (String packageItem : appEntry.entries) {
                                // Each call overwrites success, so after the loops it holds the
                                // result of the last removal made. The first false returns at
                                // once, which leaves later entries, the whitelist loop and the
                                // re-enable loop undone.
                                success = appPolicy.removeAppPackageNameFromBlackList(packageItem);

                                if (!success) {
                                    logger.error(String.format("Could not remove '%s' from blacklist", packageItem));
                                    return false;
                                } else {
                                    // If no owned entry exists but the lists held other admins'
                                    // entries, no removal runs and success stays false even though
                                    // nothing failed.
                                    logger.info(String.format("Removed '%s' from blacklist", packageItem));
                                }
                            }
                        }
                    }
                }

                //unwhitelist all telledex entries
                if (whitelistedEntries != null) {
                    // Whitelist entries are removed after blacklist entries, with the same prefix
                    // filter and the same stop-at-first-failure rule.
                    for (AppControlInfo appEntry : whitelistedEntries) {

                        if (appEntry.adminPackageName.startsWith("com.telledex")) {

                            for (String packageItem : appEntry.entries) {

                                // Single-argument removal by package name, whichever whitelist
                                // overload originally added the entry.
                                success = appPolicy.removeAppPackageNameFromWhiteList(packageItem);

                                if (!success) {
                                    logger.error(String.format("Could not remove '%s' from whitelist", packageItem));
                                    return false;
                                } else {
                                    logger.info(String.format("Removed '%s' from whitelist", packageItem));
                                }
                            }
                        }
                    }
                }

            }
        }


        // A failed clear is logged and also makes the method return false.
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0) {
            //remove all app packages from start prevention list
            boolean preventListCleared = appPolicy.clearPreventStartBlackList();
            // Either failing clear makes the method return false, but the re-enable loop below
            // still runs whatever this result is.
            success = success && preventListCleared;

            if (preventListCleared) {
                logger.info("App prevention list cleared successfully");

            } else {
                logger.error("App prevention list could NOT be cleared!");
            }

        }


        //enable all disabled system apps
        for (String packageName : getIdentifiersOfInstalledSystemApps(false)) {
            //skip packages that are disabled by a restriction
            if ((packageName.equalsIgnoreCase("com.google.android.youtube") && PreferenceEdit.getInstance(context).isYoutubeDisabledByRestriction()) ||
                    (packageName.equalsIgnoreCase("com.android.vending") && PreferenceEdit.getInstance(context).isPlayStoreDisabledByRestriction())) {
                // These two packages stay disabled while their matching restriction flag is set in
                // preferences, so clearing app lists does not undo that separate restriction. The
                // name comparison ignores case.
                continue;
            }
            // Each enable call is wrapped separately, so an exception for one package is logged
            // and the loop moves on. The scan covers every installed system app that is currently
            // disabled, including ones disabled by something other than this class. Neither the
            // enable result nor an exception changes the returned value.
            try {
                boolean enabled = appPolicy.setEnableApplication(packageName);
                logger.debug(String.format("Tried to enable '%s', success: %s", packageName, enabled));

            } catch (Exception e) {
                logger.error(String.format("Enabling '%s' failed", packageName), e);
            }
        }

        // On 5.x this is true only if both the list clear and the start prevention clear
        // succeeded. Before 5 it holds the last removal result. Before 5 it is also false when the
        // lists hold only entries from admins without the prefix, because no removal ran.
        return success;

    }

    /**
     * Checks if the old version of the app management list has been removed from the device
     * and performs the migration if not done yet.
     */
    private void checkAppMgmtMigrationStatus() {
        // A persisted flag makes this a one-time step. It is checked on every resetAll, so after
        // the first run only the debug line is logged.
        if (PreferenceEdit.getInstance(context).isAppMgmtMigrated()) {
            logger.debug("App mgmt already migrated. no need to do anything");
        } else {
            logger.info("App mgmt not yet migrated. doing so now.");
            // When the extension is present, a removal config message is handed to its
            // communication handler with an identifier that names no real package.
            if (HelperUtils.isSamsungExtensionInstalled(context)) {
                //send remove app mgmt list config with a fake application identifier
                SamsungCommunicationHandler.getInstance(context).addMessage(CommunicationCode.RemoveAppMgmtListConfig, "not_existing_identifier");
                logger.info("App mgmt migration succeeded");
            } else {
                // The flag below is still set in this branch, so a device that gets the extension
                // later is not migrated on a later reset.
                logger.info("Extension not installed. no need to migrate app mgmt");
            }
            //remember that migration has been done
            PreferenceEdit.getInstance(context).setSetting(PreferenceEdit.PrefenceCommands.SetAppMgmtMigrated, true);
        }
    }


    /**
     * enumerate all entries in the "blacklist"
     */
    private List<AppControlInfo> displayAllBlacklistEntries() {

        // Returns the list as received, null included, so callers must handle null as well as
        // empty. Each entry is logged through its toString at debug level.
        List<AppControlInfo> blacklisted = appPolicy.getAppPackageNamesAllBlackLists();

        if (blacklisted == null || blacklisted.isEmpty()) {
            logger.debug("No apps currently blacklisted");
        } else {
            logger.debug(">>> Currently blacklisted apps:");
            for (AppControlInfo appEntry : blacklisted) {
                logger.debug(appEntry.toString());
            }
        }

        return blacklisted;
    }


    /**
     * enumerate all entries in the "whitelist"
     */
    private List<AppControlInfo> displayAllWhitelistEntries() {

        // Same contract as the blacklist reader: the raw list, possibly null, with one debug line
        // per admin entry.
        List<AppControlInfo> whitelisted = appPolicy.getAppPackageNamesAllWhiteLists();

        if (whitelisted == null || whitelisted.isEmpty()) {
            logger.debug("No apps currently whitelisted");
        } else {
            logger.debug(">>> Currently whitelisted apps:");
            for (AppControlInfo appEntry : whitelisted) {
                logger.debug(appEntry.toString());
            }
        }

        return whitelisted;
    }


    /**
     * With true it supplies the enabled system apps that blacklist mode may disable. With false it
     * supplies the disabled system apps that resetAll re-enables.
     */
    private List<String> getIdentifiersOfInstalledSystemApps(boolean enabled) {
        return getInstalledApps(true, enabled);
    }


    /**
     * Returns only packages without the system flag. installAppMgmtList passes true to collect
     * enabled user apps as start prevention candidates.
     */
    private List<String> getIdentifiersOfInstalledApps(boolean enabled) {
        return getInstalledApps(false, enabled);
    }


    /**
     * Scans every installed package and keeps those whose system flag equals getSystemApps and
     * whose enabled state equals the argument exactly. Example: a system app with enabled false is
     * returned for (true, false) and skipped for (true, true). The result is never null; it is
     * empty when nothing matches.
     */
    @NonNull
    private List<String> getInstalledApps(boolean getSystemApps, boolean enabled) {
        List<String> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        boolean isSystemApp;

        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {

            try {
                // A package removed between getInstalledPackages and this lookup throws
                // NameNotFoundException and is skipped rather than failing the whole scan.
                appInfo = pm.getApplicationInfo(packageInfo.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.debug("Error getting application info", e);
                continue;
            }

            // System status comes only from FLAG_SYSTEM, which updated system apps still carry, so
            // they count as system apps here.
            isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

            if (getSystemApps) {
                if (isSystemApp && appInfo.enabled == enabled) {
                    logger.debug(String.format("'%s' is a system app, state: '%s'", packageInfo.packageName, appInfo.enabled));
                    result.add(packageInfo.packageName);

                } else {
                    // Reached for non-system packages and also for system packages whose enabled
                    // state differs from the argument.
                    logger.trace(String.format("'%s' is NOT a system app", packageInfo.packageName));
                }
            } else {
                if (!isSystemApp && appInfo.enabled == enabled) {
                    logger.debug(String.format("'%s' is a standard (non-system) app, state: '%s'", packageInfo.packageName, appInfo.enabled));
                    result.add(packageInfo.packageName);
                }
            }
        }
        // Order follows getInstalledPackages; callers use only membership and iteration, not
        // position.
        return result;
    }


    /**
     * Knox 5 only
     */
    private void displayAllAppStartPreventionListEntries() {

        // Below SDK 5 nothing is read or logged, because the start prevention list is used only
        // from SDK 5 on. Entries are joined into one log message, one package per line.
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0) {
            List<String> preventStartList = appPolicy.getPackagesFromPreventStartBlackList();

            if (preventStartList == null || preventStartList.isEmpty()) {
                logger.debug("No apps currently on start prevention list or error occurred");
            } else {

                StringBuilder sb = new StringBuilder();
                sb.append(">>> Apps on start prevention list:");
                sb.append("\n");

                for (String packageItem : preventStartList) {
                    sb.append(packageItem);
                    sb.append("\n");
                }

                logger.debug(sb.toString());
            }
        }
    }


    private void printAllDisabledAppsInDebugMode() {
    }


    /**
     * reads the telledex-owned whitelist or blacklist entries; whitelist entries take precedence
     *
     * @return the inventory result or null if neither list has entries
     */
    public AppMgmtListInventoryResult performInventory() {
        logger.debug("performInventory() called");
        // Filled from at most one admin entry; the return statements below hand it over as soon as
        // an owned, non-empty entry is found.
        List<String> packageNames = new ArrayList<>();

        //check blacklist and whitelist separately so they do not interfere/get mixed up
        List<AppControlInfo> blacklisted = appPolicy.getAppPackageNamesAllBlackLists();
        // Both lists are read afresh here rather than taken from the snapshots used by resetAll.
        List<AppControlInfo> whitelisted = appPolicy.getAppPackageNamesAllWhiteLists();

        //check whitelisted apps from this lib
        if (whitelisted != null) {
            // The whitelist is checked first, so a device holding both kinds reports whitelist.
            // Whitelist mode on older SDKs also leaves wildcard blacklist entries, and this order
            // keeps the inventory reporting whitelist in that case.
            for (AppControlInfo appEntry : whitelisted) {

                // Exact match on two admin package names, which is narrower than the prefix test
                // in resetAll. Entries from any other admin are ignored here.
                if (appEntry.adminPackageName.equals("com.telledex.android.mdm") ||
                        appEntry.adminPackageName.equals("com.telledex.android.mdm.samsung")) {

                    if (appEntry.entries == null || appEntry.entries.isEmpty()) {
                        // An owned entry with a null or empty package list is skipped, and the
                        // scan goes on with the next admin entry.
                        continue;
                    }

                    //found whitelisted app
                    packageNames.addAll(appEntry.entries);
                    // Returns at the first matching admin entry, so packages held by a second
                    // owned entry are not merged in. The first constructor argument is false here
                    // and true for the blacklist result.
                    return new AppMgmtListInventoryResult(false, packageNames);
                }
            }
        }

        //check blacklisted apps from this lib
        if (blacklisted != null) {
            // Reached only when no owned whitelist entry had packages.
            for (AppControlInfo appEntry : blacklisted) {

                if (appEntry.adminPackageName.equals("com.telledex.android.mdm") ||
                        appEntry.adminPackageName.equals("com.telledex.android.mdm.samsung")) {

                    if (appEntry.entries == null || appEntry.entries.isEmpty()) {
                        continue;
                    }

                    //found blacklisted app
                    packageNames.addAll(appEntry.entries);
                    // Same single-entry rule as the whitelist branch; only the packages of this
                    // first matching admin entry are reported.
                    return new AppMgmtListInventoryResult(true, packageNames);
                }
            }
        }


        logger.debug("Inventory returned neither black nor whitelist entries");
        // Null rather than an empty result means neither list holds owned packages, so callers
        // must test for null.
        return null;
    }


    /**
     * whitelisting on KNOX < 5: blacklist all known TLDs so only whitelisted apps remain allowed
     */
    private void blackListAllKnownTLDs() {

        // Each call adds one wildcard pattern made of a prefix followed by ".*". The boolean
        // results are not read, so a rejected pattern neither stops the remaining calls nor fails
        // the install. A package whose name starts with none of these prefixes is not caught by
        // the wildcards.
        appPolicy.addAppPackageNameToBlackList("aaa.*");
        appPolicy.addAppPackageNameToBlackList("abb.*");
        appPolicy.addAppPackageNameToBlackList("ac.*");
        appPolicy.addAppPackageNameToBlackList("aco.*");
        appPolicy.addAppPackageNameToBlackList("ad.*");
        appPolicy.addAppPackageNameToBlackList("ads.*");
        appPolicy.addAppPackageNameToBlackList("ae.*");
        appPolicy.addAppPackageNameToBlackList("aeg.*");
        appPolicy.addAppPackageNameToBlackList("af.*");
        appPolicy.addAppPackageNameToBlackList("afl.*");
        appPolicy.addAppPackageNameToBlackList("ag.*");
        appPolicy.addAppPackageNameToBlackList("ai.*");
        appPolicy.addAppPackageNameToBlackList("aig.*");
        appPolicy.addAppPackageNameToBlackList("al.*");
        appPolicy.addAppPackageNameToBlackList("am.*");
        appPolicy.addAppPackageNameToBlackList("ao.*");
        appPolicy.addAppPackageNameToBlackList("app.*");

        appPolicy.addAppPackageNameToBlackList("aq.*");
        appPolicy.addAppPackageNameToBlackList("ar.*");
        appPolicy.addAppPackageNameToBlackList("as.*");
        appPolicy.addAppPackageNameToBlackList("at.*");
        appPolicy.addAppPackageNameToBlackList("au.*");
        appPolicy.addAppPackageNameToBlackList("aw.*");
        appPolicy.addAppPackageNameToBlackList("ax.*");
        appPolicy.addAppPackageNameToBlackList("axa.*");
        appPolicy.addAppPackageNameToBlackList("az.*");
        appPolicy.addAppPackageNameToBlackList("ba.*");
        appPolicy.addAppPackageNameToBlackList("bar.*");
        appPolicy.addAppPackageNameToBlackList("bb.*");
        appPolicy.addAppPackageNameToBlackList("bbc.*");
        appPolicy.addAppPackageNameToBlackList("bcn.*");
        appPolicy.addAppPackageNameToBlackList("bd.*");
        appPolicy.addAppPackageNameToBlackList("be.*");
        appPolicy.addAppPackageNameToBlackList("bet.*");
        appPolicy.addAppPackageNameToBlackList("bf.*");
        appPolicy.addAppPackageNameToBlackList("bg.*");
        appPolicy.addAppPackageNameToBlackList("bh.*");
        appPolicy.addAppPackageNameToBlackList("bi.*");
        appPolicy.addAppPackageNameToBlackList("bid.*");
        appPolicy.addAppPackageNameToBlackList("bio.*");
        appPolicy.addAppPackageNameToBlackList("biz.*");
        appPolicy.addAppPackageNameToBlackList("bj.*");
        appPolicy.addAppPackageNameToBlackList("bm.*");
        appPolicy.addAppPackageNameToBlackList("bms.*");
        appPolicy.addAppPackageNameToBlackList("bmw.*");
        appPolicy.addAppPackageNameToBlackList("bn.*");
        appPolicy.addAppPackageNameToBlackList("bnl.*");
        appPolicy.addAppPackageNameToBlackList("bo.*");
        appPolicy.addAppPackageNameToBlackList("bom.*");
        appPolicy.addAppPackageNameToBlackList("boo.*");
        appPolicy.addAppPackageNameToBlackList("bot.*");
        appPolicy.addAppPackageNameToBlackList("br.*");
        appPolicy.addAppPackageNameToBlackList("bs.*");
        appPolicy.addAppPackageNameToBlackList("bt.*");
        appPolicy.addAppPackageNameToBlackList("buy.*");
        appPolicy.addAppPackageNameToBlackList("bv.*");
        appPolicy.addAppPackageNameToBlackList("bw.*");
        appPolicy.addAppPackageNameToBlackList("by.*");
        appPolicy.addAppPackageNameToBlackList("bz.*");
        appPolicy.addAppPackageNameToBlackList("bzh.*");
        appPolicy.addAppPackageNameToBlackList("ca.*");
        appPolicy.addAppPackageNameToBlackList("cab.*");
        appPolicy.addAppPackageNameToBlackList("cal.*");
        appPolicy.addAppPackageNameToBlackList("car.*");
        appPolicy.addAppPackageNameToBlackList("cat.*");
        appPolicy.addAppPackageNameToBlackList("cba.*");
        appPolicy.addAppPackageNameToBlackList("cbn.*");
        appPolicy.addAppPackageNameToBlackList("cc.*");
        appPolicy.addAppPackageNameToBlackList("cd.*");
        appPolicy.addAppPackageNameToBlackList("ceb.*");
        appPolicy.addAppPackageNameToBlackList("ceo.*");
        appPolicy.addAppPackageNameToBlackList("cf.*");
        appPolicy.addAppPackageNameToBlackList("cfa.*");
        appPolicy.addAppPackageNameToBlackList("cfd.*");
        appPolicy.addAppPackageNameToBlackList("cg.*");
        appPolicy.addAppPackageNameToBlackList("ch.*");
        appPolicy.addAppPackageNameToBlackList("ci.*");
        appPolicy.addAppPackageNameToBlackList("ck.*");
        appPolicy.addAppPackageNameToBlackList("cl.*");
        appPolicy.addAppPackageNameToBlackList("cm.*");
        appPolicy.addAppPackageNameToBlackList("cn.*");
        appPolicy.addAppPackageNameToBlackList("co.*");
        appPolicy.addAppPackageNameToBlackList("com.*");
        appPolicy.addAppPackageNameToBlackList("cr.*");
        appPolicy.addAppPackageNameToBlackList("crs.*");
        appPolicy.addAppPackageNameToBlackList("csc.*");
        appPolicy.addAppPackageNameToBlackList("cu.*");
        appPolicy.addAppPackageNameToBlackList("cv.*");
        appPolicy.addAppPackageNameToBlackList("cw.*");
        appPolicy.addAppPackageNameToBlackList("cx.*");
        appPolicy.addAppPackageNameToBlackList("cy.*");
        appPolicy.addAppPackageNameToBlackList("cz.*");
        appPolicy.addAppPackageNameToBlackList("dad.*");
        appPolicy.addAppPackageNameToBlackList("day.*");
        appPolicy.addAppPackageNameToBlackList("de.*");
        appPolicy.addAppPackageNameToBlackList("dev.*");
        appPolicy.addAppPackageNameToBlackList("dj.*");
        appPolicy.addAppPackageNameToBlackList("dk.*");
        appPolicy.addAppPackageNameToBlackList("dm.*");
        appPolicy.addAppPackageNameToBlackList("dnp.*");
        appPolicy.addAppPackageNameToBlackList("do.*");
        appPolicy.addAppPackageNameToBlackList("dog.*");
        appPolicy.addAppPackageNameToBlackList("dz.*");
        appPolicy.addAppPackageNameToBlackList("eat.*");
        appPolicy.addAppPackageNameToBlackList("ec.*");
        appPolicy.addAppPackageNameToBlackList("edu.*");
        appPolicy.addAppPackageNameToBlackList("ee.*");
        appPolicy.addAppPackageNameToBlackList("eg.*");
        appPolicy.addAppPackageNameToBlackList("er.*");
        appPolicy.addAppPackageNameToBlackList("es.*");
        appPolicy.addAppPackageNameToBlackList("esq.*");
        appPolicy.addAppPackageNameToBlackList("et.*");
        appPolicy.addAppPackageNameToBlackList("eu.*");
        appPolicy.addAppPackageNameToBlackList("eus.*");
        appPolicy.addAppPackageNameToBlackList("fan.*");
        appPolicy.addAppPackageNameToBlackList("fi.*");
        appPolicy.addAppPackageNameToBlackList("fit.*");
        appPolicy.addAppPackageNameToBlackList("fj.*");
        appPolicy.addAppPackageNameToBlackList("fk.*");
        appPolicy.addAppPackageNameToBlackList("fly.*");
        appPolicy.addAppPackageNameToBlackList("fm.*");
        appPolicy.addAppPackageNameToBlackList("fo.*");
        appPolicy.addAppPackageNameToBlackList("foo.*");
        appPolicy.addAppPackageNameToBlackList("fr.*");
        appPolicy.addAppPackageNameToBlackList("frl.*");
        appPolicy.addAppPackageNameToBlackList("fyi.*");
        appPolicy.addAppPackageNameToBlackList("ga.*");
        appPolicy.addAppPackageNameToBlackList("gal.*");
        appPolicy.addAppPackageNameToBlackList("gb.*");
        appPolicy.addAppPackageNameToBlackList("gd.*");
        appPolicy.addAppPackageNameToBlackList("gdn.*");
        appPolicy.addAppPackageNameToBlackList("ge.*");
        appPolicy.addAppPackageNameToBlackList("gea.*");
        appPolicy.addAppPackageNameToBlackList("gf.*");
        appPolicy.addAppPackageNameToBlackList("gg.*");
        appPolicy.addAppPackageNameToBlackList("gh.*");
        appPolicy.addAppPackageNameToBlackList("gi.*");
        appPolicy.addAppPackageNameToBlackList("gl.*");
        appPolicy.addAppPackageNameToBlackList("gle.*");
        appPolicy.addAppPackageNameToBlackList("gm.*");
        appPolicy.addAppPackageNameToBlackList("gmo.*");
        appPolicy.addAppPackageNameToBlackList("gmx.*");
        appPolicy.addAppPackageNameToBlackList("gn.*");
        appPolicy.addAppPackageNameToBlackList("goo.*");
        appPolicy.addAppPackageNameToBlackList("gop.*");
        appPolicy.addAppPackageNameToBlackList("got.*");
        appPolicy.addAppPackageNameToBlackList("gov.*");
        appPolicy.addAppPackageNameToBlackList("gp.*");
        appPolicy.addAppPackageNameToBlackList("gq.*");
        appPolicy.addAppPackageNameToBlackList("gr.*");
        appPolicy.addAppPackageNameToBlackList("gs.*");
        appPolicy.addAppPackageNameToBlackList("gt.*");
        appPolicy.addAppPackageNameToBlackList("gu.*");
        appPolicy.addAppPackageNameToBlackList("gw.*");
        appPolicy.addAppPackageNameToBlackList("gy.*");
        appPolicy.addAppPackageNameToBlackList("hiv.*");
        appPolicy.addAppPackageNameToBlackList("hk.*");
        appPolicy.addAppPackageNameToBlackList("hm.*");
        appPolicy.addAppPackageNameToBlackList("hn.*");
        appPolicy.addAppPackageNameToBlackList("how.*");
        appPolicy.addAppPackageNameToBlackList("hr.*");
        appPolicy.addAppPackageNameToBlackList("ht.*");
        appPolicy.addAppPackageNameToBlackList("hu.*");
        appPolicy.addAppPackageNameToBlackList("ibm.*");
        appPolicy.addAppPackageNameToBlackList("ice.*");
        appPolicy.addAppPackageNameToBlackList("icu.*");
        appPolicy.addAppPackageNameToBlackList("id.*");
        appPolicy.addAppPackageNameToBlackList("ie.*");
        appPolicy.addAppPackageNameToBlackList("ifm.*");
        appPolicy.addAppPackageNameToBlackList("il.*");
        appPolicy.addAppPackageNameToBlackList("im.*");
        appPolicy.addAppPackageNameToBlackList("in.*");
        appPolicy.addAppPackageNameToBlackList("ing.*");
        appPolicy.addAppPackageNameToBlackList("ink.*");
        appPolicy.addAppPackageNameToBlackList("int.*");
        appPolicy.addAppPackageNameToBlackList("io.*");
        appPolicy.addAppPackageNameToBlackList("iq.*");
        appPolicy.addAppPackageNameToBlackList("ir.*");
        appPolicy.addAppPackageNameToBlackList("is.*");
        appPolicy.addAppPackageNameToBlackList("ist.*");
        appPolicy.addAppPackageNameToBlackList("it.*");
        appPolicy.addAppPackageNameToBlackList("iwc.*");
        appPolicy.addAppPackageNameToBlackList("jcb.*");
        appPolicy.addAppPackageNameToBlackList("je.*");
        appPolicy.addAppPackageNameToBlackList("jlc.*");
        appPolicy.addAppPackageNameToBlackList("jll.*");
        appPolicy.addAppPackageNameToBlackList("jm.*");
        appPolicy.addAppPackageNameToBlackList("jo.*");
        appPolicy.addAppPackageNameToBlackList("jot.*");
        appPolicy.addAppPackageNameToBlackList("joy.*");
        appPolicy.addAppPackageNameToBlackList("jp.*");
        appPolicy.addAppPackageNameToBlackList("ke.*");
        appPolicy.addAppPackageNameToBlackList("kfh.*");
        appPolicy.addAppPackageNameToBlackList("kg.*");
        appPolicy.addAppPackageNameToBlackList("kh.*");
        appPolicy.addAppPackageNameToBlackList("ki.*");
        appPolicy.addAppPackageNameToBlackList("kia.*");
        appPolicy.addAppPackageNameToBlackList("kim.*");
        appPolicy.addAppPackageNameToBlackList("km.*");
        appPolicy.addAppPackageNameToBlackList("kn.*");
        appPolicy.addAppPackageNameToBlackList("kp.*");
        appPolicy.addAppPackageNameToBlackList("kpn.*");
        appPolicy.addAppPackageNameToBlackList("kr.*");
        appPolicy.addAppPackageNameToBlackList("krd.*");
        appPolicy.addAppPackageNameToBlackList("kw.*");
        appPolicy.addAppPackageNameToBlackList("ky.*");
        appPolicy.addAppPackageNameToBlackList("kz.*");
        appPolicy.addAppPackageNameToBlackList("la.*");
        appPolicy.addAppPackageNameToBlackList("lat.*");
        appPolicy.addAppPackageNameToBlackList("law.*");
        appPolicy.addAppPackageNameToBlackList("lb.*");
        appPolicy.addAppPackageNameToBlackList("lc.*");
        appPolicy.addAppPackageNameToBlackList("lds.*");
        appPolicy.addAppPackageNameToBlackList("li.*");
        appPolicy.addAppPackageNameToBlackList("lk.*");
        appPolicy.addAppPackageNameToBlackList("lol.*");
        appPolicy.addAppPackageNameToBlackList("lr.*");
        appPolicy.addAppPackageNameToBlackList("ls.*");
        appPolicy.addAppPackageNameToBlackList("lt.*");
        appPolicy.addAppPackageNameToBlackList("ltd.*");
        appPolicy.addAppPackageNameToBlackList("lu.*");
        appPolicy.addAppPackageNameToBlackList("lv.*");
        appPolicy.addAppPackageNameToBlackList("ly.*");
        appPolicy.addAppPackageNameToBlackList("ma.*");
        appPolicy.addAppPackageNameToBlackList("man.*");
        appPolicy.addAppPackageNameToBlackList("mba.*");
        appPolicy.addAppPackageNameToBlackList("mc.*");
        appPolicy.addAppPackageNameToBlackList("md.*");
        appPolicy.addAppPackageNameToBlackList("me.*");
        appPolicy.addAppPackageNameToBlackList("med.*");
        appPolicy.addAppPackageNameToBlackList("men.*");
        appPolicy.addAppPackageNameToBlackList("meo.*");
        appPolicy.addAppPackageNameToBlackList("mg.*");
        appPolicy.addAppPackageNameToBlackList("mh.*");
        appPolicy.addAppPackageNameToBlackList("mil.*");
        appPolicy.addAppPackageNameToBlackList("mk.*");
        appPolicy.addAppPackageNameToBlackList("ml.*");
        appPolicy.addAppPackageNameToBlackList("mm.*");
        appPolicy.addAppPackageNameToBlackList("mma.*");
        appPolicy.addAppPackageNameToBlackList("mn.*");
        appPolicy.addAppPackageNameToBlackList("mo.*");
        appPolicy.addAppPackageNameToBlackList("moe.*");
        appPolicy.addAppPackageNameToBlackList("moi.*");
        appPolicy.addAppPackageNameToBlackList("mom.*");
        appPolicy.addAppPackageNameToBlackList("mov.*");
        appPolicy.addAppPackageNameToBlackList("mp.*");
        appPolicy.addAppPackageNameToBlackList("mq.*");
        appPolicy.addAppPackageNameToBlackList("mr.*");
        appPolicy.addAppPackageNameToBlackList("ms.*");
        appPolicy.addAppPackageNameToBlackList("mt.*");
        appPolicy.addAppPackageNameToBlackList("mtn.*");
        appPolicy.addAppPackageNameToBlackList("mtr.*");
        appPolicy.addAppPackageNameToBlackList("mu.*");
        appPolicy.addAppPackageNameToBlackList("mv.*");
        appPolicy.addAppPackageNameToBlackList("mw.*");
        appPolicy.addAppPackageNameToBlackList("mx.*");
        appPolicy.addAppPackageNameToBlackList("my.*");
        appPolicy.addAppPackageNameToBlackList("mz.*");
        appPolicy.addAppPackageNameToBlackList("na.*");
        appPolicy.addAppPackageNameToBlackList("nc.*");
        appPolicy.addAppPackageNameToBlackList("ne.*");
        appPolicy.addAppPackageNameToBlackList("nec.*");
        appPolicy.addAppPackageNameToBlackList("net.*");
        appPolicy.addAppPackageNameToBlackList("new.*");
        appPolicy.addAppPackageNameToBlackList("nf.*");
        appPolicy.addAppPackageNameToBlackList("ng.*");
        appPolicy.addAppPackageNameToBlackList("ngo.*");
        appPolicy.addAppPackageNameToBlackList("nhk.*");
        appPolicy.addAppPackageNameToBlackList("ni.*");
        appPolicy.addAppPackageNameToBlackList("nl.*");
        appPolicy.addAppPackageNameToBlackList("no.*");
        appPolicy.addAppPackageNameToBlackList("np.*");
        appPolicy.addAppPackageNameToBlackList("nr.*");
        appPolicy.addAppPackageNameToBlackList("nra.*");
        appPolicy.addAppPackageNameToBlackList("nrw.*");
        appPolicy.addAppPackageNameToBlackList("ntt.*");
        appPolicy.addAppPackageNameToBlackList("nu.*");
        appPolicy.addAppPackageNameToBlackList("nyc.*");
        appPolicy.addAppPackageNameToBlackList("nz.*");
        appPolicy.addAppPackageNameToBlackList("obi.*");
        appPolicy.addAppPackageNameToBlackList("om.*");
        appPolicy.addAppPackageNameToBlackList("one.*");
        appPolicy.addAppPackageNameToBlackList("ong.*");
        appPolicy.addAppPackageNameToBlackList("onl.*");
        appPolicy.addAppPackageNameToBlackList("ooo.*");
        appPolicy.addAppPackageNameToBlackList("org.*");
        appPolicy.addAppPackageNameToBlackList("ovh.*");
        appPolicy.addAppPackageNameToBlackList("pa.*");
        appPolicy.addAppPackageNameToBlackList("pe.*");
        appPolicy.addAppPackageNameToBlackList("pet.*");
        appPolicy.addAppPackageNameToBlackList("pf.*");
        appPolicy.addAppPackageNameToBlackList("pg.*");
        appPolicy.addAppPackageNameToBlackList("ph.*");
        appPolicy.addAppPackageNameToBlackList("pin.*");
        appPolicy.addAppPackageNameToBlackList("pk.*");
        appPolicy.addAppPackageNameToBlackList("pl.*");
        appPolicy.addAppPackageNameToBlackList("pm.*");
        appPolicy.addAppPackageNameToBlackList("pn.*");
        appPolicy.addAppPackageNameToBlackList("pr.*");
        appPolicy.addAppPackageNameToBlackList("pro.*");
        appPolicy.addAppPackageNameToBlackList("ps.*");
        appPolicy.addAppPackageNameToBlackList("pt.*");
        appPolicy.addAppPackageNameToBlackList("pub.*");
        appPolicy.addAppPackageNameToBlackList("pw.*");
        appPolicy.addAppPackageNameToBlackList("py.*");
        appPolicy.addAppPackageNameToBlackList("qa.*");
        appPolicy.addAppPackageNameToBlackList("re.*");
        appPolicy.addAppPackageNameToBlackList("red.*");
        appPolicy.addAppPackageNameToBlackList("ren.*");
        appPolicy.addAppPackageNameToBlackList("rio.*");
        appPolicy.addAppPackageNameToBlackList("rip.*");
        appPolicy.addAppPackageNameToBlackList("ro.*");
        appPolicy.addAppPackageNameToBlackList("rs.*");
        appPolicy.addAppPackageNameToBlackList("ru.*");
        appPolicy.addAppPackageNameToBlackList("run.*");
        appPolicy.addAppPackageNameToBlackList("rw.*");
        appPolicy.addAppPackageNameToBlackList("rwe.*");
        appPolicy.addAppPackageNameToBlackList("sa.*");
        appPolicy.addAppPackageNameToBlackList("sap.*");
        appPolicy.addAppPackageNameToBlackList("sb.*");
        appPolicy.addAppPackageNameToBlackList("sbs.*");
        appPolicy.addAppPackageNameToBlackList("sc.*");
        appPolicy.addAppPackageNameToBlackList("sca.*");
        appPolicy.addAppPackageNameToBlackList("scb.*");
        appPolicy.addAppPackageNameToBlackList("sd.*");
        appPolicy.addAppPackageNameToBlackList("se.*");
        appPolicy.addAppPackageNameToBlackList("sew.*");
        appPolicy.addAppPackageNameToBlackList("sex.*");
        appPolicy.addAppPackageNameToBlackList("sfr.*");
        appPolicy.addAppPackageNameToBlackList("sg.*");
        appPolicy.addAppPackageNameToBlackList("sh.*");
        appPolicy.addAppPackageNameToBlackList("si.*");
        appPolicy.addAppPackageNameToBlackList("sj.*");
        appPolicy.addAppPackageNameToBlackList("sk.*");
        appPolicy.addAppPackageNameToBlackList("ski.*");
        appPolicy.addAppPackageNameToBlackList("sky.*");
        appPolicy.addAppPackageNameToBlackList("sl.*");
        appPolicy.addAppPackageNameToBlackList("sm.*");
        appPolicy.addAppPackageNameToBlackList("sn.*");
        appPolicy.addAppPackageNameToBlackList("so.*");
        appPolicy.addAppPackageNameToBlackList("soy.*");
        appPolicy.addAppPackageNameToBlackList("sr.*");
        appPolicy.addAppPackageNameToBlackList("srl.*");
        appPolicy.addAppPackageNameToBlackList("st.*");
        appPolicy.addAppPackageNameToBlackList("stc.*");
        appPolicy.addAppPackageNameToBlackList("su.*");
        appPolicy.addAppPackageNameToBlackList("sv.*");
        appPolicy.addAppPackageNameToBlackList("sx.*");
        appPolicy.addAppPackageNameToBlackList("sy.*");
        appPolicy.addAppPackageNameToBlackList("sz.*");
        appPolicy.addAppPackageNameToBlackList("tab.*");
        appPolicy.addAppPackageNameToBlackList("tax.*");
        appPolicy.addAppPackageNameToBlackList("tc.*");
        appPolicy.addAppPackageNameToBlackList("tci.*");
        appPolicy.addAppPackageNameToBlackList("td.*");
        appPolicy.addAppPackageNameToBlackList("tel.*");
        appPolicy.addAppPackageNameToBlackList("tf.*");
        appPolicy.addAppPackageNameToBlackList("tg.*");
        appPolicy.addAppPackageNameToBlackList("th.*");
        appPolicy.addAppPackageNameToBlackList("thd.*");
        appPolicy.addAppPackageNameToBlackList("tj.*");
        appPolicy.addAppPackageNameToBlackList("tk.*");
        appPolicy.addAppPackageNameToBlackList("tl.*");
        appPolicy.addAppPackageNameToBlackList("tm.*");
        appPolicy.addAppPackageNameToBlackList("tn.*");
        appPolicy.addAppPackageNameToBlackList("to.*");
        appPolicy.addAppPackageNameToBlackList("top.*");
        appPolicy.addAppPackageNameToBlackList("tr.*");
        appPolicy.addAppPackageNameToBlackList("trv.*");
        appPolicy.addAppPackageNameToBlackList("tt.*");
        appPolicy.addAppPackageNameToBlackList("tui.*");
        appPolicy.addAppPackageNameToBlackList("tv.*");
        appPolicy.addAppPackageNameToBlackList("tw.*");
        appPolicy.addAppPackageNameToBlackList("tz.*");
        appPolicy.addAppPackageNameToBlackList("ua.*");
        appPolicy.addAppPackageNameToBlackList("ubs.*");
        appPolicy.addAppPackageNameToBlackList("ug.*");
        appPolicy.addAppPackageNameToBlackList("uk.*");
        appPolicy.addAppPackageNameToBlackList("uno.*");
        appPolicy.addAppPackageNameToBlackList("uol.*");
        appPolicy.addAppPackageNameToBlackList("us.*");
        appPolicy.addAppPackageNameToBlackList("uy.*");
        appPolicy.addAppPackageNameToBlackList("uz.*");
        appPolicy.addAppPackageNameToBlackList("va.*");
        appPolicy.addAppPackageNameToBlackList("vc.*");
        appPolicy.addAppPackageNameToBlackList("ve.*");
        appPolicy.addAppPackageNameToBlackList("vet.*");
        appPolicy.addAppPackageNameToBlackList("vg.*");
        appPolicy.addAppPackageNameToBlackList("vi.*");
        appPolicy.addAppPackageNameToBlackList("vin.*");
        appPolicy.addAppPackageNameToBlackList("vip.*");
        appPolicy.addAppPackageNameToBlackList("vn.*");
        appPolicy.addAppPackageNameToBlackList("vu.*");
        appPolicy.addAppPackageNameToBlackList("wed.*");
        appPolicy.addAppPackageNameToBlackList("wf.*");
        appPolicy.addAppPackageNameToBlackList("win.*");
        appPolicy.addAppPackageNameToBlackList("wme.*");
        appPolicy.addAppPackageNameToBlackList("ws.*");
        appPolicy.addAppPackageNameToBlackList("wtc.*");
        appPolicy.addAppPackageNameToBlackList("wtf.*");
        appPolicy.addAppPackageNameToBlackList("xin.*");
        appPolicy.addAppPackageNameToBlackList("xxx.*");
        appPolicy.addAppPackageNameToBlackList("xyz.*");
        appPolicy.addAppPackageNameToBlackList("ye.*");
        appPolicy.addAppPackageNameToBlackList("yt.*");
        appPolicy.addAppPackageNameToBlackList("za.*");
        appPolicy.addAppPackageNameToBlackList("zip.*");
        appPolicy.addAppPackageNameToBlackList("zm.*");
        // The last pattern; installAppMgmtList starts whitelisting the listed apps only after this
        // method returns.
        appPolicy.addAppPackageNameToBlackList("zw.*");
    }


}
