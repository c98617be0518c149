/*
 * Exercises AudioCacheMap without a listener for merging, and with a listener for the removal of a
 * replaced file.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules: which entry a merge keeps, and the file it drops when a key gets a new one. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsOwnEntriesAndTakesTheOthers() {
        // After loaded.merge(current), the entry for key a comes from current (new.ogg, not
        // cached), while b, which only loaded holds, stays QUEUED.
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setFilename("a", "old.ogg");
        loaded.setDownloaded("a", true);
        loaded.setStatus("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap current = new AudioCacheMap(null);
        current.setFilename("a", "new.ogg");
        current.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        loaded.merge(current);
        assertEquals("new.ogg", loaded.getItem("a").fileName);
        assertFalse(loaded.isCached("a"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("b"));
    }

    @Test
    public void newFilenameDeletesTheOldFile() throws Exception {
        // Background tasks run inline on the calling thread, so the deletion has finished when
        // setFilename returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        // The listener records the key and success flag, giving "k true" once the old file is
        // removed.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        File old = new File(dir, map.createFilename("http://h/x.ogg"));
        // createFilename keeps the url's extension for the name.
        assertTrue(old.getName().endsWith(".ogg"));
        assertTrue(old.createNewFile());
        map.setFilename("k", old.getName());
        // The same url is named a second time, and the test expects the first file to be gone
        // afterwards.
        map.setFilename("k", map.createFilename("http://h/x.ogg"));
        // The listener's result is delivered through the main looper, so it is idled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertEquals("[k true]", deleted.toString());
    }
}
