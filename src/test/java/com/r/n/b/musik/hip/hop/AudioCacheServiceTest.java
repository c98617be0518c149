/*
 * Drives AudioCacheService through intents, in the way a screen starts it, against a local
 * ContentServer that serves the clip. Each intent goes through startCommand, then every service
 * the cache service starts (downloader, saver, loader, updater) is built and its intent handled on
 * the test thread, with the main looper idled after each one, until none remain. Local broadcasts
 * are recorded by their last word. The static cache registry is cleared in setUp, so no test sees
 * maps left by another.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache service started by intent, as a screen starts it, with the services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix of actions (AudioCache.action.X), extras (extra.X) and broadcasts
     * (AudioCache.broadcast.X).
     */
    private static final String P = "com.r.n.b.musik.hip.hop.";

    private Application app;
    private ContentServer server;
    private long clipLength;
    private String clip;
    private String page;
    /**
     * Never cleared within a test, so contains checks match any broadcast since setUp.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    /**
     * Raised on each start, so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline, so work the service hands to them is done before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the server choose a free port, read back with getPort.
        server = new ContentServer(0, ContentServer.defaultFolders());
        String base = "http://127.0.0.1:" + server.getPort();
        clip = base + "/clip1.wav";
        // The downloaded file is compared with this asset's length, so the server's clip1.wav must
        // be this same file.
        clipLength = new File("src/main/assets/audio/clip1.wav").length();
        // The server's status page name, used as an address the service is expected to refuse.
        page = base + "/7.html";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An IntentFilter matches only intents whose categories it all lists, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
        for (String name : new String[] {"audio_cache.dat", "A.dat", "B.dat"}) {
            AudioCacheService.putCache(name, null); // the registry is static
        }
        // Only created; each test sends its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Stops the server so its port is freed before the next test.
        server.stop();
    }

    /** Sends an intent to the cache service, then runs every service it starts until all is done. */
    private AudioCacheService start(String action, String extra, String value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
        return controller.get();
    }

    /**
     * getNextStartedService removes each intent it returns, so the loop ends once no service start
     * is pending, including starts made by services run earlier in it; intents for any other class
     * are taken and dropped.
     */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // handleIntent runs onHandleIntent at once on the test thread, not on a worker.
                Robolectric.buildIntentService(FileDownloader.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadStoresTheClipAndDeleteRemovesIt() {
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", clip);
        File file = new File(service.getCachePath(clip));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(service.isCached(clip));
        assertEquals(clipLength, file.length());
        // Downloads go into an audio_cache folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // The service must leave the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: no download, and no foreground notification left behind.
        start("DOWNLOAD", "FROM_URI", clip);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", "FROM_URI", clip);
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(clip));
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        AudioCacheService service = controller.get();
        assertTrue(service.download(clip));
        // The download intent is taken here and handled by hand below, so it has not run before
        // the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(clip);
        Intent cancel = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(clip).state);
        assertFalse(new File(service.getCachePath(clip)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = controller.get();
        service.selectCache("A.dat");
        runStartedServices();
        service.download(clip);
        service.selectCache("B.dat");
        runStartedServices();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The current map is B's, which never saw the clip.
        assertFalse(service.containsEntry(clip));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("A.dat")).isCached(clip));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlPageIsRefused() {
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", page);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(service.isCached(page));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getCachePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkRefusesTheDownload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the service is expected to add no entry and never post a foreground
        // notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", clip);
        assertFalse(service.containsEntry(clip));
        assertFalse(service.isCached(clip));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savedCacheIsLoadedByAFreshService() {
        controller.get().selectCache("audio_cache.dat");
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", clip);
        service.setStatus(page, CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(broadcasts.contains("SAVED"));
        String path = service.getCachePath(clip);
        controller.destroy();
        // With the name removed from the static registry, the fresh service's state can come only
        // from the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // Selected after loading, so the lookups below use the loaded map.
        fresh.selectCache("audio_cache.dat");
        assertTrue(fresh.isCached(clip));
        assertEquals(path, fresh.getCachePath(clip));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(clip).state);
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(page).state);
    }
}
