/*
 * Runs an Android service that keeps one AudioCacheMap of audio items by URI for the current cache
 * file name, and forwards the public item calls to that map. Work is handed to helper services by
 * intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache
 * files, and AudioCacheUpdater records finished downloads in another file's cache. Their results
 * come back as local broadcasts to four inner receivers, which update item statuses, the pending
 * URL set and the foreground notification, then send this service's own broadcasts. A static
 * registry hands maps to those helpers by file name, and timestamps decide whether the current map
 * still needs saving. Each foreground notification taken for a download is counted in
 * activeDownloads. When that count drops to zero, the service saves if dirty and leaves the
 * foreground.
 */
package com.belvotor.lagujamrudband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by forwarding to the map in cache. Every forwarding method checks
 * for a null map first, because onDestroy sets the field to null.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * These extra keys go on intents sent to the helper services and are read back from their
     * broadcasts, so a renamed key must be renamed wherever those extras are read.
     */
    private static final String EXTRA_FROM_URI = "com.belvotor.lagujamrudband.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belvotor.lagujamrudband.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.lagujamrudband.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FILENAME = "com.belvotor.lagujamrudband.extra.FILENAME";
    private static final String EXTRA_KEY = "com.belvotor.lagujamrudband.extra.KEY";
    private static final String EXTRA_PATH = "com.belvotor.lagujamrudband.extra.PATH";
    private static final String EXTRA_OVERWRITE = "com.belvotor.lagujamrudband.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.belvotor.lagujamrudband.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.belvotor.lagujamrudband.extra.FILE";
    private static final String EXTRA_ACCEPT_HEADER = "com.belvotor.lagujamrudband.extra.ACCEPT_HEADER";
    private static final String EXTRA_PROGRESS_BYTES = "com.belvotor.lagujamrudband.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.belvotor.lagujamrudband.extra.TOTAL_BYTES";
    private static final String EXTRA_AUTOPLAY = "com.belvotor.lagujamrudband.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.belvotor.lagujamrudband.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.belvotor.lagujamrudband.extra.TIMESTAMP";
    private static final String EXTRA_STATUS = "com.belvotor.lagujamrudband.extra.STATUS";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.belvotor.lagujamrudband.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belvotor.lagujamrudband.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.belvotor.lagujamrudband.extra.MERGE_AND_DELETE";
    /**
     * Actions handled by onStartCommand. A value not listed here falls through all branches and
     * does nothing.
     */
    private static final String ACTION_START = "com.belvotor.lagujamrudband.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.belvotor.lagujamrudband.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.belvotor.lagujamrudband.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.belvotor.lagujamrudband.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.belvotor.lagujamrudband.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.belvotor.lagujamrudband.AudioCache.action.DELETE";
    /**
     * Events this service sends through broadcaster, each with CATEGORY_DEFAULT, so listeners must
     * add that category to their filters.
     */
    private static final String BROADCAST_LOADED = "com.belvotor.lagujamrudband.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.belvotor.lagujamrudband.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.belvotor.lagujamrudband.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.belvotor.lagujamrudband.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING = "com.belvotor.lagujamrudband.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.belvotor.lagujamrudband.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.belvotor.lagujamrudband.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.belvotor.lagujamrudband.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DELETED = "com.belvotor.lagujamrudband.AudioCache.broadcast.DELETED";
    /**
     * Actions the inner receivers subscribe to in onCreate. The receivers match on these exact
     * strings, so they must match what the helper services send.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.belvotor.lagujamrudband.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.belvotor.lagujamrudband.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.belvotor.lagujamrudband.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.belvotor.lagujamrudband.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.belvotor.lagujamrudband.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.belvotor.lagujamrudband.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.belvotor.lagujamrudband.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.belvotor.lagujamrudband.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.belvotor.lagujamrudband.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.belvotor.lagujamrudband.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.belvotor.lagujamrudband.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.belvotor.lagujamrudband.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.belvotor.lagujamrudband.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.belvotor.lagujamrudband.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.belvotor.lagujamrudband.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action set on the intent that starts AudioCacheUpdater in startUpdater.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.belvotor.lagujamrudband.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Prepended to a cache file name to form its preference key; for example, "list1" is stored
     * under "notfound_list1".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    private static final String PREFERENCES_FILE = "AudioCacheService";
    /**
     * The same ID is used for startForeground and for the progress updates in the downloader
     * receiver, so each progress update replaces the foreground notification instead of adding a
     * second one.
     */
    private static final int COMPLETION_NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final String DEFAULT_ACCEPT_HEADER = "audio/*";
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static map from file name to AudioCacheMap. It is created lazily by registerCache and is
     * shared by every instance of the service for as long as the class is loaded.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast method and itemListener sends through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * The cache counts as dirty while the last item change is newer than the last confirmed save;
     * equal times count as saved. A confirmed save counts from the time its saver was started, so
     * a change made while it runs stays dirty.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file whose loader or saver is running, or "" when none is. These names block a
     * second start for the same file, and replies for any other name are ignored.
     */
    private String loadingFilename, savingFilename;
    /**
     * Name of the file that the current map belongs to, or "" when no file is selected. Downloads
     * are tagged with it so their replies can be matched.
     */
    String currentFilename = "";
    private String queuedFilename = "";
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Number of foreground holds taken by showForegroundNotification and not yet released by
     * finishDownload.
     */
    private int activeDownloads;
    /**
     * URLs whose download or cache update is still in flight. It is set back to null when it
     * empties, so isPending checks for null before looking inside.
     */
    private Set<String> pendingUrls;
    /**
     * Attached to every map this service uses. It turns a file-deletion result from the map into a
     * DELETED broadcast, or into an ERROR broadcast that carries the unable_to_delete_file
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built when the service object is constructed, so the map exists before onCreate attaches
     * itemListener. selectCache and mergeCache replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Each status change on a map stamps lastChangeTime, which makes isDirty true until a save
     * that started later is confirmed. It then broadcasts STATUS_CHANGE with the status name and
     * the URI, and finally calls the outside listener if one is set.
     */
    private AudioCacheControl.StatusListener itemListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcaster.sendBroadcast(new Intent().setAction(AudioCacheService.BROADCAST_STATUS_CHANGE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_STATUS, status.name()).putExtra(AudioCacheService.EXTRA_FILE, uri));
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles FileDownloader replies. An event counts as forCurrent when it is tagged with the
     * current file name. Any other event is acted on only when its URL is an item of the current
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean forCurrent = false;
            // A missing file-name extra leaves forCurrent false. The event is then handled only
            // when the current map already has the URL.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (filename != null) {
                forCurrent = filename.equals(AudioCacheService.this.currentFilename);
            }
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (forCurrent || AudioCacheService.this.cache.hasItem(url))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The URL is added to pending here as well as in download. A later DOWNLOADED,
                    // CANCELLED or ERROR event for it then releases the foreground count. The set
                    // keeps only one copy if download already added it.
                    AudioCacheService.this.cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(url);
                    AudioCacheService.this.broadcaster.sendBroadcast(new Intent().setAction(AudioCacheService.BROADCAST_DOWNLOADING)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FROM_URI, url)
                            .putExtra(EXTRA_TO_PATH, toPath));
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cache.hasItem(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status. The status change stamps
                        // lastChangeTime, so the flag is saved along with it.
                        AudioCacheService.this.cache.setDownloaded(url, true);
                        AudioCacheService.this.cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // Start playing the requested file.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            // A cancelled PendingIntent is skipped silently, and the download
                            // still counts as finished.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                    // Ignore it.
                                }
                            }
                        }
                        // This is computed before removePendingUrl, because after the removal
                        // isPending would always be false and the foreground count would never be
                        // released.
                        boolean updateNeeded = forCurrent || AudioCacheService.this.isPending(url);
                        AudioCacheService.this.removePendingUrl(url);
                        AudioCacheService.this.broadcastDownloaded(url, toPath);
                        if (updateNeeded) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // This runs whether or not the current map had the URL, so a download tagged
                    // with another file updates that file's cache through the updater. A null tag
                    // reaches startUpdater, which returns at once.
                    if (!forCurrent) {
                        // Update the cache file the download was started for.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.startUpdater(filename, url, toPath, intent);
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (forCurrent || AudioCacheService.this.cache.hasItem(url))) {
                    // Both values default to 0 when missing. fileNameOf keeps only the last
                    // segment, so "/m/audio_cache/song.mp3" is shown as "song.mp3".
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    // Reuses the shared builder, so the title, icon and ongoing flag set in
                    // getNotificationBuilder carry over, and the content text stays set for later
                    // builds.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    AudioCacheService.this.notificationManager.notify(COMPLETION_NOTIFICATION_ID, notification);
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (forCurrent || AudioCacheService.this.cache.hasItem(uri))) {
                    // The status is always set to CANCELLED. The foreground count is released only
                    // for a download this service counted, meaning one that is current or pending.
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrent || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (forCurrent || AudioCacheService.this.cache.hasItem(url))) {
                    AudioCacheService.this.cache.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A missing or empty message sends the generic error, whose file extra is
                    // empty.
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(url, message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (forCurrent || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePendingUrl(url);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A merge-and-delete load folds the loaded file's map into
     * the current one. A plain load is accepted only for the current file name, and the other
     * outcomes only for loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the name equals the current file or no map
                        // is registered for it. In that case nothing is stamped or broadcast.
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // mergeCurrent is true, so items added while the load ran are merged into
                        // the loaded map rather than lost.
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        // Stamping the change time marks the merged result as dirty, so a later
                        // saveIfChanged writes it out.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared so that startLoader will accept the same name again later.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Stores the not-found flag, so wasNotFound returns true for this name
                    // afterwards. No broadcast is sent for merge loads.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && (filename != null && filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in savingFilename. All three outcomes clear
     * savingFilename and start any queued load. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: a save starts at 1000, an item changes at 1500, and SAVED arrives
                    // at 2000. lastSaveTime becomes 1000, which is less than 1500, so the cache
                    // stays dirty.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
                    // Cleared before the queued load starts, so a later save of the same name is
                    // not refused as a duplicate.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. The URI comes under the key extra and the path under the
     * path extra, matching what startUpdater sets.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // Start playing the requested file.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                                // Ignore it.
                            }
                        }
                    }
                    // Only a URI counted in pending releases the foreground count. In both cases
                    // the DOWNLOADED broadcast is sent once.
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        AudioCacheService.this.finishDownload();
                    } else {
                        // Not in progress.
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error replies send no broadcast. They only release the count for a
                // pending URI.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    AudioCacheService.this.removePendingUrl(uri);
                    AudioCacheService.this.finishDownload();
                }

            } else if (UPDATER_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    AudioCacheService.this.removePendingUrl(uri);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Gives callers outside this class the capacity that new maps are built with.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Ignores a null or empty name. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(fileName, cache);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, for a registry that has not been created yet, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(fileName);
            }
        }
        return null;
    }

    /**
     * Reads the flag set by markNotFound from this service's private preferences. The answer is
     * false for an empty name or an unset key.
     */
    static boolean wasNotFound(final Context context, final String fileName) {
        if (fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
        }
        return false;
    }

    /**
     * Writes the not-found flag asynchronously with apply. Nothing in this class clears it again.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict. For example, a change at 5000 and a save at 5000 count as saved.
     */
    private boolean isDirty() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFilename. startSaver returns at once when that name is empty.
     */
    private void saveIfChanged() {
        if (this.isDirty()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Refuses an empty name, a null map, or a second save of a file that is still being saved.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(this.savingFilename)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered, and the name and start time recorded, before the service starts.
        // A SAVED reply for this name is then matched against savingFilename and uses this
        // saveStartTime.
        AudioCacheService.registerCache(fileName, cache);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        this.savingFilename = fileName;
        this.saveStartTime = System.currentTimeMillis();
        // On Android O and later, ContextCompat uses startForegroundService, which requires the
        // started service to call startForeground soon after.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Refuses an empty name or the name already loading. It records loadingFilename before
     * starting the service, so the reply can be matched.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            this.loadingFilename = fileName;
            this.startService(loaderIntent);

            // A queued load for the same file is dropped, because this call already starts it.
            if (fileName.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Returns without doing anything unless the file name, the URI and the path are all non-empty.
     */
    private void startUpdater(final String fileName, final String uri, final String toPath, final Intent intent) {
        if (fileName == null || fileName.isEmpty() || uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent(UPDATER_SET_DOWNLOADED,
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // Copy all extras from the FileDownloader intent for the autoplay intent.
        if (intent != null) {
            // The downloader extras are copied first and the three puts below come after them. The
            // copied autoplay flag and PendingIntent reach the updater, while the file name, key
            // and path are the values set here.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        updaterIntent.putExtra(EXTRA_KEY, uri);
        updaterIntent.putExtra(EXTRA_PATH, toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Splits on the last '/' and tries '\\' only when there is no '/'. For example, "C:\\m\\x.mp3"
     * gives "x.mp3", and "song.mp3" is returned unchanged.
     */
    static String fileNameOf(final String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        String name = path;
        if (pos >= 0) {
            name = path.substring(pos + 1);
        }
        return name;
    }

    /**
     * Creates the set lazily. Adding a URL that is already present leaves the set unchanged.
     */
    private void addPendingUrl(String uri) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(uri);
    }

    /**
     * Sets the field back to null once the last URL is removed, which keeps the null-means-empty
     * rule that isPending relies on.
     */
    private void removePendingUrl(String uri) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(uri);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    final boolean isPending(final String uri) {
        return (this.pendingUrls != null) && (uri != null) && this.pendingUrls.contains(uri);
    }

    /**
     * Every call adds one to the count and must be matched by one finishDownload. The notification
     * is reposted under the same ID each time.
     */
    private void showForegroundNotification(final Notification notification) {
        this.activeDownloads++;
        this.startForeground(COMPLETION_NOTIFICATION_ID, notification);
    }

    /**
     * Clamps at zero, so an extra release cannot leave the counter negative. When it reaches zero,
     * the current map is saved if dirty and the notification is removed.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Built once and reused. Callers set the content text on each build, so the builder keeps the
     * text it was last given.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Lets go of the current map. While its save is still running the registry keeps it, because
     * the saver finds the map there by file name.
     */
    final void closeCache(final String fileName) {
        // Only the current file can be closed. Any other name, or null, leaves everything
        // unchanged.
        if (fileName != null && fileName.equals(this.currentFilename)) {
            if (!fileName.equals(this.savingFilename)) {
                AudioCacheService.registerCache(fileName, null);
            }
            this.currentFilename = "";
        }
    }

    /**
     * Joins the name to the current map's cache folder. The folder is "" when there is no map.
     */
    final String getCachedFilePath(final String fileName) {
        return new File(getCacheFolder(), fileName).getPath();
    }

    /**
     * Saves the current map under whatever name is passed in, even if it differs from
     * currentFilename.
     */
    final void startSave(final String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Merges the map registered under fileName with the current one: the current map's items go
     * into the registered map, and that map becomes current. Afterwards the merged file is deleted
     * in the background, marked not-found, and its registry entry removed. Returns true only when
     * such a map was registered and fileName differs from the current file.
     */
    boolean mergeCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFilename)) {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache != null) {
                cache.deleteListener = this.deleteListener;
                cache.statusListener = this.itemListener;
                if (cache != this.cache && this.cache != null) {
                    cache.merge(this.cache);
                }
                this.cache = cache;
                // The merged map takes the current file's registry slot. registerCache ignores an
                // empty name, so with no current file the map is not registered.
                AudioCacheService.registerCache(this.currentFilename, this.cache);
                // Delete the merged cache file.
                File cacheFile = this.getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(final boolean result) {
                            // Do nothing.
                        }
                    });
                    deleter.execute(cachePath);
                }

                // Marked so that wasNotFound reports this file as gone once it has been merged and
                // deleted.
                AudioCacheService.markNotFound(this, fileName);
                AudioCacheService.registerCache(fileName, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the registered map for fileName when there is one. Otherwise it registers a new empty
     * map and starts a loader. currentFilename is set last, before the loader's broadcast reply
     * can arrive, so the LOADED handler accepts it.
     */
    final void selectCache(final String fileName, final boolean mergeCurrent) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            // The new map gets both listeners and is registered before the loader starts.
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
            this.cache.statusListener = this.itemListener;
            AudioCacheService.registerCache(fileName, this.cache);
            this.startLoader(fileName);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.itemListener;
            // Items in the previous map are merged only when mergeCurrent is set and the two maps
            // are different objects.
            if (mergeCurrent && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentFilename = fileName;
    }

    /**
     * These setters do nothing once onDestroy has cleared the map. Status changes reach
     * itemListener and mark the cache dirty.
     */
    public final void setItemFlag(final String uri, final boolean flag) {
        if (this.cache != null) this.cache.setDownloaded(uri, flag);
    }

    public final void setItemStatus(final String uri, final CacheItem.CacheStatus status) {
        if (this.cache != null) this.cache.setItemStatus(uri, status);
    }

    public final void setItemValue(final String uri, final int value) {
        if (this.cache != null) this.cache.setItemValue(uri, value);
    }

    public final void setItemValue(final String uri, final int value, final CacheItem.CacheStatus status) {
        if (this.cache != null) this.cache.setItemValue(uri, value, status);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, an empty URI, or no network. Every call
     * past the pending check posts the foreground notification and counts it in activeDownloads;
     * a call that starts no download releases that count again.
     */
    public final boolean download(final String uri, boolean forced, boolean autoplay, final PendingIntent intent) {
        // If the URI is in the process of being downloaded, say so.
        if (this.isPending(uri)) {
            // A pending URI returns before a notification is posted, so no count is added that
            // would need releasing.
            return true;
        }
        // Make sure a notification is posted.
        final Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        this.showForegroundNotification(notification);
        if (this.cache != null && uri != null && uri.length() > 0) {
            // If not forced to always download the URI again, first check if it is already in the cache.
            if (!forced && this.cache.isCached(uri)) {
                String toPath = this.cache.getItemPath(uri);
                File audioFile = new File(toPath);
                if (audioFile.exists()) {
                    // Mark the cached item as ready.
                    this.cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                    this.broadcastAlreadyInCache(uri, toPath);
                    // The file is already available in the cache, so there is nothing to do.
                    this.finishDownload();
                    return true;
                }
            }
            // Check the network connectivity.
            if (NetworkChecker.isConnected()) {
                // Mark the cache map item as queued.
                this.cache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
                // Queue up the downloader.
                File file = new File(this.cache.getCacheFolder());
                file.mkdirs(); // Ensures that the cache base folder actually exists.
                // The unique path is stored in the map first and then read back for the intent, so
                // the map and the downloader agree on the target.
                String uniquePath = this.cache.getUniquePath(uri);
                this.cache.setItemPath(uri, uniquePath);
                // Initiate a download of the file.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, this.cache.getItemPath(uri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, DEFAULT_ACCEPT_HEADER);
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The file-name tag lets FileDownloaderReceiver decide whether a reply is
                // forCurrent after the user may have switched files.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (intent != null) {
                    // Start playing the file as soon as it's downloaded.
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // Reject HTML responses.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                // Start the downloader job.
                this.startService(downloadIntent);
                // Add the current URI to the list for monitoring the progress.
                this.addPendingUrl(uri);
                // Initiated the download.
                return true;
            }
        }
        // Not handled.
        this.finishDownload();
        return false;
    }

    public final boolean queueDownload(final String uri) {
        return this.download(uri, false, false, null);
    }

    public final boolean deleteItem(final String uri) {
        // Handles the call only when a map exists, the URI is non-empty, the network is connected
        // and the item is cached. Otherwise it returns false without changing anything.
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkChecker.isConnected() && this.cache.isCached(uri)) {
            final String path = this.cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    // The callback may run after onDestroy has let go of the map.
                    final AudioCacheMap cache = this.cache;
                    // Queue up the deletion of the downloaded file.
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(final boolean result) {
                            // A failed delete leaves the item marked as downloaded and reports the
                            // path in an ERROR broadcast.
                            if (result) {
                                // Mark it as not downloaded anymore.
                                cache.setDownloaded(uri, false);
                                cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                // Broadcast that the file was deleted.
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // Just mark it as not downloaded anymore.
                    this.cache.setDownloaded(uri, false);
                    this.cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            // Let the caller know it was handled.
            return true;
        }
        // Not handled.
        return false;
    }

    /**
     * With no map, the getters answer CacheItem.emptyItem(), false or an empty string rather than
     * null.
     */
    public final CacheItem getItem(final String uri) {
        return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.emptyItem();
    }

    public final boolean hasItem(final String uri) {
        return (this.cache != null) && this.cache.hasItem(uri);
    }

    public final boolean isCached(final String uri) {
        return (this.cache != null) && this.cache.isCached(uri);
    }

    public final String getItemPath(final String uri) {
        return this.cache != null ? this.cache.getItemPath(uri) : "";
    }

    public final String getItemName(final String uri) {
        return (this.cache != null) ? this.cache.getItemName(uri) : "";
    }

    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    final void broadcastAlreadyInCache(final String uri, final String path) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastDownloaded(final String uri, final String path) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    final void broadcastDeleted(final String uri, final String path) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path));
    }

    /**
     * The file extra is always "", which lets listeners tell this generic error apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE, ""));
    }

    /**
     * Download errors pass the URL here as fileName, so the file extra may hold a URI rather than
     * a cache file name.
     */
    final void broadcastErrorMessage(final String fileName, final String message) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message)
                .putExtra(EXTRA_FILE, fileName));
    }

    final void broadcastLoaded(final String fileName) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    final void broadcastCancelled(final String fileName) {
        this.broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get local broadcast manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NetworkChecker.init(this);
        File musicFolder = getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC);
        // Prefers the app's external Music directory, falling back to internal files when
        // getExternalFilesDir returns null, as it does when external storage is unavailable. The
        // cache folder becomes an "audio_cache" subfolder there.
        AudioCacheMap.setCacheFolder(new File(musicFolder != null ? musicFolder : getFilesDir(), "audio_cache").getPath());

        // On Android O and later, notifications posted on NOTIFICATION_CHANNEL_ID need this
        // channel. It has low importance, no badge, lights or vibration, and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Register the notification channel with the system.
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Create a cache always.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
        }
        this.cache.statusListener = this.itemListener;
        // Start the broadcast receiver for the file downloader.
        if (this.downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            downloadFilter.addAction(DOWNLOADER_DOWNLOADING);
            downloadFilter.addAction(DOWNLOADER_PROGRESS);
            downloadFilter.addAction(DOWNLOADER_CANCELLED);
            downloadFilter.addAction(DOWNLOADER_ERROR);
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcaster.registerReceiver(this.downloaderReceiver, downloadFilter);
        }
        // Start the broadcast receivers for the file saver and loader.
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED);
            saverFilter.addAction(SAVER_CANCELLED);
            saverFilter.addAction(SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcaster.registerReceiver(this.saverReceiver, saverFilter);
            // Reset together with registration, so no stale name blocks the first save.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_CANCELLED);
            loaderFilter.addAction(LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED);
            updaterFilter.addAction(UPDATER_CANCELLED);
            updaterFilter.addAction(UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares against a known action. An unknown action does nothing.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current file. If both are empty,
            // startSave returns without saving.
            if ((fileName == null || fileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                fileName = this.currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, a clean cache is not saved.
            if (!onlyIfChanged || this.isDirty()) {
                this.startSave(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                fileName = this.currentFilename;
            }
            this.startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {

            final String uri = intent.getStringExtra(EXTRA_FROM_URI); // Required.
            final boolean forced = intent.getBooleanExtra(EXTRA_OVERWRITE, false); // Optional (defaults to false).
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false); // Optional (defaults to false).
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT); // Optional (defaults to null).
            // The result is ignored here. Outcomes reach listeners through the broadcasts instead.
            this.download(uri, forced, autoplay, pendingIntent);

        } else if (action.equals(ACTION_DELETE)) {

            final String uri = intent.getStringExtra(EXTRA_FROM_URI); // Required.
            this.deleteItem(uri);

        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it just to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper replies no longer reach this instance.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename here lets the final saveIfChanged below start even if a save
            // of the same file was still running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save registers the map before the field is cleared below, so the saver can still
        // find it by name.
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            // The listeners are detached so the map no longer calls back into a destroyed service.
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }
}
