/*
 * Keeps a map of cached audio items keyed by URL, runs the downloads, saves and loads of that map,
 * and reports every change as a local broadcast. Work arrives as start intents or as direct calls
 * through the binder. The service hands each job to a separate worker service and learns how it
 * ended only through broadcasts caught by its four inner receivers. savingFile, loadingFile and
 * queuedLoadFile record the save and load last started, so a repeat request for the same name is
 * dropped and a load of a file being saved waits for that save to end. When the last tracked
 * download ends, activeDownloads and pendingDownloads lead to a save of a changed map and to
 * removal of the foreground notification.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Name of the map file in use, empty until a load or setCurrentFile sets it. Save and load
     * requests fall back to it when they carry no name. It is stamped on each download so that
     * download replies can be matched to the map that started them.
     */
    String currentFile = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name last handed to the saver. It is cleared when the saver reports SAVED, CANCELLED or
     * ERROR for that name, and in onDestroy.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load asked for while a file of the same name is being saved. Only one is kept, and a later
     * request replaces it.
     */
    private String queuedLoadFile = "";
    /**
     * Wall-clock milliseconds of the last change to the map. isModified compares it with
     * savedTime.
     */
    private long modifiedTime;
    private long savedTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private ItemStatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads handed to the downloader and not yet finished. It is incremented only in
     * startDownload and is clamped at zero when it is decremented.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. It is created lazily and reset to null when emptied, so null
     * means that nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static table from map filename to map. It outlives any one service instance and is created
     * on the first putCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Turns the map's file-deletion callbacks into a DELETED broadcast on success, or an ERROR
     * broadcast that carries the path on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. setCurrentFile and the loader receiver replace it, and onDestroy sets it to
     * null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to whichever map is current. Each status change broadcasts STATUS_CHANGE with the
     * status enum name and the key, and is forwarded to statusListener when one is set.
     */
    private ItemStatusListener statusCallback = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Any status change marks the map as modified, so saveIfModified will write it out
            // later.
            modifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            // Every broadcast in this class is sent through the local broadcast manager.
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Creates the notification channel on API 26 and above, attaches statusCallback to the map and
     * registers one local receiver for each group of worker broadcasts. Each registration is
     * guarded by a null check, so a receiver already registered is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must exist before getNotificationBuilder posts to it on API
        // 26 and above. The channel has low importance, no lights, no vibration and no badge, and
        // it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared empty map must not be modified, so use an own instance instead
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Attaches the callback here so that status changes on the initial map are broadcast too.
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Accepts the five downloader outcomes. FileDownloaderReceiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means that no save is running, so the first startSaver call is not
                // blocked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty name means that no load is running.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Accepts the three outcomes of the updater, which records a finished download in a
            // map file other than the current one.
            IntentFilter filter = new IntentFilter("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches a start intent by its action. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks, so each start intent must carry
        // an action.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An absent or empty name falls back to currentFile. If both are empty, startSaver
            // returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // When ONLY_IF_CHANGED is true, the save runs only if the map changed after the last
            // completed save. For example, a change at 2000 ms with the last save at 1500 ms
            // saves, while the reverse skips.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged == false || isModified()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving. An empty result makes startLoader return.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The URL, the overwrite and autoplay flags and an optional PendingIntent to fire when
            // the file is ready are passed straight to startDownload.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The URL names the cache entry whose file is deleted.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFile only when isModified is true. An empty currentFile makes startSaver
     * return.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current map under filename, whether or not it has changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for filename. The map is stored in the static
     * table under that name, and only the name travels in the intent.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        // A second request for a name already being saved is dropped, not queued.
        if (map == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Set before the worker starts. The saver receiver compares incoming names with it, so
        // replies for any other name are ignored.
        savingFile = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same name is already running, or
     * queues it while that file is being saved. loadingFile is reset by the loader receiver on
     * completion, cancel or error.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (filename.equals(loadingFile)) {
            return;
        }

        // The load is deferred, and the saver receiver starts it when the save of this name ends,
        // whatever the outcome.
        if (filename.equals(savingFile)) {
            queuedLoadFile = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // Set before starting, so an immediate repeat call for the same name returns at the equals
        // check above.
        loadingFile = filename;
        startService(intent);

        // Clears the queue when this call is the deferred load being started.
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    /**
     * Stores map under filename in the static table, or removes the entry when map is null. An
     * absent or empty filename is ignored. For example, putCacheMap("a", null) after
     * putCacheMap("a", m) leaves no entry for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an absent or empty name, for an unknown name, or before any map has been
     * stored.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Makes filename current. With no map registered under it, an empty map is created, registered
     * and loaded. When that load reports LOADED for the same name, the receiver calls this method
     * again and adopts whatever map is then registered, merging the placeholder into it. With a
     * registered map, that map takes both listeners and becomes current. If merge is set, the old
     * map is merged into it first.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;

            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusCallback;

            // The merge is skipped when both are the same object, so a map is never merged into
            // itself.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFile = filename;
    }

    /**
     * A change counts as saved only if a save finished later. Equal timestamps count as saved.
     */
    private boolean isModified() {
        return (modifiedTime > savedTime);
    }

    /**
     * ArraySet ignores duplicates, so adding a URL twice keeps one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isDownloading(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Downloads without overwrite or autoplay. The result is that of startDownload.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Builds the shared progress notification once. Later calls change and reuse the same builder,
     * so the content text and progress set for one download carry over until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false when there is no map, when the URL is empty or when the device
     * is offline. Only the hand-off path increments activeDownloads and adds the URL to
     * pendingDownloads.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns early, so the same URL never counts twice in
        // activeDownloads.
        if (isDownloading(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // Without overwrite, an entry whose file exists is reported as READY with
            // ALREADY_IN_CACHE. An entry whose file is missing falls through and is downloaded
            // again.
            if (overwrite == false && cacheMap.contains(url)) {
                String path = cacheMap.getPath(url);
                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent successIntent = new Intent();
                    successIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra(EXTRA_FROM_URI, url);
                    successIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(successIntent);

                    return true;
                }
            }

            // Checked after the cache lookup, so cached items still resolve while offline.
            if (ConnectivityCheck.isConnected() == false) {
                return false;
            }

            // Marked QUEUED before the path is made. statusCallback broadcasts the change and
            // stamps modifiedTime.
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);

            // mkdirs creates any missing parents of the cache directory. Its result is not
            // checked.
            File cachedir = new File(cacheMap.getDirectory());
            cachedir.mkdirs();

            // A new target path is created and stored for the URL before the download starts, and
            // the intent reads it back from the map.
            String toPath = cacheMap.createPath(url);

            cacheMap.setPath(url, toPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url));
            intent.putExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // FileDownloaderReceiver compares this name with currentFile when the download ends,
            // to tell whether the map that started it is still current.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            // The downloader always gets overwrite false. The caller's overwrite flag only skips
            // the cache check above.
            intent.putExtra(EXTRA_OVERWRITE, false);

            // Listed as unacceptable, so the downloader is told not to accept an HTML response as
            // the audio file.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // Only a download handed to the downloader is counted, since only it gets a completion
            // event that decrements the counter again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // PROGRESS updates post with this same id, so they replace this notification.
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);
            addPendingDownload(url);
            return true;
        }

        return false;
    }

    /**
     * Each bind returns a new LocalBinder around this instance. Returning true from onUnbind makes
     * the system call onRebind on a later bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns false without a map, for an empty URL, while offline, or when the URL is not in the
     * map. Otherwise it returns true, even when the stored path is empty and nothing is done. An
     * existing file is deleted in the background by FileDeleter, which resets the entry or
     * broadcasts an error when it finishes. A missing file resets the entry at once.
     */
    public final boolean deleteCache(final String url) {
        if (cacheMap == null || url == null || url.length() == 0 || ConnectivityCheck.isConnected() == false) {
            return false;
        }

        if (cacheMap.contains(url) == false) {
            return false;
        }

        final String toPath = cacheMap.getPath(url);

        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        if (success) {
                            // After a successful delete the flag is cleared and the status goes
                            // back to READY, with a DELETED broadcast carrying the URL and the
                            // path.
                            cacheMap.setFlag(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, toPath);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });

                deleter.execute(toPath);
            } else {
                // The file is already gone, so only the entry is reset, and no DELETED broadcast
                // is sent.
                cacheMap.setFlag(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }

        return CacheItem.empty();
    }

    /**
     * False when there is no current map. Otherwise the map decides.
     */
    public final boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }

        return false;
    }

    public final boolean contains(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }

        return false;
    }

    public final void setItemFlag(String url, boolean isFlag) {
        if (cacheMap != null) {
            cacheMap.setFlag(url, isFlag);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getItemPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }

        return "";
    }

    /**
     * Broadcasts DOWNLOADED with the source URL and the local path.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();

        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that filename has been loaded and adopted.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both the loader receiver and the saver receiver when a worker reports cancellation
     * for the name in flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by mapListener and by the deleteCache callback after a successful delete.
     */
    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();

        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a URL or key, with a readable message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unregisters the receivers, saves a changed map and detaches the map. savingFile is cleared
     * before saveIfModified, so an earlier save of the same name cannot block this last one. The
     * saver's reply is no longer received, because its receiver is already gone. The listeners are
     * cleared because the map can stay reachable through the static table after this instance is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Records key as not found in the private preferences named by TAG. For example, key "old.map"
     * stores true under "notfound_old.map". apply writes in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean(NOTFOUND_KEY_PREFIX + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the mark written by markNotFound. An empty key returns false. key must be non-null,
     * because length() is called on it.
     */
    static boolean isNotFound(Context context, String key) {
        boolean notfound = false;

        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);

            if (prefs != null) {
                notfound = prefs.getBoolean(NOTFOUND_KEY_PREFIX + key, false);
            }
        }

        return notfound;
    }

    /**
     * Handles the loader's replies. A normal LOADED reply adopts the file if it is still current.
     * A merge-and-delete reply folds another file's map into the current one and then removes that
     * file. CANCELLED, FILE_NOT_FOUND and ERROR affect state only when they match loadingFile and
     * are not merge-and-delete replies, except that a merge-and-delete FILE_NOT_FOUND marks the
     * name as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    return;
                }

                // Merge-and-delete example: currentFile "main" and a loaded "old" registered as
                // map O. O.merge(current) is called, O becomes current and is stored under "main",
                // the file "old" is deleted, "notfound_old" is set, and "old" leaves the table.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                boolean swapped = false;

                if (mergeAndDelete) {
                    // A merge-and-delete reply naming the current file, or with no registered map,
                    // changes nothing.
                    if (filename.length() > 0 && filename.equals(currentFile) == false) {
                        AudioCacheMap map = getCacheMap(filename);

                        if (map != null) {
                            map.mapListener = mapListener;
                            map.statusListener = statusCallback;

                            if (map != cacheMap && cacheMap != null) {
                                map.merge(cacheMap);
                            }

                            cacheMap = map;
                            putCacheMap(currentFile, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, which is where the loaded file is looked for.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) { }
                                });

                                deleter.execute(path);
                            }

                            // Later isNotFound calls for this name return true.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename.length() > 0 && cacheMaps != null)  {
                                cacheMaps.remove(filename);
                            }

                            swapped = true;
                        }
                    }
                } else {
                    // A normal load applies if filename is still the current file, or no file is
                    // current yet. A result for a file the user switched away from is ignored, and
                    // only ends that load.
                    if (filename.equals(currentFile) || currentFile.length() == 0) {
                        // Adopts the map now registered under filename and merges the map that was
                        // in use into it, when they differ.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        swapped = true;
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }

                // Adopting a map marks it as modified, so the merged result is saved by the next
                // saveIfModified. loadingFile is cleared only for normal loads, and a
                // merge-and-delete reply leaves it unchanged.
                if (swapped) {
                    modifiedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    if (!mergeAndDelete) {
                        loadingFile = "";
                    }
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is broadcast, and it clears loadingFile.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A missing merge source is marked so that isNotFound reports it, with no
                // broadcast. A missing normal load becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors from merge-and-delete loads are ignored.
                if (mergeAndDelete == false) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the name in savingFile and ignores any other name. All three
     * outcomes clear savingFile and start a queued load. Only SAVED updates savedTime and
     * broadcasts SAVED_CACHE.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // From here on, isModified is false until the next status change or adopted
                    // load.
                    savedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED_CACHE);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";

                    // savingFile is cleared first. Otherwise startLoader would see the name still
                    // being saved and queue it again instead of starting it.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader events to the current map. An event counts when its map file name equals
     * currentFile, so loadedInPlayer is true, or when the current map already reports the URL as
     * downloaded. A finished download from another map file is passed on to AudioCacheUpdater. The
     * same activeDownloads bookkeeping runs for DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename =  intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Computed once per broadcast from the name stamped by startDownload. For example, a
            // download started under "a" whose reply arrives after a switch to "b" gives false.
            final boolean loadedInPlayer = (cacheFilename != null && cacheFilename.equals(currentFile));

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (loadedInPlayer || cacheMap.isDownloaded(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Re-adding a pending URL is harmless, because the set ignores duplicates.
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);

                        Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_DOWNLOADING);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        successIntent.putExtra(EXTRA_FROM_URI, url);
                        successIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(successIntent);
                    }
                }
            }

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrementDownloads = false;
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (loadedInPlayer || cacheMap.isDownloaded(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The item is flagged and marked DOWNLOADED before any autoplay intent
                        // fires.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A cancelled PendingIntent is ignored, and the download still counts as
                        // finished.
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                    // Pending intent is canceled
                                }
                            }
                        }

                        // Decided before the URL is removed below, because isDownloading reads
                        // pendingDownloads.
                        if (loadedInPlayer || isDownloading(url)) {
                            decrementDownloads = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);

                        // For example, with two downloads active the first completion leaves 1 and
                        // the second leaves 0. The map is then saved if changed, and
                        // stopForeground(true) removes the notification. The clamp keeps the count
                        // at 0 when more completions arrive than starts.
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the map file differs from the current one, even if the branch
                    // above also ran. It needs a non-empty map file name, URL and path.
                    if (loadedInPlayer == false) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((cacheFilename == null || cacheFilename.isEmpty()) == false) {
                            if ((url == null || url.isEmpty()) == false) {
                                if ((toPath == null || toPath.isEmpty()) == false) {

                                    Intent notifyIntent = new Intent("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // All downloader extras, autoplay ones included, are
                                        // copied first, and then the key, path and map file name
                                        // are set explicitly.
                                        notifyIntent.putExtras(intent.getExtras());
                                    }

                                    notifyIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                                    notifyIntent.putExtra(EXTRA_KEY, url);
                                    notifyIntent.putExtra(EXTRA_PATH, toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, notifyIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (loadedInPlayer || cacheMap.isDownloaded(url)) {
                        final long progress = intent.getLongExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The file name is taken from the target path. For example,
                        // "/cache/x/song.mp3" gives "song.mp3". A path without '/' is split at the
                        // last backslash, and one with no separator is used whole.
                        String filename = "";
                        if (toPath != null) {
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) {
                                p = toPath.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                filename = toPath.substring(p + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        // The byte counts are narrowed to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        // Posts with the foreground notification's id, so the progress replaces it
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean decrementDownloads = false;
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (loadedInPlayer || cacheMap.isDownloaded(url)) {
                        // The entry is marked CANCELLED, and no broadcast beyond the status change
                        // is sent.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        if (loadedInPlayer || isDownloading(url)) {
                            decrementDownloads = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean decrementDownloads = false;
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (loadedInPlayer || cacheMap.isDownloaded(url)) {
                        // The entry is marked ERROR and the error broadcast is sent before the
                        // bookkeeping below.
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        // A downloader message, when present, is sent with the URL. Without a
                        // message, a generic error is broadcast.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }

                        if (loadedInPlayer || isDownloading(url)) {
                            decrementDownloads = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that finished while another map file was
     * current. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. All three
     * outcomes decrement activeDownloads and release the URL only when it is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);

                if (url == null || url.length() == 0) {
                    return;
                }

                final String path = intent.getStringExtra(EXTRA_PATH);

                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch(PendingIntent.CanceledException e) {
                            // Pending intent is canceled
                        }
                    }
                }

                // A URL still pending here was started by this instance, so it is released and
                // counted down. Otherwise only the broadcast is sent.
                if (isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(url, path);
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, path);
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                // CANCELLED and ERROR send no broadcast and only release a pending URL.
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Start-intent actions handled by onStartCommand, followed by the broadcast actions this
     * service sends.
     */
    public final static String ACTION_START = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.action.DELETE";
    public final static String ACTION_SAVED_CACHE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.SAVED";
    public final static String ACTION_STATUS_CHANGE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.STATUS_CHANGE";
    public final static String ACTION_ALREADY_IN_CACHE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String ACTION_DOWNLOADING = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.DOWNLOADING";
    public final static String ACTION_DOWNLOADED = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.DOWNLOADED";
    public final static String ACTION_CANCELLED = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.CANCELLED";
    public final static String ACTION_DELETED = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.DELETED";
    public final static String ACTION_LOADED = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.LOADED";
    public final static String ACTION_ERROR = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCache.broadcast.ERROR";

    /**
     * Intent extra keys shared with the worker services and listeners.
     */
    public final static String EXTRA_FROM_URI = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.TO_PATH";
    private final static String EXTRA_STATUS = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.FILENAME";
    public final static String EXTRA_FILE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.FILE";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_ERROR_MESSAGE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.ERROR_MESSAGE";
    public final static String EXTRA_KEY = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.KEY";
    public final static String EXTRA_PATH = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.PATH";
    public final static String EXTRA_MERGE_AND_DELETE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.MERGE_AND_DELETE";
    /**
     * Prefix for not-found marks. TAG also names the preferences file that holds them.
     */
    public final static String NOTFOUND_KEY_PREFIX = "notfound_";
    public final static String TAG = "AudioCacheService";
}
