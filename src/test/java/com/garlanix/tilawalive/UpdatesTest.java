package com.garlanix.tilawalive;

import static com.garlanix.tilawalive.Harness.allowNotices;
import static com.garlanix.tilawalive.Harness.drain;
import static com.garlanix.tilawalive.Harness.idle;
import static com.garlanix.tilawalive.Harness.last;
import static com.garlanix.tilawalive.Harness.load;
import static com.garlanix.tilawalive.Harness.manifest;
import static com.garlanix.tilawalive.Harness.network;
import static com.garlanix.tilawalive.Harness.prompt;
import static com.garlanix.tilawalive.Harness.publish;
import static com.garlanix.tilawalive.Harness.random;
import static com.garlanix.tilawalive.Harness.sha;
import static com.garlanix.tilawalive.Harness.start;
import static com.garlanix.tilawalive.Harness.Scripts.LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.garlanix.tilawalive.stubs.Downloads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Parses the answer to tariq-update-<action> as JSON, so it throws on a plain reply such as
     * denied; such replies are read with prompt() directly.
     */
    static JSONObject command(Reader reader, String action, String value) throws Exception {
        return new JSONObject(prompt(reader, "tariq-update-" + action, value));
    }

    /** Asks for the status, lets the run it starts finish, and reads the status again. */
    static JSONObject status(Reader reader) throws Exception {
        command(reader, "status", "");
        drain();
        return command(reader, "status", "");
    }

    /** The stand-in finishes the downloads and the app receives DOWNLOAD_COMPLETE. */
    static void finishDownloads() throws Exception {
        Downloads.work();
        // Order matters here: work() sends its broadcasts first, and then idle(0) and drain() let
        // the app act on them before the caller reads the status.
        idle(0);
        drain();
    }

    @Test
    public void downloadIsCheckedAndRefusedWithoutTheReleaseKey() throws Exception {
        Reader reader = start().get();
        byte[] apk = random(3000);
        publish("reader.apk", apk);
        network(false);
        assertEquals("queued", command(reader, "download", manifest("2.0.0", 2, apk).toString()).getString("state"));
        drain();
        assertEquals(1, Downloads.ROWS.size());
        Downloads.work();
        JSONObject waiting = status(reader);
        assertEquals("queued", waiting.getString("state"));
        assertTrue(waiting.has("message"));
        network(true);
        finishDownloads();
        // Once the file arrives, the random bytes are refused: the run ends failed and leaves no
        // row, saved job, staged file or other .apk file behind.
        JSONObject failed = command(reader, "status", "");
        assertEquals("failed", failed.getString("state"));
        assertTrue(Downloads.ROWS.isEmpty());
        assertNull(Updates.prefs(reader).getString("job", null));
        assertFalse(UpdatePackage.file(reader).exists());
        assertEquals(0, UpdatePackage.file(reader).getParentFile().listFiles(f -> f.getName().endsWith(".apk")).length);

        // The version 2.01.0 is refused at once, before any row is made.
        JSONObject invalid = command(reader, "download", manifest("2.01.0", 2, apk).toString());
        assertEquals("failed", invalid.getString("state"));
        // A manifest for version 1.0.0 and build 1 also ends failed once drained, and it makes no
        // row.
        command(reader, "download", manifest("1.0.0", 1, apk).toString());
        drain();
        JSONObject installed = command(reader, "status", "");
        assertEquals("failed", installed.getString("state"));
        assertTrue(Downloads.ROWS.isEmpty());
        // Each of the three refusals carries a message of its own.
        assertNotEquals(failed.getString("message"), invalid.getString("message"));
        assertNotEquals(failed.getString("message"), installed.getString("message"));
        assertNotEquals(invalid.getString("message"), installed.getString("message"));
    }

    /**
     * Entry names that compactUpdate() deflates; the delta carries one release chunk for each of
     * them, in this order.
     */
    static final String[] ASSETS = {"assets/asr/ort-wasm-simd-threaded.wasm",
            "assets/asr/model.int8.onnx", "assets/asr/cam.onnx", "assets/asr/split.onnx"};

    /**
     * Writes an installed APK whose four assets are deflated with their sizes in the local headers,
     * and returns the full package built around their compressed bytes, then its compact delta.
     */
    static byte[][] compactUpdate(File installed) throws Exception {
        // full holds, for each asset, the release chunk followed by its deflated bytes, and then a
        // 60-byte tail. The delta holds, for each asset, a 4-byte big-endian length and the same
        // chunk, and then the same tail, so join() must fill each gap from the installed APK.
        // Example: chunks of 100 to 103 bytes give a delta of 16 + 406 + 60 = 482 bytes.
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        ByteArrayOutputStream compact = new ByteArrayOutputStream();
        DataOutputStream delta = new DataOutputStream(compact);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(installed))) {
            // At i = -1 only AndroidManifest.xml is written to the installed APK, and nothing is
            // added to full or to the delta.
            for (int i = -1; i < ASSETS.length; i++) {
                // Random data barely compresses, so the raw deflate of 2000 to 2003 bytes fits in
                // the 4000-byte buffer, which is then trimmed to the count written.
                byte[] asset = random(2000 + i), packed = new byte[4000];
                // Raw deflate at the default level matches what ZipOutputStream writes, so packed
                // equals this entry's compressed data in the installed file.
                Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                deflater.setInput(asset);
                deflater.finish();
                packed = Arrays.copyOf(packed, deflater.deflate(packed));
                CRC32 crc = new CRC32();
                crc.update(asset);
                ZipEntry entry = new ZipEntry(i < 0 ? "AndroidManifest.xml" : ASSETS[i]);
                // With size, compressed size and CRC all set, ZipOutputStream puts them in the
                // local header instead of a data descriptor and checks them when the entry closes,
                // so a mismatch would throw.
                entry.setSize(asset.length);
                entry.setCompressedSize(packed.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(asset);
                if (i < 0) continue;
                byte[] release = random(100 + i);
                delta.writeInt(release.length);
                delta.write(release);
                full.write(release);
                full.write(packed);
            }
        }
        // The same 60 bytes end both outputs.
        byte[] tail = random(60);
        delta.write(tail);
        full.write(tail);
        return new byte[][] {full.toByteArray(), compact.toByteArray()};
    }

    @Test
    public void compactUpdateIsRebuiltOrFallsBackToTheFullPackage() throws Exception {
        Reader reader = start().get();
        network(true);
        String apk = reader.getApplicationInfo().sourceDir;
        File installed = File.createTempFile("installed", ".apk");
        // Pointing sourceDir at the temp APK makes it the installed package that the delta is
        // applied to.
        reader.getApplicationInfo().sourceDir = installed.getPath();
        byte[][] update = compactUpdate(installed);
        publish("reader.delta", update[1]);
        // manifest() is given the full package, while the delta object gives format 1 and the
        // delta's own length and hash.
        JSONObject job = manifest("2.0.0", 2, update[0]).put("delta", new JSONObject()
                .put("format", 1).put("bytes", update[1].length).put("sha256", sha(update[1])));
        assertTrue(command(reader, "download", job.toString()).getBoolean("compact"));
        drain();
        // A compact job downloads reader.delta, with the version as the query.
        assertTrue(Downloads.ROWS.get(0).uri.toString().contains("/reader.delta?v=2.0.0"));
        finishDownloads();
        // The run ends failed, yet skipDelta stays unset, so the failure is not charged to the
        // delta.
        assertEquals("failed", command(reader, "status", "").getString("state"));
        assertFalse(Updates.prefs(reader).contains("skipDelta"));

        String wrong = sha(random(10));
        // job.put changes job in place, so this download and the later one carry the wrong
        // full-package hash. The rebuild cannot match it, so the job falls back to the full
        // package: the status is queued and not compact, and skipDelta records that hash.
        command(reader, "download", job.put("sha256", wrong).toString());
        drain();
        finishDownloads();
        JSONObject fallback = command(reader, "status", "");
        assertEquals("queued", fallback.getString("state"));
        assertFalse(fallback.getBoolean("compact"));
        assertTrue(fallback.has("message"));
        assertEquals(wrong, Updates.prefs(reader).getString("skipDelta", null));
        assertTrue(Downloads.ROWS.get(0).uri.toString().contains("/reader.apk?v=2.0.0"));
        // The fallback row is not allowed over a metered network.
        assertFalse(Downloads.ROWS.get(0).metered);
        finishDownloads();

        // Back on the real installed APK, with skipDelta cleared and wifiOnly false, the job first
        // answers compact. Once drained, it ends failed with no row and reports the full package's
        // length as total.
        reader.getApplicationInfo().sourceDir = apk;
        Updates.prefs(reader).edit().remove("skipDelta").commit();
        JSONObject metered = command(reader, "download", job.put("wifiOnly", false).toString());
        assertTrue(metered.getBoolean("compact"));
        drain();
        JSONObject full = command(reader, "status", "");
        assertEquals("failed", full.getString("state"));
        assertEquals(update[0].length, full.getLong("total"));
        assertTrue(Downloads.ROWS.isEmpty());
    }

    @Test
    public void cancelClearsTheDownloadAndSkipsTheBuild() throws Exception {
        Reader reader = start().get();
        JSONObject job = manifest("3.0.0", 3, random(500));
        command(reader, "download", job.toString());
        drain();
        assertEquals(1, Downloads.ROWS.size());
        // Cancelling removes the row, drops the saved job and records the cancelled build, 3, as
        // skipped.
        assertEquals("cancelled", command(reader, "cancel", "").getString("state"));
        drain();
        assertTrue(Downloads.ROWS.isEmpty());
        assertNull(Updates.prefs(reader).getString("job", null));
        assertEquals(3, Updates.prefs(reader).getInt("skipped", 0));
        network(true);
        // An automatic check that offers the same build then queues nothing.
        Updates.automatic(reader, job, () -> true, () -> {});
        drain();
        assertTrue(Downloads.ROWS.isEmpty());
    }

    @Test
    public void installServesTheVerifiedPackageReadOnly() throws Exception {
        Reader reader = start().get();
        JSONObject before = status(reader);
        // With nothing staged, install answers with the same status as before.
        assertEquals(before.toString(), command(reader, "install", "").toString());
        File staged = UpdatePackage.file(reader);
        Files.write(staged.toPath(), random(700));
        // Until the app may request installs, install() returns permission and opens the
        // unknown-sources setting.
        assertEquals("permission", UpdatePackage.install(reader, staged));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(reader).getNextStartedActivity().getAction());
        shadowOf(reader.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", UpdatePackage.install(reader, staged));
        Intent view = shadowOf(reader).getNextStartedActivity();
        Uri uri = view.getData();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI carries a 36-character token of hex digits and dashes before the file name, and
        // the intent grants read access to it.
        assertTrue(uri.toString().matches("content://com\\.garlanix\\.tilawalive\\.update/[0-9a-f-]{36}/Tariq-Al-Deen\\.apk"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = reader.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // The provider serves the 700 staged bytes and reports the file's name and size through
        // OpenableColumns.
        assertEquals(700, resolver.openInputStream(uri).readAllBytes().length);
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("Tariq-Al-Deen.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(700, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Write mode, an unknown token and any token after revoke() are each refused with
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
        Uri other = Uri.parse("content://com.garlanix.tilawalive.update/x/Tariq-Al-Deen.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
        UpdatePackage.revoke();
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
    }

    @Test
    public void updateAlertsAskAfterATouchAndOpenUpdatesOnce() {
        ActivityController<Reader> controller = start();
        Reader reader = controller.get();
        load(reader);
        // The alert request is denied before the user touches the app. After onUserInteraction()
        // it is pending, and allowing notices posts tariq-update-permission with detail true;
        // after that the request answers ok.
        assertEquals("denied", prompt(reader, "tariq-app-update-alert", ""));
        reader.onUserInteraction();
        assertEquals("pending", prompt(reader, "tariq-app-update-alert", ""));
        allowNotices(reader);
        assertTrue(last().contains("'tariq-update-permission',{detail:true}"));
        assertEquals("ok", prompt(reader, "tariq-app-update-alert", ""));

        // An OPEN_UPDATE that arrives while paused runs no script. The open-updates event fires on
        // the next resume only, and not again on a later pause and resume.
        controller.pause();
        controller.newIntent(new Intent("com.garlanix.tilawalive.OPEN_UPDATE"));
        assertFalse(LOG.stream().anyMatch(script -> script.contains("tariq-open-updates")));
        controller.resume();
        controller.pause().resume();
        assertEquals(1, LOG.stream().filter(script -> script.contains("tariq-open-updates")).count());
    }

    @Test
    public void malformedUpdatesAreRefused() throws Exception {
        Reader reader = start().get();
        byte[] apk = random(400);
        // Each manifest breaks one field: build as a string, a size of 2^28 + 1 bytes, a
        // three-character hash, and wifiOnly as a string.
        for (JSONObject bad : new JSONObject[] {
                manifest("2.0.0", 2, apk).put("build", "2"),
                manifest("2.0.0", 2, apk).put("bytes", 268435457),
                manifest("2.0.0", 2, apk).put("sha256", "abc"),
                manifest("2.0.0", 2, apk).put("wifiOnly", "true")}) {
            assertEquals("failed", command(reader, "download", bad.toString()).getString("state"));
        }
        // A value of 513 characters is denied before any parsing, so the raw answer is compared.
        assertEquals("denied", prompt(reader, "tariq-update-download", "x".repeat(513)));
        // A delta as large as the 400-byte package is not used, so compact comes back false.
        JSONObject large = manifest("2.0.0", 2, apk).put("delta", new JSONObject()
                .put("format", 1).put("bytes", 400).put("sha256", sha(apk)));
        assertFalse(command(reader, "download", large.toString()).getBoolean("compact"));
        command(reader, "cancel", "");
        drain();

        File staged = UpdatePackage.file(reader);
        Files.write(staged.toPath(), apk);
        // A length of 401 for the 400-byte file fails with a plain SecurityException, not
        // HashMismatch. A wrong hash gives HashMismatch, and even a matching length and hash still
        // fail for these random bytes.
        SecurityException length = assertThrows(SecurityException.class,
                () -> UpdatePackage.verify(reader, staged, 2, "2.0.0", 401, sha(apk)));
        assertFalse(length instanceof UpdatePackage.HashMismatch);
        assertThrows(UpdatePackage.HashMismatch.class,
                () -> UpdatePackage.verify(reader, staged, 2, "2.0.0", 400, sha(random(401))));
        assertThrows(SecurityException.class,
                () -> UpdatePackage.verify(reader, staged, 2, "2.0.0", 400, sha(apk)));

        File installed = File.createTempFile("installed", ".apk");
        byte[][] update = compactUpdate(installed);
        // This delta has one extra byte and a hash that matches it, but it is longer than the
        // declared length, so join() throws InvalidSlice.
        byte[] longer = Arrays.copyOf(update[1], update[1].length + 1);
        assertThrows(UpdateSlice.InvalidSlice.class, () -> UpdateSlice.join(installed, update[0].length,
                update[1].length, sha(longer), new ByteArrayInputStream(longer),
                new ByteArrayOutputStream(), () -> true));
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        // With the exact delta, join() takes each asset's compressed bytes from the installed APK
        // and rebuilds the full package byte for byte.
        UpdateSlice.join(installed, update[0].length, update[1].length, sha(update[1]),
                new ByteArrayInputStream(update[1]), rebuilt, () -> true);
        assertTrue(Arrays.equals(update[0], rebuilt.toByteArray()));
    }
}
