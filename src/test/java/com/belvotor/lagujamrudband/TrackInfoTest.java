/*
 * Tests the track info entry, group 6 of a row's context menu, for the kinds of rows: an asset's
 * own data, a URL track's tags read through the shadow metadata retriever, and a live stream whose
 * statistics page a MockWebServer serves on the port the stream URLs name. The shown fields are
 * read from the dialog that Host reports, and a hidden field reads as null.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Shadow metadata is registered per data source, so the tags are found only if this string
     * equals the URL row 2 is opened with.
     */
    private static final String SONG_URL = "http://127.0.0.1:8765/song.wav";
    private final MockWebServer server = new MockWebServer();
    private Host host;
    private Audio482125 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = (Audio482125) host.launch();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void showInfo(int row) {
        host.openContextMenu(host.row(row));
        assertTrue(host.pick(6));
    }

    private String shown(int id) {
        TextView view = (TextView) host.dialog().findViewById(id);
        // Returning null for a hidden view tells a hidden field apart from one shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void statisticsPagesAreReadAndOthersRefused() {
        // The fields come in this order: current listeners, status, peak, max, unique, bitrate,
        // then the title, which keeps its own comma because it takes everything after the sixth
        // field.
        TrackResult result = ShoutcastInfoTask.parse("<html><body>5,1,9,32,7,128,Song, live</body></html>");
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(7, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, live", result.getSongTitle());

        assertNull(ShoutcastInfoTask.parse("<html>no statistics</html>"));
        // Fewer than seven fields, or a word where a number belongs, gives null.
        assertNull(ShoutcastInfoTask.parse("<body>5,1,9</body>"));
        assertNull(ShoutcastInfoTask.parse("<body>5,on,9,32,7,128,x</body>"));
    }

    @Test
    public void anAssetShowsItsTitleAndDescriptionAndHidesBlankTags() {
        showInfo(0);
        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("A short tone.", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        // A blank artist tag hides the heading along with its text.
        assertEquals(View.GONE, host.dialog().findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void aTrackAtAUrlShowsItsTags() {
        DataSource source = DataSource.toDataSource(SONG_URL, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        showInfo(2);
        assertEquals("Song", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("2019", shown(R.id.year_text));
        assertNull(shown(R.id.album_text));
    }

    @Test
    public void unreadableTagsFallBack() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG_URL, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));
        showInfo(2);
        assertNull(host.dialog());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // Feeding a null result straight to a new asset task for the item still held shows the
        // dialog from the item's own data: its title and an empty artist.
        AssetMetadataTask task = new AssetMetadataTask(new FetchMetadataListener(activity, activity.trackInfoItem));
        task.onPostExecute(null);
        host.settle();
        assertEquals("Song", shown(R.id.title_text));
        assertEquals("", activity.trackInfoArtist);
    }

    @Test
    public void aLiveStreamShowsItsListenerStatistics() throws Exception {
        // The page reports 5 current listeners, status 1, peak 9, max 32, 7 unique and 64 kbps,
        // which the expected text below turns into online, 5 (7 unique), 9, 32 and 64 kbps.
        server.enqueue(new MockResponse().setBody("<html><body>5,1,9,32,7,64,Now Playing</body></html>"));
        server.start(8765);
        showInfo(3);
        // The statistics are asked for at /7.html on the stream's host, not at the stream path.
        assertEquals("/7.html", server.takeRequest().getPath());
        assertTrue(shown(R.id.title_text).endsWith("Now Playing"));
        assertEquals("Status: online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 64 kbps",
                shown(R.id.shoutcast_text));
    }

    @Test
    public void aBadAnswerIsRememberedAndTheTrackOwnInfoShows() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(8765);
        showInfo(3);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // A failing answer leaves the dialog with the track's own data and stores the stream URL,
        // so asking again for the same row makes no further call: the server counts one.
        assertEquals("http://127.0.0.1:8765/stream", activity.lastBadTrackInfoHtml);

        host.dialog().cancel();
        showInfo(3);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void noServerShowsTheTrackOwnInfoWithoutRememberingIt() {
        showInfo(3);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals("The band's radio.", shown(R.id.description_text));
        // With nothing listening, the fetch fails without an answer, and unlike a 500 answer that
        // is not remembered.
        assertNull(activity.lastBadTrackInfoHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Holding the tasks instead of running them keeps the fetch pending, so the progress
        // dialog stays up to be cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        showInfo(0);
        Dialog progress = host.dialog();
        assertTrue(progress instanceof ProgressDialog);
        MetadataTask task = activity.pendingTask;
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoItem);
        assertNull(host.dialog());
    }
}
