/*
 * Drives job steps through helpers inherited from JobTest and checks what ends up in the shadowed
 * WifiManager, the app's settings store and the Android CA key store. Wi-Fi steps are built from
 * JSON templates with single-quoted keys, in both the generic form and the older
 * JobstepWifiConfiguration form, and networks are then looked up by their quoted SSID. The
 * enterprise Wi-Fi tests mark the keyguard as secure, make fresh RSA keys and self-signed
 * certificates with Bouncy Castle, and put a certificate or SCEP step in front of the Wi-Fi step
 * that names its entry id. Steps that wait for a password are answered by filling
 * PasswordConfigurationActivity and clicking OK before the results are read.
 */
package com.telledex.android.mdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.PasswordConfigurationActivity;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Wi-Fi steps (current and legacy form), certificate and SCEP steps, and the uninstall of a Wi-Fi profile. */
public class WifiAndCertificateJobsTest extends JobTest {

    /**
     * Builds a JobstepWifiSettingConfiguration step for profile P1 and identifier wifi-1 whose
     * entry id is E followed by the step id, so step S1 gets entry ES1. The settings fragment is
     * spliced into wifiSettings ahead of the fixed proxy, hidden and auto-connect flags, and the
     * specific fragment into the single AndroidWifiSpecificConfiguration. Callers therefore pass
     * comma-separated key:value pairs without braces.
     */
    private static String wifiStep(String id, String settings, String specific) {
        return step("JobstepWifiSettingConfiguration", id, "'profileId':'P1','profileIdentifier':'wifi-1','profileEntryId':'E" + id + "','genericWifiConfiguration':{'wifiSettings':{"
                + settings + ",'useProxy':false,'invisibleNetwork':false,'automaticConnect':true},'specificConfigurations':[{'__type':'AndroidWifiSpecificConfiguration'," + specific + "}]}");
    }

    /**
     * Builds the older JobstepWifiConfiguration step with fixed active, priority and enable flags
     * and empty algorithm, group cipher and protocol lists. The caller's fragment follows them,
     * and the tests put the SSID (or DeleteAllSSIDs) and the key management and pairwise cipher
     * lists in it.
     */
    private static String legacyStep(String id, String config) {
        return step("JobstepWifiConfiguration", id, "'AndroidWifiConfig':{'Active':true,'HiddenSSID':false,'Priority':1,'EnableWifi':true,"
                + "'AllowedAuthAlgorithms':[],'AllowedGroupCiphers':[],'AllowedProtocols':[]," + config + "}");
    }

    /**
     * Reads the configured networks straight from WifiManager, so assertions see what the step
     * stored and not the app's own record of it.
     */
    private List<WifiConfiguration> networks() {
        return ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
    }

    /**
     * Compares against the SSID wrapped in double quotes, the form WifiConfiguration uses for
     * ASCII names. Instead of returning null it throws AssertionError, so a bare call is itself a
     * check that the network exists.
     */
    private WifiConfiguration network(String ssid) {
        for (WifiConfiguration network : networks()) {
            if (network.SSID.equals("\"" + ssid + "\"")) {
                return network;
            }
        }
        throw new AssertionError(ssid + " not configured");
    }

    /**
     * The certificate tests that expect success call this first; the last test leaves it out and
     * gets the screen-lock error instead.
     */
    private void secureScreenLock() {
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    /**
     * A fresh 2048-bit pair on each call, so certificates made from separate calls are unrelated.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Self-signed: issuer and subject are both CN=name, the serial is 1, and validity runs from
     * 60000 ms (one minute) before now to 86400000 ms (one day) after. The critical
     * BasicConstraints carries the CA flag, so authority=true gives a CA certificate and false
     * gives an end-entity one.
     */
    private static X509Certificate certificate(KeyPair keys, String name, boolean authority) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + name), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + name), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(authority));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    public void pskNetworkWithStaticAddressAndProxyIsAddedAndItsProfileUninstallRemovesIt() throws Exception {
        // From Android 11 on, getIpConfiguration() hands out a copy, so the address and proxy the
        // code sets by reflection do not reach the stored network; the step still succeeds.
        Map<String, JsonObject> results = run(wifiStep("S1", "'ssid':'Office','password':'secret123','networkSecurityType':3",
                "'useStaticIP':true,'ipAddress':'192.168.1.50','networkMaskSuffix':24,'gateway':'192.168.1.1','dns1':'8.8.8.8','dns2':'8.8.4.4',"
                        + "'useProxy':true,'proxyHost':'proxy.example.com','proxyPort':3128"));
        // Code 0 means the step succeeded; the stored network is then looked up in WifiManager.
        assertEquals(0, code(results.get("S1")));
        WifiConfiguration office = network("Office");
        // Uses contains, not equals, because WifiConfiguration keeps an ASCII pre-shared key in
        // quotes; the message prints the stored key on failure.
        assertTrue(office.preSharedKey, office.preSharedKey.contains("secret123"));
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The profile identifier wifi-1 is recorded with the entry type Wifi, and the uninstall
        // below is checked against that same entry.
        assertTrue(settings().checkHasEntry("wifi-1", "Wifi"));

        results = run(step("JobstepProfileUninstall", "S1", "'profileId':'P1','profileIdentifier':'wifi-1'"));
        assertEquals(0, code(results.get("S1")));
        // Both the network and the settings entry must be gone after the uninstall.
        assertTrue(networks().isEmpty());
        assertFalse(settings().checkHasEntry("wifi-1", "Wifi"));
    }

    @Test
    public void profileUninstallLeavesTheProfileWhoseIdentifierStartsWithTheSameText() throws Exception {
        // replace rewrites every wifi-1 in the second step to wifi-11, so the two profiles have
        // identifiers where one is a prefix of the other; its entry id ES2 is unaffected.
        Map<String, JsonObject> results = run(wifiStep("S1", "'ssid':'Office','password':'secret123','networkSecurityType':3", "'useStaticIP':false"),
                wifiStep("S2", "'ssid':'Home','password':'secret456','networkSecurityType':3", "'useStaticIP':false").replace("wifi-1", "wifi-11"));
        assertEquals(0, code(results.get("S2")));

        // Only exact identifier matches may be removed; a prefix match would also take Home, which
        // belongs to wifi-11.
        results = run(step("JobstepProfileUninstall", "S1", "'profileId':'P1','profileIdentifier':'wifi-1'"));
        assertEquals(0, code(results.get("S1")));
        assertEquals(1, networks().size());
        // network() throws if Home is gone, so this call is the check.
        network("Home");
        assertTrue(settings().checkHasEntry("wifi-11", "Wifi"));
    }

    @Test
    public void legacyStepsAddOpenAndPskNetworksAndDeleteThemAll() throws Exception {
        // S1 is open, with key management none and no ciphers; S2 uses WPA_PSK with CCMP as its
        // pairwise cipher.
        Map<String, JsonObject> results = run(legacyStep("S1", "'SSID':'Guest','AllowedKeyManagement':['none'],'AllowedPairwiseCiphers':[]"),
                legacyStep("S2", "'SSID':'Lab','PreSharedKey':'labsecret','AllowedKeyManagement':['wpa_psk'],'AllowedPairwiseCiphers':['ccmp']"));
        assertEquals(0, code(results.get("S2")));
        assertTrue(network("Guest").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(network("Lab").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The settings keep one legacy SSID for each of the two added networks.
        assertEquals(2, settings().getLegacyWifiSSIDs().size());

        // With DeleteAllSSIDs and no SSID, the step is expected to clear both networks and the
        // stored legacy SSID list.
        results = run(legacyStep("S1", "'DeleteAllSSIDs':true,'AllowedKeyManagement':[],'AllowedPairwiseCiphers':[]"));
        assertEquals(0, code(results.get("S1")));
        assertTrue(networks().isEmpty());
        assertTrue(settings().getLegacyWifiSSIDs().isEmpty());
    }

    @Test
    public void eapNetworkTakesThePasswordFromThePersonAndTheCaCertificateFromTheJob() throws Exception {
        secureScreenLock();
        X509Certificate authority = certificate(keys(), "Office CA", true);
        // start, not run, because the Wi-Fi step stops at the password screen below. The Wi-Fi
        // step's caCertEntry names the certificate step's profileEntryId ca-1, and network
        // security type 5 leads to the enterprise config read below.
        start(step("JobstepCertificateInstallation", "S1", "'profileIdentifier':'wifi-1','profileEntryId':'ca-1','genericCertificateConfiguration':{'certificateSettings':{'certificateFile':'"
                        + Base64.getEncoder().encodeToString(authority.getEncoded()) + "'}}"),
                wifiStep("S2", "'ssid':'Corp','networkSecurityType':5,'eapMethod':0,'eapUsername':'alice','caCertEntry':'ca-1'", "'useStaticIP':false"));
        PasswordConfigurationActivity screen = awaitScreen(PasswordConfigurationActivity.class);
        // The screen must show the wifi_notification_content text filled with the SSID and the
        // username; the whole screen text is printed on failure.
        assertTrue(host.screen(), host.screen().contains(screen.getString(R.string.wifi_notification_content, "Corp", "alice")));
        ((EditText) screen.findViewById(R.id.passwd)).setText("corp-pw");
        ((EditText) screen.findViewById(R.id.passwdConfirm)).setText("corp-pw");
        screen.findViewById(R.id.password_ok_button).performClick();
        // Results are read only after the click, once the waiting step has its password.
        assertEquals(0, code(results().get("S2")));
        WifiEnterpriseConfig eap = network("Corp").enterpriseConfig;
        // eapMethod 0 in the step comes out as PEAP, and the identity comes from eapUsername.
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals("alice", eap.getIdentity());
        assertEquals("corp-pw", eap.getPassword());
        // X509Certificate equality compares the encoded form, so this shows the job's bytes were
        // installed as sent.
        assertEquals(authority, eap.getCaCertificate());
    }

    @Test
    public void scepCertificateFromTheServerIsTheClientCertificateOfATlsNetwork() throws Exception {
        secureScreenLock();
        KeyPair keys = keys();
        X509Certificate device = certificate(keys, "device", false);
        // The device certificate and its private key are packed into a PKCS#12 under the password
        // p12pw; the JSON below carries the same password next to it.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("device", keys.getPrivate(), "p12pw".toCharArray(), new Certificate[]{device});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "p12pw".toCharArray());
        // The JSON written to scep.json in the data folder holds a SUCCESS status, the Base64
        // PKCS#12 and its password; the assertions below show the Wi-Fi step ends up with this
        // certificate.
        Files.write(new File(data, "scep.json").toPath(), ("{\"status\":\"SUCCESS\",\"certificateBase64\":\"" + Base64.getEncoder().encodeToString(p12.toByteArray())
                + "\",\"certificatePasswd\":\"p12pw\",\"errorMessage\":\"\",\"errorCode\":0}").getBytes(StandardCharsets.UTF_8));
        // scepEntryIdAsString SCEP1 is the value the Wi-Fi step's scepEntry refers to.
        Map<String, JsonObject> results = run(step("JobstepSCEPConfiguration", "S1", "'profileIdentifier':'wifi-1','genericSCEPConfiguration':{'scepSettings':{'scepEntryIdAsString':'SCEP1',"
                        + "'serverUrl':'http://ca.example.com/scep','retryDelay':1,'retryCount':1},'scepEntryTitle':'Device certificate'}"),
                wifiStep("S2", "'ssid':'Secure','networkSecurityType':5,'eapMethod':1,'scepEntry':'SCEP1'", "'useStaticIP':false"));
        assertEquals(0, code(results.get("S2")));
        // The GetSCEPCertificate request the server recorded must carry the configured server URL.
        assertTrue(server.received("GetSCEPCertificate").get(0).contains("http://ca.example.com/scep"));
        WifiEnterpriseConfig eap = network("Secure").enterpriseConfig;
        // eapMethod 1 comes out as TLS, and the client certificate must equal the one packed into
        // the PKCS#12.
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals(device, eap.getClientCertificate());
    }

    @Test
    public void caCertificateIsInstalledByThePersonThroughTheNotification() throws Exception {
        secureScreenLock();
        X509Certificate authority = certificate(keys(), "Office CA", true);
        // This step has only an entry id, with no profileIdentifier.
        start(step("JobstepCertificateInstallation", "S1", "'profileEntryId':'ca-1','genericCertificateConfiguration':{'certificateSettings':{'certificateFile':'"
                + Base64.getEncoder().encodeToString(authority.getEncoded()) + "'}}"));
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 30 s for the notification with id 484848, which the tap below answers.
        assertTrue(host.until(() -> shadowOf(notifications).getNotification(484848) != null, 30000));
        // The person accepts in the installer; the app looks into the CA store after its one-minute wait,
        // which keeps the main thread free.
        long tapped = System.currentTimeMillis();
        host.tapNotification(484848);
        // The 30 s bound is below the one-minute wait, so a tap that blocked on that wait would
        // fail here.
        assertTrue(System.currentTimeMillis() - tapped < 30000);
        // 120 s leaves room for the one-minute wait plus the rest of the job.
        assertTrue(host.awaitJobsEnd(120000));
        assertTrue(results().get("S1").get("IsSucceeded").getAsBoolean());
        KeyStore store = KeyStore.getInstance("AndroidCAStore");
        store.load(null, null);
        // AndroidCAStore gives user-added CAs aliases starting with user:, so this shows the
        // certificate went into the user store.
        assertTrue(store.getCertificateAlias(authority).startsWith("user:"));
    }

    @Test
    public void caCertificateNeedsASecuredScreenLock() throws Exception {
        // secureScreenLock is not called, so the keyguard reports an insecure device.
        Map<String, JsonObject> results = run(step("JobstepCertificateInstallation", "S1", "'profileEntryId':'ca-1','genericCertificateConfiguration':{'certificateSettings':{'certificateFile':'"
                + Base64.getEncoder().encodeToString(certificate(keys(), "Office CA", true).getEncoded()) + "'}}"));
        // The step must fail with code 52, and its detail must be the string resource for a
        // display not secured with a password.
        assertEquals(52, code(results.get("S1")));
        assertEquals(host.app.getString(R.string.error_certificateInstallation_displayNotSecuredWithPassword), detail(results.get("S1")));
    }
}
