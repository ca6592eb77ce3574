/*
 * A mutable record with public fields that AudioCacheMap creates, changes under its lock and
 * writes to JSON.
 */
package com.gallerex.app;

/**
 * One entry of an AudioCacheMap: the url, the local file name it is cached under, its status,
 * its download progress and whether the file is kept.
 */
public class CacheItem {
    /**
     * Stored in the cache file by name(), so renaming a constant makes older files fail to load.
     */
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url; ///< url the item was downloaded from
    public String fileName = ""; ///< local file name inside the cache directory, "" while none is assigned
    public CacheItemState status = CacheItemState.READY; ///< current status
    public int progress; ///< download progress
    public boolean keep; ///< true when the downloaded file is kept

    public CacheItem(String url) {
        this.url = url;
    }

    /// returns an item with no url, for callers that have no map to ask
    public static CacheItem empty() {
        // A new instance on each call, so writing to it changes no map.
        return new CacheItem("");
    }
}
