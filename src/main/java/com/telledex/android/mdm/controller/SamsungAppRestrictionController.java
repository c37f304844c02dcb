/*
 * Applies, clears and reports Samsung Knox app allow and deny lists through the ApplicationPolicy
 * taken from the enterprise device manager. applyAppMgmtList first calls resetAll, then takes one
 * of two paths. In blacklist mode it blacklists the listed packages, disables those that are
 * enabled system apps and, on newer SDKs, adds them to the start prevention list. In whitelist
 * mode it whitelists them, adding a wide wildcard blacklist first on older SDKs. resetAll undoes
 * that policy state and re-enables disabled system apps, and performInventory reads back which
 * list this admin package holds. The SDK version read once in the constructor chooses the branch
 * in every path.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.AppMgmtListInventoryResult;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.GenericAppMgmtListSettings;
import com.telledex.android.sharedlib.DataTransferObjects.restrictions.SoftwareVersionLightDTO;
import com.telledex.android.sharedlib.ExtensionResultContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers the raw "enterprise_policy" string passed to getSystemService, which
 * is not one of the Context service-name constants lint checks against.
 */
@SuppressLint("WrongConstant")
public class SamsungAppRestrictionController
{
    /**
     * The tag is the fully qualified class name, so all log lines from this controller share it.
     */
    private static final String TAG = SamsungAppRestrictionController.class.getName();
    /**
     * The context is kept after construction because getIdentifiersOfInstalledSystemApps needs its
     * PackageManager on every call.
     */
    private Context context;
    /**
     * The enterprise device manager is used only in the constructor, to obtain the policy object
     * and the SDK version.
     */
    private EnterpriseDeviceManager edm;
    /**
     * Every list, enable and disable operation in this class goes through this one policy object.
     */
    private ApplicationPolicy appPolicy;
    /**
     * The SDK version is read once and then compared by ordinal. Ordinal 0 makes applyAppMgmtList
     * fail, and ordinals at or above ORDINAL_KNOX_5_0 switch to the bulk clear, start prevention
     * and two-argument whitelist calls. A change in SDK version is not seen until a new instance
     * is created.
     */
    private EnterpriseDeviceManager.EnterpriseSdkVersion knoxVersion;

    //ordinal of the Knox 5.0 SDK version in EnterpriseSdkVersion
    public static final int ORDINAL_KNOX_5_0 = 7;


    /**
     * The application context is expected here. Construction touches the device manager right
     * away, so a failing system service lookup fails here rather than on a later call.
     */
    public SamsungAppRestrictionController(Context applicationContext)
    {
        this.context = applicationContext;
        this.edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        this.appPolicy = edm.getApplicationPolicy();
        this.knoxVersion = edm.getEnterpriseSdkVer();
    }

    /**
     * Replaces whatever list this app previously applied with the one in settings and reports
     * success or the first failing app in an ExtensionResultContainer. Failures are returned early
     * after earlier apps were already changed, so a failed result can leave a partial list in
     * place. The reset runs before the version check, so even a rejected call clears the existing
     * state.
     */
    public ExtensionResultContainer applyAppMgmtList(GenericAppMgmtListSettings settings)
    {
        // The boolean result of resetAll is ignored. A failed or partial cleanup does not stop the
        // new list from being applied on top of what remains.
        resetAll();

        // Only the lowest SDK ordinal (0) is rejected. Every higher ordinal proceeds, and
        // ORDINAL_KNOX_5_0 later decides which calls are used.
        if(knoxVersion.ordinal() < 1)
        {
            return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListFailed, "KNOX version >= 2.1 required");
        }

        if (settings.isBlacklist())
        {
            //disable listed system apps & blacklist all listed apps
            List<String> systemApps = getIdentifiersOfInstalledSystemApps(true);
            List<String> identifiers = new ArrayList<>();

            // Each app is handled in full, disable then blacklist, before the next one. The
            // identifier is added to the batch list before any call that might abort.
            for (SoftwareVersionLightDTO app : settings.getListedApps())
            {
                String packageName = app.getIdentifier();
                identifiers.add(packageName);

                //disable if on system app
                if (systemApps.contains(packageName))
                {
                    // systemApps holds only enabled system apps, so an already disabled system app
                    // is not disabled again. A failed disable is only logged and does not stop
                    // blacklisting.
                    if (appPolicy.setDisableApplication(packageName))
                    {
                        Log.d(TAG, String.format("disabling of sysapp '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    }
                    else
                    {
                        Log.e(TAG, String.format("disabling of sysapp '%s' [%s] failed", app.getName(), app.getIdentifier()));
                    }
                }

                // Unlike the disable step, a blacklist failure aborts. Apps earlier in the list
                // stay disabled and blacklisted, and the start prevention step is skipped.
                if (appPolicy.addAppPackageNameToBlackList(packageName))
                {
                    Log.d(TAG, String.format("blacklisting of '%s' [%s] successful", app.getName(), app.getIdentifier()));
                }
                else
                {
                    Log.e(TAG, String.format("blacklisting of '%s' [%s] failed", app.getName(), app.getIdentifier()));
                    // The error text names the failing app by display name and identifier, for
                    // example "App: 'Camera' [com.x.camera]" for a listed app with those values.
                    return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListFailed, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));
                }
            }

            // Start prevention is used only from ORDINAL_KNOX_5_0 upward, and skipped for an empty
            // list so the batch call never receives an empty input.
            if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0 && !identifiers.isEmpty())
            {
                // The returned list is read as the packages that were actually added. Any
                // non-empty result counts as success even if it is shorter than identifiers.
                List<String> packages = appPolicy.addPackagesToPreventStartBlackList(identifiers);
                // A null and an empty result are treated alike, so a list where no package was
                // added fails the whole call even though the blacklist entries from the loop stay
                // applied.
                if (packages == null || packages.isEmpty())
                {
                    Log.e(TAG, "Failure while adding apps to start prevention list");
                    return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListFailed, "Failure while adding apps to start prevention list");
                }
                else
                {
                    // Logs partial coverage. With 5 listed identifiers and 3 returned packages,
                    // the line reads "3 out of 5 apps were successfully added to start prevention
                    // list".
                    Log.i(TAG, String.format("%s out of %s apps were successfully added to start prevention list", packages.size(), identifiers.size()));
                }
            }
        }
        else
        {
            // On the newer SDK, the two-argument whitelist call is used on its own, with no
            // preceding wildcard blacklist as in the else branch.
            if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0)
            {
                Log.i(TAG, "whitelisting on a knox sdk >= 5 device");

                //whitelisting
                for (SoftwareVersionLightDTO app : settings.getListedApps())
                {
                    // The first failed whitelist call returns at once. Earlier apps in the list
                    // remain whitelisted.
                    if (appPolicy.addAppPackageNameToWhiteList(app.getIdentifier(), true))
                    {
                        Log.i(TAG, String.format("whitelisting of '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    }
                    else
                    {
                        Log.e(TAG, String.format("whitelisting of '%s' [%s] failed", app.getName(), app.getIdentifier()));
                        return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListFailed, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));
                    }
                }
            }
            else
            {
                // On older SDKs, whitelist mode is built as a broad wildcard blacklist plus
                // explicit whitelist entries for the listed apps.
                Log.i(TAG, "whitelisting on a knox sdk < 5 device");
                // The wildcard blacklist goes in before any whitelist entry. Its per-call results
                // are not checked, so the loop below runs even if some patterns were not added.
                blackListAllKnownTLDs();

                for (SoftwareVersionLightDTO app : settings.getListedApps())
                {
                    // The single-argument whitelist call is used here. A failure returns right
                    // away and leaves the wildcard blacklist and earlier whitelist entries in
                    // place.
                    if (appPolicy.addAppPackageNameToWhiteList(app.getIdentifier()))
                    {
                        Log.i(TAG, String.format("whitelisting of '%s' [%s] successful", app.getName(), app.getIdentifier()));
                    }
                    else
                    {
                        Log.e(TAG, String.format("whitelisting of '%s' [%s] failed", app.getName(), app.getIdentifier()));
                        return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListFailed, String.format("App: '%s' [%s]", app.getName(), app.getIdentifier()));
                    }
                }
            }
        }

        // Reached only when every listed app succeeded. An empty listed-app list also lands here
        // after the reset, with only the older-SDK whitelist branch having added anything (the
        // wildcard blacklist).
        return new ExtensionResultContainer(CommunicationCode.ApplicationOfAppMgmtListSucceeded);
    }

    /**
     * Returns the package names of installed system apps whose enabled state equals the argument.
     * true gives enabled system apps, used before disabling. false gives disabled system apps,
     * used by resetAll to re-enable them. Non-system apps never appear.
     */
    private List<String> getIdentifiersOfInstalledSystemApps(boolean onlyEnabled)
    {
        List<String> systemApps = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for no extra package details. Only the package name is used, and application
        // info is looked up separately below.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages)
        {
            ApplicationInfo ai;
            try
            {
                // A package can be removed between listing and lookup. That case throws
                // NameNotFoundException, which is logged and skipped so one vanished package does
                // not end the scan.
                ai = packageManager.getApplicationInfo(packageInfo.packageName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d(TAG, "error getting application info", e);
                continue;
            }
            // A package must be a system app and have enabled equal to onlyEnabled. For example, a
            // disabled system app is kept when the argument is false and dropped when it is true.
            // Apps that fail only the enabled test still reach the else branch and are logged as
            // not system apps.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (ai.enabled == onlyEnabled))
            {
                Log.d(TAG, String.format("%s is a system app, state: %s", packageInfo.packageName, ai.enabled));
                systemApps.add(packageInfo.packageName);
            }
            else
            {
                Log.v(TAG, String.format("%s is NOT a system app", packageInfo.packageName));
            }

        }

        // The list may be empty. Callers iterate it or call contains on it, and never test it for
        // null.
        return systemApps;
    }

    /**
     * Adds a fixed set of wildcard package-name patterns to the blacklist, each a short prefix
     * followed by ".*". In the older-SDK whitelist path this blocks packages whose names start
     * with one of these prefixes unless they are also whitelisted. No result is returned or
     * checked, and resetAll removes these entries like any other blacklist entry of this admin.
     */
    private void blackListAllKnownTLDs()
    {
        // Each call is independent. A rejected pattern leaves the others unaffected, and the order
        // of the calls has no effect on the final list.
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
        // Adding a prefix here widens what the older-SDK whitelist mode blocks. It only takes
        // effect on devices below ORDINAL_KNOX_5_0, because the newer path never calls this
        // method.
        appPolicy.addAppPackageNameToBlackList("zw.*");
    }

    /**
     * Removes this app's list entries and start prevention entries, then re-enables every disabled
     * system app. It returns true when nothing needed cleaning, and otherwise the result of the
     * last policy call that set result. On ORDINAL_KNOX_5_0 and above that is
     * clearPreventStartBlackList, so a failed list clear is not reflected in the return value.
     * Below it, any failed removal returns false at once and skips re-enabling system apps.
     */
    public boolean resetAll() throws SecurityException
    {
        // Both lists are read and logged before anything is removed, so the log shows the state
        // being cleaned up. The returned lists drive the per-entry removal on older SDKs.
        List<AppControlInfo> blacklisted = displayAllBlacklistEntries();
        List<AppControlInfo> whitelisted = displayAllWhitelistEntries();

        // Called only for its log output. The start prevention list is cleared later without using
        // these entries.
        displayAllAppStartPreventionListEntries();

        // Stays false below 5.0 when entries exist but none belong to a "com.telledex" admin. In
        // that case nothing is removed and the method still returns false.
        boolean result = false;

        // On the newer SDK one bulk call clears the app package name lists, without the per-admin
        // filtering used in the else branch.
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0)
        {
            result = appPolicy.clearAppPackageNameFromList();
            Log.i(TAG, "Clearing all app black- / whitelist entries, success: " + result);
        }
        else
        {
            // A null list from the policy is treated like an empty one.
            if ((blacklisted == null || blacklisted.isEmpty()) && (whitelisted == null || whitelisted.isEmpty()))
            {
                Log.i(TAG, "no black- or whitelisted entries. nothing to cleanup!");
                // This early return also skips re-enabling disabled system apps at the end of the
                // method.
                return true;
            }

            // Blacklist entries are removed before whitelist entries. A blacklist failure
            // therefore leaves all whitelist entries untouched.
            if (blacklisted != null)
            {
                // Entries created by other admin packages are left alone. The match is by the
                // "com.telledex" prefix, so any admin package with that prefix counts.
                for (AppControlInfo s : blacklisted)
                {
                    //only do this for entries done with our package
                    if (!s.adminPackageName.startsWith("com.telledex"))
                        continue;

                    for (String packageName : s.entries)
                    {
                        // Entries are removed one package name at a time. The first failure ends
                        // the whole reset with false, and any entries already removed stay
                        // removed.
                        result = appPolicy.removeAppPackageNameFromBlackList(packageName);
                        if (!result)
                        {//abort cleanup
                            Log.e(TAG, String.format("could not remove '%s' from blacklist", packageName));
                            return false;
                        }

                        Log.i(TAG, String.format("removed '%s' from blacklist", packageName));
                    }
                }
            }

            // Whitelist entries go through the same prefix filter and the same
            // abort-on-first-failure rule as the blacklist above.
            if (whitelisted != null)
            {
                for (AppControlInfo s : whitelisted)
                {
                    //only do this for entries done with our package
                    if (!s.adminPackageName.startsWith("com.telledex"))
                        continue;

                    for (String packageName : s.entries)
                    {
                        // result is overwritten on each successful removal. Below 5.0, a run that
                        // removes at least one entry ends with result true, unless a later step
                        // changes it.
                        result = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                        if (!result)
                        {//abort cleanup
                            Log.e(TAG, String.format("could not remove '%s' from whitelist", packageName));
                            return false;
                        }

                        Log.i(TAG, String.format("removed '%s' from whitelist", packageName));
                    }
                }
            }
        }

        //remove all apps from start prevention list
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0)
        {
            result = appPolicy.clearPreventStartBlackList();

            if (result)
            {
                Log.i(TAG, "App prevention list cleared successfully");
            }
            else
            {
                Log.e(TAG, "App prevention list could NOT be cleared!");
            }
        }

        //enable disabled system apps
        List<String> systemApps = getIdentifiersOfInstalledSystemApps(false);
        // Uses the helper with false, so only system apps that are currently disabled are enabled
        // here. This includes ones disabled by means other than applyAppMgmtList.
        for (String s : systemApps)
        {
            try
            {
                // The boolean result is only logged and does not change result. One app failing to
                // enable does not stop the others.
                boolean enabled = appPolicy.setEnableApplication(s);
                Log.d(TAG, String.format("tried to enable '%s', success: %s", s, enabled));
            }
            catch (Exception e)
            {
                // Any exception is caught per app so the loop continues, and the method's return
                // value is not affected.
                Log.e(TAG, String.format("enabling '%s' failed", s), e);
            }
        }

        // result was last set by the start prevention clear on the newer SDK, or by the last
        // removal below it.
        return result;
    }

    /**
     * Logs the current start prevention entries, one per line under a header. It does nothing
     * below ORDINAL_KNOX_5_0, where that list is not queried.
     */
    private void displayAllAppStartPreventionListEntries()
    {
        if (knoxVersion.ordinal() >= ORDINAL_KNOX_5_0)
        {
            // A null result and an empty result are reported by the same log message, so the log
            // cannot tell them apart.
            List<String> packages = appPolicy.getPackagesFromPreventStartBlackList();

            if (packages == null || packages.isEmpty())
            {
                Log.i(TAG, "No apps currently on start prevention list or error occurred");
                return;
            }

            // The entries are built into one string so they appear as a single log record rather
            // than one record per package.
            StringBuilder sb = new StringBuilder();
            sb.append(">>> Apps on start prevention list:");
            sb.append("\n");

            for (String s : packages)
            {
                sb.append(s);
                sb.append("\n");
            }

            Log.i(TAG, sb.toString());
        }
    }

    /**
     * Logs every admin's blacklist entries and returns the same list so resetAll does not have to
     * query it again. A null from the policy is returned unchanged.
     */
    private List<AppControlInfo> displayAllBlacklistEntries()
    {
        // All blacklists are read, including ones from other admin packages. Filtering by admin
        // happens only in resetAll.
        List<AppControlInfo> blacklisted = appPolicy.getAppPackageNamesAllBlackLists();

        if (blacklisted == null || blacklisted.isEmpty())
            Log.i(TAG, "No apps currently blacklisted");
        else
        {
            Log.i(TAG, ">>> Currently blacklisted apps:");
            for (AppControlInfo s : blacklisted)
            {
                Log.i(TAG, s.toString());
            }
        }

        // The caller receives exactly what the policy returned, which may be null or empty.
        return blacklisted;
    }

    /**
     * Works like displayAllBlacklistEntries but for whitelists. It logs each AppControlInfo and
     * returns the list, null included, for resetAll's per-admin cleanup.
     */
    private List<AppControlInfo> displayAllWhitelistEntries()
    {
        // Covers every admin's whitelist, not just this app's.
        List<AppControlInfo> whitelisted = appPolicy.getAppPackageNamesAllWhiteLists();
        if (whitelisted == null || whitelisted.isEmpty())
            Log.i(TAG, "No apps currently whitelisted");
        else
        {
            Log.i(TAG, ">>> Currently whitelisted apps:");
            for (AppControlInfo s : whitelisted)
            {
                Log.i(TAG, s.toString());
            }
        }

        return whitelisted;
    }

    /**
     * Reports which list is in effect for the admin "com.telledex.android.mdm.samsung". The
     * boolean in the result is false for a whitelist and true for a blacklist. Returns null when
     * that admin has no non-empty entry in either list.
     */
    public AppMgmtListInventoryResult performInventory()
    {
        List<String> result = new ArrayList<>();

        // Both lists are read before either is inspected, and neither is logged here.
        List<AppControlInfo> blacklist = appPolicy.getAppPackageNamesAllBlackLists();
        List<AppControlInfo> whitelist = appPolicy.getAppPackageNamesAllWhiteLists();


        // The whitelist is checked first, so an admin with entries in both lists is reported as
        // whitelisting. Below 5.0 this is the usual result of whitelist mode, which adds wildcard
        // blacklist entries too.
        if (whitelist != null)
        {
            for (AppControlInfo info : whitelist)
            {
                // An exact package name match is used here, unlike the "com.telledex" prefix used
                // by resetAll.
                if (info.adminPackageName.equals("com.telledex.android.mdm.samsung"))
                {
                    // A matching record with null or no entries is skipped, and the search
                    // continues with later records.
                    if (info.entries == null || info.entries.isEmpty())
                        continue;

                    result.addAll(info.entries);
                    // Returns only the first non-empty matching record. For example, with records
                    // [a, b] and then [c] for the same admin, the result holds [a, b] and [c] is
                    // not seen.
                    return new AppMgmtListInventoryResult(false, result);
                }
            }
        }

        // The blacklist is checked only if no non-empty whitelist record matched above.
        if (blacklist != null)
        {
            for (AppControlInfo info : blacklist)
            {
                if (info.adminPackageName.equals("com.telledex.android.mdm.samsung"))
                {
                    if (info.entries == null || info.entries.isEmpty())
                        continue;

                    result.addAll(info.entries);
                    // true marks the entries as a blacklist. As above, only the first non-empty
                    // matching record is included.
                    return new AppMgmtListInventoryResult(true, result);
                }
            }
        }

        // null, not an empty result, signals that neither list holds entries for this admin, so
        // callers must check for it.
        return null;
    }
}
