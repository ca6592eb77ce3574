/*
 * Handles only the SET_DOWNLOADED action: it takes the map registered for the target cache file,
 * or builds a temporary one from that file, marks the item for KEY as downloaded and kept under
 * the file name of PATH, and writes the map back. The update and the write share one try, so any
 * I/O failure turns the answer into ERROR.
 */
package com.gallerex.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME), through its registered map or the file itself, saves that file and
 * answers SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without an answer.
        if (intent == null || !"com.gallerex.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.gallerex.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.gallerex.app.extra.KEY");
        final String path = intent.getStringExtra("com.gallerex.app.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            // A temporary map is never registered, so it lives only for this request and a missing
            // file just means it starts empty.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // the file is written anew below
                }
            }
            // Only the last path component is stored, since AudioCacheMap resolves names against
            // its own directory; a different name than before deletes the item's previous file if
            // it exists.
            map.setFileName(key, new File(path).getName());
            map.setKeepFlag(key, true);
            // Set last, so a status listener on a registered map hears DOWNLOADED only after the
            // file name and keep flag are in place.
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.answer(this, "com.gallerex.app.AudioCacheUpdater.broadcast." + result, intent);
    }
}
