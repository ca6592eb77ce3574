/*
 * Declares url-keyed calls over cache items whose signatures mirror AudioCacheMap's item lookup,
 * file name and path, keep flag, progress and status setters, plus download, enqueue and delete
 * requests; StatusListener receives the url and the new state of an item.
 */
package com.gallerex.app;

import android.app.PendingIntent;

/**
 * The calls that bound clients make on the audio cache (implemented by AudioCacheService).
 */
public interface AudioCacheContract {
    /// listener for the status changes of cache items
    interface StatusListener {
        /**
         * AudioCacheMap passes its url key as keyName, and only when the status actually differs
         * from the previous one.
         */
        void onStatusChanged(String keyName, CacheItem.CacheItemState newStatus);
    }

    boolean download(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean deleteCache(String url);

    String getCacheDirectory();

    CacheItem getCacheItem(String url);

    boolean hasItem(String url);

    /**
     * In AudioCacheMap the matching call checks only for an entry, while hasItem also requires the
     * file to exist on disk.
     */
    boolean containsItem(String url);

    void setKeepFlag(String url, boolean flag);

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheItemState status);

    void setItemProgressStatus(String url, int progress, CacheItem.CacheItemState status);

    String getFilePath(String url);

    String getFileName(String url);
}
