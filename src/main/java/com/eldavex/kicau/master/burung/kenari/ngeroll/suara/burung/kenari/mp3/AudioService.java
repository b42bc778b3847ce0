package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's service. Playback itself is outside this program; the service keeps the playlist
 * to play as the playlist manager reports it.
 */
public class AudioService extends Service {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The kept playlist is dropped when it is the base that was expanded anew.
     */
    static void onPlaylistExpanded(Playlist base) {
        Playlist kept = playlist;
        if (kept != null && base != null && kept.id.equals(base.id)) {
            playlist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
