/*
 * Checks two AudioCacheMap rules that the cache jobs build on. The first is merging one map into
 * another. The second is replacing an item's file name, which deletes the old file and reports it
 * through the map's callback. Each test builds its own maps and files, so the tests share no
 * state.
 */
package com.gallerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The map rules the cache jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergePutsEveryEntryInReplacingTheSameUrl() {
        AudioCacheMap current = new AudioCacheMap(4, null), other = new AudioCacheMap(4, null);
        current.setStatus("http://host/1.mp3", CacheItem.CacheItemState.READY);
        current.setStatus("http://host/2.mp3", CacheItem.CacheItemState.READY);
        other.setStatus("http://host/1.mp3", CacheItem.CacheItemState.DOWNLOADED);
        current.merge(other);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, current.getItem("http://host/1.mp3").status);
        assertTrue(current.containsItem("http://host/2.mp3"));
        // Merge copies entries only into current; the other map gains nothing from it.
        assertFalse(other.containsItem("http://host/2.mp3"));
    }

    @Test
    public void newFileNameDeletesTheReplacedFileAndReportsIt() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback gets the key, the removed path and a flag, and records them as one string.
        AudioCacheMap map = new AudioCacheMap(4, (key, path, move) -> deleted.add(key + " " + path + " " + move));
        String url = "http://host/song.mp3?session=1";
        String first = map.generateFileName(url), second = map.generateFileName(url);
        assertTrue(first.endsWith(".mp3"));
        // Two names for the same URL differ, so a name does not come from the URL alone, yet it
        // keeps the .mp3 extension.
        assertNotEquals(first, second);

        map.setFileName(url, first);
        File firstFile = new File(map.getFilePath(url));
        firstFile.getParentFile().mkdirs();
        assertTrue(firstFile.createNewFile());
        assertTrue(map.hasItem(url));
        // Setting the name the item already has is no change, so nothing is deleted and the
        // callback is not called.
        map.setFileName(url, first);
        assertTrue(deleted.isEmpty());

        map.setFileName(url, second);
        assertFalse(firstFile.exists());
        // The callback gets the full path of the first file and a true flag.
        assertEquals(List.of(url + " " + firstFile.getPath() + " true"), deleted);
        assertTrue(map.containsItem(url));
        // The entry stays, but hasItem turns false because the second file was never created.
        assertFalse(map.hasItem(url));
    }
}
