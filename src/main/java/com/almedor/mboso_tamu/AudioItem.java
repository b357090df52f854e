/*
 * Describes one playable entry and carries it between components as a Parcelable. type decides
 * where the entry plays from and which menu entries it gets. artist, album and year are set
 * outside the constructor and travel in the parcel too.
 */
package com.almedor.mboso_tamu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset's url is its file name inside the playlist's assetFolder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** Maps a track type from the resource arrays ("asset", "file", "stream", "playlist"). */
        static Type fromName(String s) {
            // trim and Locale.US make " Stream" map to STREAM under any device locale, whereas a
            // Turkish locale would upper-case "file" to "FİLE" and valueOf would fail. Unknown
            // names throw IllegalArgumentException.
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    public String url, title, description, artist, album, year;
    public Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A remote file that may be cached. */
    boolean isDownloadable() {
        // Only FILE items count, so STREAM and ASSET entries never get download menu entries.
        return type == Type.FILE;
    }

    boolean isRemote() {
        // Decides by scheme alone, so a FILE item with a local path is not remote; AudioService
        // streams and retries only remote URLs.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Same track: same url, title and type. Never true for the empty() sentinel. */
    boolean isSameAs(AudioItem o) {
        // A null url never matches, so two separate empty() items are not the same even though
        // their fields agree.
        return o != null && url != null && url.equals(o.url) && TextUtils.equals(title, o.title) && type == o.type;
    }

    static AudioItem empty() {
        return new AudioItem(null, "", "", Type.FILE);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object, so one empty() instance compared with
        // itself is the same while two separate ones are not.
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // type is written by name and must not be null; CREATOR reads the fields back in exactly
        // this order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString(), title = in.readString(), description = in.readString(), type = in.readString();
            AudioItem item = new AudioItem(url, title, description, Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
