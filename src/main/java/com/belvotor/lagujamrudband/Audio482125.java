/*
 * Runs one audio playlist screen: it shows the tracks in a list with play, pause, previous, next,
 * shuffle and repeat controls, and binds to AudioService for playback and to AudioCacheService for
 * downloads. The playlist is either built directly from resource arrays or loaded and expanded
 * through Audio482125_PlaylistManager, whose results come back as local broadcasts that replace
 * `playlist` and are then synced into the service. Player state, position and now-playing text
 * come back as broadcasts to AudioServiceReceiver, which updates the seek bar, time labels, title
 * and buttons, but only while the service plays this playlist. Each track's context menu drives a
 * permission flow for setting sounds, sharing, a track info dialog filled by metadata tasks, and
 * download, cache and playback actions. onStart binds both services and registers the receivers,
 * and onStop saves, cancels the cache check, unbinds and unregisters, so that setup repeats on
 * every start.
 */
package com.belvotor.lagujamrudband;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and is passed to AudioItemListAdapter, in
 * refreshPlaylistAdapter, as both the track-selection and the context-menu listener.
 */
public class Audio482125 extends AndromoActivity implements View.OnClickListener,
        AudioItemListAdapter.OnTrackSelectedListener, AudioItemListAdapter.OnTrackContextMenuListener {

    /**
     * Category and action labels passed to Analytics.trackEvent and Analytics.logEvent from the
     * play, refresh and track-info paths.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    private static final String ANALYTICS_ACTION_PLAY = "Play";
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
    private static final String ANALYTICS_ACTION_SHOW_TRACK_INFO = "Show Track Info";

    /**
     * Used only to build the "package:" URI that opens this app's entry on the system
     * write-settings screen.
     */
    private static final String PACKAGE_NAME = "com.belvotor.lagujamrudband";
    /**
     * Prefix of the playlist id "Audio482125/playlist_0", set both by the direct build in onCreate
     * and by expandPlaylist, so the two paths give the playlist the same id.
     */
    private static final String FILENAME_PREFIX = "Audio482125";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about "material".
     */
    private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

    /**
     * Set in onToolbarSwatchReady only when a background swatch color is given, and used there as
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service while unbound; most methods null-check it because clicks and broadcasts
     * can come before the first connection.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop when it is unbound; null here sends
     * the download and delete actions through startService intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, so each registers once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache check runs: startCacheTask cancels the previous task before creating a new
     * one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Set up in onCreate; the layout manager's first fully visible position is what saveListState
     * stores and restoreListIndex scrolls back to.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's working playlist; it is replaced by the service's own instance when
     * onServiceConnected finds the same playlist there, and by the manager's playlist when a load
     * or expansion broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh action; startRefreshAnimation puts
     * a spinner in it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh action stays in the options menu; saved as "NeedRefreshAction" so a
     * recreated activity keeps it.
     */
    private boolean refreshVisible;
    /**
     * A spinner request waiting for refreshItem to exist; onCreateOptionsMenu starts the spinner
     * when it is true, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist comes from the manager's saved file; onRestart reloads or re-expands
     * and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Position of this class name in the activity_000_classes array, or -1 when not found; used as
     * the share text fallback through ActivityTitles.
     */
    int activityIndex = -1;
    /**
     * Remembers which sound type (a request code) and which track a permission flow is for,
     * because the permission and settings results come back without the track; -1 means no flow is
     * pending, and every end of a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    private AudioCacheControl pendingLoader;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra, -1 meaning none; it is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both a playlist
     * and a service, and reset to -1 there.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide when a title may be replaced or
     * blanked.
     */
    private String statusText;

    /*******************************************************************************************
     Controls
     *******************************************************************************************/
    private SeekBar seekBar;
    /**
     * Time label views are looked up lazily by the setters because they may not exist yet when
     * first needed.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting tints for the controls; applyThemeColors recomputes both, active for buttons,
     * labels and on-state indicators, inactive for off-state shuffle and repeat.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Cached and looked up again when null; playTrack and onStop clear trackTitleView so the next
     * setTrackTitle finds the current view.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is true from the
     * bindService call until onStop unbinds, and onStart binds only when both are false, so a bind
     * is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True from the cache connection until onStop unbinds it or the service disconnects.
     */
    private boolean cacheBound;
    /**
     * Feature switches: the first four decide which sound and share entries
     * onCreateTrackContextMenu adds, and shareOnActionBar decides whether the share action is
     * pinned to the toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * The visibility the next blink tick applies to the current time label; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted to it from
     * metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /*******************************************************************************************
     Track info dialog
     *******************************************************************************************/
    String trackInfoTitle;
    /**
     * Text shown by the track info dialog; all of these are saved in onSaveInstanceState and read
     * back in onCreate so a recreated dialog shows the same values.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means the progress dialog (id 3) should
     * start or continue a fetch, and it is saved as "GettingTrackInfo" so the fetch can be redone
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Whether the info dialog (id 2) is open; refreshTrackInfoViews fills the views only while it
     * is true, and the OK button and cancel both set it back to false.
     */
    boolean trackInfoShowing;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Declared volatile; isNewTrackInfoHtml compares a live stream URI with it, and a match skips
     * the Shoutcast fetch and shows the item without stream details.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Inflated in onCreateDialog for id 2 and searched by refreshTrackInfoViews and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    // Preferences:
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the mode preferences file; the stored values are enum names read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Request codes:
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Request codes 1 to 3 select the sound type in handleStoragePermission and
     * onRequestPermissionsResult and have the same values as the context menu groups for ringtone,
     * notification and alarm; REQUEST_WRITE_SETTINGS marks the return from the system settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * On connection it reconciles the activity's playlist with the service's, runs any pending
     * auto-play, then refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service is taken from the ServiceBinder's serviceRef; each later step null-checks
        // audioService, so an empty reference leaves the screen in its no-track state.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws the controls first, so a service that is already playing this playlist shows
            // its position at once.
            refreshPlaybackUi();

            // A paused service on this playlist makes the current time label blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it: the activity adopts that instance
                // only when isSamePlaylist matches, and a different playlist is left alone. A null
                // or empty service playlist is replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this the activity and service share one Playlist object, so index
                        // and shuffle changes made on either side are seen by both.
                        playlist = servicePlaylist;
                        // Clears the service's error count and turns off its auto start before any
                        // play request from this screen.
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        AudioItemListAdapter adapter = (AudioItemListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }

                // The track to which the user last wanted to "goto" needs to play:
                if (autoPlayTrack >= 0) {
                    // A specific track from the intent takes priority over the generic pending
                    // start at track 0; each flag is cleared once used. Unlike
                    // refreshPlaylistAdapter, this path plays without checking the service state.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set repeat and shuffle modes based on saved info:
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file, starts merging the activity's older cache
     * file into it, and starts the cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Three cases for "audio_cache.dat": no cache open, select it; a cache open with no
            // filename, select it with true; a cache open on another file, save and close that one
            // first, then select it. An open cache already on this file is left as is.
            AudioCacheService cacheService = audioCacheService;
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(cacheName, true);
                        } else {
                            cacheService.startSave(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.selectCache(cacheName, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheName, false);
                }
            }

            // Merge the activity's own cache file into the shared one:
            String previousCacheName = "Audio482125_cache.dat";
            // The per-activity file is merged by AudioCacheLoader with MERGE_AND_DELETE unless
            // wasNotFound reports it missing or it is already the open cache.
            if (previousCacheName.length() > 0 && !AudioCacheService.wasNotFound(cacheService, previousCacheName)
                    && !previousCacheName.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.belvotor.lagujamrudband.extra.FILENAME", previousCacheName);
                intent.putExtra("com.belvotor.lagujamrudband.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The cache check needs both this service and a playlist; it does nothing here when
            // the playlist has not arrived yet, and refreshPlaylistAdapter starts it later.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A disconnect only clears these; audioCacheService keeps its reference until onStop.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current time label and flips timeBlinkVisible, so starting from
     * false the first tick hides it and the second shows it again; showCurrentTime stops it and
     * leaves the label visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /********************************************************
     Progress runnable
     ********************************************************/
    private Runnable progressRunnable = new Runnable() {
        // Polls the service position once a second: each run updates the bar and label and posts
        // itself again only while isPlaying, so a pause or stop ends the chain. A position of -1
        // is passed to the bar and shown as "0:00".
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currPosition = audioService.getCurrentPosition();
                String curTime;
                if (currPosition != -1) {
                    seekBar.setProgress(currPosition);
                    curTime = TimeFormat.format(currPosition);
                } else {
                    seekBar.setProgress(currPosition);
                    curTime = "0:00";
                }
                setCurrentTime(curTime);

                if (audioService.isPlaying()) {
                    // Post a delayed job to update the seek bar
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /*******************************************************************************************
     * Private helper methods
     *******************************************************************************************/

    private void setTrackTitle(String trackTitle) {
        // statusText is stored before the view check so the text is kept and saved even when the
        // title view does not exist yet.
        statusText = trackTitle;
        // Looked up again when null because playTrack and onStop clear the cached view.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Same lazy lookup as the title; the view is not cleared elsewhere, so it is found once.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup pattern as setCurrentTime.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Storage step of the sound-setting flow. The request code and track go into the pending
     * fields first, because a runtime permission result comes back to onRequestPermissionsResult
     * with only the code. With permission already held it sets the sound at once; otherwise it
     * asks, after a rationale dialog when Android says one is due.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check whether we already have permission to write to storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the request is made only after the user confirms it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale first.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // showConfirmDialog gives this one listener to both buttons, so
                            // `which` tells OK (ask for the permission) from Cancel (drop the
                            // pending flow).
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, so the
                                        // permission result comes back with the sound type's code.
                                        ActivityCompat.requestPermissions(Audio482125.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog by back or outside touch also drops the
                            // pending flow.
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No rationale needed: ask directly, and onRequestPermissionsResult continues with
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission; go ahead and set the sound.
            switch (requestCode) {
                // Request codes map to RingtoneManager types; any other code sets nothing and only
                // clears the pending fields below.
                case REQUEST_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The flow is complete, so the pending pair is cleared even when nothing was set.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and, for ringtones only, that the device has telephony;
     * each failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist's audio folder and the type, and its result broadcasts are the ones
     * SetRingtoneReceiver is registered for.
     */
    private void setRingtoneForTrack(int trackIndex, int type) {
        String message;

        if (!isStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An index outside the playlist leaves audioItem null and ends in the "could not get
            // selected item" toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // Do not set live stream
                    message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds may be set on devices without telephony; only
                // ringtones are refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Do not set ringtone on device with no telephony
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belvotor.lagujamrudband.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.belvotor.lagujamrudband.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.belvotor.lagujamrudband.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int textResource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textResource);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage makes setting a sound fail, while
     * PlaylistCacheTask also accepts MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions this returns true and the
     * flow goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * First step of the sound flow when the app may not write system settings: it stores the
     * pending pair, and on OK opens the system screen; onActivityResult with
     * REQUEST_WRITE_SETTINGS checks again and continues to handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user can allow this setting.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with fileExpiration passed as its
     * maximum age in milliseconds; the manager answers with a broadcast, and
     * PlaylistManagerReceiver expands instead when the answer is PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long fileExpiration) {
        Intent intent = new Intent("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.action.LOAD", null,
                this, Audio482125_PlaylistManager.class);
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", "Audio482125_playlist.json");
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.MAX_AGE_MILLISECS", fileExpiration);
        startService(intent);
    }

    /**
     * With the menu item present it puts a ProgressBar in place of the refresh icon; before the
     * menu exists it only sets refreshSpinning so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        } else {
            // Start once the refresh action exists.
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner and clears the deferred request, so a menu created afterwards does not
     * start one again.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: the manager first
     * receives a template playlist carrying the id and the current modes, then the intent passes
     * the array resource ids and asks for the result to be saved to the JSON file. The
     * PLAYLIST_EXPANDED broadcast delivers it and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482125_PlaylistManager.class);

        // Describe the playlist that is expected to be created.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the direct build in onCreate, so both ways of building give the playlist
        // one identity.
        expander.id = FILENAME_PREFIX + "/playlist_0";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // The manager holds the playlist in a static; PlaylistManagerReceiver reads it back with
        // getCurrentPlaylist.
        Audio482125_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482125_track_files);
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482125_track_titles);
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482125_track_descriptions);
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482125_track_types);

        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", "Audio482125_playlist.json");
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shuffle and repeat modes live in this named file. The list scroll position and player state
     * go to getPreferences(MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getModePreferences() {
        // Shared by name, so every activity that opens this file sees the same shuffle and repeat
        // choices.
        return getSharedPreferences("com.belvotor.lagujamrudband.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint, so the tint tells
     * OFF from ALL_TRACKS and the icon tells ONE_TRACK from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(colorPrimary);
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when the caller reports playing and the
     * service is on this playlist. For example, a service playing another screen's playlist leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlayingPlaylist) {
        isPlayingPlaylist = isPlayingPlaylist && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlayingPlaylist) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares the playlists only and says nothing about whether playback is running; false
        // whenever the service is unbound or either playlist is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the activity's playlist (shuffling it when turned on), then on the
     * service's playlist, then saves it and updates the indicator.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service playlist.
                boolean isShuffled = false;
                // The service copies this screen's shuffle order when the sizes agree or the
                // service has no items. For example, 10 tracks on both sides share one order,
                // while 10 here and 12 there make the service shuffle on its own. When both are
                // one object, the order is copied onto itself.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    isShuffled = true;
                }

                if (!isShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Saved as the enum name for getSavedShuffleMode; commit writes synchronously, so
                // the choice is stored before the method returns.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Only the indicator button passes a message; the menu path passes null and shows no
        // toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the local playlist field is set
     * directly; when both share one object the field ends up the same either way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint; SHUFFLE changes
     * only the tint and keeps the drawable already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow getShuffleMode and getRepeatMode, and so the saved preferences,
     * rather than the service's state.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A missing key gives OFF; null is returned only when no preferences object is available, and
     * a stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getModePreferences();
        if (pref != null) {
            String repeatModeString = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getModePreferences();
        if (pref != null) {
            String shuffleModeString = pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * The saved value has a default, so the playlist, service and SEQUENTIAL fallbacks are reached
     * only when getModePreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode(); // Null only without shared preferences

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode(); // Null only without shared preferences

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, and afterwards
     * hands it the new playlist. It then restores the scroll position, restarts the cache check
     * and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioItemListAdapter(this, this, this, playlist));
        } else {
            AudioItemListAdapter adapter = (AudioItemListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        startCacheTask();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt this playlist's playback or resume. For
                // example, with autoPlayTrack 3 and the service paused on this playlist nothing
                // plays, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Runs only with both a playlist and a bound cache service; because onServiceConnected and
     * refreshPlaylistAdapter both call it, whichever of the two comes second actually starts the
     * check.
     */
    private void startCacheTask() {
        if (playlist != null && audioCacheService != null) {
            if (cacheTask != null) {
                // cancel(true) interrupts the old task, whose loops stop at the next isCancelled
                // check.
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            // doInBackground reads everything through this field, so it has to be set before
            // execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, when there is a playlist,
     * its player state and current index, in this activity's private preferences; commit writes
     * them before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the current playlist state so it can be recovered later:
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        // Scrolls to the saved row, or 0 when none was saved; it only works once onCreate has made
        // the layout manager.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static field, then asks it to save to the JSON
     * file; the PLAYLIST_SAVED broadcast that follows matches no branch in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.action.SAVE", null,
                this, Audio482125_PlaylistManager.class);
        intent.putExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.FILENAME", "Audio482125_playlist.json");
        Audio482125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int swatch) {
        // A swatch of -1 means no color was given: the active color becomes the contrast color of
        // the toolbar theme, or stays as it was when no theme is set. The inactive color is then
        // derived from the theme and the active color.
        if (swatch == -1) {
            // No swatch color; derive it from the toolbar_theme set on the toolbar:
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int sourceColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(sourceColor);
            }
        } else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int sourceColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(sourceColor, activeColor);
        }

        // Buttons and labels get the active color; the shuffle and repeat indicators get the
        // inactive one, and updateShuffleIndicator and updateRepeatIndicator tint them active when
        // a mode is on.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void showCurrentTime() {
        // Stops blinking and forces the label visible; nothing happens until the label has been
        // looked up by setCurrentTime.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the Blinker by posting its first tick after intervalMillis; the running flag stops a
     * second call from posting a second tick chain.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            Blinker blinker = blinkHelper;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks the file at the service's
     * cached path. PlaylistCacheTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service a newly loaded or expanded playlist. When the service already has a
        // playlist that differs from the new one but is the same playlist by isSamePlaylist, the
        // service's current track is looked up in the new playlist so it keeps its position; a
        // service playing a different playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Callers have already put the new playlist in `playlist`, so the comparison below
                // is between the service's playlist and the new one; the same object counts as
                // equal without any field checks.
                Playlist current = playlist;
                boolean equalsPlaylist = true;
                if (current != servicePlaylist) {
                    // instanceof is false only when `playlist` is null, which counts as not equal.
                    if (current instanceof Playlist) {
                        equalsPlaylist = ObjectUtils.equal(servicePlaylist.type, current.type)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.title, current.title)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.options, current.options)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        equalsPlaylist = false;
                    }
                }

                if (!equalsPlaylist) {
                    // A different playlist in the service returns before setPlaylist, so loading
                    // this screen's list never replaces another screen's playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current
                    // track; otherwise the track is searched for by equals, then by URI ignoring
                    // case. For example, a track at 4 that moved to 5 after an insertion is found
                    // at 5.
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find where the service's current track is located in the new playlist:
                        AudioItem audioItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (audioItem != null) {
                            if (newPlaylist.items != null) {
                                int numItems = newPlaylist.items.size();
                                for (int counter = 0; counter < numItems; counter++) {
                                    if (audioItem.equals(newPlaylist.items.get(counter))) {
                                        trackIndex = counter;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                // Fall back to matching the track's URI:
                                String value = audioItem.uri;
                                if (newPlaylist.items != null && value != null) {
                                    int numItems = newPlaylist.items.size();
                                    for (int counter = 0; counter < numItems; counter++) {
                                        if (value.equalsIgnoreCase(newPlaylist.items.get(counter).uri)) {
                                            trackIndex = counter;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A track not found leaves trackIndex -1, and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state, so the new playlist reports the same player state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /********************************************************
     * Interface methods:
     *    For AudioItemListAdapter.OnTrackSelectedListener
     *    For AudioItemListAdapter.OnTrackContextMenuListener
     ********************************************************/
    @Override
    public final void onTrackSelected(int listIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (listIndex < 0) {
            return;
        }

        playTrack(listIndex);

        // Analytics:
        Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, "Audio482125");
    }

    /**
     * The group id of each entry names the action and the item id carries the track position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     * Group 6 is track info, 1 to 4 are ringtone, notification, alarm and share, and 11 to 19 are
     * download and playback actions.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int layoutPosition) {
        AudioItem audioItem;

        // An invalid position gives no menu items at all.
        if (playlist == null || !playlist.isValidIndex(layoutPosition)) {
            return;
        }

        audioItem = playlist.getItem(layoutPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, layoutPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony, the same rule setRingtoneForTrack applies, so it is
        // hidden rather than failing later.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, layoutPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, layoutPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, layoutPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, layoutPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
        menu.add(11, layoutPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, layoutPosition, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, layoutPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(14, layoutPosition, Menu.NONE, R.string.audio_context_menu_play);
        menu.add(16, layoutPosition, Menu.NONE, R.string.audio_context_menu_pause);
        menu.add(17, layoutPosition, Menu.NONE, R.string.audio_context_menu_stop);
        menu.add(18, layoutPosition, Menu.NONE, R.string.audio_context_menu_rewind);
        menu.add(19, layoutPosition, Menu.NONE, R.string.audio_context_menu_delete_download);
    }

    /********************************************************
     * Activity configuration
     ********************************************************/
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title and type below label this screen in the analytics calls made by
        // AndromoActivity.
        return getString(R.string.Audio482125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class list from which onCreate also finds activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static MaterialChecker.
        return materialChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /********************************************************
     * Create
     ********************************************************/
    @Override
    public void onCreate(Bundle icicle) {
        // Inflates the controls before looking up their buttons, sets up the list, finds
        // activityIndex, restores saved state, picks the playlist source, then loads the ad and
        // applies the theme colors.
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482125_activity_title);

        /*******************************************************************************************
         * Wire up media controls
         *******************************************************************************************/
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls live in a ViewStub; a null result from inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);   // Keeps the id of the inflated controls
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        // Not null-checked: the layout must contain the recycler view.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get activity index:
        if (this.activityIndex == -1) {
            // Compares the full class name with the package name plus "." plus each array entry;
            // for example, an entry "Audio482125" matches this class when getPackageName returns
            // its package. No match leaves -1.
            String[] files = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String fullClassName;
            int activityIndex = -1;

            int index = 0;
            fullClassName = getPackageName() + ".";
            for (String fileName : files) {
                if (className.equals(fullClassName + fileName)) {
                    activityIndex = index;
                    break;
                }
                index++;
            }

            this.activityIndex = activityIndex;
        }

        boolean showInfo = false;
        if (icicle != null) {
            // showInfo becomes true when the info dialog was open or an info fetch was pending; it
            // decides the load age below.
            showInfo = icicle.getBoolean("ShowingTrackInfo");

            trackInfoShowing = showInfo;

            lastBadTrackInfoHtml = icicle.getString("LastBad7Html");

            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Restores the previous title before any service connects.
                setTrackTitle(statusText);
            }
            refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
            refreshVisible = icicle.getBoolean("NeedRefreshAction");

            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent to play once the playlist and service are
            // ready; -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // A manager that is busy loading or expanding is left alone, and its broadcast is expected
        // to supply the playlist; otherwise a new request starts here.
        if (!Audio482125_PlaylistManager.isBusyLoadingOrExpanding(this)) {
            // An expandable playlist shows the refresh action and loads the saved file with a
            // maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while the track info dialog
            // is being restored.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshVisible = true;

                long loadIfNewerThanMilliseconds = (24 * 60 * 60 * 1000L);
                if (trackInfoShowing || showInfo) {
                    loadIfNewerThanMilliseconds = 0;
                }
                loadPlaylist(loadIfNewerThanMilliseconds);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, already
                // marked EXPANDED, with no manager or file involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = FILENAME_PREFIX + "/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources r = getResources();
                expander.setTracks(r.getStringArray(R.array.Audio482125_track_files),
                        r.getStringArray(R.array.Audio482125_track_titles),
                        r.getStringArray(R.array.Audio482125_track_descriptions),
                        r.getStringArray(R.array.Audio482125_track_types));
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                this.playlist = expander.build();
                // No service is bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only on a fresh start are the flags worked out here; after recreation they came from
            // the saved state above.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshVisible = playlistExpandable;
            }
            if (Audio482125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // First tint from the toolbar theme; onToolbarSwatchReady tints again when a swatch is
        // known.
        applyThemeColors(-1);
    }

    /********************************************************
     * Restart / start
     ********************************************************/
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: an EXPANDED status re-runs the expansion, and
        // SAVED reloads the file with the 24-hour maximum age; other statuses change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio482125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long loadIfNewerThanMilliseconds = (24 * 60 * 60 * 1000L);
                loadPlaylist(loadIfNewerThanMilliseconds);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, which onPause clears again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Binds AudioService (with the START action and player type 0) and AudioCacheService
        // unless already bound, registers the three local receivers, and redraws the controls.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerMode(this);

        // The binding flags keep a bind still waiting for its connection from being requested
        // again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvotor.lagujamrudband.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belvotor.lagujamrudband.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service announces state, now-playing text, position, track and error changes on
            // these actions.
            IntentFilter audioServiceFilter = new IntentFilter("com.belvotor.lagujamrudband.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belvotor.lagujamrudband.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belvotor.lagujamrudband.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belvotor.lagujamrudband.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belvotor.lagujamrudband.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.belvotor.lagujamrudband.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.belvotor.lagujamrudband.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // audioService keeps the reference from an earlier connection until onDestroy, so this
        // redraw can show that service's state before the new connection arrives.
        refreshPlaybackUi();
    }

    /********************************************************
     * Pause / resume
     ********************************************************/
    @Override
    public void onPause() {
        super.onPause();
        // Save list index and current track before the user leaves:
        saveListState();
        // Runs after saveListState has stored the scroll position and track.
        configChanging = false;
    }

    /**
     * The seek bar is looked up again on every call. With the service on this playlist it enables
     * the bar, fills in the duration, position, total time and title, starts position polling
     * while playing and sets the play and pause buttons. Otherwise it disables the bar and resets
     * everything to "0:00" and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when nothing or the no_track text
                    // is shown, so an error message already in the title stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows progress 0 and "0:00"; likewise a duration of -1
                    // shows a total of "0:00".
                    int currPosition = audioService.getCurrentPosition();
                    String curTime;
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        curTime = TimeFormat.format(currPosition);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling; progressRunnable keeps reposting itself while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        // Post a delayed job to update the seek bar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call sets a new listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek; the setProgress calls made by this code report
                        // fromUser as false, so they do not seek back into the service.
                        if (fromUser && audioService != null) {
                            // Only seek if this is the playlist the service is playing.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            String curTime = TimeFormat.format(position);
                            setCurrentTime(curTime);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing this playlist: the bar is disabled and the labels, title and buttons go
            // back to their idle values.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            // Redraws rows so no track still shows as playing; playlistView is not null-checked
            // here.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /********************************************************
     * Dialogs
     ********************************************************/
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it must switch on the button; cancelListener
        // covers back and outside touches.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface v, int buttonId) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling only works while a task is pending: it cancels the task, drops the
                // item and discards the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isNewTrackInfoHtml(String info) {
        // False for a null URI and for the URI stored in lastBadTrackInfoHtml; only other URIs get
        // a Shoutcast fetch.
        return info != null && !info.equals(lastBadTrackInfoHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            final AudioItem tempItem = trackInfoItem;
            if (tempItem != null) {
                // A live stream whose URI matches lastBadTrackInfoHtml shows at once with an empty
                // result instead of querying again.
                if (tempItem.trackType.isLiveStream()) {
                    if (isNewTrackInfoHtml(tempItem.uri)) {
                        ShoutcastInfoListener infoListener = new ShoutcastInfoListener(this, tempItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(tempItem.uri);
                    } else {
                        showTrackInfo(tempItem, TrackResult.empty());
                    }
                    return;
                }

                FetchMetadataListener metadataListener = new FetchMetadataListener(this, tempItem);
                if (tempItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    pendingTask = task;
                    try {
                        String folderPrefix;
                        String folderName = playlist.audioFolder;
                        // The asset path is the playlist's audio folder plus "/" plus the item
                        // URI; for example, folder "music" and URI "a.mp3" give "music/a.mp3", and
                        // a null or empty folder gives just "a.mp3".
                        if (folderName == null || "".equals(folderName)) {
                            folderPrefix = "";
                        } else {
                            folderPrefix = folderName + "/";
                        }
                        AssetFileDescriptor afd = getAssets().openFd(folderPrefix + tempItem.uri);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(tempItem, TrackResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                    pendingTask = task;
                    task.execute(tempItem.uri);
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // through a post, and the case is logged to analytics.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_SHOW_TRACK_INFO, "Error (AudioItem null)");
            }
        }
    }

    /**
     * Fills the track info view from the trackInfo fields while the dialog is wanted.
     */
    void refreshTrackInfoViews() {
        // Runs only while the info dialog is wanted and its view exists; the title falls back to
        // the track_has_no_title string when empty.
        if (trackInfoShowing && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }

            // Each section (artist, album, year, Shoutcast details, description) shows its
            // heading, divider line and text only when its value is non-empty, and hides all three
            // otherwise, so an empty field leaves no blank heading.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView info = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackInfoArtist);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            info = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackInfoAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            info = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackInfoYear);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            info = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackInfoShoutcast);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            info = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackInfoDescription);
                    info.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a post so it runs after the new
                    // description text is laid out; it only happens when there is a description.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        // Resets only the scroll offset; the other track info fields are set by showTrackInfo.
        trackInfoScrollY = 0;
    }

    /**
     * Called with a fetch result, or TrackResult.empty() when there is none. It clears the pending
     * fetch at once, then posts to uiHandler the removal of the progress dialog, the filling of
     * the info fields and the opening of dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        pendingTask = null;
        trackInfoItem = null;

        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Remove the progress dialog
                removeDialog(3);

                // A null or empty result gives only the item title and no Shoutcast details.
                // Otherwise the song title is added after two line breaks, and the details list
                // online or offline status, current and unique listeners, peak and maximum
                // listeners, and bitrate, one per line.
                String detail;
                if (trackResult == null || trackResult == TrackResult.empty()) {
                    trackInfoTitle = audioItem.title;
                    detail = "";
                } else {
                    String newLine = System.getProperty("line.separator");

                    trackInfoTitle = audioItem.title;
                    if (trackResult.getSongTitle().length() > 0) {
                        trackInfoTitle = trackInfoTitle + newLine + newLine + trackResult.getSongTitle();
                    }
                    // Any non-zero streamStatus picks the online text.
                    detail = getString((trackResult.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)) + newLine
                            + getString(R.string.metadata_current_listeners, trackResult.currentListeners,
                            trackResult.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, trackResult.bitrate);
                }
                // Artist, album and year are blanked so values from an earlier track do not
                // reappear; the description comes from the playlist item.
                trackInfoShoutcast = detail;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                // The fields and the trackInfoShowing flag must be set before showDialog(2),
                // because onPrepareDialog fills the views from them.
                trackInfoShowing = true;
                showDialog(2);

                String result;
                // The analytics label records whether the item's URI differs from
                // lastBadTrackInfoHtml.
                if (isNewTrackInfoHtml(audioItem.uri)) {
                    result = "Valid 7.html";
                } else {
                    result = "Invalid 7.html";
                }
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_SHOW_TRACK_INFO, result);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the item and the service reference; unbinding
        // has already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses,
     * comma-separated, with only the non-empty ones included, then the URI when the item has a
     * share URL. For example, title "Song" with only artist "Band" gives "Song (Band)". Without a
     * title it uses the URI, and it is always wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            listeningTo = audioItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                listeningTo += " (";
                if (hasAlbum) {
                    listeningTo += album;
                    if (hasArtist) {
                        listeningTo += ", " + artist;
                    }
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                } else if (hasArtist) {
                    listeningTo += artist;
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                } else {
                    listeningTo += year;
                }
                listeningTo += ")";
            }

            // Append the track's link if it has one:
            if (audioItem.hasShareUrl()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += audioItem.uri;
            }

        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            listeningTo = audioItem.uri;
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /*******************************************************************************************
     * Menus
     *******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is either pinned to the toolbar with its icon or removed. The refresh
        // action is kept and captured in refreshItem only when refreshVisible, and a deferred
        // spinner request is honored here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshVisible) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            // Only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter scrolls back to it.
                saveListState();
                expandPlaylist();

                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_REFRESH, "Audio482125");
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_REFRESH, null);

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // The service's now-playing text is used whenever the service has a track, even
                // one from another playlist, with the item's URI appended when it has a share URL.
                // Otherwise this playlist's current item is described, and with nothing at all the
                // text names this screen through ActivityTitles.
                String listeningTo = "";
                String text;

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = listeningToText(audioItem);
                }
                if (listeningTo.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                } else {
                    text = listeningTo;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent as the service's stop action rather than called directly.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return handled;
        }

        // If we did not handle the item, we must call up to our parent:
        return super.onOptionsItemSelected(item);
    }

    // Handle context menu clicks:
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Positions of -1 and unknown groups go to the parent; every known group returns true
        // whether or not its action ran.
        Intent intent = null;

        // The item id is the position of the track in the list, or -1 if none.
        int position = item.getItemId();
        // Groups 1 to 3 check write-settings access first and then storage permission, each step
        // able to pause the flow for the user; the pending fields carry the track across those
        // pauses.
        if (position != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            String text;
            boolean trackPlay = false;

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Set ringtone
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        // Set notification sound
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        // Set the alarm sound
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // SHARE
                        if (playlist != null) {
                            // Sharing a track uses listeningToText and sends plain text through
                            // ACTION_SEND; a missing item or playlist gives a toast instead.
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = listeningToText(audioItem);
                                if (listeningTo.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                } else {
                                    text = listeningTo;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // starts the fetch from it.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Progress dialog while the track info is fetched.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the track if necessary, then play it.
                    if (playlist != null) {
                        // Only downloadable, non-live tracks qualify. A PLAY intent for
                        // AudioService, naming the track index, playlist id and manager prefix and
                        // carrying a pending intent that reloads the playlist file, is wrapped in
                        // a PendingIntent and given to the cache service, which can start it once
                        // the download finishes.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh code from RequestCodes.next();
                            // Android treats PendingIntents with equal intents (extras aside) and
                            // equal request codes as one, so fresh codes keep the extras from
                            // being shared.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent musicIntent = new Intent("com.belvotor.lagujamrudband.audio.action.PLAY", null,
                                    this, AudioService.class);
                            musicIntent.putExtra("com.belvotor.lagujamrudband.extra.TRACK_INDEX", position);
                            musicIntent.putExtra("com.belvotor.lagujamrudband.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                musicIntent.putExtra("com.belvotor.lagujamrudband.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            musicIntent.putExtra("com.belvotor.lagujamrudband.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio482125_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                musicIntent.putExtra("com.belvotor.lagujamrudband.extra.TITLE", title);
                            }

                            Intent loadPlaylistManagerIntent = Audio482125_PlaylistManager
                                    .createLoadIntent(this, "Audio482125_playlist.json");
                            musicIntent.putExtra("com.belvotor.lagujamrudband.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistManagerIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, musicIntent, 0);
                            // When the cache service is not bound, the download is queued by
                            // starting AudioCacheService with the DOWNLOAD action, AUTOPLAY true
                            // and the pending intent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // No audio cache service is available yet; start one:
                                    Intent queueIntent = new Intent(
                                            "com.belvotor.lagujamrudband.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.belvotor.lagujamrudband.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.belvotor.lagujamrudband.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.belvotor.lagujamrudband.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(queueIntent);
                                }
                                trackPlay = true;
                            } else {
                                text = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it.
                    if (playlist != null) {
                        // Queues the download without playing; starting the cache service with
                        // AUTOPLAY false covers the unbound case.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                // No audio cache service is available yet; start one:
                                Intent queueIntent = new Intent(
                                        "com.belvotor.lagujamrudband.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.belvotor.lagujamrudband.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.belvotor.lagujamrudband.extra.AUTOPLAY", false);

                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel a queued or running download.
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service and applies only to QUEUED or
                        // DOWNLOADING entries; FileDownloader receives the URI, the current time
                        // and the open cache file name.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService audioCache = audioCacheService;
                            String trackId = audioItem.uri;
                            if (audioCache.cache != null && trackId != null && trackId.length() > 0) {
                                CacheItem.CacheStatus status = audioCache.cache.getStatus(trackId);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.belvotor.lagujamrudband.FileDownloader.action.CANCEL", null,
                                            audioCache.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.belvotor.lagujamrudband.extra.FROM_URI", trackId);
                                    cancelIntent.putExtra("com.belvotor.lagujamrudband.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.belvotor.lagujamrudband.extra.AUDIO_CACHE_FILENAME",
                                            audioCache.currentFilename);
                                    audioCache.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Group 15 is not added by onCreateTrackContextMenu but is handled like 14;
                    // both play the track and count as a play in analytics.
                    playTrack(position);
                    trackPlay = true;
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; otherwise nothing is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // Rewinding the current track seeks the service to 0 and stores 0 for the
                    // track's key in the cache service; any other track only gets the stored 0,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded track.
                    if (playlist != null) {
                        // Deletes through the bound cache service, or by starting
                        // AudioCacheService with the DELETE action when it is not bound.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.belvotor.lagujamrudband.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvotor.lagujamrudband.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (trackPlay) {
                // Analytics:
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, "Audio482125");
            }

            return true;
        }

        // If we did not handle the item, we must call up to our parent:
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The live scroll offset is read only while the info
        // dialog is open, and the item is saved only while a fetch is pending, so onCreate can
        // show the progress dialog again.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving; the cache check is
        // cancelled, because its results are redrawn through this screen's list.
        if (playlistExpandable && !Audio482125_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so onStart binds again. A connection whose service
        // disconnected stays bound until it is unbound.
        if (serviceBound || serviceBinding) {
            // audioService is not cleared here; it keeps its reference until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, since refreshItem belongs to the menu of this instance.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout when a delayed load is signalled.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch; otherwise the controls bar takes the toolbar's
        // color. The text color then goes to applyThemeColors, where -1 again means "derive from
        // the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: access is checked again directly, and if it is now granted
        // with a pending pair the flow moves on to the storage step; otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted first result sets the sound for the pending track; a refusal or an empty
        // result sets nothing. The pending pair is cleared for every request code, including those
        // passed to the parent.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        // Play hands the activity's playlist to the service and plays its current index (0 when
        // there is no playlist), replacing whatever the service was playing.
        if (view == null) {
            return;
        }
        Intent serviceIntent;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.belvotor.lagujamrudband.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.belvotor.lagujamrudband.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                // Analytics:
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY, "Audio482125");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // playlist's current index moves and the list is redrawn, with nothing sent to the
            // service.
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void playTrack(int layoutPosition) {
        // Moves the local current index first, then takes the item from the adapter rather than
        // the playlist; nothing is sent without both an item and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(layoutPosition);
        }

        AudioItemListAdapter adapter = (AudioItemListAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(layoutPosition);
        }
        if (audioItem != null && audioService != null) {
            // The activity's playlist replaces the service's before the PLAY intent names the
            // track index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvotor.lagujamrudband.extra.TRACK_INDEX", layoutPosition);
            startService(intent);

            this.trackTitleView = null;

            // With a service reference but no live binding, such as after onStop, it binds again
            // with the same intent and leaves the redraw to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the playlist with the manager's, keeping the saved
            // modes, sync the service and redraw the list; LOADED also saves and redraws the
            // controls. NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING stops the
            // spinner, and PLAYLIST_SAVED matches no branch.
            String action = intent.getAction();
            boolean isThisPlaylist;
            if ("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or the same one, false when the service is missing or plays another
                // list.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isThisPlaylist = false;
                } else {
                    isThisPlaylist = true;
                }

                // Modes come from the preferences, so a loaded playlist cannot override the user's
                // saved shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio482125_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (isThisPlaylist) {
                        // isThisPlaylist is only true with a service present, so this call cannot
                        // happen on a null service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start fresh with a newly expanded playlist:
                expandPlaylist();
                // A file that could not be loaded is rebuilt from the resource arrays.
                return;
            }
            if ("com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isThisPlaylist = false;
                } else {
                    isThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio482125_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws.
                String value = intent.getStringExtra("com.belvotor.lagujamrudband.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback never changes these controls.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belvotor.lagujamrudband.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be an exact State name; valueOf throws for a null or
                // unknown one.
                String stateString = intent.getStringExtra("com.belvotor.lagujamrudband.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Stopped resets the bar, time and buttons and stops blinking; the title
                        // is blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing redraws everything through refreshPlaybackUi, which also starts
                        // position polling.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belvotor.lagujamrudband.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress
                if (seekBar != null) {
                    // Position updates are applied only once the seek bar has been looked up; a
                    // missing extra counts as 0.
                    int currPosition = intent.getIntExtra("com.belvotor.lagujamrudband.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currPosition);
                    String curTime = TimeFormat.format(currPosition);
                    setCurrentTime(curTime);
                }
            } else if ("com.belvotor.lagujamrudband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. When the service is stopped and a real
                // title is shown, the title is blanked instead of replaced.
                String trackTitle = intent.getStringExtra("com.belvotor.lagujamrudband.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State currentState = audioService.getState();
                    if (currentState == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.belvotor.lagujamrudband.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvotor.lagujamrudband.broadcast.ERROR".equals(action)) {
                // ERROR shows its message in the title; TRACK_CHANGED has no branch of its own.
                String errorMessage = intent.getStringExtra("com.belvotor.lagujamrudband.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
    Checks the cache state of every track in the playlist and corrects it where needed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheTask before execute; doInBackground and onPostExecute reach the
         * playlist, services and list through it.
         */
        Audio482125 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            String trackId;
            CacheItem cacheItem;
            boolean result = false;

            int trackIndex, numTracks;
            AudioItem audioItem;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                boolean mediaExists = false;
                if (Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                    mediaExists = true;
                }

                boolean hasNetwork = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    numTracks = activity.playlist.size();
                    // Each loop checks isCancelled, so cancel(true) from startCacheTask or onStop
                    // ends the work early.
                    for (trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackId = audioItem.uri;
                            boolean isCurrentTrack;
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of one address count as the same track.
                            if (currentTrack != null && audioItem.uri != null && currentTrack.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentTrack = false;
                            }

                            // Entries flagged cached whose file is gone lose the flag; DOWNLOADED
                            // entries without the flag get it when the file exists, or fall back
                            // to NONE.
                            if (activity.audioCacheService.hasItem(trackId)) {
                                cacheItem = activity.audioCacheService.getItem(trackId);
                                if (cacheItem.cached) {
                                    if (!(mediaExists && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackId, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Set the status so it shows up correctly on the list:
                                    if (mediaExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // With a network, QUEUED entries are queued again if the track is
                                // downloadable and not live. PLAYING or STREAMING entries that are
                                // not the service's current track become STOPPED.
                                if (hasNetwork && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the track
                            // and leaves its status as it was.
                            if (isCurrent && isCurrentTrack) {
                                // Current item is being played; set status:
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(trackId, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // No audio service; only verify the downloaded state.
                    numTracks = activity.playlist.size();
                    // Without a service, only the downloaded flag and status are checked against
                    // the files; entries that already agree are skipped and do not count as
                    // changed.
                    for (trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackId = audioItem.uri;
                            if (activity.audioCacheService.hasItem(trackId)) {
                                cacheItem = activity.audioCacheService.getItem(trackId);
                                if (cacheItem.cached) {
                                    if (mediaExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackId, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaExists && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Redraws only when not cancelled, something changed and the list still exists.
            if (!isCancelled() && cacheChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
