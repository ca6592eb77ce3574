/*
 * Runs the playlist lifecycle as an IntentService: LOAD reads a saved playlist and rejects it when
 * too old, EXPAND builds a new playlist from resource string arrays around the current one and may
 * save it, SAVE writes the current playlist, and CANCEL marks in-flight work. The current playlist
 * lives in a static field shared across service instances. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can read progress
 * without binding, and results go out as local broadcasts carrying the status, filename or
 * playlist id.
 */
package com.gallerex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * the results through local broadcasts. A cancel request is handled on the main thread as it
 * arrives, not queued behind the running request.
 */
public class PlaylistManager extends IntentService {
    /**
     * Shared by all instances. It is replaced only in broadcastLoaded and broadcastExpanded, just
     * before their broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The helpers in use, kept so onStartCommand and onDestroy on the main thread can mark them
     * cancelled; each request replaces them and nothing clears them.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    /**
     * Never reset once set, so every later LOAD or EXPAND handled by the same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Obtained once in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Package-visible, so callers outside the service can set the playlist that EXPAND and SAVE
     * act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are cancelled while loading then try to set loader status to cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            // Only a pending or running loader is marked, so a finished state is kept. A save in
            // progress is left alone.
            if (this.loader.state == Playlist.Storage.State.PENDING || this.loader.state == Playlist.Storage.State.RUNNING) {
                this.loader.state = Playlist.Storage.State.CANCELLED;
            }
        }

        // If we are cancelled while expanding then try to cancel expander.
        if (this.expander != null) {
            // Unlike the loader branch this runs whatever the status, since expanding and saving
            // use different objects.
            if (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING) {
                this.expander.cancel();
            }
        }

        // super.onDestroy stops the worker looper only after the flags are set, so a running load
        // or expand can notice them at its next check.
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request before it is queued. This is what lets a
     * cancel reach a request that is already running in onHandleIntent. The cancel intent itself
     * is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Set before touching the helpers so a LOAD or EXPAND that has not yet created its
                // helper still sees the cancel.
                this.cancelled = true;

                // If we are cancelled while loading then try to set loader status to cancelled.
                if (this.loader != null) {
                    // Unlike onDestroy this overwrites any loader state, FINISHED included;
                    // Storage.save never checks the state, so a save already writing still
                    // completes.
                    this.loader.state = Playlist.Storage.State.CANCELLED;
                }

                // If we are cancelled while expanding then try to cancel expander.
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stop the service now.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written to preferences before any file access, so readStatus reports LOADING
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING and no read.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked even when a playlist was returned, so a late cancel reports
                    // CANCELLED_LOADING instead of loaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error carries the filename but no playlist id.
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        // broadcastLoaded makes this the current playlist, so a later EXPAND or
                        // SAVE in the queue works on it.
                        broadcastLoaded(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached when loadPlaylist returned null. The status it left (STALE, NOT_FOUND,
                // ERROR_LOADING or LOADING) goes out with the broadcast.
                broadcastNotLoaded(filename);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Written before the current playlist is even checked, so a request with no
                // current playlist still passes through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once, so the whole expand works on the playlist that was current when the
                // request started, even if the static changes meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;

                    // All four ids must be supplied. A missing extra leaves 0, which is never a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off but a null one does not. savePlaylist
                    // then rejects the null name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the service-wide flag is checked here; a cancel after this point
                    // reaches the request through the expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before the arrays are read so a cancel from
                                // the main thread can reach it.
                                this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);

                                if (this.expander != null) {
                                    // A failed lookup escapes onHandleIntent, so no broadcast is
                                    // sent and the stored status stays EXPANDING.
                                    final String[] fileValues = resources.getStringArray(filesResId);
                                    final String[] titleValues = resources.getStringArray(titlesResId);
                                    final String[] descriptionValues = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeValues = resources.getStringArray(trackTypesResId);

                                    // Set some extra values from current playlist we need.
                                    this.expander.properties = currentPlaylist.properties;
                                    // Together with properties, these maps are taken by reference,
                                    // so the expanded playlist shares them with the current one
                                    // and an edit to either shows in both.
                                    this.expander.settings = currentPlaylist.settings;
                                    this.expander.attributes = currentPlaylist.attributes;
                                    this.expander.extras = currentPlaylist.extras;

                                    // addTracks returns the same expander, and build gives null
                                    // when a cancel has arrived.
                                    playlist = expander
                                            .addTracks(fileValues, titleValues, descriptionValues, trackTypeValues)
                                                .build();
                                }
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over a playlist that was
                    // built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, as LOAD hands it the loaded
                        // one. broadcastExpanded then makes the expanded one current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);

                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, which carries
                            // the filename but not the id.
                            savePlaylist(playlist, filename);
                        }

                        return;
                    } else {
                        // Reached when no playlist was built for a reason other than a cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so that with no current playlist or no
                // filename the status still reads SAVING until ERROR_SAVING replaces it; it also
                // keeps onDestroy from touching the loader.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when the request runs, which may be a playlist loaded
                // or expanded by an earlier queued request.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the load failed or was
     * cancelled. The status says which, except that a failed or cancelled load leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load so onStartCommand or onDestroy can cancel this read.
        this.loader = new Playlist.Storage();

        if (this.loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && this.loader.state != Playlist.Storage.State.FAILED) {
                    final long playlistAgeMillis = now - this.loader.timestamp;

                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    // For example, a playlist saved 25 hours ago has age 90000000 ms, which
                    // exceeds the default 86400000, so it is STALE.
                    if (maxPlaylistAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAgeMillis)) {
                        // Playlist is older than maximum playlist age so treat as not loaded.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Built only once the age check passes, so a stale file produces no
                        // Playlist object.
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here on the worker thread, before the
                        // LOADED broadcast and before it becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVED and broadcasts on success; a null playlist, a null or empty name or an I/O
     * failure ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // With the status already SAVING, onDestroy leaves this loader's state untouched.
            this.loader = new Playlist.Storage(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader
                        .save(this, filename);

                // Stored before the broadcast so receivers that call readStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Kept in memory for the broadcasts and in preferences so readStatus can report it without a
     * service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so a readStatus after setStatus returns sees the new value.
        // The preferences name must match the one in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor
                        .putString(key, value.name())
                        .commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Works from any context with no service running, returning the last status stored, which
        // may come from an earlier run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read only the stored status, so they describe the last step recorded, not
     * whether a service is alive.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a saved playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes this intent start this service; filename and max age are its
        // only extras.
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A long literal is needed because getLongExtra finds nothing for an Integer value and
        // would fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
     * this one.
     */
    private void broadcastLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManager.setCurrentPlaylist(playlist);

            // Carries only the id, since an expand request has no filename of its own to report.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers get the status as its name and can turn it back with PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must allow either to be absent.
     * The status is whatever the caller set just before.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent as the enum name, the same text persistStatus stores.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Covers the action and broadcast names but not the extras, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.";
    }

    // Actions
    private static final String ACTION_LOAD =               "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =             "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =               "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =             "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED =    "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =  "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =    "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =     "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =              "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.broadcast.ERROR";

    // Preferences
    private static final String PREF_STATUS =               "STATUS";

    // Extras
    private static final String EXTRA_STATUS =              "com.example.app.PlaylistManager.extra.STATUS";
    /**
     * The four resource-id extras must name string-array resources, all of which EXPAND reads.
     */
    private static final String EXTRA_FILES_RES_ID =        "com.example.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =       "com.example.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =            "com.example.app.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so it must be put as a long; 0 or a negative value turns off the
     * staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =   "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =         "com.example.app.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =    "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
