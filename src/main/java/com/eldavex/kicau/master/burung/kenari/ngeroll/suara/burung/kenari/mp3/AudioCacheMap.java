package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files by URL. The workers read and write it on their own threads, so the items
 * are kept in a concurrent map.
 */
public class AudioCacheMap {
    /** Shared and never modified. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    ItemStatusListener statusListener;
    CacheMapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    void setStatus(String url, CacheItem.Status status) {
        obtain(url).status = status;
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    void setFlag(String url, boolean flag) {
        obtain(url).flag = flag;
    }

    void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    void setPath(String url, String path) {
        obtain(url).path = path;
    }

    String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * The item, or an empty one when the URL is not cached.
     */
    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    boolean isDownloaded(String url) {
        return getItem(url).flag;
    }

    /**
     * The cache folder: "audio" under the temporary folder, which Android points at the app's
     * cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the URL's last segment, numbered when the name is
     * taken by a file or another item.
     */
    String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || hasPath(file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's items this one lacks. Where both hold a URL with different files, this
     * map's file is kept and the other's is deleted.
     */
    void merge(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.key);
            if (ours == null) {
                items.put(theirs.key, theirs);
            } else if (ours.path.length() > 0 && theirs.path.length() > 0 && !theirs.path.equals(ours.path)) {
                File file = new File(theirs.path);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(theirs.key, theirs.path, success);
                    }
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        out.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeBoolean(item.flag);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.flag = in.readBoolean();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status", e);
            }
            map.items.put(item.key, item);
        }
        return map;
    }
}
