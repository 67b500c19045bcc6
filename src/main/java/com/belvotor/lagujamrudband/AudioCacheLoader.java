/*
 * Runs on the IntentService worker thread, one intent at a time, so loads never overlap. The
 * loaded map is registered before the broadcast, so a receiver of LOADED can fetch it from
 * AudioCacheService.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers the map under the file's name and reports LOADED,
 * FILE_NOT_FOUND or ERROR to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.belvotor.lagujamrudband.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; on any failure nothing is registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends with the result, for example "...AudioCacheLoader.broadcast.LOADED".
        // MERGE_AND_DELETE is echoed back unchanged, false by default, for the receiver to act on.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName)
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
