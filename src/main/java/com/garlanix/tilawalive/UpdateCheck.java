/*
 * The background update check. While it is enabled, a periodic job runs once a day on an unmetered
 * network, fetches the update manifest and hands it to Updates.automatic, which decides whether a
 * newer build is downloaded. Turning the check off cancels the job and drops an automatic download.
 */
package com.garlanix.tilawalive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateCheck extends JobService {
    private static final int JOB = 41053;
    private static final String ENABLED = "backgroundChecks";
    /**
     * The update manifest: the same JSON object that the page's download command takes.
     */
    static String manifest = "https://reader.example/al-quran-al-karim/live/version.json";

    static boolean enabled(Context context) {
        return Updates.prefs(context).getBoolean(ENABLED, true);
    }

    /**
     * Stores the choice and schedules or cancels the check to match. Returns the setting in force.
     */
    static boolean setEnabled(Context context, boolean enabled) {
        Updates.prefs(context).edit().putBoolean(ENABLED, enabled).commit();
        if (enabled) {
            ensure(context);
        } else {
            context.getSystemService(JobScheduler.class).cancel(JOB);
            Updates.stopAutomatic(context.getApplicationContext());
        }
        return enabled(context);
    }

    /**
     * Schedules the daily check unless it is off or already pending.
     */
    static void ensure(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!enabled(context) || scheduler.getPendingJob(JOB) != null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateCheck.class))
                .setPeriodic(24 * 60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Context app = getApplicationContext();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        new Thread(() -> {
            try {
                Updates.automatic(app, new JSONObject(fetch()),
                        () -> !network.isActiveNetworkMetered(), () -> jobFinished(params, false));
            } catch (Exception error) {
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Reads the manifest with timeouts and a 16 KiB cap.
     */
    private static String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(manifest).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream input = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
            byte[] body = input.readNBytes(16 * 1024 + 1);
            if (body.length > 16 * 1024) {
                throw new IOException();
            }
            return new String(body, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
