package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file and registers its map under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.putCacheMap(filename, readMap(this, filename));
        } catch (FileNotFoundException e) {
            FileDownloader.broadcast(this, BROADCAST_PREFIX + "FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST_PREFIX + "ERROR", intent);
            return;
        }
        FileDownloader.broadcast(this, BROADCAST_PREFIX + "LOADED", intent);
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
