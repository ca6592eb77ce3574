/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on a free port. The server
 * serves three paths: a song that stalls halfway until a latch is released, an HTML page under an
 * .mp3 name, and a 404. ServiceHarness is given the broadcast actions in setUp, and the tests wait
 * on those broadcasts by name with await. It also runs helper services such as the saver when a
 * test asks it to. Each test drives the service through its binder or through onStartCommand. The
 * static map registry, reached through registerMap and findMap, lets a test pick the service's
 * current map without a file on disk.
 */
package com.gallerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 1-10: the audio cache service driven by intents and by a bound client. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix: action(name) adds "action." to it, and the broadcast names add "broadcast."
     * to it.
     */
    private static final String CACHE = "com.gallerex.app.AudioCache.";
    private static final String EXTRA = "com.gallerex.app.extra.";
    /**
     * setUp fills the 20000 bytes with i cast to byte. A truncated or misordered download then
     * fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Holds back the second half of the song. Once counted down it stays open, so later downloads
     * in the same test run straight through.
     */
    private final CountDownLatch releaseSong = new CountDownLatch(1);
    private HttpServer server;
    private String baseUrl;
    private ServiceHarness harness;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // the second half waits until the test has seen the progress
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length is the full 20000 bytes although only half is sent first. Progress
            // over the known length can therefore be above zero while the rest is held back.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                // The wait has a timeout and its result is ignored. If a test never releases the
                // latch, the rest is still sent after 10 seconds and the exchange ends.
                releaseSong.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html></html>".getBytes();
            // The .mp3 path returns an HTML content type. The ERROR expected for it must therefore
            // come from the response, not from the extension in the URL.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The port is read back after start because port 0 was requested.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        harness = new ServiceHarness(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE",
                "com.gallerex.app.AudioCacheUpdater.broadcast.SAVED", "com.gallerex.app.AudioCacheLoader.broadcast.LOADED");
        // create runs onCreate only; the tests call onStartCommand or the bound methods
        // themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        harness.add(controller);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // Releases the latch before stopping, so a handler thread blocked in await returns at once
        // instead of after 10 seconds.
        releaseSong.countDown();
        harness.tearDown();
        server.stop(0);
    }

    private Intent action(String name) {
        // The explicit component makes the intent reach AudioCacheService whatever its action
        // string.
        return new Intent(CACHE + "action." + name).setClass(harness.app, AudioCacheService.class);
    }

    /// makes a cache file of the app holding one downloaded url
    private void writeCacheFile(String filename, String url) throws IOException {
        // The file is written through a map so its format is the one readFrom expects. The named
        // file x.mp3 is never created on disk.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setFileName(url, "x.mp3");
        map.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
        map.writeTo(harness.app, filename);
    }

    /// downloads the song through the bound service, returning the DOWNLOADED broadcast
    private Intent downloadSong() {
        // The latch is released first, so the download completes without the test stepping in.
        releaseSong.countDown();
        assertTrue(service.download(baseUrl + "/song.mp3"));
        return harness.await(CACHE + "broadcast.DOWNLOADED");
    }

    /// reads a cache file of the app
    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.readFrom(harness.app, filename);
        return map;
    }

    @Test
    public void downloadIntentFetchesTheFileAndSavesTheChangedMap() throws Exception {
        // Registering the map before switching lets the switch use it without reading a file. A
        // missing file ends in ERROR, as the switch test shows.
        AudioCacheService.registerMap("job1.cache", new AudioCacheMap(4, null));
        service.switchToFile("job1.cache", false);
        String url = baseUrl + "/song.mp3";
        // FLAG_IMMUTABLE is required for a PendingIntent on current Android versions.
        PendingIntent play = PendingIntent.getBroadcast(harness.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);

        assertEquals(url, harness.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is polled while the latch is still closed, so only half the song has been sent.
        // Progress above zero shows the notification is updated during the download, not only at
        // its end.
        harness.awaitTrue("progress notification", () -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The rest of the song is released only after progress was seen.
        releaseSong.countDown();

        Intent downloaded = harness.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertTrue(path.endsWith(".mp3"));
        // The saved file must match the song byte for byte.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.status);
        assertTrue(item.keep);
        // With AUTOPLAY set, the "play" PendingIntent is sent when the download ends.
        assertTrue(shadowOf(harness.app).getBroadcastIntents().stream().anyMatch(sent -> "play".equals(sent.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The SAVED filename is the current map's file, so the finished download triggered a save
        // of that map. Reading the file back confirms it holds the URL.
        assertEquals("job1.cache", harness.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("job1.cache").containsItem(url));
    }

    @Test
    public void cachedUrlIsAnsweredFromTheCache() {
        String path = downloadSong().getStringExtra(EXTRA + "TO_PATH");
        // A second request for a cached URL still returns true. The answer comes as
        // ALREADY_IN_CACHE with the same path.
        assertTrue(service.download(baseUrl + "/song.mp3"));
        assertEquals(path, harness.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No helper service was started for the cached answer.
        assertNull(shadowOf(harness.app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorsAndHtmlPagesEndInError() {
        // Both a 404 and an HTML page must end the same way, each awaiting its own ERROR
        // broadcast.
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = baseUrl + name;
            assertTrue(service.download(url));
            Intent error = harness.await(CACHE + "broadcast.ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(url).status);
            // The entry stays with status ERROR, but hasItem is false since no usable file exists.
            assertFalse(service.hasItem(url));
        }
    }

    @Test
    public void deleteIntentRemovesTheFile() {
        String url = baseUrl + "/song.mp3";
        String path = downloadSong().getStringExtra(EXTRA + "TO_PATH");
        // startId 2 follows the start used by the earlier download in this test.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        assertEquals(path, harness.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Delete keeps the entry but clears keep and resets status to READY.
        assertFalse(service.getCacheItem(url).keep);
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(url).status);
    }

    @Test
    public void deletionFinishingAfterDestroyIsStillReported() {
        String url = baseUrl + "/song.mp3";
        String path = downloadSong().getStringExtra(EXTRA + "TO_PATH");
        // deleteCache is started, then the service is destroyed before the result arrives. DELETED
        // must still be broadcast, and the file must still be gone.
        assertTrue(service.deleteCache(url));
        controller.destroy();
        assertEquals(path, harness.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveIntentWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        // The item is changed directly, without a download, so the map has an unsaved change.
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheItemState.DOWNLOADED);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job5.cache"), 0, 1);
        assertEquals("job5.cache", harness.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Saving under a new name registers the current map under that name.
        assertSame(service.cache, AudioCacheService.findMap("job5.cache"));
        assertTrue(readCacheFile("job5.cache").containsItem("http://host/a.mp3"));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver service.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job5.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(harness.app).peekNextStartedService());

        // The 2 ms pause puts the next change on a later clock millisecond than the save before
        // it.
        Thread.sleep(2);
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheItemState.READY);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)
                .putExtra(EXTRA + "FILENAME", "job5.cache"), 0, 3);
        harness.await(CACHE + "broadcast.SAVED");
        assertEquals(CacheItem.CacheItemState.READY, readCacheFile("job5.cache").getItem("http://host/a.mp3").status);

        // a change made after the saver wrote the file, before its answer arrives, stays unsaved
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job5-late.cache"), 0, 4);
        // The harness runs the saver service that the main service asked for, taken from the
        // started-services queue.
        harness.start(shadowOf(harness.app).getNextStartedService());
        File late = harness.app.getFileStreamPath("job5-late.cache");
        // Waits, for at most 10 seconds, until the saver has written the file. The change below
        // then falls after the write but before SAVED is broadcast.
        for (long end = System.currentTimeMillis() + 10000; !late.exists() && System.currentTimeMillis() < end; ) Thread.sleep(1);
        Thread.sleep(2);
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheItemState.ERROR);
        harness.await(CACHE + "broadcast.SAVED");
        // The late ERROR change still counts as unsaved, so this ONLY_IF_CHANGED save writes
        // again.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)
                .putExtra(EXTRA + "FILENAME", "job5-late.cache"), 0, 5);
        harness.await(CACHE + "broadcast.SAVED");
        assertEquals(CacheItem.CacheItemState.ERROR, readCacheFile("job5-late.cache").getItem("http://host/a.mp3").status);
    }

    @Test
    public void switchToFileLoadsItOrAnswersErrorWhenMissing() throws IOException {
        writeCacheFile("job6.cache", "http://host/b.mp3");
        // The map is not registered under job6.cache, so the switch loads the file written above
        // and answers LOADED.
        service.switchToFile("job6.cache", false);
        assertEquals("job6.cache", harness.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("http://host/b.mp3"));

        service.switchToFile("job6-missing.cache", false);
        harness.await(CACHE + "broadcast.ERROR");

        // A lone "{" is not a complete map, so loading it fails like a missing file.
        Files.write(harness.app.getFileStreamPath("job6-broken.cache").toPath(), "{".getBytes());
        service.switchToFile("job6-broken.cache", false);
        harness.await(CACHE + "broadcast.ERROR");
    }

    @Test
    public void loadFinishingAfterASwitchAwayCanBeAskedForAgain() throws IOException {
        writeCacheFile("job6-late.cache", "http://host/e.mp3");
        AudioCacheService.registerMap("job6-other.cache", new AudioCacheMap(4, null));
        // Switching away at once leaves the first load running; the loader's own LOADED broadcast
        // still arrives.
        service.switchToFile("job6-late.cache", false);
        service.switchToFile("job6-other.cache", false);
        harness.await("com.gallerex.app.AudioCacheLoader.broadcast.LOADED");

        // Asking for the same file again through LOAD_CACHE brings another loader LOADED for that
        // file.
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "job6-late.cache"), 0, 1);
        assertEquals("job6-late.cache", harness.await("com.gallerex.app.AudioCacheLoader.broadcast.LOADED")
                .getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() {
        AudioCacheService.registerMap("job6-save.cache", new AudioCacheMap(4, null));
        service.switchToFile("job6-save.cache", false);
        service.setItemStatus("http://host/c.mp3", CacheItem.CacheItemState.DOWNLOADED);
        // SAVE then LOAD in a row.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        // Only the saver service has started; the load waits until the save ends.
        Intent saver = shadowOf(harness.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(harness.app).peekNextStartedService());

        harness.start(saver);
        harness.await(CACHE + "broadcast.SAVED");
        // The load runs after SAVED and reads the file just saved, so the unsaved item survives
        // the reload.
        assertEquals("job6-save.cache", harness.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("http://host/c.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsTheFileIntoTheCurrentMap() throws IOException {
        AudioCacheService.registerMap("job7.cache", new AudioCacheMap(4, null));
        service.switchToFile("job7.cache", false);
        service.setItemStatus("http://host/current.mp3", CacheItem.CacheItemState.READY);
        writeCacheFile("job7-old.cache", "http://host/old.mp3");

        // The loader is started directly with MERGE_AND_DELETE, which merges the old file into the
        // service's current map.
        harness.app.startService(new Intent(harness.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "job7-old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("job7-old.cache", harness.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("http://host/current.mp3"));
        assertTrue(service.containsItem("http://host/old.mp3"));
        // The merged map stays registered under the current file, and the old file's name is
        // unregistered.
        assertSame(service.cache, AudioCacheService.findMap("job7.cache"));
        assertNull(AudioCacheService.findMap("job7-old.cache"));
        harness.awaitTrue("file deleted", () -> !harness.app.getFileStreamPath("job7-old.cache").exists());
        // The old file is deleted, and a shared preference flag prefixed "notfound_" is set for
        // its name.
        assertTrue(harness.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_job7-old.cache", false));
    }

    @Test
    public void downloadForAFileNoLongerCurrentGoesToTheUpdater() throws IOException {
        AudioCacheService.registerMap("job8-a.cache", new AudioCacheMap(4, null));
        service.switchToFile("job8-a.cache", false);
        String url = baseUrl + "/song.mp3";
        releaseSong.countDown();
        // The switch comes right after the download starts. The finished item goes through the
        // updater into job8-a.cache instead of the new current map.
        assertTrue(service.download(url));
        service.switchToFile("job8-b.cache", false);

        Intent saved = harness.await("com.gallerex.app.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(url, saved.getStringExtra(EXTRA + "KEY"));
        assertEquals(url, harness.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The new current map never receives the URL.
        assertFalse(service.containsItem(url));
        AudioCacheMap old = readCacheFile("job8-a.cache");
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, old.getItem(url).status);
        assertTrue(old.getItem(url).keep);
        // The map read back from job8-a.cache has the item DOWNLOADED, kept, and with its file
        // present.
        assertTrue(old.hasItem(url));
    }

    @Test
    public void boundClientChangesItemsAndHearsStatusChanges() {
        String url = "http://host/d.mp3";
        // Setting status with progress broadcasts STATUS_CHANGE, with the status name and the URL.
        service.setItemProgressStatus(url, 50, CacheItem.CacheItemState.DOWNLOADING);
        Intent change = harness.await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        service.setItemProgress(url, 70);
        service.setKeepFlag(url, true);
        CacheItem item = service.getCacheItem(url);
        assertEquals(70, item.progress);
        assertTrue(item.keep);
        assertTrue(service.containsItem(url));
        assertFalse(service.hasItem(url));
        // No file name was ever set, so both lookups give empty strings.
        assertEquals("", service.getFileName(url));
        assertEquals("", service.getFilePath(url));
        // The cache directory path ends in "audio".
        assertTrue(service.getCacheDirectory().endsWith("audio"));

        // the same status again is no change
        service.setItemStatus(url, CacheItem.CacheItemState.DOWNLOADING);
        service.setItemStatus(url, CacheItem.CacheItemState.ERROR);
        assertEquals("ERROR", harness.await(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertNull(harness.find(CACHE + "broadcast.STATUS_CHANGE"));
    }

    @Test
    public void registeredMapsAreFoundByName() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        AudioCacheService.registerMap("job10.cache", map);
        assertSame(map, AudioCacheService.findMap("job10.cache"));
        // Registering null removes the name, and an empty name finds nothing.
        AudioCacheService.registerMap("job10.cache", null);
        assertNull(AudioCacheService.findMap("job10.cache"));
        assertNull(AudioCacheService.findMap(""));
    }
}
