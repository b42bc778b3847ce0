package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio265127Test {
    @Test
    public void opensWithThePlaylistExpandedFromTheArrays() throws Exception {
        ActivityController<Audio265127> controller = Robolectric.buildActivity(Audio265127.class).setup();
        Audio265127 activity = controller.get();
        Host.runNextService(); // LOAD: no saved playlist yet
        Host.await(() -> Host.app() != null && shadowStarted());
        Host.runNextService(); // EXPAND and save
        ListView list = (ListView) activity.findViewById(R.id.audioList);
        Host.await(() -> list.getAdapter() != null);
        StringBuilder shown = new StringBuilder(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(" | ").append(list.getAdapter().getItem(i));
        }
        System.out.println("Launcher screen shows: " + shown);
        assertEquals(3, list.getAdapter().getCount());
    }

    private static boolean shadowStarted() {
        return org.robolectric.Shadows.shadowOf(Host.app()).peekNextStartedService() != null;
    }
}
