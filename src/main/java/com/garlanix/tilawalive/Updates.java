/*
 * Runs one app update at a time through the system DownloadManager. The update is copied, or for a
 * compact package rebuilt from the installed APK, into a staging file, then checked and moved to
 * the location given by UpdatePackage.file. Screen commands, automatic checks and
 * download-complete broadcasts all end in run, on one single-thread executor. A generation token
 * lets a newer request silence older work, and shared static flags and a JSON snapshot, changed
 * under the class lock, report progress back through command. The pending job and any earlier
 * ready package are saved in shared preferences, so a restart or a late broadcast can pick them up
 * again.
 */
package com.garlanix.tilawalive;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads, verifies and hands over app updates through DownloadManager.
 */
public final class Updates extends BroadcastReceiver {
    /**
     * The version is appended as the query value. url() chooses between this and DELTA_URL, and
     * matches requires DownloadManager's recorded URI to equal that exact string.
     */
    private static final String URL = "https://updates.example/live/"
            + "downloads/reader.apk?v=";
    private static final String DELTA_URL = "https://updates.example/live/"
            + "downloads/reader.delta?v=";
    /**
     * Channel id that notifyReady creates and canNotify inspects for a disabled importance.
     */
    private static final String CHANNEL = "reader_updates";
    /**
     * Used both as the notification id and as the PendingIntent request code, so clear can cancel
     * the ready notification with the same number.
     */
    private static final int NOTICE = 41052;
    /**
     * A single thread means run calls never overlap and execute in submission order, so file and
     * preference steps inside run need no locking of their own.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Generic failure text that run publishes when no compact-package fallback applies.
     */
    private static final String FAILURE = "\u062A\u0639\u0630\u0651\u0631 \u062A\u0646\u0632\u064A"
            + "\u0644 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0623\u0648 \u0627\u0644\u062A\u062D\u0642"
            + "\u0642 \u0645\u0646\u0647. \u0623\u0639\u062F \u0627\u0644\u0645\u062D\u0627\u0648\u0644\u0629.";
    /**
     * Published when a compact package cannot be used and the full package is not fetched
     * automatically in its place.
     */
    private static final String FULL_REQUIRED = "\u062A\u0639\u0630\u0651\u0631 \u0627\u0633\u062A\u062E"
            + "\u062F\u0627\u0645 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0645\u062E\u062A"
            + "\u0635\u0631. \u062A\u0623\u0643\u0651\u062F \u0645\u0646 \u062D\u062C\u0645 \u0627\u0644\u062D"
            + "\u0632\u0645\u0629 \u0627\u0644\u0643\u0627\u0645\u0644\u0629 \u0642\u0628\u0644 \u0628\u062F"
            + "\u0621 \u0627\u0644\u062A\u0646\u0632\u064A\u0644.";
    /**
     * Bumped by schedule and automatic. run and publish compare their token with it, so any newer
     * request makes older runs stop at their next current check, and their publish calls do
     * nothing.
     */
    private static int generation;
    /**
     * The string command returns. It stays in this non-terminal state until the first publish or
     * command, so the first status request after a restart schedules a run that reloads the saved
     * job.
     */
    private static String snapshot = "{\"state\":\"restoring\"}";
    /**
     * Set only by publish with state "ready". install is refused while it is null.
     */
    private static Job verified;
    /**
     * Build shown in the snapshot. cancel saves it as "skipped" so automatic will not fetch that
     * build again.
     */
    private static int visibleBuild;
    /**
     * True from schedule, or the start of automatic or broadcast work, until run's finally clears
     * it, and only when that run's token is still current.
     */
    private static boolean busy;
    /**
     * Allows only one download-complete broadcast to be handled at a time.
     */
    private static boolean receiving;
    /**
     * True when the snapshot holds a final state, meaning anything other than queued, downloading
     * or verifying. Status polling then stops scheduling runs, and broadcasts are ignored.
     */
    private static boolean terminal;
    /**
     * Stays true from a cancel command until its run finishes, so a repeated cancel just returns
     * the snapshot.
     */
    private static boolean cancelling;
    /**
     * elapsedRealtime deadline. While it lies in the future, download commands and automatic
     * fetches are refused.
     */
    private static long installingUntil;

    /**
     * One validated update description. It is built fresh from a command or manifest (new random
     * filename, id 0) or restored from saved JSON (filename and id read back).
     */
    private static final class Job {
        final String version;
        final String sha;
        final int build;
        final long bytes;
        final boolean wifi;
        final boolean alerts;
        final boolean automatic;
        final String filename;
        /**
         * A positive value marks a compact package. These two fields are not final because
         * fullSize drops them in place.
         */
        private int deltaBytes;
        private String deltaSha;
        /**
         * DownloadManager id. It stays 0 until enqueue returns or until run finds the row by URL
         * and file path.
         */
        long id;

        boolean compact() {
            return deltaBytes > 0;
        }

        /**
         * Bytes expected over the network. For example, bytes 40000000 with a 5000000-byte delta
         * gives 5000000.
         */
        long transfer() {
            return compact() ? deltaBytes : bytes;
        }

        String url() {
            return compact() ? DELTA_URL + version : URL + version;
        }

        /**
         * Switches this job to the full package in place: url() and transfer() change with it,
         * while filename and id stay.
         */
        void fullSize() {
            deltaBytes = 0;
            deltaSha = null;
        }

        /**
         * Rebuilds the job through the same constructor checks as a fresh job, with restore false.
         * It therefore gets a new random filename, id 0 and no delta, and keeps automatic through
         * forcedAutomatic.
         */
        Job fullCopy() throws JSONException {
            return new Job(new JSONObject()
                    .put("version", version)
                    .put("build", build)
                    .put("bytes", (int) bytes)
                    .put("sha256", sha)
                    .put("wifiOnly", wifi)
                    .put("alerts", alerts), false, automatic);
        }

        Job(JSONObject update, boolean restore) throws JSONException {
            this(update, restore, false);
        }

        Job(JSONObject update, boolean restore, boolean forcedAutomatic) throws JSONException {
            version = update.getString("version");
            sha = update.getString("sha256").toLowerCase(Locale.ROOT);
            // org.json parses whole numbers that fit an int as Integer. This check therefore
            // rejects quoted numbers, and also any size or build outside the int range, even
            // though bytes is stored as a long.
            if (!(update.get("build") instanceof Integer)
                    || !(update.get("bytes") instanceof Integer)
                    || !(update.get("wifiOnly") instanceof Boolean)) {
                throw new JSONException("type");
            }
            build = update.getInt("build");
            bytes = update.getLong("bytes");
            wifi = update.getBoolean("wifiOnly");
            alerts = update.optBoolean("alerts", false);
            // && binds tighter than ||, so the saved flag is read only when restoring, while
            // forcedAutomatic always wins.
            automatic = forcedAutomatic || restore && update.optBoolean("automatic", false);
            // A random UUID string is 36 characters, which is what the filename pattern below
            // requires for restored jobs.
            filename = restore ? update.getString("filename")
                    : "tariq-" + UUID.randomUUID() + ".bin";
            id = restore ? update.getLong("id") : 0;
            // The version must be three dot-separated numbers of at most six digits with no
            // leading zeros: "2.10.0" passes, "2.01.0" fails. The hash must be lowercased hex, and
            // bytes must lie between 1 and 268435456 (256 MiB).
            if (!version.matches("(?:0|[1-9][0-9]{0,5})(?:\\.(?:0|[1-9][0-9]{0,5})){2}")
                    || !sha.matches("[a-f0-9]{64}") || build < 1 || bytes < 1
                    || bytes > 268435456L
                    || !filename.matches("tariq-[0-9a-f-]{36}\\.bin") || id < 0) {
                throw new JSONException("metadata");
            }
            // A delta is accepted only with format 1, a size from 17 to 25165824 bytes (24 MiB)
            // that is smaller than the full package, and a lowercase hex hash. An unusable delta
            // is silently dropped for a fresh job but rejects a restored one.
            JSONObject slice = update.optJSONObject("delta");
            if (slice != null && slice.opt("format") instanceof Integer
                    && slice.optInt("format") == UpdateSlice.FORMAT
                    && slice.opt("bytes") instanceof Integer
                    && slice.optInt("bytes") > 16
                    && slice.optInt("bytes") <= UpdateSlice.MAX_BYTES
                    && slice.optInt("bytes") < bytes
                    && slice.optString("sha256").matches("[0-9a-f]{64}")) {
                deltaBytes = slice.getInt("bytes");
                deltaSha = slice.getString("sha256");
            } else if (restore && update.has("delta")) {
                throw new JSONException("delta");
            }
        }

        void persist(Context app) throws JSONException, IOException {
            persist(app, null);
        }

        /**
         * Saves the whole job under "job" and, when given, the earlier ready job under "previous",
         * in one synchronous commit. A failed commit throws, so enqueue stops before asking
         * DownloadManager for anything.
         */
        void persist(Context app, String replacing) throws JSONException, IOException {
            JSONObject state = new JSONObject()
                    .put("version", version)
                    .put("build", build)
                    .put("sha256", sha)
                    .put("bytes", bytes)
                    .put("wifiOnly", wifi)
                    .put("alerts", alerts)
                    .put("automatic", automatic)
                    .put("filename", filename)
                    .put("id", id);
            if (compact()) {
                state.put("delta", new JSONObject()
                        .put("format", UpdateSlice.FORMAT)
                        .put("bytes", deltaBytes)
                        .put("sha256", deltaSha));
            }
            SharedPreferences.Editor edit = prefs(app).edit().putString("job", state.toString());
            if (replacing != null) {
                edit.putString("previous", replacing);
            }
            if (!edit.commit()) {
                throw new IOException();
            }
        }
    }

    static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences("reader_update", Context.MODE_PRIVATE);
    }

    /**
     * Builds the status JSON. received is clamped to the range 0 to transfer(): with transfer
     * 5000000, received 6000000 reports 5000000 and -3 reports 0. A JSON error falls back to a
     * fixed failed state.
     */
    private static String result(String state, Job job, long received, String message) {
        try {
            JSONObject result = new JSONObject().put("state", state);
            if (job != null) {
                result.put("version", job.version)
                        .put("build", job.build)
                        .put("total", job.transfer())
                        .put("received", Math.max(0, Math.min(job.transfer(), received)))
                        .put("compact", job.compact())
                        .put("packageBytes", job.bytes)
                        .put("wifiOnly", job.wifi);
            }
            if (message != null) {
                result.put("message", message);
            }
            return result.toString();
        } catch (JSONException error) {
            return "{\"state\":\"failed\"}";
        }
    }

    /**
     * Holds the same class lock as publish and current, so the flags it reads cannot change
     * halfway through a command. Every action returns the snapshot or a state built from it.
     */
    static synchronized String command(Reader reader, String action, String configuration) {
        Context app = reader.getApplicationContext();
        if ("install".equals(action)) {
            // Install is allowed only once a ready job is recorded and the snapshot is final.
            if (verified == null || !terminal) {
                return snapshot;
            }
            String state;
            try {
                state = UpdatePackage.install(reader, UpdatePackage.file(app));
            } catch (RuntimeException error) {
                state = "failed";
            }
            if ("installing".equals(state) || "permission".equals(state)) {
                // Blocks new downloads for 600000 ms (ten minutes) while the installer step may
                // still be in progress.
                installingUntil = SystemClock.elapsedRealtime() + 600000;
            }
            return result(state, verified, verified.bytes, "failed".equals(state)
                    ? "\u062A\u0639\u0630\u0651\u0631 \u0641\u062A\u062D \u0645\u062B"
                    + "\u0628\u0651\u062A \u0627\u0644\u062A\u0637\u0628\u064A\u0642\u0627\u062A." : null);
        }
        if ("cancel".equals(action)) {
            if (cancelling) {
                return snapshot;
            }
            // Records the shown build so automatic fetches skip it later.
            if (visibleBuild > 0) {
                prefs(app).edit().putInt("skipped", visibleBuild).apply();
            }
            UpdatePackage.revoke();
            installingUntil = 0;
            cancelling = true;
            verified = null;
            // The snapshot shows the cancellation at once. The cancel run then clears files and
            // publishes under the new token.
            snapshot = result("cancelled", null, 0, null);
            // The generation bump inside schedule makes any download or copy that is running stop
            // at its next current check.
            schedule(app, null, true);
        } else if ("download".equals(action)) {
            if (busy || SystemClock.elapsedRealtime() < installingUntil) {
                return snapshot;
            }
            Job job;
            try {
                // The length is capped before parsing, and a missing configuration is treated like
                // malformed JSON.
                if (configuration == null || configuration.length() > 1024) {
                    throw new JSONException("size");
                }
                job = new Job(new JSONObject(configuration), false);
            } catch (JSONException error) {
                return result("failed", null, 0,
                        "\u0628\u064A\u0627\u0646\u0627\u062A \u0627\u0644\u062A"
                                + "\u062D\u062F\u064A\u062B \u063A\u064A\u0631 \u0635\u0627\u0644\u062D\u0629.");
            }
            // The snapshot shows the queued state before run has checked installed versions or
            // enqueued anything.
            snapshot = result("queued", job, 0, null);
            visibleBuild = job.build;
            schedule(app, job, false);
        } else if ("status".equals(action) && !busy && !terminal) {
            schedule(app, null, false);
        }
        return snapshot;
    }

    /**
     * Forces Wi-Fi only and alerts on the caller's manifest object before building the job, so a
     * JSONException reaches the caller. complete always runs after the background task, including
     * on early return.
     */
    static void automatic(
            Context app,
            JSONObject manifest,
            BooleanSupplier wifiAllowed,
            Runnable complete) throws JSONException {
        Job job = new Job(manifest.put("wifiOnly", true).put("alerts", true), false, true);
        WORK.execute(() -> {
            try {
                // The installed version and the Wi-Fi condition are checked on the worker thread,
                // before any shared state is touched.
                if (job.build <= installed(app) || !wifiAllowed.getAsBoolean()) {
                    return;
                }
                int token;
                synchronized (Updates.class) {
                    // Refuses while any other work, install window or ready package of the same or
                    // newer build exists, when automatic checks are off, or when the user skipped
                    // this build.
                    if (busy || receiving
                            || SystemClock.elapsedRealtime() < installingUntil
                            || !UpdateCheck.enabled(app)
                            || prefs(app).getInt("skipped", 0) == job.build
                            || verified != null
                            && verified.build >= job.build) {
                        return;
                    }
                    busy = true;
                    terminal = false;
                    visibleBuild = job.build;
                    snapshot = result("queued", job, 0, null);
                    // Bumps the generation itself instead of calling schedule, because this code
                    // is already on the worker thread and calls run directly.
                    token = ++generation;
                }
                run(app, job, false, 0, token);
            } catch (PackageManager.NameNotFoundException
                    | RuntimeException ignored) {
            } finally {
                complete.run();
            }
        });
    }

    /**
     * After automatic checks are turned off, drops a saved job that was started automatically. A
     * job whose package file exists with no previous entry is left untouched.
     */
    static void stopAutomatic(Context app) {
        WORK.execute(() -> {
            try {
                String saved = prefs(app).getString("job", null);
                if (saved == null
                        || UpdatePackage.file(app).isFile()
                        && !prefs(app).contains("previous")) {
                    return;
                }
                Job job = new Job(new JSONObject(saved), true);
                if (!job.automatic || UpdateCheck.enabled(app)) {
                    return;
                }
                int token;
                synchronized (Updates.class) {
                    // When another run is active, -1 never matches the generation, which starts at
                    // 0 and only counts up, so restorePrevious and publish change files but not
                    // the snapshot.
                    token = busy ? -1 : generation;
                }
                if (restorePrevious(app, job, token)) {
                    return;
                }
                // Reached only when no earlier verified package could be restored.
                clear(app, job);
                synchronized (Updates.class) {
                    if (!busy) {
                        publish(generation, "cancelled", null, 0, null);
                    }
                }
            } catch (JSONException ignored) {
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id <= 0) {
            return;
        }
        int token;
        synchronized (Updates.class) {
            if (terminal || cancelling || receiving) {
                return;
            }
            receiving = true;
            // goAsync keeps the broadcast open while the work runs on the executor. The watchdog
            // finishes it after 8000 ms if the work has not, and the AtomicBoolean makes sure
            // finish is called only once.
            BroadcastReceiver.PendingResult pending = goAsync();
            // The current generation is captured, not bumped, so a command arriving meanwhile
            // invalidates this work.
            token = generation;
            Handler watchdog = new Handler(Looper.getMainLooper());
            AtomicBoolean finished = new AtomicBoolean();
            Runnable close = () -> {
                if (finished.compareAndSet(false, true)) {
                    pending.finish();
                }
            };
            watchdog.postDelayed(close, 8000);
            WORK.execute(() -> {
                try {
                    synchronized (Updates.class) {
                        if (token != generation || terminal) {
                            return;
                        }
                        // Marks the work as busy so status polling does not schedule a second run
                        // for the same download.
                        busy = true;
                    }
                    // Passing the id makes run return early unless the saved job is that download.
                    run(context.getApplicationContext(), null, false, id, token);
                } finally {
                    synchronized (Updates.class) {
                        receiving = false;
                    }
                    watchdog.removeCallbacks(close);
                    close.run();
                }
            });
        }
    }

    /**
     * Called only from command while it holds the class lock. The new token invalidates every
     * earlier run.
     */
    private static void schedule(Context app, Job job, boolean cancel) {
        int token = ++generation;
        busy = true;
        terminal = false;
        WORK.execute(() -> run(app, job, cancel, 0, token));
    }

    private static synchronized boolean current(int token) {
        return token == generation;
    }

    /**
     * Updates shared state only for the current token. Example: a publish of "ready" sets
     * terminal, sets verified to the job and shows its build. A publish of "cancelled" with no job
     * shows build 0 and clears verified.
     */
    private static synchronized void publish(
            int token, String state, Job job, long received, String message) {
        if (!current(token)) {
            return;
        }
        snapshot = result(state, job, received, message);
        visibleBuild = job == null ? 0 : job.build;
        terminal = !"queued".equals(state) && !"downloading".equals(state)
                && !"verifying".equals(state);
        verified = "ready".equals(state) ? job : null;
    }

    private static long installed(Context app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Uses the long version code on API 28 and newer, and the int field before that.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * A row belongs to the job when its id matches (if the id is known) and its URI equals url().
     * A row with no local URI counts only when the id is known. Otherwise the local URI must be
     * the file URI of the job's filename in the app's external downloads directory.
     */
    private static boolean matches(Context app, Cursor cursor, Job job) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        if (job.id != 0 && job.id != id) {
            return false;
        }
        String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
        String local = cursor.getString(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        File directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return job.url().equals(uri) && (local == null
                ? job.id > 0
                : directory != null && Uri.fromFile(
                new File(directory, job.filename)).toString().equals(local));
    }

    /**
     * Filters by id when one is known. Otherwise every row DownloadManager returns is scanned by
     * matches.
     */
    private static Cursor query(Context app, Job job) {
        DownloadManager.Query query = new DownloadManager.Query();
        if (job.id > 0) {
            query.setFilterById(job.id);
        }
        return app.getSystemService(DownloadManager.class).query(query);
    }

    /**
     * Removes only the first matching row. Query and remove errors are swallowed because the
     * callers continue with cleanup either way.
     */
    private static void removeDownload(Context app, Job job) {
        if (job == null) {
            return;
        }
        try (Cursor cursor = query(app, job)) {
            while (cursor != null && cursor.moveToNext()) {
                if (matches(app, cursor, job)) {
                    long id = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    app.getSystemService(DownloadManager.class).remove(id);
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Also deletes the package file and both preference entries with a synchronous commit, so the
     * next run starts with nothing pending.
     */
    private static void clear(Context app, Job job) {
        UpdatePackage.revoke();
        removeDownload(app, job);
        UpdatePackage.file(app).delete();
        prefs(app).edit().remove("job").remove("previous").commit();
        try {
            app.getSystemService(NotificationManager.class).cancel(NOTICE);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Brings back the earlier ready package when its saved job exists and UpdatePackage.verify
     * returns normally on the current package file. It drops the replacing job's download, saves
     * the earlier job as "job" again and publishes it as ready. Any exception means nothing was
     * restored.
     */
    private static boolean restorePrevious(Context app, Job replacing, int token) {
        String saved = prefs(app).getString("previous", null);
        if (saved == null) {
            return false;
        }
        try {
            Job previous = new Job(new JSONObject(saved), true);
            UpdatePackage.verify(app, UpdatePackage.file(app), previous.build,
                    previous.version, previous.bytes, previous.sha);
            removeDownload(app, replacing);
            prefs(app).edit().putString("job", saved).remove("previous").commit();
            publish(token, "ready", previous, previous.bytes,
                    "\u0644\u0627 \u064A\u0632\u0627\u0644 \u0627\u0644\u062A\u062D"
                            + "\u062F\u064A\u062B \u0627\u0644\u0633\u0627\u0628\u0642 \u0645\u062A"
                            + "\u0627\u062D\u064B\u0627 \u0644\u0644\u062A\u062B\u0628\u064A\u062A.");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void enqueue(Context app, Job job, String replacing) throws Exception {
        // The job is saved before enqueueing, so a completion broadcast that arrives before the id
        // is stored can still find it by URL and file path.
        job.persist(app, replacing);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(job.url()))
                .setTitle("\u062A\u062D\u062F\u064A\u062B \u062A"
                        + "\u0644\u0627\u0648\u0629 \u0644\u0627\u064A"
                        + "\u0641 " + job.version)
                .setDescription("\u0633\u064A\u064F\u0641\u062D\u0635"
                        + " \u0627\u0644\u0645\u0644\u0641"
                        + " \u0642\u0628\u0644 \u0625\u062A\u0627"
                        + "\u062D\u0629 \u0627\u0644\u062A\u062B"
                        + "\u0628\u064A\u062A.")
                .setMimeType("application/octet-stream")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedOverRoaming(false)
                .setAllowedOverMetered(!job.wifi)
                .setDestinationInExternalFilesDir(
                        app, Environment.DIRECTORY_DOWNLOADS, job.filename);
        // Allowing no metered networks already keeps mobile data out. This also limits the
        // download to Wi-Fi.
        if (job.wifi) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        // The second persist records the real id, so later queries filter by it.
        job.id = app.getSystemService(DownloadManager.class).enqueue(request);
        if (job.id <= 0) {
            throw new IOException();
        }
        job.persist(app);
    }

    /**
     * The base APK of the installed app, used as the source when a compact package is rebuilt.
     */
    private static File installedApk(Context app) {
        return new File(app.getApplicationInfo().sourceDir);
    }

    /**
     * The one worker for every request. A new job is compared with the saved one and enqueued,
     * cancel clears or restores, and otherwise the saved job's download is checked, copied or
     * rebuilt, verified and moved into place. Every exit publishes under the token, and the token
     * is checked again after each slow step.
     */
    private static void run(Context app, Job requested, boolean cancel, long completedId, int token) {
        File destination = UpdatePackage.file(app);
        // Staging sits in the same directory as the destination, so the final ATOMIC_MOVE stays
        // within one filesystem.
        File staging = new File(destination.getParentFile(), "private-update-check.apk");
        Job job = requested;
        Job pending = null;
        boolean fallbackAllowed = false;
        try {
            if (!current(token)) {
                return;
            }
            String pendingState = prefs(app).getString("job", null);
            String restoreState = prefs(app).getString("previous", null);
            // A malformed saved job throws here and ends up on the failure path with pending still
            // null.
            pending = pendingState == null ? null : new Job(new JSONObject(pendingState), true);
            // Ignores a broadcast for a download other than the saved job's known id.
            if (completedId > 0 && (pending == null
                    || pending.id > 0 && pending.id != completedId)) {
                return;
            }
            // Removes a staging file left behind by an interrupted earlier run.
            staging.delete();
            if (cancel) {
                if (pending != null) {
                    prefs(app).edit().putInt("skipped", pending.build).apply();
                }
                if (restorePrevious(app, pending, token)) {
                    return;
                }
                clear(app, pending);
                publish(token, "cancelled", null, 0, null);
                return;
            }
            long installed = installed(app);
            // A saved job for a build already installed, or an older one, is discarded along with
            // any earlier package.
            if (pending != null && pending.build <= installed) {
                clear(app, pending);
                pending = null;
                restoreState = null;
            }
            // A newer request keeps the already verified package as the previous one.
            if (job != null && pending != null && job.build > pending.build
                    && destination.isFile() && restoreState == null) {
                // The saved job's JSON becomes restoreState, so enqueue stores it as "previous"
                // and the verified file stays on disk as a fallback.
                pending = null;
                restoreState = pendingState;
            }
            // A new request with nothing left pending starts a download.
            if (job != null && pending == null) {
                if (job.build <= installed) {
                    publish(token, "failed", null, 0,
                            "\u0647\u0630\u0627 \u0627\u0644\u0625\u0635\u062F"
                                    + "\u0627\u0631 \u0645\u062B\u0628\u0651\u062A"
                                    + " \u0628\u0627\u0644\u0641\u0639\u0644 \u0623"
                                    + "\u0648 \u0623\u0642\u062F\u0645 \u0645\u0646 "
                                    + "\u0625\u0635\u062F\u0627\u0631\u0643.");
                    return;
                }
                UpdatePackage.revoke();
                // The existing package is deleted only when no earlier job will be kept for
                // restoring.
                if (restoreState == null) {
                    destination.delete();
                }
                pending = job;
                // A compact package is dropped when its full hash was marked in skipDelta after an
                // earlier failure, or when UpdateSlice.compatible rejects the installed APK. A job
                // that allows metered networks then fails with FULL_REQUIRED instead of
                // downloading the full size.
                if (job.compact() && (job.sha.equals(
                        prefs(app).getString("skipDelta", ""))
                        || !UpdateSlice.compatible(
                                installedApk(app), job.bytes, job.transfer()))) {
                    job.fullSize();
                    if (!job.wifi) {
                        publish(token, "failed", job, 0, FULL_REQUIRED);
                        return;
                    }
                }
                if (!current(token)) {
                    return;
                }
                enqueue(app, job, restoreState);
                publish(token, "queued", job, 0, null);
                return;
            }
            // With neither a new nor a saved job, any package file is removed and the state
            // returns to idle.
            if (pending == null) {
                destination.delete();
                publish(token, "idle", null, 0, null);
                return;
            }
            // A package file already in place with no earlier job to keep, for example after a
            // restart, is verified again and shown as ready without any download.
            if (destination.isFile() && restoreState == null) {
                publish(token, "verifying", pending, pending.bytes, null);
                UpdatePackage.verify(app, destination, pending.build,
                        pending.version, pending.bytes, pending.sha);
                if (!current(token)) {
                    return;
                }
                removeDownload(app, pending);
                publish(token, "ready", pending, pending.bytes, null);
                return;
            }

            long downloaded = 0;
            try (Cursor cursor = query(app, pending)) {
                if (cursor == null) {
                    throw new IOException();
                }
                boolean found = false;
                while (cursor.moveToNext()) {
                    if (matches(app, cursor, pending)) {
                        found = true;
                        break;
                    }
                }
                // No matching row means the download was removed outside this code, which is
                // treated as a failure.
                if (!found || cursor.isAfterLast() || cursor.getCount() == 0) {
                    throw new IOException();
                }
                // Adopts the id for a job that was saved before enqueue returned.
                if (pending.id == 0) {
                    pending.id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    pending.persist(app);
                }
                if (completedId > 0 && pending.id != completedId) {
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long totalBytes = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                downloaded = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // When a download fails, COLUMN_REASON holds the HTTP status code, so only the
                // listed statuses allow the full-package retry.
                if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    // The server no longer offers this file, so the full package may be tried instead.
                    fallbackAllowed = reason == 404 || reason == 410 || reason == 416;
                    throw new IOException();
                }
                // A size larger than the expected transfer aborts before anything is copied.
                if (downloaded > pending.transfer() || totalBytes > pending.transfer()) {
                    throw new IOException();
                }
                // A running download reports progress with no message. A pending or paused one
                // stays queued, with a message that depends on whether the job waits for Wi-Fi.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    publish(token, status == DownloadManager.STATUS_RUNNING ? "downloading" : "queued",
                            pending, downloaded, status == DownloadManager.STATUS_RUNNING ? null
                                    : (pending.wifi
                                    ? "\u0628\u0627\u0646\u062A\u0638\u0627\u0631 \u0634\u0628\u0643"
                                    + "\u0629 \u0648\u0627\u064A \u0641\u0627\u064A \u0645\u062A\u0627\u062D\u0629."
                                    : "\u0628\u0627\u0646\u062A\u0638\u0627\u0631 \u0627\u062A\u0635\u0627"
                                    + "\u0644 \u0645\u062A\u0627\u062D."));
                    return;
                }
            }

            publish(token, "verifying", pending, pending.bytes, null);
            DownloadManager manager = app.getSystemService(DownloadManager.class);
            long copied = 0;
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                    manager.openDownloadedFile(pending.id));
                    FileOutputStream output = new FileOutputStream(staging)) {
                // UpdateSlice.join rebuilds the full package from the installed APK and the delta
                // stream, and the supplier lets it stop once the token goes stale.
                if (pending.compact()) {
                    UpdateSlice.join(installedApk(app), pending.bytes, pending.deltaBytes,
                            pending.deltaSha, input, output, () -> current(token));
                } else {
                    // Copies in 128 KiB chunks, stops if the token goes stale, and requires
                    // exactly bytes bytes: one extra byte or a short file throws.
                    byte[] buffer = new byte[128 * 1024];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        if (!current(token)) {
                            return;
                        }
                        copied += count;
                        if (copied > pending.bytes) {
                            throw new IOException();
                        }
                        output.write(buffer, 0, count);
                    }
                    if (copied != pending.bytes) {
                        throw new IOException();
                    }
                }
                // Flushes the staging file to storage before it is verified and moved.
                output.getFD().sync();
            }
            UpdatePackage.verify(app, staging, pending.build, pending.version, pending.bytes, pending.sha);
            if (!current(token)) {
                return;
            }
            // The earlier package is replaced only after the new one has been verified, in one
            // atomic rename.
            Files.move(staging.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Once the new package is in place, the earlier job has nothing left to restore.
            prefs(app).edit().remove("previous").commit();
            removeDownload(app, pending);
            if (!current(token)) {
                return;
            }
            publish(token, "ready", pending, pending.bytes, null);
            notifyReady(app, pending);
        } catch (Exception error) {
            // Only the current run handles its failure. A stale run leaves the state to the newer
            // one.
            if (current(token)) {
                // Counts as a compact-package failure when the server status allowed it, or when
                // rebuilding or the hash check failed. The hash is then saved in skipDelta so
                // later attempts fetch the full package directly.
                boolean delta = fallbackAllowed
                        || error instanceof UpdateSlice.InvalidSlice
                        || error instanceof UpdatePackage.HashMismatch;
                // A compact package that cannot be used is retried as the full package over Wi-Fi.
                if (delta && pending != null && pending.compact()) {
                    prefs(app).edit().putString("skipDelta", pending.sha).apply();
                    // The full package is fetched automatically only for Wi-Fi-only jobs, and for
                    // automatic jobs only while automatic checks are still on.
                    if (pending.wifi && (!pending.automatic || UpdateCheck.enabled(app))) {
                        try {
                            staging.delete();
                            removeDownload(app, pending);
                            if (!current(token)) {
                                return;
                            }
                            pending = pending.fullCopy();
                            enqueue(app, pending, null);
                            publish(token, "queued", pending, 0,
                                    "\u062C\u0627\u0631\u064D \u062A\u0646\u0632"
                                            + "\u064A\u0644 \u0627\u0644\u062D\u0632\u0645"
                                            + "\u0629 \u0627\u0644\u0643\u0627\u0645\u0644"
                                            + "\u0629 \u0639\u0628\u0631 \u0648\u0627\u064A"
                                            + " \u0641\u0627\u064A.");
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Falling back to the earlier verified package, when one exists, takes precedence
                // over reporting the failure.
                if (restorePrevious(app, pending, token)) {
                    return;
                }
                clear(app, pending);
                // fullSize makes the failure snapshot show the full package size next to
                // FULL_REQUIRED.
                if (delta && pending != null && pending.compact()) {
                    pending.fullSize();
                    publish(token, "failed", pending, 0, FULL_REQUIRED);
                } else {
                    publish(token, "failed", pending, 0, FAILURE);
                }
            }
        } finally {
            // The staging file is always removed. busy and cancelling are cleared only by the run
            // that still owns the current token, so a newer run keeps them set.
            staging.delete();
            synchronized (Updates.class) {
                if (current(token)) {
                    busy = false;
                    cancelling = false;
                }
            }
        }
    }

    /**
     * On API 33 and newer the runtime permission is required first. A channel that does not exist
     * yet counts as allowed, since notifyReady creates it just before posting.
     */
    static boolean canNotify(Context app) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
            return notifications.areNotificationsEnabled()
                    && (channel == null
                    || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static void notifyReady(Context app, Job job) {
        // Skips the notice for jobs without alerts and for automatic jobs once automatic checks
        // are off.
        if (!job.alerts || job.automatic && !UpdateCheck.enabled(app)
                || !canNotify(app)) {
            return;
        }
        try {
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Creating a channel that already exists keeps the user's settings for it, so this
            // runs on every notice.
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    "\u062A\u062D\u062F\u064A"
                            + "\u062B\u0627\u062A \u0627\u0644\u062A\u0637\u0628"
                            + "\u064A\u0642",
                    NotificationManager.IMPORTANCE_DEFAULT));
            // Reopens the existing Reader activity, without stacking a new one, with an action it
            // can recognize as an update request.
            Intent open = new Intent(app, Reader.class)
                    .setAction("com.garlanix.tilawalive.OPEN_UPDATE")
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(
                    app, NOTICE, open, PendingIntent.FLAG_IMMUTABLE);
            notifications.notify(NOTICE, new Notification.Builder(app, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("\u062A\u062D\u062F\u064A\u062B"
                            + " \u062A\u0644\u0627\u0648\u0629 \u0644\u0627\u064A"
                            + "\u0641 " + job.version + " \u062C\u0627\u0647\u0632")
                    .setContentText("\u0641\u064F\u062D\u0635"
                            + " \u0627\u0644\u0645\u0644\u0641. \u0627\u0641\u062A\u062D"
                            + " \u0627\u0644\u062A\u0637\u0628\u064A\u0642 \u0644\u0645\u062A\u0627\u0628\u0639"
                            + "\u0629 \u0627\u0644\u062A\u062B\u0628\u064A\u062A.")
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }
}
