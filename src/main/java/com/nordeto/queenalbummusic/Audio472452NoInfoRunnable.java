/*
 * Runs inside onItemLongClick when the item is not cached. It ends the timeout and pause that were
 * just set, composes text from the title and description only, and shows dialog 2.
 */
package com.nordeto.queenalbummusic;

/**
 * Used when there is no track info: dialog 2 shows only the item's title and description, and
 * every other field is empty.
 */
final class Audio472452NoInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Clearing the timeout here keeps it from firing ten seconds later as a failure.
        Audio472452.finishTrackInfoRequest(this$0);
        Audio472452.refreshTrackInfoState(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audio472452.applyTrackInfo(this$0);
        // Set before showDialog(2), because onCreateDialog builds dialog 2 only while this is
        // true.
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    Audio472452NoInfoRunnable(Audio472452 audio472452, AudioItem audioitem)
    {
        this$0 = audio472452;
        item = audioitem;
    }

    final Audio472452 this$0;
    final AudioItem item;
}
