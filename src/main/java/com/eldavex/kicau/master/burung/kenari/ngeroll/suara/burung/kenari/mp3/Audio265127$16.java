package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Sends fetched track info back to the activity for the item it was created with.
 */
final class Audio265127$16 implements TrackInfoFetcher.PlaylistCallback {
    final Audio265127 this$0;
    final AudioItem item;

    Audio265127$16(Audio265127 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FetchedTrackInfo info) {
        this.this$0.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onPlaylistError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML; any other error code is dropped.
        if ((code == -3) || (code == -1))
            this.this$0.lastBadHtml = html;
    }
}
