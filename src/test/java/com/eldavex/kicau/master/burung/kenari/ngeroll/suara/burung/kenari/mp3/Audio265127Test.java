/*
 * Robolectric tests of the Audio265127 screen. They cover the list shown from a playlist expanded
 * from arrays or loaded from the saved file, and the track info dialog for shoutcast, file and
 * stream items. They also cover the toast on shoutcast fetch failures and the menu's trip to the
 * custom page and back. Helpers install a one-item playlist, click it, and flatten the list or the
 * dialog's visible rows into strings.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Audio265127Test {
    /**
     * Dialog rows in display order; trackInfo joins the visible ones, so the expected strings
     * follow this order.
     */
    private static final int[] ROWS = {R.id.trackInfoTitle, R.id.trackInfoArtist, R.id.trackInfoAlbum,
            R.id.trackInfoYear, R.id.trackInfoShoutcast, R.id.trackInfoDescription};

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        Audio265127_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String listed(Audio265127 activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.audioList)).getAdapter();
        // The result is the title and then each adapter item, joined by " | ". A missing adapter
        // gives the title alone.
        StringBuilder shown = new StringBuilder(activity.getTitle());
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            shown.append(" | ").append(adapter.getItem(i));
        }
        return shown.toString();
    }

    /** Opens the screen on a playlist of one item and taps it. */
    private static Audio265127 tap(String directory, AudioItem item) {
        Playlist playlist = new Playlist("Audio265127", directory);
        playlist.items.add(item);
        // The playlist is installed before the activity starts, and then its only item is clicked
        // at position 0.
        Audio265127_PlaylistManager.setCurrentPlaylist(playlist);
        Audio265127 activity = Robolectric.setupActivity(Audio265127.class);
        shadowOf((ListView) activity.findViewById(R.id.audioList)).performItemClick(0);
        return activity;
    }

    /** The track info dialog's shown rows. */
    private static String trackInfo(Audio265127 activity) throws Exception {
        Host.await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : ROWS) {
            TextView value = (TextView) dialog.findViewById(id);
            // Visibility is read from each value's parent row, so hidden rows are left out; each
            // shown value is followed by '|'.
            if (((View) value.getParent()).getVisibility() == View.VISIBLE) {
                shown.append(value.getText()).append('|');
            }
        }
        return shown.toString();
    }

    private static String shoutcastReply(int status, String type, String body) throws Exception {
        HttpServer server = Host.serve(status, type, body.getBytes("UTF-8"));
        // Cleared so a toast left by an earlier call can't end the wait below too soon.
        ShadowToast.reset();
        try {
            // The item's directory is the server address, so its location points at the local
            // server.
            Audio265127 activity = tap(Host.address(server), new AudioItem("radio.pls", "Radio", "On air", "shoutcast"));
            Host.await(() -> activity.showingTrackInfo || ShadowToast.getTextOfLatestToast() != null);
            // On success this gives the dialog rows. On failure it gives the toast text, then the
            // body the screen kept as lastBadHtml, which is null when the request itself failed.
            return activity.showingTrackInfo ? trackInfo(activity) : ShadowToast.getTextOfLatestToast() + "|" + activity.lastBadHtml;
        } finally {
            // Stopped even when a wait or assertion fails, so the next call can start its own
            // server.
            server.stop(0);
        }
    }

    @Test
    public void opensWithThePlaylistExpandedFromTheArrays() throws Exception {
        Audio265127 activity = Robolectric.setupActivity(Audio265127.class);
        Host.runNextService(); // LOAD: no playlist was saved
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        // Waits for the load step to queue the next service before running it, then for the saved
        // file to appear.
        Host.runNextService(); // EXPAND, then save
        Host.await(() -> Host.app().getFileStreamPath(Audio265127.PLAYLIST_FILE).exists());
        System.out.println("Launcher screen shows: " + listed(activity));
        // The title followed by the three entries expanded from the arrays.
        assertEquals("Kicau Kenari | Kenari Radio | Kenari Ngeroll | Kenari Live", listed(activity));
    }

    @Test
    public void opensWithASavedPlaylist() throws Exception {
        Playlist saved = new Playlist("Audio265127", "/music/");
        saved.items.add(new AudioItem("a.mp3", "Saved song", "", "file"));
        try (DataOutputStream out = new DataOutputStream(
                Host.app().openFileOutput(Audio265127.PLAYLIST_FILE, Context.MODE_PRIVATE))) {
            // Written with the same save the loader reads back, so the screen finds a valid saved
            // playlist.
            new Playlist.PlaylistLoader(saved).save(out);
        }
        Audio265127 activity = Robolectric.setupActivity(Audio265127.class);
        Host.runNextService();
        Host.await(() -> listed(activity).endsWith("Saved song"));
        // After a saved playlist loads, no further service, such as an expand, is started.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void shoutcastItemShowsTheStreamsFirstEntry() throws Exception {
        // A PLS or M3U entry appears as the stream title, a newline and the address, between the
        // item title and its description.
        assertEquals("Radio|Kenari FM\nhttp://127.0.0.1/live|On air|", shoutcastReply(200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/live\nTitle1=Kenari FM\n"));
        assertEquals("Radio|Morning\nhttp://127.0.0.1/m3u|On air|", shoutcastReply(200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Morning\nhttp://127.0.0.1/m3u\n"));
    }

    @Test
    public void shoutcastFetchErrorsShowTheToast() throws Exception {
        String html = "<html><body>Not a playlist</body></html>";
        // An HTML reply keeps its body. A 404 is a request error with no body, so null. An M3U
        // with no address line has no entry and keeps its body.
        assertEquals("Unable to get track info|" + html, shoutcastReply(200, "text/html", html));
        assertEquals("Unable to get track info|null", shoutcastReply(404, "text/plain", "gone"));
        assertEquals("Unable to get track info|#EXTM3U\n", shoutcastReply(200, "audio/x-mpegurl", "#EXTM3U\n"));
    }

    @Test
    public void fileItemShowsItsTags() throws Exception {
        // Metadata is keyed by the full location, directory plus file, which is the path the
        // screen reads tags from.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenari");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals("Tagged|Kenari|Songs|2020|About|",
                trackInfo(tap("/music/", new AudioItem("tagged.mp3", "Tagged", "About", "file"))));
        // With no metadata there are no tags, and the empty description is hidden too, so only the
        // title row shows.
        assertEquals("Plain|", trackInfo(tap("/music/", new AudioItem("plain.mp3", "Plain", "", "file"))));
    }

    @Test
    public void streamItemShowsTitleAndDescription() throws Exception {
        Audio265127 activity = tap("http://127.0.0.1/", new AudioItem("live", "Live", "All day", "stream"));
        assertEquals("Live|All day|", trackInfo(activity));
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog must clear showingTrackInfo.
        Host.await(() -> !activity.showingTrackInfo);
    }

    @Test
    public void menuOpensTheCustomPageWhoseUpComesBack() {
        Audio265127 activity = tap("/", new AudioItem("a.mp3", "A", "", "stream"));
        // open_custom_page starts Custompage572982, whose up button starts Audio265127 again and
        // finishes the page.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.open_custom_page)));
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Custompage572982.class.getName(), opened.getComponent().getClassName());

        Custompage572982 page = Robolectric.buildActivity(Custompage572982.class, opened).setup().get();
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Audio265127.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
