/*
 * Keeps an ordered list of AudioItems, the current index and a play order that navigation follows;
 * repeat and shuffle settings decide what happens at the ends. The nested PlaylistExpander builds
 * playlists from resource string arrays and can replace remote .m3u/.pls entries by their tracks.
 * PlaylistLoader writes a playlist, with its current index, modes and player state, to a JSON file
 * and reads it back. Indices always refer to positions in items. The play order is an array of
 * such indices, and currentIndex is -1 when no track is current.
 */
package com.almedor.mboso_tamu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order: the list order, or a shuffled one while
 * shuffleMode is SHUFFLE. Built from resource arrays by PlaylistExpander, stored by PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops at the end of the order when a track ends, ONE_TRACK replays the current track,
     * and ALL_TRACKS wraps to the start.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum LoadMode { AUTOMATIC }

    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Public metadata that create() fills in and PlaylistLoader writes and reads back; playerState
     * travels with the playlist, so load() restores it.
     */
    public String id, name, description, assetFolder, ownerClassName;
    public long dateCreated, dateModified;
    public int version;
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * The list handed to the constructor, used as is and not copied; every index points into it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; setCurrentIndex maps every out-of-range value to -1.
     */
    private int currentIndex = -1;
    // Item indices in shuffled play order; made by shuffle(), or when first needed in SHUFFLE mode
    private int[] shuffled;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        // With 3 items, both 5 and -2 become -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    boolean isCurrentIndex(int i) {
        // An argument of -1 never matches, even when no item is current.
        return i != -1 && i == currentIndex;
    }

    /**
     * A new array on each call holding 0 to size-1; this is the play order when not shuffling.
     */
    private int[] listOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return listOrder();
        }
        // Reshuffles when no order exists yet or its length no longer matches the item count, so
        // the order covers every index exactly once.
        if (shuffled == null || shuffled.length != items.size()) {
            shuffle();
        }
        return shuffled;
    }

    /**
     * Linear search; -1 when the index is absent, which is how a currentIndex of -1 shows up to
     * the callers.
     */
    private static int positionOf(int[] order, int index) {
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /** Moves back one in play order; false at the first track or with none current. */
    boolean previous() {
        int[] order = playOrder();
        int p = positionOf(order, currentIndex);
        // p is -1 with nothing current and 0 at the first track; both leave currentIndex as it is.
        if (p <= 0) {
            return false;
        }
        currentIndex = order[p - 1];
        return true;
    }

    /**
     * Moves on one in play order (from none to the first). At the end MANUAL wraps; TRACK_ENDED
     * wraps for ALL_TRACKS and stops (false) for OFF. ONE_TRACK keeps the track when it ended.
     */
    boolean next(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        // Repeat-one keeps currentIndex and returns true, so the caller replays the same item;
        // with nothing current it falls through and picks the first track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With nothing current positionOf gives -1, so p becomes 0 and the first track in play
        // order is chosen.
        int p = positionOf(order, currentIndex) + 1;
        // With order [2,0,1] and current 1, p is 3, the end: MANUAL or ALL_TRACKS wraps to 2,
        // while OFF returns false and leaves 1 current.
        if (p == order.length) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            p = 0;
        }
        currentIndex = order[p];
        return true;
    }

    /** Makes a new random play order that starts with the current item, which stays current. */
    void shuffle() {
        int[] order = listOrder();
        Random random = new Random();
        // Fisher–Yates shuffle of the list order: each position is swapped with a random one at or
        // below it, so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1), t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current item to the front, e.g. [2,0,1] with current 1 becomes [1,0,2]; with
        // nothing current p is -1 and the order stays as shuffled.
        int p = positionOf(order, currentIndex);
        if (p > 0) {
            order[p] = order[0];
            order[0] = currentIndex;
        }
        shuffled = order;
    }

    boolean hasSameOrder(Playlist p) {
        // Compares the effective play orders by value; for shuffled playlists this call may create
        // their shuffled order first.
        return p != null && Arrays.equals(playOrder(), p.playOrder());
    }

    /** The very same playlist object: the screens ask whether the service still holds theirs. */
    boolean isEqual(Object o) {
        return this == o;
    }

    /** The same logical playlist (same id), whatever its contents. */
    boolean matches(Playlist p) {
        return p != null && TextUtils.equals(id, p.id);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that isSameAs the argument; later duplicates are never found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive URL match; a null url never matches.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when a track has type "playlist" (a remote .m3u/.pls that expanding fetches). */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        // Only positions present in both arrays are checked; extra entries in the longer array are
        // ignored.
        int count = Math.min(types.length, res.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook before a service's playlist is reconciled with a new one; nothing global to check. */
    static void checkConsistency() {
    }

    /**
     * Makes a playlist from the four track arrays (files, titles, descriptions, types). Its id is
     * path ("Folder/name") and its assetFolder the folder part of path.
     */
    static class PlaylistExpander {
        /**
         * Set directly by callers before build() or expand(); create() copies them into the new
         * playlist.
         */
        String path, ownerClassName, description;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * 0 means unset, and create() then uses the current time.
         */
        long dateCreated, dateModified;
        int version;

        private final String name;
        /**
         * Empty until withResources() or expand() fills them, so build() on a fresh expander gives
         * an empty playlist.
         */
        private String[] files = {}, titles = {}, descriptions = {}, types = {};
        private Playlist playlist;
        // Written by the worker running expand(), read and cancelled from the main thread
        private volatile boolean running, finished, cancelled;

        /** A screen's playlist, named after the screen's title. */
        PlaylistExpander(Context context) {
            // A context that is not an activity gives a null name; path stays null unless a caller
            // sets it, and id and assetFolder are then null too.
            name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        /** Re-expands the playlist with this id (its path) and name. */
        PlaylistExpander(String id, String name) {
            path = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // item() indexes all four arrays together, so titles, descriptions and types must each
            // be at least as long as files.
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        /** The playlist of the arrays as they are: "playlist" entries stay unexpanded items. */
        Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // Entries of type playlist go in as they are, without any fetch.
                items.add(item(i));
            }
            return create(items);
        }

        /**
         * Replaces each "playlist" entry by the tracks of the .m3u or .pls it names, fetched over
         * HTTP (blocking: call it on a worker thread). getPlaylist() then gives the result, or null
         * when a fetch failed or the expander was cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // cancelled is read between entries, so a cancel takes effect after the entry in
                // progress; a fetch that has already started runs to its end.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = item(i);
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        // A fetched list's tracks take its place in the order; an empty list adds
                        // nothing.
                        items.addAll(fetch(item));
                    } else {
                        items.add(item);
                    }
                }
                // A cancel during the loop, even one after the last entry, discards the result.
                playlist = cancelled ? null : create(items);
            } catch (IOException e) {
                Log.w("Playlist", "Expanding failed", e);
                playlist = null;
            } finally {
                // Cleared in finally so that after a failure too, isRunning() is false and
                // isPending() stays false.
                running = false;
                finished = true;
            }
            return this;
        }

        Playlist getPlaylist() {
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // True only before expand() has started, and only while not cancelled.
            return !running && !finished && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        private AudioItem item(int i) {
            // fromName turns each type string into an AudioItem.Type.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i]));
        }

        private Playlist create(List<AudioItem> items) {
            Playlist p = new Playlist(items);
            long now = System.currentTimeMillis();
            p.id = path;
            p.name = name;
            p.description = description;
            // The folder part runs up to the last slash: "Music/Jazz/list" gives "Music/Jazz", and
            // a path with no slash, or no path at all, gives null.
            p.assetFolder = path == null || path.indexOf('/') < 0 ? null : path.substring(0, path.lastIndexOf('/'));
            p.ownerClassName = ownerClassName;
            // Dates left at 0 become the creation time; a re-expanded playlist that is given its
            // old dateCreated keeps it.
            p.dateCreated = dateCreated != 0 ? dateCreated : now;
            p.dateModified = dateModified != 0 ? dateModified : now;
            p.version = version;
            p.repeatMode = repeatMode;
            // playerState and currentIndex are not set here, so a new playlist is Stopped with
            // nothing current.
            p.shuffleMode = shuffleMode;
            return p;
        }

        /**
         * The tracks of a remote .m3u ("#EXTINF:duration,title" before each URL) or .pls (FileN,
         * TitleN, LengthN). A duration or length of -1 marks a live stream; other tracks are files.
         */
        private static List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL base = new URL(entry.url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<String> lines = new ArrayList<>();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any final status other than 200 ends the whole expansion with an IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    // Blank lines are dropped and the rest trimmed, so the first kept line decides
                    // the format.
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<>();
            // A first line of [playlist], in any case, means .pls; anything else is read as .m3u,
            // plain URL lists included.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                Map<String, String> keys = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Keys are lower-cased, so File1 and file1 are the same key; a later
                        // duplicate replaces an earlier one.
                        keys.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
                    }
                }
                // Numbering must run from 1 without gaps: File1, File2, File4 yields two tracks.
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    String length = keys.get("length" + n);
                    // A length starting with "-", such as -1, marks a live stream; a missing
                    // length means a file.
                    tracks.add(track(entry, base, keys.get("file" + n), keys.get("title" + n),
                            length != null && length.startsWith("-")));
                }
            } else {
                String title = null;
                boolean live = false;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Index 8 is just past "#EXTINF:", at the first character of the duration,
                        // so "#EXTINF:-1,Radio" is live with the title "Radio".
                        live = line.startsWith("-", 8);
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.startsWith("#")) {
                        tracks.add(track(entry, base, line, title, live));
                        title = null;
                        live = false;
                    }
                }
            }
            return tracks;
        }

        /** A fetched track; relative URLs are resolved against the list's URL. */
        private static AudioItem track(AudioItem entry, URL base, String url, String title, boolean live)
                throws MalformedURLException {
            return new AudioItem(new URL(base, url).toString(), TextUtils.isEmpty(title) ? entry.title : title,
                    entry.description, live ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files dir, with its save time. state is set
     * to CANCELLED from other threads.
     */
    static class PlaylistLoader {
        enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Read again after reading and after writing, so a CANCELLED set on another thread is not
         * overwritten by LOADED or SAVED.
         */
        volatile State state = State.IDLE;
        /**
         * The time of the last save, or the one read from the file by load().
         */
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A missing file throws FileNotFoundException, an unreadable or corrupt one IOException. */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput reads from the app's private files dir; the text is decoded as
                // UTF-8 and each line gets its newline back.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                }
                // A cancel during reading returns before parsing; playlist keeps its previous
                // value and state stays CANCELLED.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // url and type are required, and a missing one throws JSONException; title,
                    // description, artist, album and year fall back to null.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.fromName(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.description = json.optString("description", null);
                p.dateCreated = json.optLong("dateCreated");
                p.dateModified = json.optLong("dateModified");
                p.version = json.optInt("version");
                p.assetFolder = json.optString("assetFolder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // turns into an IOException just like bad JSON.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                // An index outside the loaded items becomes -1 through setCurrentIndex.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = p;
                // Moves on only from LOADING, so a cancel that arrives while parsing keeps
                // CANCELLED even though playlist has been replaced.
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                // IOExceptions pass through unchanged; JSON and enum errors are wrapped, with the
                // file name in the message and the error as cause.
                throw e instanceof IOException ? (IOException) e : new IOException("Corrupt playlist " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // playlist must be set, by the second constructor or by a load, before save() is
                // called.
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                long now = System.currentTimeMillis();
                // The same now goes into the file and into savedTimeMillis, so the two agree after
                // a save; org.json leaves out keys whose value is null, and load() reads those
                // back through its null fallbacks.
                JSONObject json = new JSONObject().put("savedTimeMillis", now).put("id", p.id).put("name", p.name)
                        .put("description", p.description).put("dateCreated", p.dateCreated)
                        .put("dateModified", p.dateModified).put("version", p.version)
                        .put("assetFolder", p.assetFolder).put("ownerClassName", p.ownerClassName)
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("currentIndex", p.currentIndex).put("playerState", p.playerState.name())
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                savedTimeMillis = now;
                // As in load(), a cancel that arrives during writing keeps CANCELLED, even though
                // the file has been written.
                if (state == State.SAVING) {
                    state = State.SAVED;
                }
            } catch (IOException | JSONException e) {
                // Any failure sets FAILED, even over a CANCELLED state.
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Cannot save playlist " + filename, e);
            }
        }
    }
}
