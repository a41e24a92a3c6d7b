package com.nordeto.queenalbummusic;

/**
 * Passes the resolved media source for the captured item back to the activity. Failures only ever
 * record a message.
 */
final class Audio471013$16 implements TrackDownloader.DownloadListener
{

    @Override
    public final void onLoaded(LoadedTrack mediasource)
    {
        Audio471013.access$3300(this$0, item, mediasource);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message
        switch (i)
        {
        // Codes -4 and -2 and any unknown code leave an earlier trackErrorMessage unchanged.
        case -4: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.trackErrorMessage = s;
            break;

        case -2: 
            break;
        }
    }

    Audio471013$16(Audio471013 audio471013, AudioItem audioitem)
    {
        this$0 = audio471013;
        item = audioitem;
    }

    final Audio471013 this$0;
    final AudioItem item;
}
