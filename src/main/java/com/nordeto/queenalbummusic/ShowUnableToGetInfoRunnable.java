/*
 * Handles a failed track info request by closing the same dialog 3 that the success paths close
 * and telling the user with a string resource message.
 */
package com.nordeto.queenalbummusic;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {

    final Audio472457 audio;

    ShowUnableToGetInfoRunnable(Audio472457 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and shows a long toast.
     */
    @Override public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
