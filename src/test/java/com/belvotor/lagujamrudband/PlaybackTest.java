/*
 * Checks the player screen end to end. Each test gets a fresh Host, launches the launcher activity
 * and keeps the player service that Host created, then acts as a user would through row taps,
 * buttons, options and context menus, settling after each. Assertions read both the service's
 * state and the views. Every track lasts Host.TRACK_DURATION_MS, shown as 3:00, and waitFor moves
 * the main-looper clock, so the shown times follow the time waited.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio482125 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = (Audio482125) host.launch();
        // The player returns a binder, so Host created it before launch, and this is the same
        // instance the activity binds.
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tap(int row) {
        // Calls the activity's row handler directly rather than clicking a view holder.
        activity.onTrackSelected(row);
        host.settle();
    }

    private void menu(int id) {
        // A fresh menu per call, filled by onCreateOptionsMenu so that the item id resolves.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    private void context(int group, int row) {
        host.openContextMenu(host.row(row));
        // Fails if the row's menu has no item of that group or the activity did not handle it.
        assertTrue(host.pick(group));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeAdvances() {
        tap(0);
        // Two seconds of main-looper time show as 0:02; the total comes from the 180,000 ms media
        // duration.
        host.waitFor(2000);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        host.waitFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        int position = service.getCurrentPosition();
        boolean hidden = false;
        // Four 500 ms waits span two seconds, enough for at least one to catch the time hidden;
        // meanwhile the paused position must not move.
        for (int tick = 0; tick < 4; tick++) {
            host.waitFor(500);
            hidden |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
        assertEquals(position, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals("Intro", service.getCurrentItem().title);
    }

    @Test
    public void nextPrevAndSeekGoThroughTheService() {
        tap(0);
        click(R.id.next);
        assertEquals("Outro", service.getCurrentItem().title);
        click(R.id.prev);
        // From the first track, a further prev lands on the last one, Live Radio.
        click(R.id.prev);
        assertEquals("Live Radio", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser true makes the change count as the user's drag; 90,000 ms shows as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
        host.settle();
        assertEquals(90_000, service.getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));
    }

    @Test
    public void whileTheServiceHoldsAnotherPlaylistNextOnlyMovesTheCursor() {
        Playlist mine = service.getPlaylist();
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        // With the service holding another playlist, the activity's next button moves only its own
        // playlist's cursor and starts nothing.
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(other, service.getPlaylist());
        assertEquals(1, mine.getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleCycleWithToastsAndReachTheService() {
        tap(0);
        // Each click moves one step, through ONE_TRACK, ALL_TRACKS and OFF, with a matching toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu's choice is also stored in the activity's shared preferences under REPEAT_MODE.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.belvotor.lagujamrudband.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // One shuffle entry per track of the four-track playlist.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void aFinishedTrackGoesOnByTheRepeatMode() {
        tap(2);
        // The extra 500 ms ensures the end of track 2 has passed; with repeat off, the end of the
        // last track stops playback.
        host.waitFor(Host.TRACK_DURATION_MS + 500);
        assertEquals("Live Radio", service.getCurrentItem().title);
        host.waitFor(Host.TRACK_DURATION_MS);
        assertEquals(AudioService.State.Stopped, service.getState());

        // From OFF, one click sets ONE_TRACK, so the last track starts again instead of stopping.
        click(R.id.indicator_repeat);
        tap(3);
        host.waitFor(Host.TRACK_DURATION_MS + 500);
        assertEquals("Live Radio", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void stopPauseAndRewindAct() {
        tap(1);
        host.waitFor(3000);
        // Each call opens the given row's menu and picks a group; row 1 is the playing track, and
        // the checks show which picks change the service.
        context(16, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        context(16, 1);
        assertEquals(AudioService.State.Paused, service.getState());
        context(18, 1);
        assertEquals(0, service.getCurrentPosition());
        context(14, 1);
        context(17, 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        context(14, 0);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRow() {
        tap(0);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Intro", sent.getStringExtra(Intent.EXTRA_TEXT));

        context(4, 2);
        sent = shadowOf(activity).getNextStartedActivity();
        // The row's share carries that row's title and URI rather than the playing track.
        assertEquals("Listening to Song http://127.0.0.1:8765/song.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        // Nothing has been selected yet after launch.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackPlaysOnAfterARestart() {
        tap(1);
        host.waitFor(5000);
        host.restart();
        host.waitFor(1000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Outro", text(R.id.track_title));
        // Five seconds before the restart plus one after give 0:06, so playback went on in the
        // service while the activity was stopped.
        assertEquals("0:06", text(R.id.time_current));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void thePositionIsKeptPerTrack() {
        tap(0);
        host.waitFor(4000);
        tap(1);
        tap(0);
        // Returning to track 0 resumes from at least the 4 s reached before switching away.
        assertTrue(service.getCurrentPosition() >= 4000);
        context(18, 1);
        // After the pick on row 1, the cache holds no value above zero for outro.wav.
        assertFalse(AudioCacheService.getCache("audio_cache.dat").getItem("outro.wav").value > 0);
    }
}
