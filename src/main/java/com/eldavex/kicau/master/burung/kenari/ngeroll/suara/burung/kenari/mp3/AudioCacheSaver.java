package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startInForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            FileDownloader.broadcast(this, BROADCAST_PREFIX + "ERROR", intent);
            return;
        }
        try {
            writeMap(this, filename, map);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST_PREFIX + "ERROR", intent);
            return;
        }
        FileDownloader.broadcast(this, BROADCAST_PREFIX + "SAVED", intent);
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /**
     * A service started with startForegroundService goes to the foreground on the audio_cache
     * channel.
     */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
