/*
 * Runs inside onItemLongClick when the item is not cached. It ends the timeout and pause that were
 * just set, composes text from the title and description only, and shows dialog 2.
 */
package com.nordeto.queenalbummusic;

/**
 * Used when there is no track info: dialog 2 shows only the item's title and description, and
 * every other field is empty.
 */
final class Audio471013NoInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Clearing the timeout here keeps it from firing ten seconds later as a failure.
        Audio471013.finishTrackInfoRequest(this$0);
        Audio471013.refreshTrackInfoState(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audio471013.applyTrackInfo(this$0);
        // Set before showDialog(2), because onCreateDialog builds dialog 2 only while this is
        // true.
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    Audio471013NoInfoRunnable(Audio471013 audio471013, AudioItem audioitem)
    {
        this$0 = audio471013;
        item = audioitem;
    }

    final Audio471013 this$0;
    final AudioItem item;
}
