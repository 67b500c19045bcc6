/*
 * Downloads files one request at a time on the IntentService worker thread. It writes to a .part
 * file beside the target and renames it when complete, and it sends local broadcasts named by the
 * FileDownloader.broadcast. prefix plus a result, each carrying the request's extras. Cancellation
 * is shared through the static cancelTimes map: onStartCommand records a CANCEL on the main thread
 * before the intent is queued, and the worker compares that time with the request's TIMESTAMP
 * before connecting, after each read and at the end.
 */
package com.belvotor.lagujamrudband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request into the audio cache and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR to AudioCacheService, each with the request's extras. CANCEL
 * stops a queued or running download of that URI that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.belvotor.lagujamrudband.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;
    /**
     * Maps a URI to its latest cancel time. The map is concurrent because the main thread writes
     * it while the worker thread reads it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here rather than in onHandleIntent, so it reaches a download that
        // is already running instead of waiting behind it in the queue.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a request stamped 1000 and a cancel at 1500 give cancelled, while a new request
        // stamped 2000 goes ahead. A request without TIMESTAMP counts as 0, so any recorded cancel
        // for its URI matches it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void report(Intent request, String result, String message) {
        // The request's extras are copied so a receiver can tell which download the result belongs
        // to.
        Intent intent = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (message != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with an action, which are the CANCEL requests, were already handled in
        // onStartCommand. Only intents without an action are downloads.
        if (request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        long requestTime = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(uri, requestTime)) {
            report(request, "CANCELLED", null);
            return;
        }
        report(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report(request, "ERROR", "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the comparison, so "audio/mpeg; charset=x" is checked
            // as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                report(request, "ERROR", type + " " + uri);
                return;
            }
            // This is -1 when the server sends no length, and that value is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress, after which reports come
            // at most every 250 ms.
            long lastReport = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check comes before the write, so no bytes are appended after a cancel.
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        report(new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS", null);
                    }
                }
            }
            // A break leaves the .part file incomplete, so this second check tells a cancel apart
            // from a normal end of stream.
            if (isCancelled(uri, requestTime)) {
                part.delete();
                report(request, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                report(request, "DOWNLOADED", null);
            } else {
                // The exception lands in the catch below, which deletes the .part file and reports
                // ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // This also covers failures in the middle of the stream, so no partial .part file is
            // left behind.
            part.delete();
            report(request, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
