/*
 * Exercises the playlist manager service both by intent and by driving the activity. Each test
 * builds a fresh Host and starts recording the manager's reports before anything runs. It then
 * sends LOAD, SAVE, EXPAND or CANCEL actions, with names and extras built from PREFIX and EXTRA,
 * settles, and compares the ordered reports and the JSON file in app storage. Clearing the list
 * drops setup reports, so only those of the step under test remain.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.belvotor.lagujamrudband.Audio482125.PlaylistManager.";
    private static final String EXTRA = "com.belvotor.lagujamrudband.PlaylistManager.extra.";
    private List<String> received;
    private Host host;

    @Before
    public void listen() {
        host = new Host();
        // Registered before any launch so that startup reports are recorded too.
        received = host.playlistManagerReports();
    }

    private File playlistFile() {
        return host.app.getFileStreamPath("Audio482125_playlist.json");
    }

    private void load(long maxAge) {
        // Sent through startService so that Host delivers it and runs the IntentService worker
        // during settle.
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio482125_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio482125_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }

    @Test
    public void firstOpenFindsNoFileThenExpandsAndSaves() throws Exception {
        host.launch();

        // With no file yet, expanding from resources follows, then a save.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals("outro.wav", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
        assertEquals(PlaylistStatus.SAVED, Audio482125_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aFreshFileIsLoadedWithItsCurrentTrack() throws Exception {
        host.launch();
        ((Audio482125) host.activity()).onTrackSelected(2);
        host.finish();
        received.clear();

        // 86,400,000 ms is 24 hours.
        load(86_400_000L);
        assertEquals("[PLAYLIST_LOADED]", received.toString());
        Playlist loaded = Audio482125_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Song", loaded.getCurrentItem().title);
    }

    @Test
    public void aStaleOrUnreadableFileIsNotLoaded() throws Exception {
        Audio482125_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio482125_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio482125_playlist.json"));
        host.settle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // Backdating the timestamp by 25 hours, 90,000,000 ms, puts the file past the 24-hour
        // limit of the first load.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(playlistFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        received.clear();

        load(86_400_000L);
        // With max age 0, the same backdated file loads, as the PLAYLIST_LOADED report shows; the
        // unreadable content written next gives LOADING.
        load(0);
        Files.write(playlistFile().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        load(0);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED LOADING]", received.toString());
    }

    @Test
    public void refreshExpandsAgainWhileTheActionSpins() throws Exception {
        Audio482125 activity = (Audio482125) host.launch();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        received.clear();

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item shows an action view while expanding; settle lets the expand and save
        // finish, and the view is removed.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysTheExpandedOne() {
        AudioService player = host.service(AudioService.class);
        Audio482125_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio482125_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio482125_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio482125_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio482125_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio482125_track_types);
        // The player receives a playlist id, track index 1 and a PendingIntent for EXPAND. Sending
        // that intent queues a start, settle delivers it like any other, and the player ends up on
        // Outro from the expanded playlist.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.belvotor.lagujamrudband.extra.PLAYLIST_ID", "p")
                .putExtra("com.belvotor.lagujamrudband.extra.TRACK_INDEX", 1)
                .putExtra("com.belvotor.lagujamrudband.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, expand, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals("Outro", player.getCurrentItem().title);
    }

    @Test
    public void cancelEndsLoadAndExpandOfThatInstance() {
        ServiceController<Audio482125_PlaylistManager> manager =
                Robolectric.buildService(Audio482125_PlaylistManager.class).create();
        // CANCEL is queued first, then LOAD and EXPAND; all three wait on the worker until
        // waitForWorker runs them in order.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        manager.withIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio482125_playlist.json"))
                .startCommand(0, 2);
        Audio482125_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        manager.withIntent(new Intent(PREFIX + "action.EXPAND")).startCommand(0, 3);
        Host.waitForWorker(manager.get());
        // Settling delivers the worker's local broadcasts to the recorder.
        host.settle();
        assertEquals("ERROR CANCELLED_LOADING", received.get(0));
        assertEquals("ERROR CANCELLED_EXPANDING", received.get(1));
    }

    @Test
    public void anUnreadablePlaylistEntryIsLeftOut() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // missing.m3u cannot be read and is left out, so only the single Outro item from more.m3u
        // remains.
        Playlist playlist = expander.expand(new String[]{"missing.m3u", "more.m3u"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"m3u", "m3u"}).build();
        assertEquals(1, playlist.size());
        assertEquals("Outro", playlist.getItem(0).title);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(0).trackType);
        assertTrue(playlist.getItem(0).isAsset());
    }
}
