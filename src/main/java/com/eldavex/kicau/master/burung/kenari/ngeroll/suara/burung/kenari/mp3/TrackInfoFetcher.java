package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * Gets track info off the main thread: the first entry of a stream's playlist (PLS or M3U), or the
 * tags of an audio file.
 */
final class TrackInfoFetcher {
    /** The reply was an HTML page instead of a playlist. */
    static final int ERROR_HTML = -1;
    /** The request failed. */
    static final int ERROR_REQUEST = -2;
    /** The playlist has no entry. */
    static final int ERROR_NO_ENTRY = -3;

    interface PlaylistCallback {
        void onTrackInfo(FetchedTrackInfo info);

        void onPlaylistError(String html, int code);
    }

    private TrackInfoFetcher() {
    }

    /**
     * Fetches the stream's playlist and answers with its first entry; after an error, with null.
     */
    static void fetch(final String url, final PlaylistCallback callback) {
        new Thread(() -> {
            String body;
            boolean html;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    String type = connection.getContentType();
                    body = read(connection.getInputStream());
                    html = type != null && type.toLowerCase(Locale.US).contains("html")
                            || body.trim().startsWith("<");
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                callback.onPlaylistError(null, ERROR_REQUEST);
                callback.onTrackInfo(null);
                return;
            }
            FetchedTrackInfo info = html ? null : parsePlaylist(body);
            if (info == null) {
                callback.onPlaylistError(body, html ? ERROR_HTML : ERROR_NO_ENTRY);
            }
            callback.onTrackInfo(info);
        }).start();
    }

    /**
     * The first entry of a PLS (File1=, Title1=) or M3U (#EXTINF:...,title then the address)
     * playlist, or null when it has none.
     */
    static FetchedTrackInfo parsePlaylist(String body) {
        boolean pls = body.toLowerCase(Locale.US).contains("[playlist]");
        String title = "";
        String address = null;
        for (String raw : body.split("\r?\n")) {
            String line = raw.trim();
            if (pls) {
                if (line.regionMatches(true, 0, "File1=", 0, 6)) {
                    address = line.substring(6).trim();
                } else if (line.regionMatches(true, 0, "Title1=", 0, 7)) {
                    title = line.substring(7).trim();
                }
            } else if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                address = line;
                break;
            }
        }
        return address == null || address.isEmpty() ? null : new FetchedTrackInfo(title, address);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the file's artist, album and year; the listener gets them on the main thread, or null
     * when none is present or the file can't be read.
     */
    static void readTags(final String location, final TrackInfoListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            TrackInfo info = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (location.startsWith("http://") || location.startsWith("https://")) {
                    retriever.setDataSource(location, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(location);
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                if (artist != null || album != null || year != null) {
                    info = new TrackInfo(text(artist), text(album), text(year));
                }
            } catch (RuntimeException e) {
                // The file can't be read: no tags.
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing is left to free.
                }
            }
            final TrackInfo result = info;
            mainHandler.post(() -> listener.onTrackInfo(result));
        }).start();
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
