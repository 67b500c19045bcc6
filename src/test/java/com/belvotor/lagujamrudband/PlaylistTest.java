/*
 * Checks how Playlist moves its current index: next() under each repeat mode and advance reason,
 * next() and previous() through a shuffle order, and an index out of range. Each test builds its
 * playlist through the helper below and then sets the public mode fields directly.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rules the player advances by.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist of size tracks named track0.wav, track1.wav and so on, passing the same
     * array as the first three setTracks arguments and null as the fourth.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        expander.setTracks(files, files, files, null);
        return expander.build();
    }

    @Test
    public void aFinishedTrackStopsAtTheEndUnlessAllRepeat() {
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        // From the last index, a completed track returns false and keeps index 1, which is why the
        // manual call after it wraps to 0 instead of moving to 1.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK holds only a completed track in place; a manual next still moves from 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsItsOrderAndPreviousWraps() {
        Playlist playlist = playlist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous walks the order backwards and wraps: from 0, which is second in the order, it
        // goes to 2, then from the first entry round to the last, 1.
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
    }
}
