/*
 * The app's start on its host here: starts the stand-in management server on a free port of
 * 127.0.0.1 with the data folder given as -Ddata (default target/host-data), opens the app from
 * its launcher activity under Robolectric, enrols it with the server as a person would, polls
 * until every job file of jobs/ is handed out and its execution has ended (two minutes at most)
 * and prints what each screen shows and what the server received.
 * Run: mvn -B test -Dtest=AppStart -Ddata=<folder>
 */
package com.telledex.android.mdm.host;

import com.telledex.android.mdm.activities.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("data", "target/host-data"));
        StandInServer server = StandInServer.start(0, data);
        try {
            AppHost host = new AppHost();
            host.launch(LaunchActivity.class);
            host.settle();
            System.out.println(host.screen());

            File keyFile = new File(data, "activationkey.txt");
            String key = keyFile.exists() ? new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim() : "standin";
            host.enrol("127.0.0.1:" + server.getPort(), key, server.getThumbprint());
            System.out.println(host.screen());

            // The polling alarm's time comes, and again after each job while jobs are left.
            File jobs = new File(data, "jobs");
            long end = System.currentTimeMillis() + 120000;
            do {
                host.fireAlarms();
                host.awaitJobsEnd(Math.max(1, end - System.currentTimeMillis()));
            } while (System.currentTimeMillis() < end && jobs.isDirectory() && jobs.listFiles(file -> file.getName().endsWith(".json") || file.getName().endsWith(".pb")).length > 0);
            System.out.println(host.screen());
            for (String what : new String[]{"changeManagedState", "ReportState", "transferExecutionStates", "jobresult"}) {
                for (String body : server.received(what)) {
                    System.out.println("[server received " + what + "] " + body);
                }
            }
        } finally {
            server.stop();
        }
    }
}
