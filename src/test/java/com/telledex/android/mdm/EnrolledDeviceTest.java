package com.telledex.android.mdm;

import static org.junit.Assert.assertTrue;

import com.telledex.android.mdm.activities.LaunchActivity;
import com.telledex.android.mdm.host.AppHost;
import com.telledex.android.mdm.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the tests that need a device enrolled with the stand-in server: each test starts the
 * server with an empty data folder and enrols the device through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EnrolledDeviceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File data;
    protected StandInServer server;
    protected AppHost host;

    @Before
    public void enrolDevice() throws Exception {
        data = folder.newFolder("data");
        server = StandInServer.start(0, data);
        host = new AppHost();
        assertTrue(host.enrol("127.0.0.1:" + server.getPort(), "key", server.getThumbprint()) instanceof LaunchActivity);
        awaitJobsEnd();
    }

    @After
    public void stopServer() {
        awaitJobsEnd();
        server.stop();
    }

    /** Waits until no job execution runs, e.g. the polls the home screen starts when it shows. */
    protected void awaitJobsEnd() {
        host.awaitJobsEnd(30000);
    }

    /** Puts a job file into the server's job queue. */
    protected void serve(String fileName, String content) throws Exception {
        File jobs = new File(data, "jobs");
        jobs.mkdirs();
        Files.write(new File(jobs, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until the server has received at least count messages of the given kind and returns them. */
    protected List<String> awaitReceived(final String what, final int count) throws Exception {
        host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.received(what).size() >= count;
            }
        }, 30000);
        return server.received(what);
    }
}
