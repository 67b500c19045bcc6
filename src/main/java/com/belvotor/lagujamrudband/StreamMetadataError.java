/*
 * Reports on the Audio482125 screen that a track's tags could not be read; run must be called on
 * the UI thread, because it removes a dialog and shows a toast.
 */
package com.belvotor.lagujamrudband;

import android.widget.Toast;

final class StreamMetadataError implements Runnable {
    final Audio482125 audio;

    StreamMetadataError(Audio482125 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows only a toast; no track info dialog opens.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
