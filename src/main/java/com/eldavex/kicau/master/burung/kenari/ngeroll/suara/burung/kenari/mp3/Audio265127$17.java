package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Swaps dialog 3 for dialog 2, filling the fields from the fetched info or blank strings when it
 * is null.
 */
final class Audio265127$17 implements TrackInfoListener {
    final Audio265127 this$0;
    final AudioItem item;

    Audio265127$17(Audio265127 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        // Cleared before the new values are set, so nothing from an earlier track remains.
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // Set before preparing and showing the dialog, after the views already hold the new
        // values.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
