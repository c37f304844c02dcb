/*
 * Runs password, security, restriction and other-settings steps through JobTest and checks the
 * device policy values, preferences and profile entries they leave behind. The security step opens
 * an info dialog first, and the person must tap OK before the password is requested and the result
 * is sent. A canceled password request fails the step and ends the job. Installing several steps
 * under profile prof-1 records one entry per type, and a profile uninstall step must reset the
 * policies and polling interval and remove all three entries.
 */
package com.telledex.android.mdm.jobs;

import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.telledex.android.mdm.R;
import com.telledex.android.mdm.activities.SecurityPasswordInfoDialogActivity;
import com.telledex.android.mdm.activities.SecurityPasswordNotNeededInfoDialogActivity;

import org.junit.Test;

import java.util.Map;

/** Password, security, restriction and other-settings steps, and the profile uninstall that undoes them. */
public class PolicyJobsTest extends JobTest {

    /**
     * Shared profile fields; the trailing comma lets callers append the rest of the step fields.
     */
    private static final String PROFILE = "'profileId':'P1','profileIdentifier':'prof-1',";

    @Test
    public void legacyPolicyStepSetsPasswordRulesLockTimesAndCamera() throws Exception {
        // Times are given in seconds: DisplayLocktime 60 ends up as a 60000 ms screen-off timeout
        // and MaximumDisplayLockTime 300 as a 300000 ms maximum time to lock.
        Map<String, JsonObject> results = run(step("JobstepPolicyConfiguration", "S1", "'AndroidPolicyConfig':{'EncryptionEnabled':false,'PasswordLength':6,"
                + "'PasswordQuality':'AlphaNumeric','MaxFailedPasswordAttempts':10,'DisplayLocktime':60,'MaximumDisplayLockTime':300,'CameraDisabled':true,'ResetToDefault':false}"));
        assertTrue(results.get("S1").get("IsSucceeded").getAsBoolean());
        DevicePolicyManager dpm = dpm();
        assertEquals(PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin()));
        assertEquals(6, dpm.getPasswordMinimumLength(admin()));
        assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(admin()));
        assertEquals(300000, dpm.getMaximumTimeToLock(admin()));
        assertTrue(dpm.getCameraDisabled(admin()));
        assertEquals(60000, Settings.System.getInt(host.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    /**
     * Builds a security step under PROFILE with entry id E plus the step id (ES1 for S1). Validity
     * 30, history 3, lock timeout 60 and 5 retries are fixed; quality, length and the
     * vendor-specific fields vary.
     */
    private static String securityStep(String id, int quality, int length, String specific) {
        return step("JobstepSecurityConfiguration", id, PROFILE + "'profileEntryId':'E" + id + "','genericSecurityConfiguration':{'securitySettings':{'minimalPasswordLength':" + length
                + ",'passwordQuality':" + quality + ",'passwordValidity':30,'passwordHistory':3,'displayLockTimeout':60,'maximalFailedRetries':5,'internalMemoryEncrypted':false},"
                + "'specificConfigurations':[{'__type':'AndroidSecuritySpecificConfiguration'," + specific + "}]}");
    }

    @Test
    public void securityStepShowsTheRulesAndLetsThePersonSetThePassword() throws Exception {
        // Quality 1 must map to PASSWORD_QUALITY_COMPLEX; minimalQuantityNumbers 2 becomes the
        // numeric minimum.
        start(securityStep("S1", 1, 8, "'minimalQuantityLetters':-1,'minimalQuantitySmallLetters':-1,'minimalQuantityLargeLetters':-1,"
                + "'minimalQuantityNonLetters':-1,'minimalQuantitySpecialCharacters':-1,'minimalQuantityNumbers':2"));
        SecurityPasswordInfoDialogActivity info = awaitScreen(SecurityPasswordInfoDialogActivity.class);
        assertTrue(host.screen(), host.screen().contains(info.getString(R.string.pw_info_length, 8)));
        assertTrue(host.screen(), host.screen().contains(info.getString(R.string.pw_info_quality, info.getString(R.string.pw_quality_complex))));
        // Tapping OK is what lets the step go on; results then waits for its report.
        tap(info, R.string.ok);
        assertEquals(0, code(results().get("S1")));
        DevicePolicyManager dpm = dpm();
        assertEquals(PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin()));
        assertEquals(8, dpm.getPasswordMinimumLength(admin()));
        // passwordValidity is in days: 30 × 24 × 3600 × 1000 = 2592000000 ms.
        assertEquals(30L * 24 * 3600 * 1000, dpm.getPasswordExpirationTimeout(admin()));
        assertEquals(3, dpm.getPasswordHistoryLength(admin()));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin()));
        assertEquals(60000, dpm.getMaximumTimeToLock(admin()));
        assertEquals(2, dpm.getPasswordMinimumNumeric(admin()));
        assertEquals(1, dpm.getPasswordMinimumUpperCase(admin()));
        assertTrue(settings().checkHasEntry("prof-1", "Security"));
    }

    @Test
    public void personCancellingThePasswordFailsTheStepAndStopsTheJob() throws Exception {
        // Makes any ACTION_SET_NEW_PASSWORD request come back as RESULT_CANCELED, as if the person
        // backed out.
        host.answers.put(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, (request, resultCode) -> {
            resultCode[0] = Activity.RESULT_CANCELED;
            return null;
        });
        start(securityStep("S1", 4, 4, "'minimalQuantityNumbers':1"), step("JobstepDirectTask", "S2", "'Task':'lock'"));
        tap(awaitScreen(SecurityPasswordInfoDialogActivity.class), R.string.ok);
        Map<String, JsonObject> results = results();
        // Cancelling gives code 43 with the user-aborted detail, and S2 is never reported.
        assertEquals(43, code(results.get("S1")));
        assertEquals(host.app.getString(R.string.user_aborted_displaylock_pw), detail(results.get("S1")));
        assertFalse(results.containsKey("S2"));
    }

    @Test
    public void profileUninstallUndoesSecurityRestrictionsAndPolling() throws Exception {
        // Quality 4 with a password given in the step sets it directly, with no dialog, and must
        // map to PASSWORD_QUALITY_NUMERIC.
        Map<String, JsonObject> results = run(securityStep("S1", 4, 4, "'password':'1234'"),
                step("JobstepRestrictionConfiguration", "S2", PROFILE + "'profileEntryId':'E2','genericRestrictionConfiguration':{'specificConfigurations':"
                        + "[{'__type':'AndroidRestrictionSpecificConfiguration','CameraDisabled':true}]}"),
                step("JobstepOtherSettingsConfiguration", "S3", PROFILE + "'profileEntryId':'E3','AndroidOtherConfig':{'PollingInterval':120}"));
        // S3 is the last step, so its code 0 shows the whole job finished.
        assertEquals(0, code(results.get("S3")));
        assertEquals("1234", device().getLastSetPassword());
        assertEquals(PASSWORD_QUALITY_NUMERIC, dpm().getPasswordQuality(admin()));
        assertTrue(dpm().getCameraDisabled(admin()));
        assertEquals(120, settings().getPollingInterval());
        // Each step records an entry of its type under prof-1; the same list is checked again
        // after the uninstall.
        String[] types = {"Security", "Restrictions", "OtherSettings"};
        for (String type : types) {
            assertTrue(type, settings().checkHasEntry("prof-1", type));
        }

        // The uninstall names only the profile id and identifier; everything the three steps set
        // must be undone.
        results = run(step("JobstepProfileUninstall", "S1", "'profileId':'P1','profileIdentifier':'prof-1'"));
        assertEquals(0, code(results.get("S1")));
        // The password is no longer required, so the not-needed dialog must appear.
        awaitScreen(SecurityPasswordNotNeededInfoDialogActivity.class);
        assertEquals(PASSWORD_QUALITY_UNSPECIFIED, dpm().getPasswordQuality(admin()));
        assertEquals(0, dpm().getPasswordMinimumLength(admin()));
        assertFalse(dpm().getCameraDisabled(admin()));
        // The polling interval goes back to the default value instead of the 120 set by S3.
        assertEquals(settings().getDefaultPollingInterval(), settings().getPollingInterval());
        for (String type : types) {
            assertFalse(type, settings().checkHasEntry("prof-1", type));
        }
    }
}
