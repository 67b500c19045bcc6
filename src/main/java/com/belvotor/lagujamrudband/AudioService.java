/*
 * Each start command carries an action. PLAY picks a track, loading its playlist first through a
 * PendingIntent when needed, and PAUSE, STOP, NEXT and PREVIOUS act on the current track. A track
 * goes from Stopped to Preparing to Playing through prepareAsync and onPrepared; completion moves
 * on through the playlist, and errors release the player and raise errorCount. Positions are kept
 * in the value field of the "audio_cache.dat" map and restored at the next prepare, and each
 * change of state, track or text is sent as a local broadcast.
 */
package com.belvotor.lagujamrudband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player, bound by the playlist screen and started with its actions. It plays a track of the
 * playlist from the app's assets, from the downloaded copy in the audio cache, or from its URL,
 * goes on by the repeat and shuffle modes when a track ends, keeps each track's position in the
 * cache, and reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.belvotor.lagujamrudband.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy, so the static notify methods reach the running
     * service or do nothing.
     */
    private static AudioService instance;

    /**
     * Counts failures since the last successful prepare; onPrepared resets it to 0.
     */
    public int errorCount;
    /**
     * Uses the main looper, so playlist callbacks from other threads run on the main thread, where
     * the player is driven.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /** Play pendingTrack of pendingPlaylistId once that playlist is loaded. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT uses AdvanceReason.MANUAL, and playback changes only when the playlist reports
            // that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // After the process is killed, the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position and frees the player before the instance is cleared.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist the service does not hold sends the load intent that came with it and
     * plays once notifyPlaylistLoaded hands the playlist over.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // For example, while holding playlist "a", a PLAY for "b" stores "b" and the index, sends
        // the load intent and returns; notifyPlaylistLoaded later starts the track. Without a load
        // intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears autoStart, so a later load of that playlist
                    // does not start playback.
                    autoStart = false;
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // A missing index means the current track, or the first track when the current index
            // is not valid.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // When paused on the same track, playback resumes where the player stopped. A different
        // track, or any track while stopped, starts fresh, and playing or preparing the same track
        // leaves it alone.
        if (state == State.Paused && AudioItem.sameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else if (state == State.Stopped || !AudioItem.sameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    static void notifyPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // Posted so the playlist is taken over on the main thread, whichever thread reported
            // the load.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(loaded);
                }
            });
        }
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        notifyPlaylistLoaded(expanded);
    }

    private void onPlaylistReady(Playlist loaded) {
        // Only the playlist asked for by the last PLAY is taken over, and only once; other loads
        // are ignored.
        if (autoStart && loaded != null && ObjectUtils.equal(loaded.id, pendingPlaylistId)) {
            autoStart = false;
            setPlaylist(loaded);
            loaded.setCurrentIndex(pendingTrack);
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            return;
        }
        // The old track's position is saved before its player is released, because savePosition
        // reads the position from that player.
        savePosition();
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // The downloaded copy is used only when the cache marks the URI as cached and the file
            // still exists; otherwise a non-asset plays from its URI and streaming is set.
            String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getItemPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                // With audioFolder "audio", the asset "song.mp3" opens as "audio/song.mp3"; with
                // no folder it opens at the asset root.
                String folder = playlist.audioFolder == null || playlist.audioFolder.isEmpty() ? "" : playlist.audioFolder + "/";
                AssetFileDescriptor afd = getAssets().openFd(folder + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer's setDataSource leaves closing the descriptor to the caller, which
                // may close it once the call returns.
                afd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setNowPlayingText(item.title);
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            // Preparation ends in onPrepared or onError; until then the state stays Preparing, and
            // savePosition does nothing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int position = storedPosition(currentItem);
        // A stored position is used only when it falls inside the track. For example, 30000 ms in
        // a 180000 ms track seeks there, while 0 or a value past the end starts from the
        // beginning.
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
        }
        mp.start();
        errorCount = 0;
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resetting to 0 makes a finished track start from the beginning next time.
        setPosition(currentItem, 0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        errorCount++;
        // The failed player is released, and the error broadcast carries a message with the track
        // title, or an empty title when there is no item.
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, item != null ? item.title : "")));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The position goes to the cache at pause, so it is kept even if playback never
            // resumes.
            savePosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        savePosition();
        releasePlayer();
        // Only a real change broadcasts a new state and clears the now-playing text.
        if (state != State.Stopped) {
            setState(State.Stopped);
            setNowPlayingText("");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void savePosition() {
        // Only in Playing and Paused is there a prepared player whose position can be read.
        if (state == State.Playing || state == State.Paused) {
            setPosition(currentItem, player.getCurrentPosition());
        }
    }

    private static int storedPosition(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Tracks not in the cache start at 0.
        return cache != null && item != null && cache.hasItem(item.uri) ? cache.getItem(item.uri).value : 0;
    }

    private static void setPosition(AudioItem item, int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Live streams never store a position.
        if (cache != null && item != null && !item.trackType.isLiveStream()) {
            cache.setItemValue(item.uri, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so code that holds only the playlist can read it.
            playlist.playerState = newState;
        }
        // Broadcasts the state by name; PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the current state at once rather than waiting for the next
        // change.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The position in milliseconds, or -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        // While preparing or stopped there is no position to read.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
            // The broadcast carries the requested position and is sent as soon as the seek is
            // asked for, not when it finishes.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
