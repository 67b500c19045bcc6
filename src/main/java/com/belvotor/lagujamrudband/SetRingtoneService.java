/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the ringtone type from extras, and copyTrack streams the audio into the
 * media store. The resulting URI becomes the system default for that type. Whatever the outcome, a
 * local broadcast carrying the type reports either the new URI or the exception's message. On
 * Android Q and later the copy goes through a media store insert and its output stream, while
 * earlier versions write a file in the public folder and then register it.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the device's shared storage through the media store, in the folder for its
 * kind of sound, and makes it the default sound of the given RingtoneManager type; then broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra and action names share this prefix, so senders and receivers must build them the
     * same way.
     */
    private static final String PREFIX = "com.belvotor.lagujamrudband.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM extra leaves item null; the NullPointerException this causes in
        // copyTrack is a RuntimeException, so it ends as an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri soundUri = copyTrack(item, folder, type);
            // Setting the default needs the media store URI of the copy, so it runs only after the
            // copy has succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns an exception with no message into the text "null", so the
            // message extra is never absent.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only if
        // it holds every category of the intent; both outcomes carry the type so a receiver can
        // tell which sound the result is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    /**
     * An asset comes from the playlist's audio folder, anything else from its URL. Returns the
     * media store's URI of the copy.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification, alarm included, goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The display name comes from AudioCacheService.fileNameOf on the normalized URI, and its
        // extension drives the MIME guess below.
        String name = AudioCacheService.fileNameOf(AudioItem.normalizeUri(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName looks only at the extension and may return null, which then
        // leaves the MIME column null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three IS_ flags is true and matches the folder chosen above; an
        // unknown type sets none of them but still uses the alarms folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // A null or empty folder opens assets from the asset root; otherwise folder "sounds" and
        // uri "a.mp3" give "sounds/a.mp3".
        String prefix = folder == null || folder.isEmpty() ? "" : folder + "/";
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        // The try-with-resources closes the source stream on every path. Asset items use their raw
        // uri as the asset path, not the normalized one used for the name.
        try (InputStream in = item.isAsset() ? getAssets().open(prefix + item.uri) : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH places the entry in the chosen public folder and exists only from
                // Q on.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider refuses the row, and throwing here turns
                // that into the ERROR broadcast.
                if (soundUri == null) {
                    throw new IOException("Unable to add " + name);
                }
                // copy closes the stream that openOutputStream returned.
                copy(in, resolver.openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // mkdirs is tried only when the folder is missing, and a failure to create it
                // stops the work before any file is written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                // On these versions the file is written first and registered only afterwards, with
                // DATA telling the media store where the file lies.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or external audio table from where the
                // file's path lies.
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        }
        return soundUri;
    }

    /**
     * copy owns and closes the output stream but leaves the input to its caller; it moves 16 KiB
     * at a time until read returns -1.
     */
    private static void copy(InputStream in, OutputStream stream) throws IOException {
        try (OutputStream out = stream) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
