package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's first screen: lists the playlist and shows a track's info when it is tapped.
 */
public class Audio265127 extends AndromoActivity {
    static final String PLAYLIST_ID = "Audio265127";
    static final String PLAYLIST_FILE = "Audio265127.playlist";

    private static final int[] TRACK_INFO_ROWS = {
            R.id.trackInfoTitleRow, R.id.trackInfoArtistRow, R.id.trackInfoAlbumRow,
            R.id.trackInfoYearRow, R.id.trackInfoShoutcastRow, R.id.trackInfoDescriptionRow};
    private static final int[] TRACK_INFO_VALUES = {
            R.id.trackInfoTitle, R.id.trackInfoArtist, R.id.trackInfoAlbum,
            R.id.trackInfoYear, R.id.trackInfoShoutcast, R.id.trackInfoDescription};

    String lastBadHtml;
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;

    private View trackInfoView;
    private ListView listView;
    private Playlist playlist;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265127_activity_title);

        listView = findViewById(R.id.audioList);
        listView.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(playlist.items.get(position)));

        String prefix = Audio265127_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Playlist current = Audio265127_PlaylistManager.getCurrentPlaylist();
        if (current != null && !current.items.isEmpty()) {
            showPlaylist(current);
        } else {
            startService(Audio265127_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : shown.items) {
            titles.add(item.title);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Shows the loading dialog, then gets the item's track info by its track type.
     */
    private void showTrackInfo(AudioItem item) {
        String location = playlist.getLocation(item);
        showDialog(3);
        if ("shoutcast".equals(item.trackType)) {
            TrackInfoFetcher.fetch(location, new ShoutcastInfoCallback(this, item));
        } else if ("stream".equals(item.trackType)) {
            runOnUiThread(new ShowStreamInfo(this, item));
        } else {
            TrackInfoFetcher.readTags(location, new FileTagsListener(this, item));
        }
    }

    /**
     * Shows the fetched info of a stream, or the failure toast when there is none; may be called
     * off the main thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final FetchedTrackInfo info) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> onTrackInfoLoaded(item, info));
            return;
        }
        if (info == null) {
            new ShowTrackInfoError(this).run();
            return;
        }
        removeDialog(3);
        clearTrackInfo();
        trackInfoTitle = item.title;
        trackInfoDescription = item.description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = TextUtils.isEmpty(info.title) ? info.address : info.title + "\n" + info.address;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Makes dialog 2's view if it is not made yet, and fills it.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfoViews();
    }

    /**
     * Writes the track info into dialog 2's view, hiding the rows with nothing to show.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        String[] values = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < values.length; i++) {
            ((TextView) trackInfoView.findViewById(TRACK_INFO_VALUES[i])).setText(values[i]);
            trackInfoView.findViewById(TRACK_INFO_ROWS[i]).setVisibility(TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            prepareTrackInfoDialog();
            Dialog dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.open_custom_page) {
            startActivity(new Intent(this, Custompage572982.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the playlist once it is loaded or expanded; when none was saved, expands it from the
     * string arrays into a new base and saves it.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                Audio265127_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.Audio265127_directory)));
                startService(Audio265127_PlaylistManager.createExpandIntent(Audio265127.this, PLAYLIST_FILE,
                        R.array.Audio265127_files, R.array.Audio265127_titles,
                        R.array.Audio265127_descriptions, R.array.Audio265127_track_types));
            } else {
                Playlist current = Audio265127_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    showPlaylist(current);
                }
            }
        }
    }

    /**
     * Sends fetched track info back to the activity for the item it was created with.
     */
    static final class ShoutcastInfoCallback implements TrackInfoFetcher.PlaylistCallback {
        final Audio265127 activity;
        final AudioItem item;

        ShoutcastInfoCallback(Audio265127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(FetchedTrackInfo info) {
            this.activity.onTrackInfoLoaded(this.item, info);
        }

        @Override
        public final void onPlaylistError(String html, int code) {
            // Only an empty playlist and an HTML page keep the returned body; any other error code
            // is dropped.
            if ((code == TrackInfoFetcher.ERROR_NO_ENTRY) || (code == TrackInfoFetcher.ERROR_HTML))
                this.activity.lastBadHtml = html;
        }
    }

    /**
     * Swaps dialog 3 for dialog 2, filling the fields from the fetched info or blank strings when it
     * is null.
     */
    static final class FileTagsListener implements TrackInfoListener {
        final Audio265127 activity;
        final AudioItem item;

        FileTagsListener(Audio265127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(3);
            // Cleared before the new values are set, so nothing from an earlier track remains.
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            // Set before preparing and showing the dialog, after the views already hold the new
            // values.
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, other fields blank.
     */
    static final class ShowStreamInfo implements Runnable {
        final Audio265127 activity;
        final AudioItem item;

        ShowStreamInfo(Audio265127 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            // Runs before the fields are filled here, unlike the listener path, which prepares after
            // updating the views.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast when track info cannot be fetched.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio265127 activity;

        ShowTrackInfoError(Audio265127 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
