/*
 * Verifies a staged update APK, then lets the package installer read it through one random content
 * URI that expires after ten minutes. verify checks the file's length and its SHA-256 against an
 * expected hex digest. It also requires the package name, version name and single signing
 * certificate to match the running app, with a strictly newer version code. install revokes any
 * earlier grant, builds the URI and stores it with its deadline in static fields guarded by the
 * class lock, then launches an ACTION_VIEW intent with read permission. openFile, getType and
 * query serve only that stored URI until the deadline, and all writes are rejected.
 */
package com.garlanix.tilawalive;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Grants the system package installer read-only access to the one staged APK
 * for a short explicitly-authorized install request.
 */
public final class UpdatePackage extends ContentProvider {
    /**
     * Lowercase hex SHA-256 of the one signing certificate that both the installed and the
     * candidate package must carry; it is compared case-sensitively with hex() output, which is
     * lowercase.
     */
    private static final String CERT =
            "4041265c6515ccd9ee58f239bc387c99dba7954a40ee720bfeb476f3a139e8f9";
    private static final String TYPE = "application/vnd.android.package-archive";
    private static final String NAME = "Tariq-Al-Deen.apk";
    /**
     * The single URI currently granted, or null; it and expires are touched only under the class
     * lock, through the synchronized static methods and openFile's block.
     */
    private static Uri shared;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through sleep and ignores
     * wall-clock changes; it is 0 when nothing is granted.
     */
    private static long expires;

    /**
     * Fixed staging path in the app's private files directory; install accepts only this path, and
     * openFile always opens it whatever the URI's last segment says.
     */
    static File file(Context c) {
        return new File(c.getFilesDir(), "verified-update.apk");
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, e.g. 0xA7 gives "a7"; the
     * unsigned shift and mask stop negative bytes from sign-extending.
     */
    private static String hex(byte[] digest) {
        StringBuilder h = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            h.append(Character.forDigit((b >>> 4) & 0x0f, 16));
            h.append(Character.forDigit(b & 0x0f, 16));
        }
        return h.toString();
    }

    /**
     * On API 28+ the current content signers come from signingInfo, and older releases use the
     * signatures array. Zero or several signers are refused, so only a single-certificate
     * signature can match CERT.
     */
    private static boolean signedByRelease(PackageInfo info) throws Exception {
        if (info == null) return false;
        Signature[] signers = Build.VERSION.SDK_INT >= 28
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signers == null || signers.length != 1) return false;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return CERT.equals(hex(sha.digest(signers[0].toByteArray())));
    }

    /**
     * Uses the 64-bit version code where the platform has it, else the int versionCode.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static void verify(Context c, File apk, int version, String name,
                       long length, String manifestSha256) throws Exception {
        // Size is checked first: it must be positive, at most 256 MiB and exactly the expected
        // length, so hashing never runs over a truncated or oversized file.
        if (length <= 0 || length > 256L * 1024 * 1024
                || !apk.isFile() || apk.length() != length) {
            throw new SecurityException("APK length");
        }
        // Hashes in 64 KiB blocks so the whole APK is never held in memory.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(apk)) {
            byte[] block = new byte[64 * 1024];
            for (int read; (read = in.read(block)) != -1; ) {
                sha.update(block, 0, read);
            }
        }
        // Case is ignored, so the expected digest may be upper or lower hex; a mismatch throws its
        // own subtype so callers can tell bad content from the identity failures below.
        if (!hex(sha.digest()).equalsIgnoreCase(manifestSha256)) {
            throw new HashMismatch();
        }

        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager pm = c.getPackageManager();
        PackageInfo current = pm.getPackageInfo(c.getPackageName(), flags);
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // The archive must parse, carry this app's package name, and have exactly the expected
        // version code and name, and both installed and candidate must be signed with CERT.
        // Installed code 41 with expected and archive code 42 passes, but installed 42 fails
        // because the update must be strictly newer.
        if (candidate == null || !c.getPackageName().equals(candidate.packageName)
                || code(candidate) != version || code(current) >= version
                || !name.equals(candidate.versionName)
                || !signedByRelease(current) || !signedByRelease(candidate)) {
            throw new SecurityException("APK identity");
        }
    }

    static final class HashMismatch extends SecurityException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Clears the grant so valid() rejects every URI; install calls it first so only the newest
     * request can ever be served.
     */
    static synchronized void revoke() {
        shared = null;
        expires = 0;
    }

    /**
     * Returns "failed" if src is not the staging file, is missing or a runtime error occurs,
     * "permission" after opening the unknown-sources settings screen, and "installing" once the
     * installer intent starts.
     */
    static synchronized String install(Reader c, File src) {
        revoke();
        if (!file(c).equals(src) || !src.isFile()) return "failed";
        try {
            if (!c.getPackageManager().canRequestPackageInstalls()) {
                c.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", c.getPackageName(), null)));
                return "permission";
            }
            // The random UUID segment makes each request's URI distinct and unguessable; the last
            // segment gives the installer a file name.
            shared = new Uri.Builder().scheme("content")
                    .authority(c.getPackageName() + ".update")
                    .appendPath(UUID.randomUUID().toString())
                    .appendPath(NAME)
                    .build();
            // Grant window of 10 × 60,000 ms = 600,000 ms.
            expires = SystemClock.elapsedRealtime() + 10 * 60_000L;
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(shared, TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also placed in ClipData so the read grant covers it there as well as in
            // the data field.
            install.setClipData(ClipData.newRawUri(NAME, shared));
            c.startActivity(install);
            return "installing";
        } catch (RuntimeException e) {
            // A failed launch, for example when no activity handles the intent, drops the grant
            // just created.
            revoke();
            return "failed";
        }
    }

    private static synchronized boolean valid(Uri uri) {
        // Needs exact equality with the stored URI; the comparison with the deadline is strict, so
        // access already fails at the deadline instant.
        return shared != null && shared.equals(uri)
                && SystemClock.elapsedRealtime() < expires;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return valid(uri) ? TYPE : null; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Holding the class lock keeps a concurrent revoke or install from changing the grant
        // between the check and the open; any mode other than "r" is refused.
        synchronized (UpdatePackage.class) {
            if (!"r".equals(mode) || !valid(uri)) {
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(file(getContext()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (!valid(uri)) throw new SecurityException();
        // A null projection means both openable columns; requested columns other than these two
        // are silently dropped, and exactly one row is returned.
        String[] projection = columns != null ? columns
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        for (String name : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(name)) {
                names.add(name);
                values.add(NAME);
            } else if (OpenableColumns.SIZE.equals(name)) {
                names.add(name);
                // Size is read from the staging file at query time, so it follows the current file
                // rather than any earlier value.
                values.add(file(getContext()).length());
            }
        }
        MatrixCursor rows = new MatrixCursor(names.toArray(new String[0]), 1);
        rows.addRow(values);
        return rows;
    }

    /**
     * Every write operation is unsupported.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
