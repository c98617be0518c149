/*
 * Fetches a URL into a local file on the IntentService worker thread, which handles queued intents
 * one at a time. Cancel requests are recorded in the shared cancelled map by onStartCommand on the
 * main thread, and onHandleIntent checks that map through isCancelled before connecting and
 * between reads. Bytes go to a sibling .part file that is renamed onto TO_PATH only after a
 * complete, uncancelled read, so the target never holds half a download. Each outcome goes out
 * through send, which copies the request's extras into the broadcast.
 */
package com.r.n.b.musik.hip.hop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, sending the Accept header it is given and
 * refusing a response whose MIME type is in UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry the request's extras.
 * The CANCEL action cancels the download of FROM_URI started before its TIMESTAMP, running or
 * queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.r.n.b.musik.hip.hop.extra.";
    private static final String BROADCAST = "com.r.n.b.musik.hip.hop.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.r.n.b.musik.hip.hop.FileDownloader.action.CANCEL";

    /** Cancel time by key: a download of the key that was requested earlier is cancelled. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, not on the worker thread, so that it reaches a running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request for
                // that URI made up to now.
                cancelled.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued as well; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            send("ERROR", intent, "No source or destination");
            return;
        }
        // A request still queued behind a later cancel ends here without opening a connection.
        if (isCancelled(intent)) {
            send("CANCELLED", intent, null);
            return;
        }
        File target = new File(to);
        // An existing target counts as done unless OVERWRITE is set, so nothing is fetched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        // Writing to TO_PATH plus .part keeps a partly written file away from the target name.
        File part = new File(to + ".part");
        try {
            URLConnection connection = new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Only 200 counts as success; any other code, including other 2xx codes, ends the
                // download with ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    ((HttpURLConnection) connection).disconnect();
                    send("ERROR", intent, "HTTP " + code + " for " + from);
                    return;
                }
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                connection.getInputStream().close();
                send("ERROR", intent, "Unacceptable MIME type " + type + " for " + from);
                return;
            }
            // getContentLength gives -1 when the server sends no length.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report at once; later reports come at most every
            // 500 ms.
            long lastReport = 0;
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel stops the copy at the next chunk of
                    // up to 16384 bytes.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        // With an unknown length of -1 and 32768 bytes read, TOTAL_BYTES is 32768,
                        // so it is never below PROGRESS_BYTES.
                        progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, done));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Rechecked after the streams close, because the loop ends the same way on a cancel as
            // on a finished read.
            if (isCancelled(intent)) {
                part.delete();
                send("CANCELLED", intent, null);
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                send("ERROR", intent, "Cannot write " + to);
            } else {
                send("DOWNLOADED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            // Timeouts, bad URLs and write failures land here; the .part file is removed and the
            // exception text becomes ERROR_MESSAGE.
            part.delete();
            send("ERROR", intent, e.toString());
        }
    }

    private boolean isCancelled(Intent intent) {
        Long at = cancelled.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        return at != null && at >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver match the broadcast to its request by FROM_URI,
        // TO_PATH or its own extras.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void send(String name, Intent request, String error) {
        Intent intent = broadcast(name, request);
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
