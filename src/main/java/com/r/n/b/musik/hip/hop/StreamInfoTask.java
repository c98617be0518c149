package com.r.n.b.musik.hip.hop;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: asks the stream's server for its status page (7.html, beside
 * the stream's address) over HTTP and reads "current,status,peak,max,unique,bitrate,song title"
 * from its body. The listener gets the TrackMetadata, or onError with the stream's address and a
 * negative code: -1 when the page is no status page, -3 when the server answers with an HTTP error,
 * -2 when the server cannot be reached.
 */
public class StreamInfoTask extends MetadataTask {
    public static final int ERROR_BAD_PAGE = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_HTTP_STATUS = -3;

    static final int TIMEOUT_MILLIS = 10000;

    /** The stream lookup's result, on the main thread. */
    public interface ResultListener {
        void onResult(TrackMetadata metadata);

        /** html: the address whose status page could not be read; code: -1, -2 or -3. */
        void onError(String html, int code);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Status pages are given to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            TrackMetadata metadata = parse(Playlist.readAll(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return metadata;
        }
        catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onResult((TrackMetadata) result);
        }
        else {
            listener.onError(url, errorCode);
        }
    }

    /** The metadata in the page's body text, or null when it is not a status page. */
    static TrackMetadata parse(String html) {
        String text = html.replaceAll("(?is)<head>.*</head>", "").replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
