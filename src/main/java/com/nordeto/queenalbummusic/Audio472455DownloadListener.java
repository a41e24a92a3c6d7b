/*
 * Forwards download events for one AudioItem to its Audio472455 activity: a loaded track goes to
 * handleLoadedTrack, and some errors record the name of the failing file.
 */
package com.nordeto.queenalbummusic;

/** The download event listener
 * used during downloads. */
final class Audio472455DownloadListener implements TrackDownloader.DownloadListener {

	final Audio472455 audio;
	final AudioItem item;

	Audio472455DownloadListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		audio.handleLoadedTrack(item, track);
	}
	@Override
	public final void onError(String file, final int errorCode) {
		// Only error codes -3 and -1 set failedFileName; any other code is ignored.
		if (errorCode == -3 ||
			errorCode == -1) {
			audio.failedFileName = file;
		}
	}
}
