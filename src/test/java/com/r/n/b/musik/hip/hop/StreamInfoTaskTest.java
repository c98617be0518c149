/*
 * Runs StreamInfoTask against a ContentServer on the loopback address and records what its
 * listener receives. Served from the default folders, /live yields a full set of listener and
 * bitrate figures and a song title. A folder holding only an Unauthorized page gives the code -1,
 * and an empty folder gives -3. In both error cases the stream URL comes back in place of HTML.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import contentserver.ContentServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    /**
     * The last result handed to onResult, which stays null if only errors arrive.
     */
    private TrackMetadata result;
    private final List<String> errors = new ArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * get() blocks until the task's background work ends. Idling the main looper then runs the
     * listener callbacks before the caller asserts.
     */
    private void lookUp(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                result = metadata;
            }

            @Override
            public void onError(String html, int code) {
                // Each error is stored as "code html", so the order and the text of the failures
                // can be compared in a single list.
                errors.add(code + " " + html);
            }
        });
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageBesideTheStream() throws Exception {
        // The URL is built from getPort(), not from the 0 passed in.
        server = new ContentServer(0, ContentServer.defaultFolders());
        lookUp("http://127.0.0.1:" + server.getPort() + "/live");

        assertEquals(List.of(), errors);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Live clip", result.getSongTitle());
    }

    @Test
    public void givesTheStreamUrlWithMinusOneForABadPageAndMinusThreeForAnHttpError() throws Exception {
        // The "bad" folder holds only 7.html, an Unauthorized page. A lookup of /live against it
        // is expected to give -1.
        File bad = folder.newFolder("bad");
        Files.writeString(new File(bad, "7.html").toPath(), "<html><body>Unauthorized</body></html>");
        server = new ContentServer(0, bad);
        String base = "http://127.0.0.1:" + server.getPort();

        lookUp(base + "/live");
        // The first server is stopped and replaced by one over an empty folder on its own port,
        // whose lookup is expected to give -3.
        server.stop();
        server = new ContentServer(0, folder.newFolder("empty"));
        String other = "http://127.0.0.1:" + server.getPort() + "/live";
        lookUp(other);

        assertNull(result);
        // Neither lookup reaches onResult, and the errors come in lookup order, each carrying its
        // stream URL.
        assertEquals(List.of("-1 " + base + "/live", "-3 " + other), errors);
    }
}
