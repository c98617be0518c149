package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playlist's own rules: play order under shuffle and repeat, the JSON file, remote playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size tracks that pass the same URL array for the first three addTracks arguments and
     * the type word "file" for each. For example, size 3 gives URLs ending 0.wav, 1.wav and 2.wav.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] words = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:1/" + i + ".wav";
            words[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "key");
        // The mode is set on the builder before build(), so the built playlist starts out in that
        // repeat mode.
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, words).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // Under OFF, previous from index 0 gives -1, and next moves 0 to 1 to 2. One more next
        // gives -1 and leaves the current index on the last track.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertEquals(-1, off.previous());
        assertEquals(1, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.isCurrentIndex(2));

        // ALL_TRACKS wraps both ways: previous from 0 gives the last index 2, and next from there
        // gives 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(2, all.previous());
        assertEquals(0, all.next(Playlist.AdvanceReason.MANUAL));

        // ONE_TRACK repeats index 0 only on a COMPLETED advance, while a MANUAL advance still
        // moves on to 1.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(0, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist shuffled = playlist(8, Playlist.RepeatMode.OFF);
        Playlist sequential = playlist(8, Playlist.RepeatMode.OFF);
        // The current index is set before shuffle(), so the shuffled order must begin with track
        // 5.
        shuffled.setCurrentIndex(5);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        List<Integer> visited = new ArrayList<>();
        visited.add(shuffled.getCurrentIndex());
        int index;
        // Under OFF, next returns -1 once the shuffled order is used up, which ends the walk.
        while ((index = shuffled.next(Playlist.AdvanceReason.COMPLETED)) >= 0) {
            visited.add(index);
        }
        assertEquals(5, (int) visited.get(0));
        // Eight distinct values in a list of eight means every index came up exactly once.
        assertEquals(8, new HashSet<>(visited).size());
        assertEquals(8, visited.size());
        // isSameAs still holds against an unshuffled copy with the same tracks. hasSameOrder is
        // checked only after shuffleMode goes back to SEQUENTIAL.
        assertTrue(shuffled.isSameAs(sequential));
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(shuffled.hasSameOrder(sequential));
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(4, Playlist.RepeatMode.ALL_TRACKS);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(3);
        saved.getItem(1).artist = "Artist";
        // The time is taken before saving, so the loaded timestamp must not be earlier than it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "rules.json");

        // Reading back takes two steps, load with the file name and then read, and both are given
        // the context.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "rules.json");
        Playlist loaded = loader.read(context);
        assertTrue(loader.timestamp >= before);
        // Besides isEqualTo, the shuffled order's repeat mode, current index 3 and the edited
        // artist must survive. The type word "file" comes back as AudioItem.Type.FILE.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(AudioItem.Type.FILE, loaded.getItem(1).type);
    }

    @Test
    public void aFileThatIsNoPlaylistFailsToLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON stops right after the array opens, so load marks the loader failed and read
            // returns null.
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.isFailed());
        assertNull(loader.read(context));
    }

    @Test
    public void parsesM3uAndPls() {
        // The #EXTINF title names the URL that follows, and blank lines and the "# note" comment
        // give no entry. The second entry has no title, so it gets the list name and its 1-based
        // position, "List 2", plus the given description. The extensionless URL is expected to be
        // a live stream, while a.mp3 is FILE.
        List<AudioItem> m3u = Playlist.parseTracks("#EXTM3U\n#EXTINF:12,Song A\nhttp://h/a.mp3\n\n# note\nhttp://h/radio\n",
                "List", "Desc");
        assertEquals(2, m3u.size());
        assertEquals("Song A", m3u.get(0).title);
        assertEquals(AudioItem.Type.FILE, m3u.get(0).type);
        assertEquals("List 2", m3u.get(1).title);
        assertTrue(m3u.get(1).type.isLiveStream());
        assertEquals("Desc", m3u.get(1).description);

        // The PLS text uses CRLF line endings and lists File2 before File1. The result is ordered
        // by entry number, so File1 comes first and, lacking Title1, gets "Radio 1".
        List<AudioItem> pls = Playlist.parseTracks("[playlist]\r\nFile2=http://h/b.ogg\r\nTitle2=B\r\nFile1=http://h:8000/\r\nNumberOfEntries=2\r\n",
                "Radio", "");
        assertEquals(2, pls.size());
        assertEquals("http://h:8000/", pls.get(0).uri);
        assertEquals("Radio 1", pls.get(0).title);
        assertEquals("B", pls.get(1).title);
    }

    @Test
    public void expandingFailsWhenTheRemoteFileCannotBeFetched() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "key");
        // The second track has type "playlist" and points at port 1, where nothing answers. So
        // build returns null and the builder reports it is no longer running.
        builder.addTracks(new String[] {"clip1.wav", "http://127.0.0.1:1/list.pls"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "playlist"});
        assertNull(builder.build());
        assertFalse(builder.isRunning());
        // Audio501626's type and file arrays are expected to hold at least one track that needs
        // expanding.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio501626_track_types, R.array.Audio501626_track_files));
    }
}
