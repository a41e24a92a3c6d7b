/*
 * A per-tap listener that holds the screen and the tapped item. A loaded track goes to
 * Audio472459.onTrackLoaded to be played, and an error stores its message in downloadError, which
 * the base class's wrapper then shows as a toast.
 */
package com.nordeto.queenalbummusic;

/**
 * Download listener tied to one item; a finished download is handed back to the activity together
 * with that item.
 */
final class Audio472459DownloadListener
	implements TrackDownloader.DownloadListener
{
	Audio472459DownloadListener(Audio472459 paramAudio472459, AudioItem paramAudioItem)
	{
		audio = paramAudio472459;
		item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack paramLoadedTrack)
	{
		Audio472459.onTrackLoaded(audio, item, paramLoadedTrack);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only these two error codes are remembered
		if (paramInt != -3 && paramInt != -1)
		{
			// Any other code, for example -2, leaves the earlier downloadError in place, so the
			// toast that follows shows that older value.
			return;
		}
		audio.downloadError = paramString;
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
