/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can report progress without the service instance. Successful loads and expansions
 * replace the static current playlist, which later expand and save requests work on, so an expand
 * needs a prior load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the
 * main thread and flag the running loader or expander through volatile fields that the worker
 * checks afterwards.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482125_PlaylistManager extends IntentService {

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio482125_PlaylistManager() {
        super("Audio482125_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns the staleness check in loadPlaylist off; a LOAD intent
     * without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(getActionPrefix() + "action.LOAD", null, context, Audio482125_PlaylistManager.class);
        loadIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished and the data is fresh enough; every other
     * outcome returns null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before loading, so the age counts from the start of this call
                // rather than from when the read finished.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled or failed load keeps status at LOADING and returns null;
                // onHandleIntent turns the cancel case into CANCELLED_LOADING.
                if (loadTask.isCancelled() || loadTask.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // If load was cancelled inside the loadTask, don't assume any other outcome
                } else {
                    long age = now - loadTask.timestamp;
                    // A timestamp in the future also counts as stale. Example: with a one-day
                    // limit of 86,400,000 ms and data saved two days ago, age is 172,800,000, so
                    // the status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built and AudioService notified here, but
                        // currentPlaylist is only set later in onHandleIntent.
                        loadedPlaylist = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so callers without the service instance see the last value
     * setStatus wrote; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.belvotor.lagujamrudband.Audio482125.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.";
    }

    /**
     * Seeds the shared playlist that EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio482125_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy are set together so in-process readers and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.belvotor.lagujamrudband.Audio482125.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the handler
                // moves on to its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes in every error broadcast so receivers can tell which failure
     * happened; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expansion is in progress according to the stored status.
     */
    static boolean isBusyLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set up before any intent reaches onHandleIntent, which relies on it
        // for every result.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is in progress, so a
        // save is left to finish; an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.state == Playlist.PlaylistLoader.LoadState.PENDING || loadTask.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expandTask != null && (expandTask.expandState == Playlist.PlaylistExpander.ExpandState.PENDING || expandTask.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME");
                // Without the max-age extra the loaded data may be at most one day old.
                long maxAgeMillis = intent.getLongExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes priority over any result, even if a playlist was loaded.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before listeners
                        // hear about it.
                        currentPlaylist = loadedPlaylist;
                        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {

                        // Status here holds the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING for a failed load.
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name, which is why the field is
                // later assigned through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistID = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesID =
                            intent.getIntExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID =
                            intent.getIntExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID =
                            intent.getIntExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesID =
                            intent.getIntExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename =
                            intent.getStringExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // then reports ERROR_SAVING.
                    boolean shouldSave =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion starts skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask =
                                    new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesID);
                                String[] titles = resources.getStringArray(titlesID);
                                String[] descriptions = resources.getStringArray(descriptionsID);
                                String[] types = resources.getStringArray(typesID);
                                Playlist.PlaylistExpander expander = expandTask;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled mid-run wins over any playlist it returned.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigns the static field, not the shadowing local, so later requests see
                        // the expanded playlist.
                        Audio482125_PlaylistManager.currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                        // Saving moves status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (shouldSave)
                            savePlaylist(expandedPlaylist, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Set before the call so getStatus reports SAVING even when savePlaylist fails at
                // once on bad input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here, on the main thread, acts at once instead of waiting behind the
        // intent the worker is handling.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            doCancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Raises the flag and marks both tasks so the worker sees the cancel after its current step,
     * then asks the service to stop.
     */
    private void doCancel() {
        cancelled = true;
        if (loadTask != null)
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expandTask != null)
            expandTask.cancel();
        stopSelf();
    }

    /**
     * Static, so it is shared with the static accessors and across service instances.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the tasks while doCancel and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by doCancel and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
}
