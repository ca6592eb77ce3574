/*
 * Handles each load request on the IntentService worker thread: it fills the map AudioCacheService
 * has registered for the file name, or a new one, from disk, and always ends with a local
 * broadcast whose action suffix names the outcome and which echoes every extra of the request.
 */
package com.gallerex.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files dir into the map registered under FILENAME (registering
 * a new map when there is none) and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "LOADED";
        try {
            // A new map is registered only after readFrom succeeds, so a missing or unreadable
            // file leaves no empty map registered; an existing map instead takes the file's
            // entries over its own and keeps the rest.
            if (map == null) {
                AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                loaded.readFrom(this, filename);
                AudioCacheService.registerMap(filename, loaded);
            } else map.readFrom(this, filename);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.answer(this, "com.gallerex.app.AudioCacheLoader.broadcast." + result, intent);
    }
}
