package com.r.n.b.musik.hip.hop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a clip in the app's assets, a file at a URL, a live stream, or a
 * remote playlist file (.m3u, .pls) that the expand step replaces by the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; its word is the one a screen's _types array holds. */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a word names; a word that names none gives FILE. */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type == null ? Type.FILE : type;
        this.album = "";
        this.artist = "";
        this.year = "";
    }

    /** The one item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A clip shipped in the app's assets, opened as folder + "/" + uri. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Its uri is a web link, so it can be shared and looked up. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that the download cache can fetch. */
    public boolean isDownloadable() {
        return isRemote() && type != Type.PLAYLIST;
    }

    /** Same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), Type.values()[in.readInt()]);
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(type.ordinal());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
