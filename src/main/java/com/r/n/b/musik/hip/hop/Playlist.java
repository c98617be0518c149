package com.r.n.b.musik.hip.hop;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen with the current index, the play order (sequential or shuffled) and
 * the shuffle and repeat modes. Built by PlaylistBuilder, saved and loaded by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** When the builder replaces remote playlist files by their tracks: as it builds. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: a user's step, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The assets folder that a track of type asset is read from (folder + "/" + uri). */
    public static final String ASSET_FOLDER = "audio";

    private static final Random random = new Random();

    public String id = "";
    public String name = "";
    public String folder = ASSET_FOLDER;
    public String description = "";
    public String author = "";
    public String genre = "";
    public String imageUrl = "";
    public String category = "";
    /** Playlist metadata that some managers copy too (no screen sets them). */
    public String options = "";
    public String version = "";
    public String url = "";
    public String album = "";
    /** The arrays the playlist's tracks came from, as its builder was given them (null when none). */
    public String[] files, titles, descriptions, trackTypes;
    /** Title and description settings that a manager carries over when it expands the playlist. */
    public String defaultTitle, numberedTitle, defaultDescription, numberedDescription;
    /** The user the playlist belongs to (501653's manager copies it on expanding). */
    public String userId = "";
    public String trackType = "";
    public String defaultTrackType = "";
    public String language = "";
    /** Copyright line of the playlist (501627's manager copies it on expanding). */
    public String copyright = "";
    /** Where the playlist came from (501630's manager copies it on expanding). */
    public String source = "";
    public long createdTime;
    public String[] groupTitles;
    public java.util.Map<String, String> groupTitleArtMap;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public int currentIndex = 0;
    /** Play position in the current track, in milliseconds. */
    public int position = 0;

    final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    final List<Integer> order = new ArrayList<>();

    /** Called before two playlists are compared; a playlist holds no state to bring up to date. */
    public static void checkState() {
    }

    /** True when the screen's arrays name a remote playlist file, which the expand step fetches. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (typeOf(files[i], i < types.length ? types[i] : null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.Type typeOf(String uri, String word) {
        String path = uri == null ? "" : uri.toLowerCase(Locale.US);
        if (path.endsWith(".m3u") || path.endsWith(".pls")) {
            return AudioItem.Type.PLAYLIST;
        }
        return AudioItem.Type.fromWord(word);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same play order. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size() || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both play the same tracks (by uri) in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        List<Integer> mine = playOrder();
        List<Integer> theirs = other.playOrder();
        for (int i = 0; i < mine.size(); i++) {
            if (!items.get(mine.get(i)).uri.equals(other.items.get(theirs.get(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        resetOrder();
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. After the last one it wraps to the first only under
     * ALL_TRACKS; at the end of a track ONE_TRACK stays on it.
     * @return the new current index, or -1 when there is no next track (the index stays).
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> playOrder = playOrder();
        int step = playOrder.indexOf(currentIndex) + 1;
        if (step >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = 0;
        }
        currentIndex = playOrder.get(step);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last only under
     * ALL_TRACKS.
     * @return the new current index, or -1 when there is none (the index stays).
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> playOrder = playOrder();
        int step = playOrder.indexOf(currentIndex) - 1;
        if (step == -2) {
            step = 0;
        } else if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(step);
        return currentIndex;
    }

    /** Item indexes in the order they play. */
    List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            List<Integer> sequential = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                sequential.add(i);
            }
            return sequential;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    // --------------------------------------------------------------
    // Remote playlist files
    // --------------------------------------------------------------

    /**
     * The tracks a .pls or .m3u file lists (a "[playlist]" header marks .pls). An entry whose
     * path ends in an audio file name is a file, any other a live stream.
     */
    static List<AudioItem> parseTracks(String text, String title, String description) {
        List<String> uris = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
            for (String line : lines) {
                String trimmed = line.trim();
                int equals = trimmed.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = trimmed.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = trimmed.substring(equals + 1).trim();
                if (key.matches("file\\d+")) {
                    setAt(uris, Integer.parseInt(key.substring(4)) - 1, value);
                } else if (key.matches("title\\d+")) {
                    setAt(titles, Integer.parseInt(key.substring(5)) - 1, value);
                }
            }
        } else {
            String pendingTitle = null;
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#EXTINF:")) {
                    int comma = trimmed.indexOf(',');
                    pendingTitle = comma < 0 ? null : trimmed.substring(comma + 1).trim();
                } else if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                    setAt(titles, uris.size(), pendingTitle);
                    uris.add(trimmed);
                    pendingTitle = null;
                }
            }
        }
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            String uri = uris.get(i);
            if (uri == null || uri.length() == 0) {
                continue;
            }
            String entryTitle = i < titles.size() ? titles.get(i) : null;
            if (entryTitle == null || entryTitle.length() == 0) {
                entryTitle = uris.size() > 1 ? title + " " + (i + 1) : title;
            }
            boolean file = uri.toLowerCase(Locale.US).matches(".*\\.(mp3|ogg|oga|wav|m4a|aac|flac|opus)(\\?.*)?");
            tracks.add(new AudioItem(uri, entryTitle, description, file ? AudioItem.Type.FILE : AudioItem.Type.STREAM));
        }
        return tracks;
    }

    private static void setAt(List<String> list, int index, String value) {
        if (index < 0) {
            return;
        }
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    static String fetch(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // --------------------------------------------------------------
    // JSON
    // --------------------------------------------------------------

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("folder", folder).put("description", description)
                .put("author", author).put("genre", genre).put("imageUrl", imageUrl).put("category", category)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("position", position)
                .put("order", new JSONArray(order));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type.word));
        }
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.name = json.optString("name");
        playlist.folder = json.optString("folder", ASSET_FOLDER);
        playlist.description = json.optString("description");
        playlist.author = json.optString("author");
        playlist.genre = json.optString("genre");
        playlist.imageUrl = json.optString("imageUrl");
        playlist.category = json.optString("category");
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.currentIndex = json.optInt("currentIndex");
        playlist.position = json.optInt("position");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.fromWord(track.optString("type")));
            item.album = track.optString("album");
            item.artist = track.optString("artist");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        JSONArray order = json.optJSONArray("order");
        if (order != null && order.length() == playlist.items.size()) {
            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(order.getInt(i));
            }
        }
        return playlist;
    }

    // --------------------------------------------------------------
    // Builder
    // --------------------------------------------------------------

    /**
     * Builds a playlist from a screen's four resource arrays or from added tracks. With expandMode
     * AUTOMATIC, build() fetches each remote playlist file over HTTP and puts its tracks in its
     * place; it gives null when one cannot be fetched or the build was cancelled.
     */
    public static class PlaylistBuilder {
        /** The playlist's storage key; becomes Playlist.name. */
        public String path = "";
        /** The class name of the screen that owns the playlist; becomes Playlist.id. */
        public String ownerClassName = "";
        /** The assets folder of the playlist's asset tracks; becomes Playlist.folder. */
        public String folder = ASSET_FOLDER;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = 0;
        public int position = 0;
        public String description = "";
        public String author = "";
        public String genre = "";
        public String imageUrl = "";
        public String category = "";
        public String options = "";
        public String version = "";
        public String url = "";
        public String album = "";
        /** The source arrays a manager carries over from the playlist it expands; build() hands them on. */
        public String[] files, titles, descriptions, trackTypes;
        public String defaultTitle, numberedTitle, defaultDescription, numberedDescription;
        public String userId = "";
        public long createdTime;
        public String[] groupTitles;
        public java.util.Map<String, String> groupTitleArtMap;
        public String trackType = "";
        public String defaultTrackType = "";
        public String language = "";
        public String copyright = "";
        public String source = "";
        /** A play order to keep, used when it fits the built tracks. */
        public List<Integer> order;

        final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.ownerClassName = id;
            this.path = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : null;
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", typeOf(files[i], type)));
            }
            return this;
        }

        public Playlist build() {
            state = state == PlaylistLoader.LoaderState.CANCELLED ? state : PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName == null ? "" : ownerClassName;
            playlist.name = path == null ? "" : path;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.options = options;
            playlist.version = version;
            playlist.url = url;
            playlist.album = album;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.defaultTitle = defaultTitle;
            playlist.numberedTitle = numberedTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.numberedDescription = numberedDescription;
            playlist.userId = userId;
            playlist.createdTime = createdTime;
            playlist.groupTitles = groupTitles;
            playlist.groupTitleArtMap = groupTitleArtMap;
            playlist.trackType = trackType;
            playlist.defaultTrackType = defaultTrackType;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
            playlist.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
            for (AudioItem track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                if (track.type == AudioItem.Type.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        playlist.items.addAll(parseTracks(fetch(track.uri), track.title, track.description));
                    } catch (IOException e) {
                        state = PlaylistLoader.LoaderState.FAILED;
                        return null;
                    }
                } else {
                    playlist.items.add(track);
                }
            }
            if (isCancelled()) {
                return null;
            }
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : 0;
            playlist.position = position;
            if (order != null && order.size() == playlist.items.size()) {
                playlist.order.addAll(order);
            } else if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    // --------------------------------------------------------------
    // Loader
    // --------------------------------------------------------------

    /**
     * Saves a playlist to an app file as JSON with the time of saving, and loads it back. A file
     * that is not valid playlist JSON leaves the loader failed.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp = 0;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text = readAll(context.openFileInput(filename));
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist that load read, or the one given to save. */
        public Playlist read(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
