/*
 * Holds one playlist's tracks and playback position and moves through them; it also builds and
 * saves such playlists. PlaylistExpander turns the resource track arrays into AudioItems,
 * replacing M3U entries with the tracks they list, and build() makes a Playlist from them,
 * shuffled when the mode is SHUFFLE. PlaylistLoader saves a Playlist as JSON in the app's private
 * files and loads it back, and the Playlist(PlaylistLoader, Context) constructor copies the loaded
 * fields. The static appContext is set by that constructor, by isExpandable and by
 * PlaylistExpander(Context), and readM3u needs it for asset lists, so one of these must run before
 * an asset M3U is expanded.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with its current track, shuffle order and modes. The activity and
 * AudioService share one instance.
 */
public class Playlist {
    public enum PlaylistType {AUTOMATIC}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL: the user asked for the next track; COMPLETED: the track ended.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** The asset folder that holds the playlist's own tracks. */
    static final String AUDIO_FOLDER = "audio";
    /**
     * This is one context for all instances, and the last caller of the constructor, isExpandable
     * or PlaylistExpander(Context) sets it.
     */
    private static Context appContext;

    public String id;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String source;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String audioFolder = AUDIO_FOLDER;
    public String options;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of indexes into items, or null until shuffle runs or a saved order is loaded.
     * playOrder rebuilds it when its size no longer matches items.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * This value is saved and loaded with the playlist so the player state survives a restart.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track, and setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that a loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The shared static context is overwritten on every construction.
        appContext = context.getApplicationContext();
        Playlist loaded = loader.playlist;
        id = loaded.id;
        type = loaded.type;
        source = loaded.source;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        imageUrl = loaded.imageUrl;
        link = loaded.link;
        audioFolder = loaded.audioFolder;
        options = loaded.options;
        // items and shuffleOrder are assigned by reference, so this playlist and the loader's
        // playlist share the same lists.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        playerState = loaded.playerState;
        // Assigned directly without a check, because load already passed the value through
        // setCurrentIndex.
        currentIndex = loaded.currentIndex;
    }

    /**
     * The activity and the service share one Playlist object in one process, so there is no other
     * copy to bring in line.
     */
    public static void syncState() {
    }

    /**
     * True when the track list holds a playlist file that expansion replaces by its tracks.
     */
    public static boolean isExpandable(Context context) {
        appContext = context.getApplicationContext();
        // Returns true as soon as any entry of the track type array names M3U.
        for (String type : context.getResources().getStringArray(R.array.Audio482125_track_types)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null items list counts as empty, so getItem, next and previous treat it like a
        // playlist with no tracks.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: setCurrentIndex(5) on three tracks stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track: its URI.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // An index with no track gives null.
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same playlist.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so the result is a permutation of 0..size-1 that differs
        // from run to run.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The order tracks are played in: the shuffle order while shuffling, else the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Tracks added or removed since the last shuffle make the old order the wrong size, so
            // a new one is drawn.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential play builds a fresh identity order on every call and stores nothing.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. A finished track is played again under ONE_TRACK, and the end of
     * the list wraps around under ALL_TRACKS or when the user asks; otherwise there is no next
     * track and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // The index is left unchanged and true is returned, so the caller plays the same track
        // again. A MANUAL advance still moves forward under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf(-1) is -1, so with no current track playback starts at the first entry of the
        // play order. Example: order [2,0,1] with current track 0 gives position 2, which is track
        // 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example: order [0,1,2] with current track 2 and repeat OFF. COMPLETED returns false
            // and keeps index 2, while MANUAL wraps to track 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // Example: order [0,1,2] with current track 0 gives -1, which wraps to track 2. With no
        // current track the position is -2, which also wraps to the last track.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays, expanding playlist files on the way.
     */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, EXPANDED, FAILED, CANCELLED}

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String className;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel from another thread is seen by the expanding thread between
         * tracks.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        /**
         * Filled by setTracks and replaced by expand. build copies it, so later changes do not
         * reach a built playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // This constructor only records the shared context, and id and title stay null.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per entry, as listed.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // The files array sets the count, and shorter or null parallel arrays give "".
            // Example: three files and two titles give the third track the title "".
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
        }

        /**
         * As setTracks, but a playlist file (an asset or a URL) is replaced by the tracks it lists.
         * A file that cannot be read is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem item : tracks) {
                // On a cancel expand returns at once, and tracks keep the unexpanded list from
                // setTracks.
                if (isCancelled()) {
                    return this;
                }
                if (item.trackType != AudioItem.TrackType.M3U) {
                    expanded.add(item);
                    continue;
                }
                try {
                    // The list is read on the calling thread, and a URL list is fetched over the
                    // network there.
                    expanded.addAll(readM3u(item));
                } catch (IOException e) {
                    // A list that cannot be read is dropped and the remaining tracks are still
                    // expanded.
                    e.printStackTrace();
                }
            }
            tracks.clear();
            tracks.addAll(expanded);
            // A cancel after the loop leaves the state CANCELLED, even though tracks has already
            // been replaced.
            if (!isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        private static List<AudioItem> readM3u(AudioItem list) throws IOException {
            // Asset lists are opened under AUDIO_FOLDER; for example, a uri of mix.m3u opens
            // audio/mix.m3u. Any other list is opened as a URL.
            InputStream in = list.isAsset() ? appContext.getAssets().open(AUDIO_FOLDER + "/" + list.uri)
                    : new URL(list.uri).openStream();
            List<AudioItem> found = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String title = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Example: "#EXTINF:120,Some Song" sets the title "Some Song" for the next
                    // entry. Without a comma the title stays null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A relative entry of an asset list is an asset beside it; of a URL list, a
                        // URL beside it.
                        String uri = list.isAsset() || line.contains("://") ? line : new URL(new URL(list.uri), line).toString();
                        // Without an #EXTINF title the raw line becomes the title. Every found
                        // track takes the list's description, and it is typed URL when its uri
                        // contains "://" and FILE otherwise.
                        AudioItem item = new AudioItem(uri, title != null ? title : line, list.description,
                                uri.contains("://") ? AudioItem.TrackType.URL : AudioItem.TrackType.FILE);
                        found.add(item);
                        // The title is reset so an #EXTINF applies only to the entry right after
                        // it.
                        title = null;
                    }
                }
            }
            return found;
        }

        public Playlist build() {
            // The built playlist has no current track (currentIndex -1), and its source is taken
            // from className.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.source = className;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // SHUFFLE mode gets a fresh order here, so playOrder does not have to draw one on
                // the first advance.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag. expand notices it before the next track, so a list that is being
            // read finishes first.
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED}

        /**
         * Volatile so another thread can read or set the state while load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set from the file by load and set to the current time by save.
         */
        public long timestamp;
        /**
         * Read by the Playlist(PlaylistLoader, Context) constructor. It is null until a load
         * succeeds, unless the loader was built with a playlist.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The file lives in the app's private files directory.
            File file = context.getFileStreamPath(filename);
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                // The array is sized from the file length, and the loop is needed because read may
                // return fewer bytes than asked. It stops early at end of stream.
                data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // timestamp, shuffleMode, repeatMode, playerState, items, and each item's uri and
                // trackType are required. A missing one throws JSONException and ends in FAILED.
                timestamp = json.getLong("timestamp");
                // Null fields were not written, because put with a null value removes the key, so
                // they come back as the null fallback. Item fields below use optString without a
                // fallback and come back as "".
                loaded.id = json.optString("id", null);
                // An unknown enum name throws IllegalArgumentException, which also ends in FAILED.
                loaded.type = PlaylistType.valueOf(json.optString("type", PlaylistType.AUTOMATIC.name()));
                loaded.source = json.optString("source", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
                loaded.options = json.optString("options", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
                            item.optString("description"), AudioItem.TrackType.valueOf(item.getString("trackType")));
                    audioItem.album = item.optString("album");
                    audioItem.artist = item.optString("artist");
                    audioItem.year = item.optString("year");
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // The index is checked against the loaded items, so a stored index outside them
                // becomes -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // The playlist is set even when the load was cancelled; only the state tells
                // whether it counts.
                playlist = loaded;
                synchronized (this) {
                    if (!isCancelled()) {
                        state = LoadState.LOADED;
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                // The exception is thrown before the playlist is assigned, so a failed load keeps
                // the previous playlist.
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The timestamp changes even when the write below fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("type", playlist.type.name());
                json.put("source", playlist.source);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("audioFolder", playlist.audioFolder);
                json.put("options", playlist.options);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    items.put(new JSONObject().put("uri", audioItem.uri).put("title", audioItem.title)
                            .put("description", audioItem.description).put("album", audioItem.album)
                            .put("artist", audioItem.artist).put("year", audioItem.year)
                            .put("trackType", audioItem.trackType.name()));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    // Written only when present, so a load of a playlist that was never shuffled
                    // leaves shuffleOrder null.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Replaces the whole file. An IOException from the write propagates and leaves the
                // state unchanged.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // The JSONException is wrapped so callers handle a single exception type for both
                // JSON and file errors.
                throw new IOException(e);
            }
        }
    }
}
