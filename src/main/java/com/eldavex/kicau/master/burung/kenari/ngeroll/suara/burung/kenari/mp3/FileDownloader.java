/*
 * Runs each download request on the IntentService worker thread, one at a time. It reads the
 * source URL and target path from the intent, opens an HTTP connection, rejects error statuses and
 * listed MIME types, and streams the body into the file. Each stage goes out as a local broadcast
 * that carries the request's extras, so a receiver can tell which download it concerns:
 * DOWNLOADING first, PROGRESS while copying, then DOWNLOADED, CANCELLED or ERROR. The stopped
 * flag, set from onDestroy, is the only state shared with a running download.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a URL into a file, telling AudioCacheService how it goes through local broadcasts that
 * carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    /**
     * Minimum gap between progress broadcasts, so a fast connection does not send one broadcast
     * per 8 KB chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Volatile because onDestroy writes it on the main thread while copy reads it on the worker
     * thread between chunks.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running sees this and stops.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is broadcast for it.
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Sent before connecting, so receivers learn of the attempt even when opening the
        // connection fails.
        broadcast(this, BROADCAST_DOWNLOADING, intent);

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Status 400 and above becomes an IOException, so it takes the same path as a
                // network failure: the file is deleted and ERROR is sent.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + from);
                }
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type before any parameters is compared, lowercased: "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the listed types must be lowercase to
                // match.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable reply " + type + " for " + from);
                }
                // This is -1 when the server sends no length, and it is passed on unchanged in
                // every progress broadcast.
                long total = connection.getContentLength();
                if (!copy(connection.getInputStream(), to, total, intent)) {
                    // A cancelled copy leaves a partial file, which is removed before CANCELLED
                    // goes out; copy has already closed both streams.
                    to.delete();
                    broadcast(this, BROADCAST_CANCELLED, intent);
                    return;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The file may be partly written or not yet created, and delete handles both.
            to.delete();
            // The error broadcast is a copy of the request with the exception message added, so it
            // keeps all of the request's extras.
            Intent error = new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(this, BROADCAST_ERROR, error);
            return;
        }
        broadcast(this, BROADCAST_DOWNLOADED, intent);
    }

    /**
     * Copies the reply into the file with progress broadcasts; false when the service was stopped.
     */
    private boolean copy(InputStream in, File to, long total, Intent request) throws IOException {
        // Both streams close on every exit, including the early return on cancel, before the
        // caller deletes the file.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            for (int n; (n = input.read(buffer)) > 0; ) {
                // Checked after a read and before the write, so a cancel drops the chunk just
                // read.
                if (stopped) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always triggers a broadcast, and
                // after that at most one goes out every 250 ms.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    progress(request, done, total);
                }
            }
            // A last broadcast after the loop, so receivers always see the final byte count even
            // when the last chunk fell inside the interval.
            progress(request, done, total);
        }
        return true;
    }

    private void progress(Intent request, long done, long total) {
        Intent progress = new Intent(request)
                .putExtra(EXTRA_PROGRESS_BYTES, done)
                .putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(this, BROADCAST_PROGRESS, progress);
    }

    /**
     * Sends a local broadcast with the default category and the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // With this category on the intent, a receiver's IntentFilter must list CATEGORY_DEFAULT
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Guards against a request with no extras, for which getExtras gives null.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
