package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * One entry of a playlist: a file (relative to the playlist's directory, or a full address) and
 * what is shown of it.
 */
class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
