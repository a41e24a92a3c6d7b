package com.nordeto.queenalbummusic;

final class Audio472461$16 implements TrackDownloader.DownloadListener
{
    final Audio472461 audio;
	final AudioItem item;

	Audio472461$16(Audio472461 audio, AudioItem item)
    {
        this.audio = audio;
	    this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack)
    {
        Audio472461.access$3300(audio, item, loadedTrack);
    }

    @Override
    public final void onError(String audioItem, int type)
    {
        // Only error types -3 and -1 are recorded in downloadError; any other type is ignored.
        if (type != -3 && type != -1)
            return;
        audio.downloadError = audioItem;
    }
}
