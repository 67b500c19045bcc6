/*
 * Saves the in-memory map that AudioCacheService holds under the given file name. IntentService
 * handles intents one at a time on a worker thread, so two saves never overlap. The service enters
 * the foreground in onCreate, before any intent is handled.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file and reports SAVED or ERROR to
 * AudioCacheService. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.belvotor.lagujamrudband.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /**
     * Started with startForegroundService, the saver and the updater go to the foreground at once.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(service.getString(R.string.app_name)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // When no map is registered under the name, nothing is written and ERROR is broadcast.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Only a save that returns normally reports SAVED.
                e.printStackTrace();
            }
        }
        // Receivers tell which file was handled by the FILENAME extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName));
    }
}
