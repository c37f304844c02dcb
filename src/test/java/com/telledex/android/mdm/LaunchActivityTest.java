package com.telledex.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telledex.android.mdm.activities.AskEnrollmentActivity;
import com.telledex.android.mdm.activities.LaunchActivity;
import com.telledex.android.mdm.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void notEnrolledDeviceIsSentToEnrollment() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BmaApplication);
        AppHost host = new AppHost();
        host.launch(LaunchActivity.class);
        host.settle();
        assertEquals(AskEnrollmentActivity.class, host.current().getClass());
    }
}
