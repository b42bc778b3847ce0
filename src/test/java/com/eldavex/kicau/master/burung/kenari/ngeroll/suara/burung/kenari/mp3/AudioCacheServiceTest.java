/*
 * Exercises the audio cache service under Robolectric against local HTTP servers. Tests start the
 * service with a command intent, reach it through its local binder, and run the services it starts
 * (downloader, cache loader, saver, updater) one at a time with Host.runNextService before waiting
 * for the recorded broadcasts. Cache maps sit in a static registry keyed by file name, which tests
 * fill or empty with putCacheMap to set up a map already in memory or to drop one as after a
 * restart. Every started service and server is collected in a list so the After method can destroy
 * and stop them all.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The bytes every test server returns; downloaded files are compared against them.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();
    /**
     * Extra key under which STATUS_CHANGE broadcasts carry the new status name.
     */
    private static final String STATUS = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.extra.STATUS";
    private final Application app = Host.app();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * Runs after each test, a failed one included, so no service or server lives on into the next
     * test.
     */
    @After
    public void stop() {
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // create followed by startCommand with start id 1 delivers the intent as the first
        // command; later commands in a test reuse the controller with higher ids.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(c);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> c) {
        // onBind returns the service's LocalBinder, and getService gives the running instance so
        // tests can call its methods directly.
        return ((LocalBinder<AudioCacheService>) c.get().onBind(c.getIntent())).getService();
    }

    /**
     * Starts a server that replies with the given status, content type and SONG, and returns its
     * address with name appended, so that name ends the URL the cache downloads.
     */
    private String serve(int status, String type, String name) throws IOException {
        HttpServer server = Host.serve(status, type, SONG);
        servers.add(server);
        return Host.address(server) + name;
    }

    private static String from(Intent intent) {
        return intent.getStringExtra(EXTRA_FROM_URI);
    }

    private static String to(Intent intent) {
        return intent.getStringExtra(EXTRA_TO_PATH);
    }

    @Test
    public void downloadsIntoTheCacheFolderOnceAndLeavesNoFileOnHtmlOrHttpErrors() throws Exception {
        String url = serve(200, "audio/mpeg", "song1.mp3");
        // The autoplay PendingIntent targets AudioService with the action play; after the download
        // the test expects it to be the next started service.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("play").setClass(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> got = Host.record(ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE, ACTION_ERROR);
        ServiceController<AudioCacheService> c = start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        AudioCacheService s = bind(c);
        // The progress notification is read as each PROGRESS arrives: the last download's end takes it down.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // Progress comes as a local broadcast in the default category; each one takes a snapshot
        // of the download notification while it is still shown.
        IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // The download runs in a separate FileDownloader service, which the test must start by
        // hand.
        Host.runNextService(); // FileDownloader
        // DOWNLOADING comes first and DOWNLOADED second; DOWNLOADED carries the source URL and the
        // cached file's path.
        Host.await(() -> got.size() == 2);
        assertEquals(ACTION_DOWNLOADING, got.get(0).getAction());
        assertEquals(ACTION_DOWNLOADED, got.get(1).getAction());
        assertEquals(url, from(got.get(1)));
        File file = new File(to(got.get(1)));
        // Cached files go into an audio folder under the JVM temporary directory.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), s.getItemPath(url));
        assertTrue(s.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(url).status);
        // The last notification names the file and shows a full bar: progress equals the maximum,
        // both being the 16 bytes of SONG.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(file.getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getNextStartedService().getAction());

        // A second request for the same URL finds it cached: ALREADY_IN_CACHE names the same file
        // and no service is started.
        c.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 2);
        Host.await(() -> got.size() == 3);
        assertEquals(ACTION_ALREADY_IN_CACHE, got.get(2).getAction());
        assertEquals(file.getPath(), to(got.get(2)));
        assertNull(shadowOf(app).getNextStartedService());
        // A request that ends early is not counted: the service stays out of the foreground.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

        // The HTML reply has status 200 yet still fails as a download, just as the 404 does.
        String html = serve(200, "text/html; charset=utf-8", "page.mp3");
        String missing = serve(404, "audio/mpeg", "gone.mp3");
        s.download(html);
        s.download(missing);
        Host.runNextService();
        Host.runNextService();
        // Seven broadcasts in all, two of them the ERRORs counted below.
        Host.await(() -> got.size() == 7);
        for (String failed : new String[] {html, missing}) {
            assertEquals(CacheItem.Status.ERROR, s.getItem(failed).status);
            // A failed download leaves the item in ERROR and no file at its path.
            assertFalse(new File(s.getItemPath(failed)).exists());
        }
        // Each ERROR names the item's URL and carries the downloader's message apart from it.
        Intent[] errors = got.stream().filter(i -> ACTION_ERROR.equals(i.getAction())).toArray(Intent[]::new);
        assertEquals(2, errors.length);
        for (Intent error : errors) {
            String named = error.getStringExtra(EXTRA_FILE);
            assertTrue(named.equals(html) || named.equals(missing));
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).endsWith(" for " + named));
        }
        // The two errors name different URLs, so each failure is reported once.
        assertFalse(errors[0].getStringExtra(EXTRA_FILE).equals(errors[1].getStringExtra(EXTRA_FILE)));
        file.delete();
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsTheItem() throws Exception {
        String url = serve(200, "audio/mpeg", "song2.mp3");
        // ACTION_START only starts the service; the download is then asked for through the binder.
        ServiceController<AudioCacheService> c = start(new Intent(ACTION_START));
        AudioCacheService s = bind(c);
        s.download(url);
        Host.runNextService();
        Host.await(() -> s.isDownloaded(url));
        String path = s.getItemPath(url);
        List<Intent> got = Host.record(ACTION_DELETED);

        // DELETED names both the URL and the removed path; the item is still found afterwards, but
        // back in READY.
        c.withIntent(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url)).startCommand(0, 2);
        Host.await(() -> got.size() == 1);
        assertEquals(url, from(got.get(0)));
        assertEquals(path, to(got.get(0)));
        assertFalse(new File(path).exists());
        assertFalse(s.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, s.getItem(url).status);
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String file = "save3.cache", other = "other3.cache";
        String u1 = "http://127.0.0.1/1.mp3", u2 = "http://127.0.0.1/2.mp3", u3 = "http://127.0.0.1/3.mp3";
        List<Intent> got = Host.record(ACTION_SAVED_CACHE, ACTION_LOADED, ACTION_ERROR);
        ServiceController<AudioCacheService> c = start(new Intent(ACTION_START));
        AudioCacheService s = bind(c);
        // Switching to a file that does not exist yet starts a loader, which ends in ERROR.
        s.setCurrentFile(file, false);
        Host.runNextService(); // AudioCacheLoader: no such file yet
        Host.await(() -> got.size() == 1);
        assertEquals(ACTION_ERROR, got.get(0).getAction());

        // Flag, progress and status set through the binder change the current map, which
        // SAVE_CACHE then writes to that file.
        s.setItemFlag(u1, true);
        s.setItemProgress(u1, 100);
        s.setItemStatus(u1, CacheItem.Status.DOWNLOADED);
        c.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 2);
        Host.runNextService(); // AudioCacheSaver
        Host.await(() -> got.size() == 2);
        assertEquals(ACTION_SAVED_CACHE, got.get(1).getAction());
        assertEquals(file, got.get(1).getStringExtra(EXTRA_FILENAME));

        // As after a restart: a new service, and the map is no longer in memory.
        c.destroy();
        services.remove(c);
        // Removing the map from the registry makes the new service read it from disk.
        AudioCacheService.putCacheMap(file, null);
        AudioCacheService s2 = bind(start(new Intent(ACTION_START)));
        s2.setCurrentFile(file, true);
        // This status is set before the loader finishes and is still there afterwards: the file's
        // items are merged into the map rather than replacing it.
        s2.setItemStatus(u2, CacheItem.Status.QUEUED); // set while the file loads
        Host.runNextService(); // AudioCacheLoader
        Host.await(() -> got.size() == 3);
        assertEquals(ACTION_LOADED, got.get(2).getAction());
        CacheItem loaded = s2.getItem(u1);
        assertTrue(loaded.flag);
        assertEquals(100, loaded.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertEquals(CacheItem.Status.QUEUED, s2.getItem(u2).status);

        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setFlag(u3, true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(other, 0))) {
            theirs.write(out);
        }
        // A loader started directly with MERGE_AND_DELETE merges another file into the current map
        // and then deletes that file; its LOADED broadcast names the merged file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, other).putExtra(EXTRA_MERGE_AND_DELETE, true));
        Host.runNextService();
        Host.await(() -> got.size() == 4 && !app.getFileStreamPath(other).exists());
        assertEquals(other, got.get(3).getStringExtra(EXTRA_FILENAME));
        // u3 counts as downloaded although the flag is the only field set for it.
        assertTrue(s2.isDownloaded(u3) && s2.isDownloaded(u1) && s2.contains(u2));
        assertTrue(AudioCacheService.getCacheMap(file).isDownloaded(u3));
        // The merged file's map is not kept in the registry.
        assertNull(AudioCacheService.getCacheMap(other));
    }

    @Test
    public void aLoadCommandMakesItsFileCurrentWhenNoneIsAndALoadIgnoredCanBeAskedAgain() throws Exception {
        String url = "http://127.0.0.1/7.mp3";
        // The same map is written to two files, so either one holds the URL once loaded.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFlag(url, true);
        for (String file : new String[] {"h7.cache", "j7.cache"}) {
            try (DataOutputStream out = new DataOutputStream(app.openFileOutput(file, 0))) {
                saved.write(out);
            }
        }
        List<Intent> got = Host.record(ACTION_LOADED);
        // LOAD_CACHE with no current file makes h7.cache current once it has loaded.
        ServiceController<AudioCacheService> c = start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "h7.cache"));
        AudioCacheService s = bind(c);
        Host.runNextService(); // AudioCacheLoader
        Host.await(() -> got.size() == 1);
        assertEquals("h7.cache", s.currentFile);
        assertTrue(s.isDownloaded(url));

        // A load of a file that is not current leaves the current one, and does not block the next load.
        List<Intent> loaded = Host.record("com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.LOADED");
        Intent loadOther = new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "j7.cache");
        c.withIntent(loadOther).startCommand(0, 2);
        Host.runNextService();
        Host.await(() -> loaded.size() == 1);
        assertEquals("h7.cache", s.currentFile);
        c.withIntent(loadOther).startCommand(0, 3);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        String url = serve(200, "audio/mpeg", "song4.mp3");
        // Both maps are already in memory, so the first service to run is the downloader rather
        // than a loader.
        AudioCacheService.putCacheMap("a4.cache", new AudioCacheMap(null));
        AudioCacheService.putCacheMap("b4.cache", new AudioCacheMap(null));
        AudioCacheService s = bind(start(new Intent(ACTION_START)));
        List<Intent> got = Host.record(ACTION_DOWNLOADED);
        s.setCurrentFile("a4.cache", false);
        s.download(url);
        s.setCurrentFile("b4.cache", false); // switched while the download runs

        Host.runNextService(); // FileDownloader
        Host.await(() -> shadowOf(app).peekNextStartedService() != null);
        // Because the current file changed during the download, the result is handed to an
        // AudioCacheUpdater instead of going into the current map.
        assertEquals(AudioCacheUpdater.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.runNextService();
        Host.await(() -> got.size() == 1);
        assertEquals(url, from(got.get(0)));
        String path = to(got.get(0));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Reading a4.cache back shows the item with its flag, path and DOWNLOADED status, while
        // the current map for b4.cache never gains the URL.
        try (DataInputStream in = new DataInputStream(app.openFileInput("a4.cache"))) {
            CacheItem item = AudioCacheMap.read(in).getItem(url);
            assertTrue(item.flag);
            assertEquals(path, item.path);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        }
        assertFalse(s.contains(url));
        new File(path).delete();
    }

    @Test
    public void aTakenNameIsNumberedAndMergingKeepsTheNewMapsFile() throws Exception {
        String url = serve(200, "audio/mpeg", "song6.mp3");
        // A file already sitting at the name the download would take makes the cache pick a
        // numbered name such as song6-<digits>.mp3.
        File kept = new File(System.getProperty("java.io.tmpdir"), "audio/song6.mp3");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        AudioCacheService s = bind(start(new Intent(ACTION_START)));
        s.download(url);
        Host.runNextService();
        Host.await(() -> s.isDownloaded(url));
        File downloaded = new File(s.getItemPath(url));
        assertTrue(downloaded.getName().matches("song6-\\d+\\.mp3"));

        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(url, kept.getPath());
        AudioCacheService.putCacheMap("f6.cache", saved);
        List<Intent> got = Host.record(ACTION_DELETED);
        // Merging a map that already has a path for the URL keeps that path and deletes the newly
        // downloaded copy, announced by DELETED.
        s.setCurrentFile("f6.cache", true);
        Host.await(() -> got.size() == 1);
        assertEquals(downloaded.getPath(), to(got.get(0)));
        assertFalse(downloaded.exists());
        assertEquals(kept.getPath(), s.getItemPath(url));

        // A map that holds the URL with no file keeps the other map's file.
        AudioCacheMap pathless = new AudioCacheMap(null);
        pathless.setStatus(url, CacheItem.Status.QUEUED);
        AudioCacheService.putCacheMap("g6.cache", pathless);
        s.setCurrentFile("g6.cache", true);
        // The kept file survives the second merge, and deleting it here also clears it away for
        // later tests.
        assertTrue(kept.delete());
    }

    @Test
    public void binderCallsChangeTheCurrentMapAndBroadcastEachStatus() throws Exception {
        List<Intent> got = Host.record(ACTION_STATUS_CHANGE);
        AudioCacheService s = bind(start(new Intent(ACTION_START)));
        String url = "http://127.0.0.1/5.mp3";
        // An unknown URL is absent, and its path is the empty string rather than null.
        assertFalse(s.contains(url));
        assertEquals("", s.getItemPath(url));

        // The two status changes give two STATUS_CHANGE broadcasts, in order, each naming the URL
        // and the status name.
        s.setItemFlag(url, true);
        s.setItemProgress(url, 40);
        s.setItemStatus(url, CacheItem.Status.QUEUED);
        s.setItemStatus(url, CacheItem.Status.DOWNLOADING);
        // The flag alone makes isDownloaded true even while the status is DOWNLOADING.
        assertTrue(s.contains(url) && s.isDownloaded(url));
        assertEquals(40, s.getItem(url).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, s.getItem(url).status);
        Host.await(() -> got.size() == 2);
        assertEquals(url, got.get(0).getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", got.get(0).getStringExtra(STATUS));
        assertEquals("DOWNLOADING", got.get(1).getStringExtra(STATUS));
    }
}
