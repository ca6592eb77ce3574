package com.gallerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service which keeps a cache map of downloaded (usually 'audio') files.
 *
 * It starts downloads of items, deletes cached items and saves/loads the cache maps through
 * helper services, and reports changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Static, so registered maps outlive a single service instance and are reachable anywhere in
     * the process through the public findMap and registerMap. A ConcurrentHashMap lets those calls
     * come from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps ; ///< cache maps registered by their file name (not just current)
    private int foregroundCount ; ///< number of foreground requests not yet finished
    private AudioCacheContract.StatusListener listener ; ///< optional listener for item status changes
    private FileDownloaderReceiver downloaderReceiver ; ///< file downloader (broadcast) receiver object (internal)
    private AudioCacheSaverReceiver saverReceiver ; ///< "save cache" broadcasts receiver object (internal)
    private AudioCacheLoaderReceiver loaderReceiver ; ///< "load cache" broadcasts receiver object (internal)
    private AudioCacheUpdaterReceiver updaterReceiver ; ///< "set downloaded" broadcasts receiver object (internal)
    private NotificationCompat.Builder notificationBuilder ; ///< foreground notification builder
    private NotificationManager notificationManager ; ///< foreground notification manager
    private String loadingName ; ///< name of cache file currently being loaded
    private String pendingSaveName ; ///< name of cache file currently being saved
    /**
     * Starts empty rather than null so equals tests against it need no null check.
     */
    private String queuedLoadName = ""; ///< name of cache file waiting to be loaded
    private Set<String> pendingUrls ; ///< currently pending (ie being downloaded) urls
    private long changeTime, ///< time cache map item was last changed
            savedTime , ///< time cache map was last saved
            saveStartTime ; ///< time the pending save was started
    String currentFileName = ""; ///< the name of currently loaded cache file (and referenced cache map)

    /// on created
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. "audio_cache" must match the channel id
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that already holds data. Only a missing or EMPTY map is replaced with a
        // fresh one of the default capacity.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCapacity(), mapErrorListener);
        // statusListener is initialized after cache, so it can only be attached here. This also
        // reattaches it to a map kept from an earlier start.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallerex.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gallerex.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gallerex.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gallerex.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gallerex.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallerex.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gallerex.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gallerex.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so equals checks against the pending save name work before any save
                // is requested.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallerex.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gallerex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gallerex.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gallerex.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallerex.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gallerex.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gallerex.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    ///  on start command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.gallerex.app.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("com.gallerex.app.AudioCache.action.SAVE_CACHE")) {
            String mapKey = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
            //
            // if filename is not good/missing, use current active filename
            //
            if ((mapKey == null || mapKey.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                mapKey = currentFileName;
            //
            // when use only if changed is true don't save unless really has pending changes
            //
            if (!intent.getBooleanExtra("com.gallerex.app.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                // When both the extra and currentFileName are empty, startSaving ignores the empty
                // name.
                saveCache(mapKey);
            }
        } else if (action.equals("com.gallerex.app.AudioCache.action.LOAD_CACHE")) {
            String mapKey = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
            //
            // if filename is not good/missing, use current active filename
            //
            if ((mapKey == null || mapKey.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                mapKey = currentFileName;
            startLoading(mapKey);
        } else if (action.equals("com.gallerex.app.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.gallerex.app.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.gallerex.app.extra.FROM_URI"),
                                        intent.getBooleanExtra("com.gallerex.app.extra.OVERWRITE", false),
                                        intent.getBooleanExtra("com.gallerex.app.extra.AUTOPLAY", false),
                                        intent.getParcelableExtra("com.gallerex.app.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.gallerex.app.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.gallerex.app.extra.FROM_URI"));
        }
        // The system does not restart this service on its own after killing it.
        return START_NOT_STICKY;
    }

    /// start foreground notification
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        // Every request uses the same id, so repeated calls replace one notification instead of
        // adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /// ends a foreground request that started nothing; the foreground state stops with the last one
    private void endForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /// on destroy
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving reads cache and currentFileName, so it must run before cache is cleared below.
        // The receivers are already unregistered, so this instance never sees the result of this
        // save.
        saveIfChanged();
        if (cache != null) {
            // The map can stay reachable in cacheMaps after this service is gone. Clearing its
            // listeners stops it from calling back into the destroyed instance.
            cache.statusListener = null;
            cache.errorListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /// on task removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /// on unbind (allows later rebinding)
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later bindings.
        return true;
    }

    /// on low memory
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /// returns the binder object, which is used to communicate with locally bound activities
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder object is handed out on every bind.
        return new ServiceBinder<>(this);
    }

    /// saves the current map if it has changes which are not yet saved
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Does nothing while currentFileName is empty, since startSaving skips empty names.
            startSaving(currentFileName, cache);
        }
    }

    /// saves the specified map into its cache file (Asynchronous)
    final void saveCache(final String mapKey) {
        startSaving(mapKey, cache);
    }

    /// starts a save operation
    private void startSaving(final String mapKey, AudioCacheMap map) {
        // A second save of the name already being saved is dropped. Saving under another name
        // replaces pendingSaveName, so the saver's result for the earlier name no longer matches
        // and is ignored.
        if (mapKey != null && mapKey.length() > 0 && map != null && !mapKey.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class); // intent to start AudioCacheSaver
            // The saver gets only the file name through the intent. Registering first makes this
            // map findable by that name through findMap.
            registerMap(mapKey, map);
            intent.putExtra("com.gallerex.app.extra.FILENAME", mapKey);
            pendingSaveName = mapKey;
            saveStartTime = System.currentTimeMillis();
            // From API 26, a service started this way must call startForeground itself shortly
            // after starting, or the system stops it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /// starts a load operation
    final void startLoading(final String mapKey) {
        // A repeated request for the name already loading is ignored until the loader reports back
        // for it and loadingName is cleared.
        if (mapKey != null && mapKey.length() > 0 && !mapKey.equals(loadingName)) {
            // While a save runs, the load waits for it: the saver's answer starts the queued name.
            if (pendingSaveName.length() > 0) {
                queuedLoadName = mapKey;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class); // intent to start AudioCacheLoader
            intent.putExtra("com.gallerex.app.extra.FILENAME", mapKey);
            loadingName = mapKey;
            startService(intent);
            // A queued request for this same name is now satisfied.
            if (mapKey.equals(queuedLoadName)) queuedLoadName = "";
        }
    }

    /// registers a map with the key, or removes the key when map is null
    public static void registerMap(String mapKey, AudioCacheMap map) {
        if (mapKey != null && mapKey.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(mapKey, map);
                else cacheMaps.remove(mapKey);
            }
        }
    }

    /// returns the registered map with specified key
    public static AudioCacheMap findMap(String mapKey) {
        return (mapKey != null && mapKey.length() > 0 && cacheMaps != null) ? cacheMaps.get(mapKey) : null;
    }

    /// listener for the results of file deletions made by the map
    private AudioCacheMap.ErrorListener mapErrorListener = new AudioCacheMap.ErrorListener() {
        @Override
        public final void onFileDeleted(final String keyName, final String path, final boolean deleted) {
            if (deleted) broadcastDeleted(keyName, path);
            else broadcastErrorMessage(keyName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Must stay below mapErrorListener. Field initializers run in text order, so moving this line
     * above it would hand the map a null error listener. statusListener is declared further down
     * and is therefore attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapErrorListener); ///< cache map object

    /// listener for the items status change
    private AudioCacheContract.StatusListener statusListener = new AudioCacheContract.StatusListener() {
        @Override
        public final void onStatusChanged(String keyName, CacheItem.CacheItemState newStatus) {
            // mark time of item change
            changeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.gallerex.app.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.gallerex.app.extra.STATUS", newStatus.name());
            broadcast.putExtra("com.gallerex.app.extra.FILE", keyName);
            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null) listener.onStatusChanged(keyName, newStatus);
        }
    };

    /// switches the current active map by using a different cache file
    final void switchToFile(final String mapKey, boolean mergeLast) {
        // first, find out if a map is already registered for this file
        AudioCacheMap map = findMap(mapKey);
        if (map == null) {
            //
            // cache map does not exist so start with an empty data and schedule loading
            //
            cache = new AudioCacheMap(defaultCapacity(), mapErrorListener);
            cache.statusListener = statusListener;
            // Registered before loading starts. When LOADED arrives, switchToFile then finds this
            // same object and does not merge it into itself.
            registerMap(mapKey, cache);
            startLoading(mapKey);
            //
            // cache map exists so merge old map into it and use that
            //
        } else {
            map.errorListener = mapErrorListener;
            map.statusListener = statusListener;
            // Entries of the previous current map are merged into the found map only when asked,
            // and never when both are the same object.
            if (mergeLast && cache != null && map != cache) map.merge(cache);
            cache = map;
        }
        // Set last. LOADED broadcasts are applied only while their file name still equals this
        // value.
        currentFileName = mapKey;
    }

    /// returns true if some changes have been made to map
    private boolean hasPendingChanges() {
        // Both values are wall-clock millisecond stamps, and a change counts as unsaved only when
        // it is strictly later than the last save. Example: changeTime 5000 and savedTime 5000
        // give false; changeTime 5001 gives true.
        return changeTime > savedTime;
    }

    /// adds a pending download
    private void addPendingUrl(String url) {
        // Created lazily and set back to null once empty, so null also means no pending downloads.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /// returns if an url is pending.
    final boolean isPending(final String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /// enqueue download
    public final boolean download(final String url) {
        return enqueueDownload(url, false, false, null);
    }

    /// returns the foreground notification builder (created once)
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Each use changes text and progress on this one builder, so values
        // from a previous download stay until overwritten.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /// start a file download operation (It will check first if in cache)
    public final boolean enqueueDownload(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        // A url already pending gets no second download and no extra foreground request.
        if (isPending(url)) return true; // already downloading
        // Each call past the pending check counts as one foreground request. PROGRESS broadcasts
        // fill in the text later.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cache != null && url != null && url.length() > 0) {
            String path;
            // Without overwrite, an entry whose file still exists is reported as already cached.
            // An entry whose file has gone falls through and is downloaded again.
            if (!overwrite && cache.containsItem(url)) {
                path = cache.getFilePath(url);
                if ((new File(path)).exists()) {
                    cache.setStatus(url, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    // Answered at once, so this foreground request ends here.
                    endForegroundNotification();
                    return true;
                }
            }
            // When offline, this returns false and leaves the item's status as it was.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheItemState.QUEUED);
                //
                // make sure dir exists
                //
                (new File(cache.getDirectory())).mkdirs();
                //
                // always assign a new local file name for the url
                //
                path = cache.generateFileName(url);
                cache.setFileName(url, path);
                //
                // start the download service
                //
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.gallerex.app.extra.FROM_URI", url);
                downloadIntent.putExtra("com.gallerex.app.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.gallerex.app.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.gallerex.app.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the result belongs to the cache file
                // that is still current, or must be handed to AudioCacheUpdater.
                downloadIntent.putExtra("com.gallerex.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                //
                // time of the request
                //
                downloadIntent.putExtra("com.gallerex.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) downloadIntent.putExtra("com.gallerex.app.extra.AUTOPLAY_INTENT", intent);
                // The target is always a freshly generated name, so the downloader is never asked
                // to overwrite, even when the caller asked for it.
                downloadIntent.putExtra("com.gallerex.app.extra.OVERWRITE", false);
                //
                // html responses (eg error pages) are not accepted
                //
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.gallerex.app.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                startService(downloadIntent);
                //
                // mark start of a download
                //
                addPendingUrl(url);
                return true;
            }
        }
        // Nothing was started, so this foreground request ends here.
        endForegroundNotification();
        return false;
    }

    /// deletes the cache (Asynchronous)
    public final boolean deleteCache(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            // Returns false when offline or when the url has no entry. With an entry but an empty
            // path, it still returns true without changing anything.
            if (NetworkUtils.isAvailable() && cache.containsItem(url)) {
                //
                // deletion is done on a separate thread, not on the main thread
                //
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    //
                    // if file does not exist, just return true without deleting it
                    //
                    if ((new File(path)).exists()) {
                        (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                if (deleted) {
                                    //
                                    // Delete url from cache (which is gone when the service was destroyed meanwhile)
                                    //
                                    if (cache != null) {
                                        cache.setKeepFlag(url, false);
                                        cache.setStatus(url, CacheItem.CacheItemState.READY);
                                    }
                                    broadcastDeleted(url, path);
                                } else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        })).execute(path);
                    } else {
                        //
                        // even though the file is missing, the url is deleted from cache
                        //
                        cache.setKeepFlag(url, false);
                        cache.setStatus(url, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /// returns the cache directory currently in use
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /// returns all data of specified item
    public final CacheItem getCacheItem(String url) {
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    /// returns true if the map has an item with such url
    public final boolean hasItem(final String url) {
        return (cache != null) ? cache.hasItem(url) : false;
    }

    /// returns true if item with such url is registered in the cache (ie maybe not exist)
    public final boolean containsItem(final String url) {
        return (cache != null) ? cache.containsItem(url) : false;
    }

    /// sets the keep flag of a cached item
    public final void setKeepFlag(final String url, final boolean flag) {
        if (cache != null) cache.setKeepFlag(url, flag);
    }

    /// sets the progress of a cached item
    public final void setItemProgress(final String url, final int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    /// changes the status of a cached item
    public final void setItemStatus(final String url, CacheItem.CacheItemState status) {
        if (cache != null) cache.setStatus(url, status);
    }

    /// sets the progress and status of a cached item
    public final void setItemProgressStatus(final String url, int progress, CacheItem.CacheItemState status) {
        if (cache != null) cache.setProgressStatus(url, progress, status);
    }

    /// returns the local file path for the specified url (if exists or not)
    public final String getFilePath(final String url) {
        return (cache != null) ? cache.getFilePath(url) : "";
    }

    /// returns the local file name for the specified url (if exists or not)
    public final String getFileName(final String url) {
        return (cache != null) ? cache.getFileName(url) : "";
    }

    /// send a download downloaded broadcast
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FROM_URI", url);
        intent.putExtra("com.gallerex.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send an already in cache broadcast
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FROM_URI", url);
        intent.putExtra("com.gallerex.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send a cache file load completed broadcast
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send a cached file save/load cancelled broadcast
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send a cache deleted broadcast
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FROM_URI", url);
        intent.putExtra("com.gallerex.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send an error broadcast
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /// send an error broadcast with a message for the given item
    final void broadcastErrorMessage(final String url, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.gallerex.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallerex.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.gallerex.app.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// observes broadcasts of audio file cache load operation
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gallerex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the loaded file is folded into the current map and then
                    // removed, instead of becoming the current file.
                    if (intent.getBooleanExtra("com.gallerex.app.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.errorListener = mapErrorListener;
                                    loadedMap.statusListener = statusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then takes over as the current map.
                                    if (loadedMap != cache && cache != null) loadedMap.merge(cache);
                                    cache = loadedMap;
                                    // Registered under the current name, so a later save of the
                                    // current file finds the merged map.
                                    registerMap(currentFileName, cache);
                                }
                                //
                                // schedule delete of the file (if exists) on a separate thread
                                //
                                final File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                        }
                                    })).execute(path);
                                }
                                // Recorded in preferences as notfound_ followed by the file name,
                                // so the merged file is remembered as gone.
                                markNotFound(AudioCacheService.this, filename);
                                // Only the old name is dropped. The same map object stays
                                // registered under currentFileName.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                                // Marks the map as changed so the merged entries get saved under
                                // the current file.
                                changeTime = System.currentTimeMillis(); // file has just been moved into memory, so it's changed
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load result for a file that is no longer current only ends its load, so
                        // the name can be loaded again.
                        if (filename.equals(currentFileName)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedLoadName)) queuedLoadName = "";
                            changeTime = System.currentTimeMillis(); // file has just been moved into memory, so it's changed
                            broadcastLoaded(filename);
                            loadingName = "";
                        } else if (filename.equals(loadingName)) loadingName = "";
                    }
                }
            } else if ("com.gallerex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.gallerex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                // During a merge, a missing file is only recorded, with no error broadcast.
                if (intent.getBooleanExtra("com.gallerex.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            } else if ("com.gallerex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                // Errors while loading a file for merging are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.gallerex.app.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /// observes broadcasts of audio file cache save operation
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gallerex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                // Only the result of the latest save started is accepted. Results for a name
                // replaced by a newer save are ignored.
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamped with the time the save started, so a change made while it ran
                    // still counts as unsaved.
                    savedTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gallerex.app.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gallerex.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    pendingSaveName = "";
                    // A queued load waits until the running save has finished, whether it
                    // succeeded, was cancelled or failed.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) { // time to start a queued map load operation
                        startLoading(queuedLoadName);
                        // Cleared even when startLoading skipped the name because it was already
                        // loading.
                        queuedLoadName = "";
                    }
                }
            } else if ("com.gallerex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) { // time to start a queued map load operation
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.gallerex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.gallerex.app.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) { // time to start a queued map load operation
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /// the default capacity of a cache map
    static int defaultCapacity() {
        // Initial capacity of every map created by this service.
        return 1024;
    }

    /// saves a file as not found on preferences
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply writes to disk asynchronously, but the value is visible through this
                    // SharedPreferences object at once.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /// observes file downloader broadcasts and updates the cache items accordingly;
    /// downloads made for another cache file are passed on to AudioCacheUpdater
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.gallerex.app.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the cache file that is still current.
            // Otherwise the result is also passed to AudioCacheUpdater below.
            final boolean activeFile = filename != null && filename.equals(currentFileName);
            if ("com.gallerex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //
                // new status: tell item is being downloaded (url and path are passed)
                //
                final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // For another cache file, the current map is updated only if it happens to
                    // hold the same url.
                    if (activeFile || cache.hasItem(url)) {
                        final String path = intent.getStringExtra("com.gallerex.app.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheItemState.DOWNLOADING);
                        //
                        // mark start of a download
                        //
                        addPendingUrl(url);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.gallerex.app.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gallerex.app.extra.FROM_URI", url);
                        broadcast.putExtra("com.gallerex.app.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.gallerex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (activeFile || cache.hasItem(url)) {
                        final String path = intent.getStringExtra("com.gallerex.app.extra.TO_PATH");
                        cache.setKeepFlag(url, true);
                        cache.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
                        // Computed before the url leaves pendingUrls below, because isPending
                        // returns false once it is removed and this download would then never
                        // reduce foregroundCount.
                        boolean decrement = activeFile || isPending(url);
                        if (intent.getBooleanExtra("com.gallerex.app.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.gallerex.app.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled pending intent means the autoplay target is
                                    // gone. The download itself still counts as finished.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        //
                        // mark end of a download
                        //
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        if (decrement) {
                            //
                            // stop foreground status once no requests are left
                            //
                            foregroundCount--;
                            // Clamped at zero so extra end events cannot leave the count negative.
                            // When no request is left, the map is saved if changed and the
                            // notification is removed.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    //
                    // a download made for another cache file is added to that cache by AudioCacheUpdater
                    //
                    if (!activeFile) {
                        final String path = intent.getStringExtra("com.gallerex.app.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.gallerex.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // passed on. The puts below add the cache file name, the key and the
                            // path.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.gallerex.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.gallerex.app.extra.KEY", url);
                            updateIntent.putExtra("com.gallerex.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.gallerex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (activeFile || cache.hasItem(url)) {
                        // Byte counts are cast to int for the notification, so they are expected
                        // to stay below 2,147,483,647 (about 2 GiB).
                        long progressBytes = intent.getLongExtra("com.gallerex.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gallerex.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.gallerex.app.extra.TO_PATH"), filePart = "";
                        if (path != null) {
                            // Example: "/sdcard/cache/a1.mp3" gives "a1.mp3". A path with no
                            // separator is shown whole.
                            int separatorIndex = path.lastIndexOf('/');
                            if (separatorIndex < 0) separatorIndex = path.lastIndexOf('\\');
                            if (separatorIndex >= 0) filePart = path.substring(separatorIndex + 1);
                            else filePart = path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.gallerex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (activeFile || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.CacheItemState.CANCELLED);
                        if (activeFile || isPending(url)) {
                            //
                            // mark end of a download
                            //
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            //
                            // stop foreground status once no requests are left
                            //
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.gallerex.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (activeFile || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.CacheItemState.ERROR);
                        String errMsg = intent.getStringExtra("com.gallerex.app.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(url, errMsg);
                        } else broadcastError();
                        if (activeFile || isPending(url)) {
                            //
                            // mark end of a download
                            //
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            //
                            // stop foreground status once no requests are left
                            //
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /// observes broadcasts of AudioCacheUpdater, which adds downloaded files to another cache file
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gallerex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.gallerex.app.extra.KEY"),
                        path = intent.getStringExtra("com.gallerex.app.extra.PATH");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.gallerex.app.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.gallerex.app.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a url this service marked as pending ends a foreground request. Other
                    // keys just get the downloaded broadcast.
                    if (isPending(key)) {
                        //
                        // mark end of a download
                        //
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        //
                        // stop foreground status properly once count is 0
                        //
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //
                        // just fire a downloaded broadcast, but don't interfere with notifications
                        //
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.gallerex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.gallerex.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        //
                        // mark end of a download
                        //
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        //
                        // stop foreground status once no requests are left
                        //
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gallerex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.gallerex.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        //
                        // mark end of a download
                        //
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        //
                        // stop foreground status once no requests are left
                        //
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate before any receiver is registered or any broadcast is sent.
     */
    LocalBroadcastManager localBroadcastManager; ///< local broadcast manager used for all broadcasts
}
