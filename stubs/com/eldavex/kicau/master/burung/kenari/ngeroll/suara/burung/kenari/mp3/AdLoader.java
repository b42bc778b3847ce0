/*
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and hides the slot it is
 * handed.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdUnitIds.AdType type) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
