/*
 * Passes one track download's outcome back to the Audio472461 screen. A loaded track goes to
 * Audio472461.onTrackLoaded with the item this listener was made for, and some errors are kept in
 * the screen's downloadError.
 */
package com.nordeto.queenalbummusic;

final class Audio472461DownloadListener implements TrackDownloader.DownloadListener
{
    final Audio472461 audio;
	final AudioItem item;

	Audio472461DownloadListener(Audio472461 audio, AudioItem item)
    {
        this.audio = audio;
	    this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack)
    {
        Audio472461.onTrackLoaded(audio, item, loadedTrack);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error types -3 and -1 are recorded in downloadError; any other type is ignored.
        if (code != -3 && code != -1)
            return;
        audio.downloadError = message;
    }
}
