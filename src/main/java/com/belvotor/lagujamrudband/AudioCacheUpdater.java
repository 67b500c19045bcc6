/*
 * Records a finished download for one URI. It uses the map registered under the file name if there
 * is one; otherwise it loads the file, or starts an empty map when there is no file. The result is
 * then saved back to the file.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the one in use, and reports SAVED (with
 * every extra it was given) or ERROR to AudioCacheService. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.belvotor.lagujamrudband.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // Load failures other than a missing file skip the update and report ERROR.
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The item is marked downloaded, given its path and set to DOWNLOADED before saving,
            // so the written file holds all three.
            cache.setDownloaded(uri, true);
            cache.setItemPath(uri, intent.getStringExtra(PREFIX + "extra.PATH"));
            cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        // Copies the incoming intent so every extra, such as the key and path, goes back to the
        // receiver. The component that was set to start this service is cleared, and the new
        // action and the default category identify the broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent)
                .setComponent(null)
                .setAction(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
