/*
 * Installs an EnterpriseDeviceManager at SDK version 5 as the enterprise policy service, with a
 * samsung manufacturer string, and reads the effects of jobs back from its Knox policy objects.
 * Whether the ELM activation flag in PreferenceEdit is set decides the path. With the flag set,
 * restriction and profile steps reach the policies; with a licence key file and no activation, the
 * restriction step reports the licence error and the policies stay untouched. installProfile runs
 * one job of six steps that share profile knox-1, and assertKnoxPoliciesCleared is the common
 * check after the profile is uninstalled or the device admin is disabled.
 */
package com.telledex.android.mdm.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordConfigurationActivity;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.jobs.JobTest;
import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

/** A Samsung device with Knox: the app calls the Knox SDK itself, behind the ELM licence. */
public class KnoxDeviceTest extends JobTest {

    /**
     * The restriction job turns off Wi-Fi and YouTube through SSRestrictionSpecificConfiguration
     * and leaves every other restriction alone, which the Bluetooth check in the first test relies
     * on.
     */
    private static final String RESTRICTIONS = "{\"JobInstanceId\":\"J-restr\",\"JobSteps\":[{\"__type\":\"JobstepRestrictionConfiguration\",\"JobStepId\":\"S1\",\"genericRestrictionConfiguration\":"
            + "{\"specificConfigurations\":[{\"__type\":\"SSRestrictionSpecificConfiguration\",\"wifiDisabled\":true,\"youTubeUsageDisabled\":true}]}}]}";
    /**
     * Common start of every step body in installProfile; it ends in a comma so that profileEntryId
     * can follow.
     */
    private static final String PROFILE = "'profileId':'P1','profileIdentifier':'knox-1',";

    /**
     * Created for each test in makeKnoxDevice and registered as the service, so the assertions
     * read the same instance the app writes to.
     */
    private EnterpriseDeviceManager knox;

    @Before
    public void makeKnoxDevice() {
        ShadowBuild.setManufacturer("samsung");
        knox = new EnterpriseDeviceManager(host.app, EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5);
        ((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE, knox);
    }

    @Test
    public void restrictionsSetByAJobAreReadBackByTheHardwareInventory() throws Exception {
        // Behind the licence gate: the licence manager stand-in refuses every key, so only the test
        // can store an activated licence.
        PreferenceEdit.getInstance(host.app).setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, true);
        // The two alarm fires below run these two jobs in order: restrictions first, then the
        // inventory.
        serve("1.json", RESTRICTIONS);
        serve("2.json", "{\"JobInstanceId\":\"J-hw\",\"JobSteps\":[{\"__type\":\"JobstepHardwareInventory\",\"JobStepId\":\"S1\"}]}");

        host.fireAlarms();
        // The restriction job must report success before the inventory runs, so the inventory sees
        // the restrictions in force.
        assertTrue(awaitReceived("transferExecutionStates", 1).get(0).contains("\"IsSucceeded\":true"));
        host.fireAlarms();
        String inventory = awaitReceived("transferExecutionStates", 2).get(1);

        // Inventory values are strings in Key/Value pairs: Wi-Fi and YouTube read false after the
        // restrictions, and Bluetooth stays true because the job did not touch it.
        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is WiFi Allowed\",\"Value\":\"false\"}"));
        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is YouTube app allowed\",\"Value\":\"false\"}"));
        assertTrue(inventory, inventory.contains("{\"Key\":\"Knox: Is Bluetooth Allowed\",\"Value\":\"true\"}"));
    }

    @Test
    public void refusedLicenceActivationAnswersTheRestrictionsWithTheLicenceError() throws Exception {
        // A licence key file is present but the activation flag is not set, so the restriction
        // step has to try to activate, and that attempt is refused.
        Files.write(new File(data, "elmkey.txt").toPath(), "ELM-KEY-1".getBytes(StandardCharsets.UTF_8));
        serve("1.json", RESTRICTIONS);

        host.fireAlarms();
        String result = awaitReceived("transferExecutionStates", 1).get(0);

        // Both the ELM error code and the declined-licence text go into the step result.
        assertTrue(result, result.contains("\"ErrorCodeForStep\":" + ErrorCode.ELMcouldNotBeActivated.getCode()));
        assertTrue(result, result.contains(host.app.getString(R.string.elm_dialog_probably_declined)));
        assertFalse(PreferenceEdit.getInstance(host.app).getELMactivationStatus());
        // Wi-Fi is still enabled, so the restriction never reached the policy.
        assertTrue(knox.getRestrictionPolicy().isWiFiEnabled(false));
    }

    /** Runs one job with a security, VPN, Exchange, CA certificate, APN and app deny-list step of one profile. */
    private Map<String, JsonObject> installProfile() throws Exception {
        // Activation, a secure keyguard and a sufficient active password are all set first, so
        // that no step stops on a missing precondition.
        settings().setSetting(PreferenceEdit.PrefenceCommands.SetELMactivationStatus, true);
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        device().setActivePasswordSufficient(true);
        // Default key size; the CA is self-signed with serial 1, valid from now for one day, and
        // carries no basic-constraints extension.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Knox CA");
        byte[] ca = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // forbiddenStrings is a single semicolon-separated string; the policy later returns it
        // split into 1234 and abcd.
        start(step("JobstepSecurityConfiguration", "S1", PROFILE + "'profileEntryId':'E1','genericSecurityConfiguration':{'securitySettings':{'minimalPasswordLength':4,'passwordQuality':4},"
                        + "'specificConfigurations':[{'__type':'SSSecuritySpecificConfiguration','forbiddenStrings':'1234;abcd','maximumCharacterOccurrences':3,"
                        + "'maximumFailedPasswordsForDeviceDisable':5,'maximumNumericSequenceLength':4,'encryptExternalMemory':true}]}"),
                step("JobstepVpnConfiguration", "S2", PROFILE + "'profileEntryId':'E2','genericVpnConfiguration':{'vpnSettings':{'name':'Work VPN','username':'alice','password':'secret',"
                        + "'serverAddress':'vpn.example.com','vpnType':'1','pptpEncryption':true}}"),
                step("JobstepEmailConfiguration", "S3", PROFILE + "'profileEntryId':'E3','AndroidEmailConfig':{'exchangeSetting':{'exchangeUsername':'alice','exchangeServerAddress':'mail.example.com',"
                        + "'exchangeEmailAddress':'alice@example.com','exchangeDomain':'EXAMPLE','sslEncryption':true},'specificConfigurations':[{'__type':'SSExchangeSpecificConfiguration'}]}"),
                step("JobstepCertificateInstallation", "S4", PROFILE + "'profileEntryId':'E4','genericCertificateConfiguration':{'certificateSettings':{'certificateFile':'"
                        + Base64.getEncoder().encodeToString(ca) + "'}}"),
                step("JobstepAPNConfiguration", "S5", PROFILE + "'profileEntryId':'E5','genericAPNConfiguration':{'apnSettings':{'displayname':'Work APN','name':'internet.example'},"
                        + "'specificConfigurations':[{'__type':'AndroidAPNSpecificConfiguration'}]}"),
                step("JobstepAppMgmtListConfiguration", "S6", PROFILE + "'profileEntryId':'E6','genericAppMgmtListConfiguration':{'appMgmtListSettings':{'blacklist':true,"
                        + "'listedApps':[{'identifier':'com.example.game','name':'Game'}]}}"));
        // Only one password screen is answered for the whole six-step job.
        PasswordConfigurationActivity screen = awaitScreen(PasswordConfigurationActivity.class);
        ((EditText) screen.findViewById(R.id.passwd)).setText("secret");
        ((EditText) screen.findViewById(R.id.passwdConfirm)).setText("secret");
        screen.findViewById(R.id.password_ok_button).performClick();
        return results();
    }

    /**
     * Each policy that installProfile sets must be back at its empty or default state: a
     * failed-password limit of 0, no VPNs, Exchange account id -1, and empty certificate, APN and
     * both app lists.
     */
    private void assertKnoxPoliciesCleared() {
        assertEquals(0, knox.getPasswordPolicy().getMaximumFailedPasswordsForDeviceDisable());
        assertEquals(0, knox.getVpnPolicy().getVpnList().length);
        assertEquals(-1, knox.getExchangeAccountPolicy().getAccountId("EXAMPLE", "alice", "mail.example.com"));
        assertTrue(knox.getSecurityPolicy().getInstalledCertificates().isEmpty());
        assertTrue(knox.getApnSettingsPolicy().getApnList().isEmpty());
        assertTrue(knox.getApplicationPolicy().getAppPackageNamesAllBlackLists().isEmpty());
        assertTrue(knox.getApplicationPolicy().getPackagesFromPreventStartBlackList().isEmpty());
    }

    @Test
    public void knoxProfileReachesTheKnoxPoliciesAndItsUninstallTakesItOff() throws Exception {
        // A job's configuration steps report together, with the result of the last one.
        Map<String, JsonObject> results = installProfile();
        assertEquals("[S6]", results.keySet().toString());
        assertEquals(0, code(results.get("S6")));
        PasswordPolicy password = knox.getPasswordPolicy();
        assertEquals(Arrays.asList("1234", "abcd"), password.getForbiddenStrings(true));
        assertEquals(5, password.getMaximumFailedPasswordsForDeviceDisable());
        assertTrue(knox.getSecurityPolicy().getRequireStorageCardEncryption(null));
        assertEquals("[Work VPN]", Arrays.toString(knox.getVpnPolicy().getVpnList()));
        // A positive id means the Exchange account exists; -1 is the value for a missing account
        // used in the cleared check.
        assertTrue(knox.getExchangeAccountPolicy().getAccountId("EXAMPLE", "alice", "mail.example.com") > 0);
        assertEquals(1, knox.getSecurityPolicy().getInstalledCertificates().size());
        assertEquals("internet.example", knox.getApnSettingsPolicy().getApnList().get(0).apn);
        // The deny-list step fills two lists: the package blacklist and the prevent-start
        // blacklist.
        assertEquals("[com.example.game]", knox.getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries.toString());
        assertEquals("[com.example.game]", knox.getApplicationPolicy().getPackagesFromPreventStartBlackList().toString());

        assertEquals(0, code(run(step("JobstepProfileUninstall", "S1", "'profileId':'P1','profileIdentifier':'knox-1'")).get("S1")));
        assertKnoxPoliciesCleared();
        // These are the entry types as the settings store them; the APN entry goes by its full
        // step type name and the others by shorter names.
        for (String type : new String[]{"Security", "VPN", "Email", "JobstepAPNConfiguration", "AppMgmtListConfiguration"}) {
            assertFalse(type, settings().checkHasEntry("knox-1", type));
        }
        // The CA certificate is tracked by thumbprint under the profile, not as an entry type, so
        // it is checked separately.
        assertTrue(settings().getThumbprintsOfCertificate("knox-1").isEmpty());
    }

    @Test
    public void disabledDeviceAdminClearsTheKnoxPolicies() throws Exception {
        assertEquals(0, code(installProfile().get("S6")));
        dpm().removeActiveAdmin(admin());
        host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin()));
        // Waiting for the second changeManagedState call makes sure the reset has run before the
        // policies are checked.
        awaitReceived("changeManagedState", 2);
        assertKnoxPoliciesCleared();
        // The reset must also empty the forbidden strings, which the uninstall test does not look
        // at.
        assertTrue(knox.getPasswordPolicy().getForbiddenStrings(true).isEmpty());
    }
}
