package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) when track info cannot be fetched.
 */
final class Audio265127$19 implements Runnable {
    final Audio265127 this$0;

    Audio265127$19(Audio265127 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
