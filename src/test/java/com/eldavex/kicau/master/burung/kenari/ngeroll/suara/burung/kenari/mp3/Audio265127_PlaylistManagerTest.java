/*
 * Drives the playlist manager service under Robolectric. Each test builds an intent for one action
 * (expand, load, save or cancel), starts the service with it and waits for the broadcast that ends
 * that step. The manager's current playlist and AudioService.playlist are static and shared, so
 * setUp clears both and starts recording the five end broadcasts again before every test.
 * Assertions then read the broadcast's extras, the current playlist, the files written to app
 * storage and the status the manager keeps in shared preferences.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio265127_PlaylistManagerTest {
    /**
     * The end actions are built from the manager's own prefix, so they follow that prefix if it
     * changes.
     */
    private static final String PREFIX = Audio265127_PlaylistManager.getActionPrefix();
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Full extra key for a load's maximum age in milliseconds; a saved playlist older than this is
     * refused as STALE, as the second step of loadTellsWhyNothingWasLoaded shows.
     */
    private static final String MAX_AGE = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final Context app = Host.app();
    private List<Intent> received;

    @Before
    public void setUp() {
        // Both playlists are static, so a playlist left by an earlier test would otherwise serve
        // as the base for an expand or as the playlist to save.
        Audio265127_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Only these five actions are recorded; run() clears the list before each start, so last()
        // sees just the broadcasts of the current step.
        received = Host.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /** Starts the manager with the intent and waits for the broadcast that ends the step. */
    private Intent run(Intent intent, String... endActions) throws Exception {
        received.clear();
        // A fresh service is built for each step, and onStartCommand is called by hand with start
        // id 1; the result is read only once one of the end actions arrives.
        Audio265127_PlaylistManager service = Robolectric.buildService(Audio265127_PlaylistManager.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        Host.await(() -> last(endActions) != null);
        return last(endActions);
    }

    /**
     * Scans the recorded broadcasts from newest to oldest and returns the first whose action is
     * any of the given ones, or null when none has arrived yet; run() polls it as its wait
     * condition.
     */
    private Intent last(String... actions) {
        for (int i = received.size() - 1; i >= 0; i--) {
            for (String action : actions) {
                if (action.equals(received.get(i).getAction())) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio265127_PlaylistManager.EXTRA_STATUS);
    }

    private Intent expandIntent(String filename) {
        // Passes the four resource arrays the expand builds items from: files, titles,
        // descriptions and track types, in that order.
        return Audio265127_PlaylistManager.createExpandIntent(app, filename, R.array.Audio265127_files,
                R.array.Audio265127_titles, R.array.Audio265127_descriptions, R.array.Audio265127_track_types);
    }

    /**
     * Writes the playlist through Playlist.PlaylistLoader into the app's private files;
     * try-with-resources closes the stream, so the file is complete before any load starts.
     */
    private void write(String filename, Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).save(out);
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        Playlist base = new Playlist("Audio265127", "http://127.0.0.1/audio/");
        AudioService.onPlaylistLoaded(base);
        Audio265127_PlaylistManager.setCurrentPlaylist(base);

        // The expand starts from the base set as current and announces EXPANDED with the base's
        // id; the expanded playlist becomes the current one and is handed to AudioService as the
        // same object.
        Intent expanded = run(expandIntent("list"), EXPANDED);
        assertEquals("Audio265127", expanded.getStringExtra(Audio265127_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio265127_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals(3, playlist.items.size());
        AudioItem radio = playlist.items.get(0);
        assertEquals("Kenari Radio", radio.title);
        assertEquals("shoutcast", radio.trackType);
        // The first item's location is the base directory joined with the file name from the
        // arrays, so the base URL plus kenari_radio.pls.
        assertEquals("http://127.0.0.1/audio/kenari_radio.pls", playlist.getLocation(radio));

        // The save to the given file follows the expand on its own, so SAVED can arrive after
        // EXPANDED and is awaited separately.
        Host.await(() -> last(SAVED) != null);
        assertEquals(PlaylistStatus.SAVED, Audio265127_PlaylistManager.getStatus(Host.app()));
        assertTrue(app.getFileStreamPath("list").length() > 0);
    }

    @Test
    public void expandWithoutABaseIsAnError() throws Exception {
        // With no current playlist there is no base to expand, and the manager ends with ERROR
        // carrying ERROR_EXPANDING instead of EXPANDED.
        assertEquals("ERROR_EXPANDING", status(run(expandIntent("list"), ERROR)));
    }

    @Test
    public void loadReadsASavedPlaylistBackWhole() throws Exception {
        Playlist saved = new Playlist("saved", "/music/");
        saved.sourceName = "source";
        saved.author = "author";
        saved.resourcePath = "res";
        saved.version = 7;
        // loadedAt is set one second in the past and compared below exactly, which shows the load
        // restores the saved time instead of stamping a new one.
        saved.loadedAt = System.currentTimeMillis() - 1000;
        saved.items.add(new AudioItem("a.mp3", "A", "first", "file"));
        saved.items.add(new AudioItem("http://127.0.0.1/b", "B", "second", "stream"));
        write("saved", saved);

        Intent loaded = run(Audio265127_PlaylistManager.createLoadIntent(app, "saved"), LOADED);
        assertEquals("saved", loaded.getStringExtra(Audio265127_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio265127_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist, AudioService.playlist);
        // Joining the fields with '|' lets one assertion compare every playlist field that was
        // read back.
        assertEquals("/music/|source|author|res|7|" + saved.loadedAt, playlist.directory + "|" + playlist.sourceName + "|"
                + playlist.author + "|" + playlist.resourcePath + "|" + playlist.version + "|" + playlist.loadedAt);
        assertEquals(2, playlist.items.size());
        AudioItem b = playlist.items.get(1);
        assertEquals("B|second|stream", b.title + "|" + b.description + "|" + b.trackType);
        // A relative item path is resolved against the playlist directory, giving /music/a.mp3,
        // while an absolute URL is returned unchanged.
        assertEquals("/music/a.mp3", playlist.getLocation(playlist.items.get(0)));
        assertEquals("http://127.0.0.1/b", playlist.getLocation(b));
        // A playlist saved one second earlier is loaded with status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio265127_PlaylistManager.getStatus(Host.app()));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        // A file that does not exist ends with NOT_LOADED and the status NOT_FOUND.
        assertEquals("NOT_FOUND", status(run(Audio265127_PlaylistManager.createLoadIntent(app, "missing"), NOT_LOADED)));

        Playlist old = new Playlist("old", "/");
        old.loadedAt = System.currentTimeMillis() - 60000;
        write("old", old);
        // The file is sixty seconds old against a 1000 ms limit, so the load is refused as STALE.
        Intent stale = Audio265127_PlaylistManager.createLoadIntent(app, "old").putExtra(MAX_AGE, 1000L);
        assertEquals("STALE", status(run(stale, NOT_LOADED)));

        // Bytes that are not a saved playlist make the read fail, reported as NOT_LOADED with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", status(run(Audio265127_PlaylistManager.createLoadIntent(app, "bad"), NOT_LOADED)));

        // An empty file name is reported through ERROR instead of NOT_LOADED, with the same status
        // text, and AudioService is left without a playlist.
        assertEquals("ERROR_LOADING", status(run(Audio265127_PlaylistManager.createLoadIntent(app, ""), ERROR)));
        assertNull(AudioService.playlist);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        // A save intent is built by hand from the action prefix, with the target file name as its
        // extra.
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio265127_PlaylistManager.class)
                .putExtra(Audio265127_PlaylistManager.EXTRA_FILENAME, "current");
        // Saving with no current playlist fails with ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(run(save, ERROR)));

        Playlist current = new Playlist("current", "/");
        current.items.add(new AudioItem("c.mp3", "C", "", "file"));
        Audio265127_PlaylistManager.setCurrentPlaylist(current);
        assertEquals("current", run(save, SAVED).getStringExtra(Audio265127_PlaylistManager.EXTRA_FILENAME));
        // Loading the written file back confirms that the item's title survived the save.
        run(Audio265127_PlaylistManager.createLoadIntent(app, "current"), LOADED);
        assertEquals("C", Audio265127_PlaylistManager.getCurrentPlaylist().items.get(0).title);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio265127_PlaylistManager.class);
        // One service instance takes all three commands, so the cancel issued first applies to the
        // load and the expand that follow with start ids 2 and 3.
        Audio265127_PlaylistManager service = Robolectric.buildService(Audio265127_PlaylistManager.class).create().get();
        service.onStartCommand(cancel, 0, 1);
        service.onStartCommand(Audio265127_PlaylistManager.createLoadIntent(app, "any"), 0, 2);
        Host.await(() -> last(ERROR) != null);
        // A load started after the cancel ends with ERROR and the status CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", status(last(ERROR)));

        received.clear();
        Audio265127_PlaylistManager.setCurrentPlaylist(new Playlist("base", "/"));
        service.onStartCommand(expandIntent("list"), 0, 3);
        // The worker stops itself with the expand's start id once it is done; one more idle then
        // hands over every broadcast the expand sent.
        Host.await(() -> shadowOf(service).getStopSelfId() == 3);
        Host.await(() -> !received.isEmpty());
        // The cancelled expand sends exactly one broadcast, the one carrying CANCELLED_EXPANDING,
        // and that status is also stored.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status(received.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio265127_PlaylistManager.getStatus(Host.app()));
    }

    @Test
    public void statusIsKeptInThePreferences() throws Exception {
        Playlist base = new Playlist("base", "/");
        Audio265127_PlaylistManager.setCurrentPlaylist(base);
        // Before any step has stored a status, the preferences yield UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio265127_PlaylistManager.getStatus(Host.app()));
        // An expand with an empty file name still finishes with EXPANDED, and EXPANDED is then the
        // stored status.
        run(expandIntent(""), EXPANDED);
        assertEquals(PlaylistStatus.EXPANDED, Audio265127_PlaylistManager.getStatus(Host.app()));
        assertTrue(!Audio265127_PlaylistManager.isLoadingOrExpanding(Host.app()));

        // The preferences file is named by the prefix without its last character, and the status
        // is kept under the STATUS key as the enum name; writing EXPANDING there by hand shows
        // that the query methods read the preferences.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING satisfies all three combined checks.
        assertTrue(Audio265127_PlaylistManager.isExpanding(Host.app()));
        assertTrue(Audio265127_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertTrue(Audio265127_PlaylistManager.isSavingOrExpanding(Host.app()));
    }
}
