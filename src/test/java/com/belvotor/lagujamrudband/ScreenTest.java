/*
 * Launches the main activity and checks its first screen: the title, the four rows the adapter
 * holds, and the player controls before any track is chosen.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherOpensThePlaylistWithItsControls() throws Exception {
        Audio482125 activity = (Audio482125) new Host().launch();

        assertEquals("Playlist", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItemListAdapter adapter = (AudioItemListAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Outro", adapter.getItem(1).title);
        // Before playback, play is shown and pause is gone, the time reads 0:00 and the title line
        // says no track is loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
