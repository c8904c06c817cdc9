/*
 * Stand-in for the system's DownloadManager and the update site, since Robolectric's own
 * DownloadManager downloads nothing and sends no broadcast. Registered for every Robolectric run
 * through robolectric.properties. It keeps the rows that enqueue makes (ids from 1) and answers
 * query, remove and openDownloadedFile from them. work() does the downloads: each pending row whose
 * network is allowed now gets the file that its URI's path names, copied from the folder in site,
 * and DOWNLOAD_COMPLETE is broadcast to the app with its id. A Wi-Fi-only row waits, paused, while
 * the active network is metered.
 */
package com.garlanix.tilawalive.stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads {
    /**
     * The folder that stands in for the update site: a request for https://host/a/b.apk?v=1 is
     * served from site/a/b.apk.
     */
    public static File site;
    public static final List<Row> ROWS = new ArrayList<>();
    private static long next = 1;

    public static final class Row {
        public final long id;
        public final Uri uri;
        public final File destination;
        public final boolean metered;
        int status = DownloadManager.STATUS_PENDING, reason;
        long size = -1, received;

        Row(long id, Uri uri, File destination, boolean metered) {
            this.id = id;
            this.uri = uri;
            this.destination = destination;
            this.metered = metered;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        synchronized (Downloads.class) {
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            ROWS.add(new Row(next, shadow.getUri(), new File(shadow.getDestination().getPath()),
                    shadow.getAllowedOverMetered()));
            return next++;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        synchronized (Downloads.class) {
            long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            for (Row row : ROWS) {
                if (ids == null || contains(ids, row.id)) {
                    cursor.addRow(new Object[] {row.id, row.uri.toString(),
                            Uri.fromFile(row.destination).toString(), row.status, row.reason,
                            row.size, row.received});
                }
            }
            return cursor;
        }
    }

    @Implementation
    protected int remove(long... ids) {
        synchronized (Downloads.class) {
            int removed = 0;
            for (Row row : new ArrayList<>(ROWS)) {
                if (contains(ids, row.id)) {
                    ROWS.remove(row);
                    row.destination.delete();
                    removed++;
                }
            }
            return removed;
        }
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        synchronized (Downloads.class) {
            for (Row row : ROWS) {
                if (row.id == id && row.status == DownloadManager.STATUS_SUCCESSFUL) {
                    return ParcelFileDescriptor.open(row.destination, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            throw new FileNotFoundException();
        }
    }

    /**
     * Runs every pending download that its network allows now and broadcasts the ones that ended.
     */
    public static void work() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        boolean metered = app.getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
        List<Long> ended = new ArrayList<>();
        synchronized (Downloads.class) {
            for (Row row : ROWS) {
                if (row.status != DownloadManager.STATUS_PENDING
                        && row.status != DownloadManager.STATUS_PAUSED) {
                    continue;
                }
                if (metered && !row.metered) {
                    row.status = DownloadManager.STATUS_PAUSED;
                    row.reason = DownloadManager.PAUSED_QUEUED_FOR_WIFI;
                    continue;
                }
                File source = new File(site, row.uri.getPath());
                if (source.isFile()) {
                    row.destination.getParentFile().mkdirs();
                    Files.copy(source.toPath(), row.destination.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    row.status = DownloadManager.STATUS_SUCCESSFUL;
                    row.reason = 0;
                    row.size = row.received = source.length();
                } else {
                    row.status = DownloadManager.STATUS_FAILED;
                    row.reason = 404;
                }
                ended.add(row.id);
            }
        }
        for (long id : ended) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }
}
