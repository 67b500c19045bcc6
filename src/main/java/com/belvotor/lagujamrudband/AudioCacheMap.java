/*
 * Keeps per-URI entries (downloaded flag, status, file name and an int value) in an access-ordered
 * LinkedHashMap, so each get or put moves an entry to the end and eviction takes the front.
 * Evicting deletes the entry's file in the background and reports through DeleteListener, and
 * status changes report through StatusListener. save and load write the map as JSON and read it
 * back in the same order.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by URI, most recently used last. Past its size the least recently used
 * item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    /**
     * With size 0, any item put into this map is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Static, so setCacheFolder changes the paths of every map at once.
     */
    private static String cacheFolder = "";

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, not by insertion. With size 2: after
        // put A, put B, get A, putting C drops B, the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                // Runs after the new entry is inserted, when the map holds size plus one items;
                // returning true makes LinkedHashMap remove the eldest.
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setCacheFolder(String folder) {
        cacheFolder = folder;
    }

    private void dropFile(final String uri, CacheItem item) {
        if (item.cached && item.fileName.length() > 0) {
            final String path = new File(cacheFolder, item.fileName).getPath();
            // Eviction does not wait for the deletion; the listener later receives the URI, the
            // full path and whether the delete worked.
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates and inserts an empty item for a new URI, so the setters always have an item to write
     * to; that insert can evict another item.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Unlike itemFor, a miss returns CacheItem.emptyItem() without adding an entry, so reads never
     * grow the map; a hit still counts as use for eviction.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).cached = downloaded;
    }

    /**
     * The listener is called outside the lock, and only when the status really changed, so setting
     * the same status twice notifies once.
     */
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemValue(String uri, int value) {
        itemFor(uri).value = value;
    }

    /**
     * The value is set first, so a status listener already sees it.
     */
    public void setItemValue(String uri, int value, CacheItem.CacheStatus status) {
        setItemValue(uri, value);
        setItemStatus(uri, status);
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getItemPath(String uri) {
        String name = getItem(uri).fileName;
        return name.length() > 0 ? new File(cacheFolder, name).getPath() : "";
    }

    public synchronized void setItemPath(String uri, String path) {
        itemFor(uri).fileName = AudioCacheService.fileNameOf(path);
    }

    public synchronized String getItemName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * A path in the cache folder named after the URI's last part that neither a file nor another
     * item uses: "song.wav", then "song-1.wav" and so on.
     */
    public synchronized String getUniquePath(String uri) {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // song.mp3" turns into "my_song.mp3".
        String name = AudioCacheService.fileNameOf(AudioItem.normalizeUri(uri)).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        // Because of dot > 0, a leading dot stays in the base: ".hidden" has no extension, and its
        // next candidate is ".hidden-1". With "my_song.mp3" taken, the loop tries "my_song-1.mp3",
        // then "my_song-2.mp3".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int counter = 1; isTaken(uri, candidate); counter++) {
            candidate = base + "-" + counter + extension;
        }
        return new File(cacheFolder, candidate).getPath();
    }

    /**
     * A name is taken when another URI's item uses it, or when a file of that name exists that is
     * not this URI's own, so a URI gets back the name it already has.
     */
    private boolean isTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        // Called only from getUniquePath, which holds this map's lock while this loop reads the
        // items.
        return new File(cacheFolder, name).exists() && !name.equals(getItem(uri).fileName);
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared with the other map, not copied, and each put
                // can evict this map's least recently used items.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map as JSON to the app's file of that name.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating leaves the access order unchanged, so items are written least recently
            // used first and load puts them back in that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("cached", item.cached)
                        .put("status", item.status.name()).put("fileName", item.fileName).put("value", item.value));
            }
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // JSON failures are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    /**
     * Reads the app's file of that name; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A missing file has length 0 here, but the FileInputStream then throws
        // FileNotFoundException, which lets callers tell "no file" apart from other errors.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            // The new map gets the default size and no delete listener; a file with more items
            // than that size evicts the earliest ones while loading, which deletes their files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.fileName = json.getString("fileName");
                item.value = json.getInt("value");
                map.items.put(json.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException, which is
            // wrapped like bad JSON.
            throw new IOException(e);
        }
    }
}
