/*
 * Persists one registered cache map per request on the IntentService worker thread while running
 * as a foreground service, and always ends with a local broadcast whose action suffix reports the
 * outcome and which echoes the request's extras. Its notification builder is also used by
 * AudioCacheUpdater.
 */
package com.gallerex.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into that file of the app's files dir and
 * answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any request, so the notification stays up
        // while queued saves are processed; AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR so a file name with no registered map is answered ERROR without writing
        // anything.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileDownloader.answer(this, "com.gallerex.app.AudioCacheSaver.broadcast." + result, intent);
    }

    /// the notification of the cache helpers while they run in the foreground
    static Notification foregroundNotification(Context context) {
        // The builder names the "audio_cache" channel; on Android 8 and later a channel with that
        // id has to be registered for the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
