package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Receives an audio file's tags, or null when it has none or can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
