/*
 * Drives the download feature end to end under Robolectric. A MockWebServer on port 8765 serves
 * the same 40,000-byte body for every request. Host launches Audio482125 and gives access to its
 * services, and tests pick context-menu entries by group id on playlist rows. Assertions then read
 * the AudioCacheService state, the files in its cache folder and the cache map saved to app
 * storage. A new Host and server start before each test and the server shuts down after it, so the
 * fixed port is free again; the last test works on AudioCacheMap directly.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The tests download this URL from row 2; its port must match the server.start call below.
     */
    private static final String SONG = "http://127.0.0.1:8765/song.wav";
    private static final String PREFIX = "com.belvotor.lagujamrudband.";
    /**
     * The array is static and refilled before each test, and every request gets these bytes unless
     * a test swaps the dispatcher.
     */
    private static final byte[] AUDIO = new byte[40_000];
    private final MockWebServer server = new MockWebServer();
    /**
     * Zero by default, so bodies arrive at once; a test raises it to slow each 4096-byte chunk.
     */
    private long bodyDelayMillis;
    private Host host;
    private Audio482125 activity;
    private AudioCacheService cache;

    @Before
    public void launch() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            // Byte i holds i cut to 8 bits, so a shifted or truncated copy fails the byte
            // comparison.
            AUDIO[i] = (byte) i;
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher reads bodyDelayMillis on each request, so a test can set the
                // delay before it picks an entry.
                return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(AUDIO))
                        .throttleBody(4096, bodyDelayMillis, TimeUnit.MILLISECONDS);
            }
        });
        // The port is fixed to match SONG, and start fails if another process holds it.
        server.start(8765);
        host = new Host();
        activity = (Audio482125) host.launch();
        // Later assertions read this service instance; tests that restart take a new instance from
        // the next Host.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() throws Exception {
        // Shutting down frees port 8765 for the next test's server.
        server.shutdown();
    }

    /**
     * Opens the context menu on a row and selects the entry with the given group id; as the tests
     * use them, 12 downloads, 11 downloads and plays, 13 cancels and 19 deletes.
     */
    private void pick(int group, int row) {
        host.openContextMenu(host.row(row));
        assertTrue(host.pick(group));
    }

    private File cachedFile() {
        // Where the cache keeps, or would keep, the file for SONG.
        return new File(cache.getItemPath(SONG));
    }

    @Test
    public void aDownloadLandsInTheCacheFolderAndTheSavedMap() throws Exception {
        // The assertions run straight after the pick, so the download has ended by then.
        pick(12, 2);

        assertTrue(cache.isCached(SONG));
        // The file keeps the URL's last path segment as its name inside the cache folder.
        assertEquals(new File(cache.getCacheFolder(), "song.wav"), cachedFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(cachedFile().toPath()));
        // Loading the saved file on its own shows the map was written to storage, not only held in
        // memory.
        AudioCacheMap saved = AudioCacheMap.load(activity, "audio_cache.dat");
        assertTrue(saved.isCached(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(SONG));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        pick(11, 2);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Song", player.getCurrentItem().title);
        // isStreaming is false because the player reads the cached file rather than the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void deletingRemovesTheFileAndTheMark() {
        pick(12, 2);
        File file = cachedFile();
        // Deleting must remove both the file and the cached mark.
        pick(19, 2);
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStillUnmarks() {
        pick(12, 2);
        File file = cachedFile();
        // The map is taken before the service is destroyed, so the assertion reads the object the
        // late delete updates.
        AudioCacheMap map = cache.cache;
        host.openContextMenu(host.row(2));
        // Selecting directly, without pick, leaves the delete unfinished when the service is
        // destroyed; settle then lets it end.
        activity.onContextItemSelected(itemOf(19));
        host.services.get(AudioCacheService.class).destroy();
        host.settle();
        assertFalse(file.exists());
        assertFalse(map.isCached(SONG));
    }

    @Test
    public void downloadingACachedFileAgainEndsTheNotification() {
        pick(12, 2);
        // A second download of a file already cached must still take the service out of the
        // foreground, so its notification ends.
        pick(12, 2);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        // With 200 ms after each 4096 bytes, the 40,000-byte body takes about two seconds, long
        // enough for the cancel to arrive mid-transfer.
        bodyDelayMillis = 200;
        host.openContextMenu(host.row(2));
        activity.onContextItemSelected(itemOf(12));
        // The cancel is chosen before settling, while the download is still running.
        activity.onContextItemSelected(itemOf(13));
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.cache.getStatus(SONG));
        assertFalse(cache.isCached(SONG));
        // An empty cache folder shows that the partial file was removed too.
        assertEquals(0, new File(cache.getCacheFolder()).list().length);
    }

    /**
     * Finds an entry by group id in the context menu Host last opened; a missing group fails the
     * test.
     */
    private android.view.MenuItem itemOf(int group) {
        for (int i = 0; i < host.contextMenu.size(); i++) {
            if (host.contextMenu.getItem(i).getGroupId() == group) {
                return host.contextMenu.getItem(i);
            }
        }
        throw new AssertionError("no entry " + group);
    }

    @Test
    public void liveStreamsAndAssetsAreNotDownloaded() {
        // Row 0 holds a live stream and row 3 the asset intro.wav; neither may reach the server or
        // enter the cache.
        pick(12, 0);
        pick(11, 3);
        assertEquals(0, server.getRequestCount());
        assertFalse(cache.hasItem("intro.wav"));
    }

    @Test
    public void theNextRunKeepsTheDownloadAndUnmarksAFileThatIsGone() throws Exception {
        pick(12, 2);
        // finish ends this run, and the next Host loads the cache from storage as a new app start
        // would.
        host.finish();
        Host next = new Host();
        next.launch();
        next.restart();
        AudioCacheService nextCache = next.service(AudioCacheService.class);
        assertTrue(nextCache.isCached(SONG));

        assertTrue(new File(nextCache.getItemPath(SONG)).delete());
        // After the file is deleted, another restart must drop the mark, so entries are checked
        // against the disk when the service restarts.
        next.restart();
        assertFalse(nextCache.isCached(SONG));
    }

    @Test
    public void theOlderCacheFileIsMergedOnceAndDeleted() throws Exception {
        host.finish();
        // An older map saved under Audio482125_cache.dat holds one entry that the new run must
        // merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemValue("http://example.invalid/old.wav", 1234);
        old.save(activity, "Audio482125_cache.dat");
        // As on a device that kept the older file from before: it was never found missing.
        activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        Host next = new Host();
        next.launch();
        AudioCacheService nextCache = next.service(AudioCacheService.class);
        // The old entry's value 1234 shows up in the new service's map.
        assertEquals(1234, nextCache.getItem("http://example.invalid/old.wav").value);
        // After the merge the old file is deleted and recorded as not found, so the merge runs
        // only once.
        assertFalse(activity.getFileStreamPath("Audio482125_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(activity, "Audio482125_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        File path = new File(cache.getCacheFolder(), "other.wav");
        // A DOWNLOADED broadcast that names another cache file, other.dat, must update that file
        // and leave the service's own map untouched.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FROM_URI", "http://example.invalid/other.wav")
                .putExtra(PREFIX + "extra.TO_PATH", path.getPath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        // settle lets the broadcast and the save to other.dat finish before the file is loaded.
        host.settle();
        AudioCacheMap other = AudioCacheMap.load(activity, "other.dat");
        assertTrue(other.isCached("http://example.invalid/other.wav"));
        assertEquals(path.getPath(), other.getItemPath("http://example.invalid/other.wav"));
        assertFalse(cache.hasItem("http://example.invalid/other.wav"));
    }

    @Test
    public void aFailedDownloadIsMarkedAndReported() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        // The filter lists CATEGORY_DEFAULT because the broadcast carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each report is recorded as file plus message, so the expected text holds the
                // URL, then the status, then the URL again.
                errors.add(intent.getStringExtra(PREFIX + "extra.FILE") + " " + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Replacing the dispatcher makes every request answer 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        pick(12, 2);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.cache.getStatus(SONG));
        // The message is "HTTP 404 " followed by the URL, after the file field SONG.
        assertEquals("[" + SONG + " HTTP 404 " + SONG + "]", errors.toString());
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void theMapNamesFilesUniquelyAndDropsTheLeastRecentlyUsed() throws Exception {
        // A map that holds two entries and has no deletion listener yet.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setItemPath("http://a/x/song.wav", map.getUniquePath("http://a/x/song.wav"));
        // The first path took song.wav, so another URL ending in song.wav gets song-1.wav.
        assertEquals("song-1.wav", new File(map.getUniquePath("http://b/song.wav")).getName());

        List<String> deleted = new ArrayList<>();
        // The listener receives each deleted entry's URI, path and success flag.
        map.deleteListener = (fromUri, toPath, success) -> deleted.add(fromUri + " " + success);
        File file = new File(map.getItemPath("http://a/x/song.wav"));
        // The file must exist so its deletion succeeds and is reported as true.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setDownloaded("http://a/x/song.wav", true);
        map.setItemValue("http://b/two.wav", 1);
        // Reading a moves it after b, so c evicts b, which has no file and reports nothing, and d
        // then evicts a, whose file is deleted.
        map.getItem("http://a/x/song.wav");
        map.setItemValue("http://c/three.wav", 1);
        map.setItemValue("http://d/four.wav", 1);
        // settle runs any pending work before the deletion is checked.
        host.settle();
        assertEquals("[http://a/x/song.wav true]", deleted.toString());
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemValue("http://d/four.wav", 9);
        // Merging takes the other map's value for an entry both maps hold, so four's 1 becomes 9.
        map.merge(other);
        assertEquals(9, map.getItem("http://d/four.wav").value);
    }
}
