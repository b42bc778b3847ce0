/*
 * Stand-in for the ad network's ad unit ids, which are not rebuilt here: only the ad types the app
 * asks for.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

final class AdUnitIds {
    private AdUnitIds() {
    }

    enum AdType {
        CONTENT
    }
}
