/*
 * Tests the background update check from both ends: the page's setting prompt, which schedules or
 * cancels the periodic job, and the job itself, run against a local HTTP server serving a chosen
 * manifest. A download counts as started when a row appears in Downloads.ROWS. The server address
 * is written into the static UpdateCheck.manifest and left there after each check.
 */
package com.garlanix.tilawalive;

import static com.garlanix.tilawalive.Harness.manifest;
import static com.garlanix.tilawalive.Harness.network;
import static com.garlanix.tilawalive.Harness.prompt;
import static com.garlanix.tilawalive.Harness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;

import com.garlanix.tilawalive.stubs.Downloads;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void backgroundSettingSchedulesOrCancelsTheCheck() {
        Reader reader = start().get();
        JobScheduler jobs = reader.getSystemService(JobScheduler.class);
        // Starting the reader leaves one periodic job pending.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(jobs.getAllPendingJobs().get(0).isPeriodic());
        // An empty value only reads the setting; the answer gains +alerts once notices are
        // allowed.
        assertEquals("on", prompt(reader, "tariq-app-background-updates", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("on+alerts", prompt(reader, "tariq-app-background-updates", ""));
        // "off" cancels the pending job, and the off setting is kept for later reads.
        assertEquals("off+alerts", prompt(reader, "tariq-app-background-updates", "off"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals("off+alerts", prompt(reader, "tariq-app-background-updates", ""));
        // A new launch with the check off schedules nothing, because ensure returns early when the
        // setting is off.
        start();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // "on" schedules the job again.
        assertEquals("on+alerts", prompt(reader, "tariq-app-background-updates", "on"));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    /** Serves body as the update manifest, runs the job and waits until it has finished. */
    static void check(String body, boolean wifi) throws Exception {
        network(wifi);
        // Port 0 lets the system pick a free port; every request to the path gets the body with
        // status 200 and its exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        try {
            // The job reads this static address on each run, so it has to be set before
            // onStartJob.
            UpdateCheck.manifest = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
            UpdateCheck job = Robolectric.setupService(UpdateCheck.class);
            // The job finishes on its own thread, so this polls up to 200 times at 50 ms, ten
            // seconds, before failing.
            assertTrue(job.onStartJob(null));
            for (int wait = 0; wait < 200 && !shadowOf(job).getIsJobFinished(); wait++) Thread.sleep(50);
            assertTrue(shadowOf(job).getIsJobFinished());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void automaticCheckDownloadsOnlyANewerBuildOnWifi() throws Exception {
        Downloads.ROWS.clear();
        String newer = manifest("2.0.0", 2, new byte[100]).toString();
        // A newer build on mobile, the same build on Wi-Fi, a malformed version without a digest,
        // and text that is not JSON must each finish the job without a download.
        check(newer, false);
        check(manifest("1.0.0", 1, new byte[100]).toString(), true);
        check("{\"version\":\"2.01.0\",\"build\":2,\"bytes\":100}", true);
        check("not json", true);
        assertTrue(Downloads.ROWS.isEmpty());
        // The newer build on Wi-Fi starts one unmetered download whose address ends in
        // reader.apk?v=2.0.0.
        check(newer, true);
        assertEquals(1, Downloads.ROWS.size());
        assertTrue(Downloads.ROWS.get(0).uri.toString().endsWith("/reader.apk?v=2.0.0"));
        assertFalse(Downloads.ROWS.get(0).metered);
        // Draining before and after switching the check off lets queued work finish; switching it
        // off must remove the download row and the stored job key.
        Harness.drain();
        UpdateCheck.setEnabled(RuntimeEnvironment.getApplication(), false);
        Harness.drain();
        assertTrue(Downloads.ROWS.isEmpty());
        assertFalse(Updates.prefs(RuntimeEnvironment.getApplication()).contains("job"));
    }
}
