/*
 * Drives the PlaylistManager service through its start intents under Robolectric, then checks
 * three results: the local broadcasts it answers with, the current playlist it leaves behind and
 * the status read back from the app context. Each test starts the service with
 * ServiceHarness.start and waits with await for the broadcast whose extras carry the result. await
 * removes each broadcast it returns, so two awaits on one action see two separate broadcasts. The
 * current playlist is static and shared by every test, so setUp clears it; tearDown destroys every
 * service started.
 */
package com.gallerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** Jobs 11-15: the playlist manager started by intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as MANAGER + "action." + name and broadcasts as MANAGER + "broadcast." +
     * name, while extras use the separate EXTRA prefix, so both prefixes are needed.
     */
    private static final String MANAGER = "com.example.app.Audioplayer_1606971228_30ab445fd6.PlaylistManager.";
    private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
    private ServiceHarness harness;

    @Before
    public void setUp() {
        // Only these five broadcast actions are recorded, so find returns null for any other
        // action even if the service sends it.
        harness = new ServiceHarness(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
                MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        // Without this reset, a playlist left by an earlier test could satisfy SAVE or EXPAND
        // here.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        harness.tearDown();
    }

    private Intent action(String name, String filename) {
        // setClass makes the intent explicit, which ServiceHarness.start needs to read the service
        // class; the filename may be null, as for CANCEL, or empty.
        return new Intent(MANAGER + "action." + name).setClass(harness.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /// makes a current playlist of one track and saves it through the manager
    private Playlist saveCurrent(String id, String filename) {
        Playlist playlist = new Playlist.Expander(id, "Mix")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
        PlaylistManager.setCurrentPlaylist(playlist);
        harness.start(action("SAVE", filename));
        // Waiting for the saved broadcast before returning means the file exists by the time a
        // caller loads it.
        assertEquals(filename, harness.await(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        return playlist;
    }

    private PlaylistStatus readStatus() {
        return PlaylistManager.readStatus(harness.app);
    }

    @Test
    public void savedPlaylistLoadsAndBecomesCurrent() {
        saveCurrent("p1", "p1.json");
        // Clearing the playlist proves that the playlist checked after the load came from the
        // file, not from memory.
        PlaylistManager.setCurrentPlaylist(null);

        // Uses the factory intent rather than action, so the test also checks that the manager
        // accepts what createLoadIntent builds.
        harness.start(PlaylistManager.createLoadIntent(harness.app, "p1.json"));
        assertEquals("p1", harness.await(MANAGER + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals("first", loaded.tracks.get(0).description);
        // The load hands the very same instance to AudioService, not a copy.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, readStatus());
    }

    @Test
    public void loadAnswersNotFoundStaleOrError() throws Exception {
        harness.start(PlaylistManager.createLoadIntent(harness.app, "none.json"));
        assertEquals("NOT_FOUND", harness.await(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        saveCurrent("p2", "p2.json");
        // The sleep makes the file older than the 1 ms limit: if it was saved at t and loaded at
        // t+5, the age is 5 > 1, so the answer is STALE.
        Thread.sleep(5);
        harness.start(action("LOAD", "p2.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", harness.await(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename answers on the ERROR broadcast with ERROR_LOADING, not on
        // PLAYLIST_NOT_LOADED.
        harness.start(action("LOAD", ""));
        assertEquals("ERROR_LOADING", harness.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // None of the three loads above may have produced a loaded broadcast.
        assertNull(harness.find(MANAGER + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() {
        Playlist current = new Playlist.Expander("p3", "Radio").build();
        current.properties.put("genre", "jazz");
        PlaylistManager.setCurrentPlaylist(current);

        // The four resource ids name parallel string arrays of files, titles, descriptions and
        // types; SAVE_AFTER_EXPANDING also writes the result to p3.json.
        harness.start(action("EXPAND", "p3.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals("p3", harness.await(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The starting playlist has no tracks, so both tracks come from the arrays, while the
        // property set before expanding survives.
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("jazz", expanded.properties.get("genre"));
        assertSame(expanded, AudioService.getPlaylist());

        // The status is read only after the saved broadcast arrives, so it reads SAVED rather than
        // a state from the middle of the save.
        harness.await(MANAGER + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertTrue(harness.app.getFileStreamPath("p3.json").exists());
    }

    @Test
    public void saveWithoutCurrentPlaylistIsAnError() {
        harness.start(action("SAVE", "p4.json"));
        assertEquals("ERROR_SAVING", harness.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed save must leave no file behind.
        assertFalse(harness.app.getFileStreamPath("p4.json").exists());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // the load blocks on a named pipe until the test writes it
        File pipe = harness.app.getFileStreamPath("p5.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exit with 0. Opening a FIFO for reading blocks until a writer opens it,
        // which holds the load in the LOADING state.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<?> manager = harness.start(action("LOAD", "p5.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // Polls the status through the static reader until the background load has begun.
        harness.awaitTrue("loading", () -> readStatus() == PlaylistStatus.LOADING);
        assertTrue(PlaylistManager.isLoadingOrExpanding(harness.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(harness.app));
        assertFalse(PlaylistManager.isExpanding(harness.app));

        // CANCEL is sent to the running instance with start id 2; harness.start would build a
        // second service instead.
        manager.get().onStartCommand(action("CANCEL", null), 0, 2);
        // Writing a valid playlist unblocks the reader, so the only explanation for the error is
        // the cancel.
        Files.write(pipe.toPath(), "{\"id\":\"p5\",\"timestamp\":1}".getBytes());
        assertEquals("CANCELLED_LOADING", harness.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(harness.find(MANAGER + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void expandAfterACancelAnswersOnlyCancelled() {
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("p7", "Radio").build());
        // CANCEL arrives before any work, and the next two commands reach the same instance.
        ServiceController<?> manager = harness.start(action("CANCEL", null));
        manager.get().onStartCommand(action("EXPAND", ""), 0, 2);
        manager.get().onStartCommand(action("LOAD", ""), 0, 3);
        // find returns the earliest recorded broadcast, so the first ERROR is the expand's. It
        // answers only CANCELLED_EXPANDING, while the later empty-name LOAD still fails on its own
        // with ERROR_LOADING.
        assertEquals("CANCELLED_EXPANDING", harness.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", harness.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadWithoutAService() {
        // Before any save the status is UNKNOWN; it is read from the context alone, with no
        // service involved.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus());
        saveCurrent("p6", "p6.json");
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertFalse(PlaylistManager.isSavingOrExpanding(harness.app));
    }
}
