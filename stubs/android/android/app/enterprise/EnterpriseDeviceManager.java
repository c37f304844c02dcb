/*
 * Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (a device API no registry serves).
 * A device that offers it is made by registering an instance as the "enterprise_policy" system
 * service; each policy exists once per instance, so what one caller sets the next one reads back.
 */
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {

    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    /**
     * In the SDK's order: ENTERPRISE_SDK_VERSION_2 has ordinal 0 and ENTERPRISE_SDK_VERSION_5
     * ordinal 7.
     */
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2,
        ENTERPRISE_SDK_VERSION_2_1,
        ENTERPRISE_SDK_VERSION_2_2,
        ENTERPRISE_SDK_VERSION_3,
        ENTERPRISE_SDK_VERSION_4,
        ENTERPRISE_SDK_VERSION_4_0_1,
        ENTERPRISE_SDK_VERSION_4_1,
        ENTERPRISE_SDK_VERSION_5,
        ENTERPRISE_SDK_VERSION_5_1,
        ENTERPRISE_SDK_VERSION_5_2,
        ENTERPRISE_SDK_VERSION_5_3,
        ENTERPRISE_SDK_VERSION_NONE,
        ENTERPRISE_SDK_VERSION_5_4
    }

    private final EnterpriseSdkVersion sdkVersion;
    private final ApplicationPolicy applicationPolicy;
    private final SecurityPolicy securityPolicy = new SecurityPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();

    /**
     * The context's package is the admin that the application policy files its list entries
     * under.
     */
    public EnterpriseDeviceManager(Context context, EnterpriseSdkVersion sdkVersion) {
        this.sdkVersion = sdkVersion;
        this.applicationPolicy = new ApplicationPolicy(context.getPackageName());
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return sdkVersion;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }
}
