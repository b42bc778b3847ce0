package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Shows dialog 2 with only the item's title and description, other fields blank.
 */
final class Audio265127$18 implements Runnable {
    final Audio265127 this$0;
    final AudioItem item;

    Audio265127$18(Audio265127 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Runs before the fields are filled here, unlike the listener path, which prepares after
        // updating the views.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
