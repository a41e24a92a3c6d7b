/*
 * A per-tap listener that holds the screen and the item. A loaded track goes to onTrackLoaded to
 * be played. An error only updates trackErrorMessage, which the wrapping listener in the base
 * class then shows as a toast.
 */
package com.nordeto.queenalbummusic;

/**
 * Passes the loaded track for the captured item back to the activity. Failures only ever
 * record a message.
 */
final class Audio472452DownloadListener implements TrackDownloader.DownloadListener
{

    @Override
    public final void onLoaded(LoadedTrack track)
    {
        Audio472452.onTrackLoaded(this$0, item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message
        switch (code)
        {
        // Codes -4 and -2 and any unknown code leave an earlier trackErrorMessage unchanged.
        case -4: 
        // For example, code -4 or 7 returns here with the field untouched.
        default:
            return;

        case -3: 
        case -1: 
            this$0.trackErrorMessage = message;
            break;

        // -2 breaks without storing, which has the same effect as -4.
        case -2: 
            break;
        }
    }

    Audio472452DownloadListener(Audio472452 audio472452, AudioItem audioitem)
    {
        this$0 = audio472452;
        item = audioitem;
    }

    final Audio472452 this$0;
    final AudioItem item;
}
