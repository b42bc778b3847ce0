package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * The first entry of a stream's playlist: its title and address.
 */
class FetchedTrackInfo {
    final String title;
    final String address;

    FetchedTrackInfo(String title, String address) {
        this.title = title;
        this.address = address;
    }
}
