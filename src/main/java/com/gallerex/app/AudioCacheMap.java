/*
 * Keeps CacheItem records keyed by url, holding each one's file name, progress, status and keep
 * flag, and persists them as a JSON array through writeTo and readFrom. Every setter goes through
 * item(), which adds a blank item on first use, so setting anything for an unknown url registers
 * it. Lookups never return null: a missing url gives an empty item or "" name and path. Changing a
 * file name deletes the replaced file on disk and reports that to the error listener.
 */
package com.gallerex.app;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The url-keyed map of cache items. Every call may come from any thread: the items are guarded by
 * the map's own lock, and the listeners are called outside of it.
 */
public class AudioCacheMap {
    /// listener for the files the map deletes when an item gets a new file
    public interface ErrorListener {
        void onFileDeleted(String keyName, String path, boolean deleted);
    }

    /// a map with no items, standing for "no map"
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheContract.StatusListener statusListener; ///< told of item status changes
    public volatile ErrorListener errorListener; ///< told of replaced files
    /**
     * Only read or changed with this map's monitor held; item() relies on its caller already
     * holding it.
     */
    private final Map<String, CacheItem> items; ///< items by url

    public AudioCacheMap(int capacity, ErrorListener errorListener) {
        this.items = new HashMap<>(capacity);
        this.errorListener = errorListener;
    }

    /// returns the item of the url, added when missing (call with the lock held)
    private CacheItem item(String url) {
        // The lookup and the insert happen in one locked step, so two threads asking for the same
        // new url get the same item.
        CacheItem item = items.get(url);
        if (item == null) items.put(url, item = new CacheItem(url));
        return item;
    }

    /// returns true if the url has an entry (its file may not exist)
    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /// returns true if the url has an entry whose file exists
    public boolean hasItem(String url) {
        // The lock is held only while the name is read; the existence check runs after it is
        // released.
        String path = getFilePath(url);
        return path.length() > 0 && new File(path).exists();
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Callers get the live item rather than a copy, so its fields follow later setter calls; a
        // missing url gives a fresh empty item, and changes to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.fileName : "";
    }

    /// returns the directory and file name of the url's file, "" when it has none
    public String getFilePath(String url) {
        String name = getFileName(url);
        // With java.io.tmpdir at /data/cache and the name x.mp3 this gives
        // /data/cache/audio/x.mp3.
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /// the cache directory: "audio" under java.io.tmpdir, which Android points at the app's cache dir
    public String getDirectory() {
        // Only the path is built here; the directory is not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /// returns a new unique file name which keeps the extension of the url
    public String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return UUID.randomUUID() + ((dot >= 0) ? segment.substring(dot) : "");
    }

    /// sets the file name of the url; a replaced file that exists is deleted
    public void setFileName(String url, String fileName) {
        String oldPath;
        // Reading the old path and assigning the new name in one locked block keeps another setter
        // from slipping in between the two.
        synchronized (this) {
            oldPath = getFilePath(url);
            item(url).fileName = fileName;
        }
        File oldFile = new File(oldPath);
        // The old file is removed only when it had a name, the path really changed and the file
        // still exists, so setting the same name again keeps the file; deletion and the listener
        // call run after the lock is released.
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(url)) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            ErrorListener listener = errorListener;
            if (listener != null) listener.onFileDeleted(url, oldPath, deleted);
        }
    }

    public void setStatus(String url, CacheItem.CacheItemState status) {
        // Keeps the item's current progress; for a url without an entry that is 0, since getItem
        // then returns an empty item.
        setProgressStatus(url, getItem(url).progress, status);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /// sets progress and status; the status listener hears of a changed status
    public void setProgressStatus(String url, int progress, CacheItem.CacheItemState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(url);
            // Compared before overwriting, so only a real transition is reported: setting
            // DOWNLOADING twice notifies once.
            changed = item.status != status;
            item.progress = progress;
            item.status = status;
        }
        // Read once into a local so the null check and the call use the same listener even if
        // another thread changes the field.
        AudioCacheContract.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized void setKeepFlag(String url, boolean flag) {
        item(url).keep = flag;
    }

    /// puts every item of other in this map, replacing the one with the same url
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Other's entries are copied under its lock, then inserted under this map's lock, so the
        // two locks are never held together and merging two maps into each other cannot deadlock.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared rather than copied, so later changes through either
            // map show in both.
            items.putAll(copy);
        }
    }

    /// writes the items as JSON into a file of the app's files dir
    void writeTo(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Each entry becomes an object such as {"url":..., "file":..., "status":"DOWNLOADED",
            // "progress":100, "keep":true}; the JSON is built under the lock and the file written
            // after it is released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("url", item.url).put("file", item.fileName)
                            .put("status", item.status.name()).put("progress", item.progress).put("keep", item.keep));
                }
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type for every way the save can fail.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each write rather than appending.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /// reads the items of a file of the app's files dir into this map (FileNotFoundException when missing)
    void readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try {
            // Parsing happens only after the whole file is read, outside the lock.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Entries in the file update or add items and items absent from it are kept; a
                // missing key or an unknown status name stops the loop with the earlier entries
                // already applied.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = item(o.getString("url"));
                    item.fileName = o.getString("file");
                    item.status = CacheItem.CacheItemState.valueOf(o.getString("status"));
                    item.progress = o.getInt("progress");
                    item.keep = o.getBoolean("keep");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Reported as IOException, which AudioCacheLoader turns into its ERROR answer.
            throw new IOException(e);
        }
    }
}
