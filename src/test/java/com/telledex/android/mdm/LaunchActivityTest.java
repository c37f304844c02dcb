/*
 * Checks where LaunchActivity leads. A device that was never enrolled is sent to
 * AskEnrollmentActivity. An enrolled device stays on the home screen, with the window title and
 * four navigation buttons, each visible and carrying its label.
 */
package com.telledex.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.android.mdm.activities.AskEnrollmentActivity;
import com.telledex.android.mdm.activities.LaunchActivity;
import com.telledex.android.mdm.host.AppHost;
import com.telledex.android.mdm.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void notEnrolledDeviceIsSentToEnrollment() {
        // Confirms that Robolectric created the app's own BmaApplication before anything is
        // launched.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BmaApplication);
        AppHost host = new AppHost();
        host.launch(LaunchActivity.class);
        host.settle();
        // Without enrolment the launch forwards at once to the enrolment prompt.
        assertEquals(AskEnrollmentActivity.class, host.current().getClass());
    }

    @Test
    public void enrolledDeviceOpensTheHomeScreenWithItsNavigation() throws Exception {
        // The server is stopped in finally because this class has no @After method.
        StandInServer server = StandInServer.start(0, folder.newFolder("data"));
        try {
            AppHost host = new AppHost();
            host.enrol("127.0.0.1:" + server.getPort(), "key", server.getThumbprint());
            final LaunchActivity home = (LaunchActivity) host.launch(LaunchActivity.class);
            // The compliance status text appears once the home screen has loaded, so the checks
            // below run on a finished screen.
            host.until(() -> host.screen().contains(home.getString(R.string.status_compliance_unknown)), 15000);
            assertEquals(home, host.current());
            assertEquals(home.getString(R.string.window_title), home.getSupportActionBar().getTitle());
            // buttons and labels pair by index. The first child of each button is a TextView
            // holding the label at the same index.
            int[] buttons = {R.id.button_home, R.id.button_kiosk, R.id.button_compliance, R.id.button_info};
            int[] labels = {R.string.nav_home, R.string.kiosk, R.string.compliance, R.string.nav_info};
            for (int i = 0; i < buttons.length; i++) {
                LinearLayout button = (LinearLayout) home.findViewById(buttons[i]);
                assertEquals(View.VISIBLE, button.getVisibility());
                assertEquals(home.getString(labels[i]), ((TextView) button.getChildAt(0)).getText().toString());
            }
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop();
        }
    }
}
