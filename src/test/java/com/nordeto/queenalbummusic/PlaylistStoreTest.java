/*
 * Writes a valid playlist file with one store, then loads it with a second store already marked
 * CANCELLED. The check is that this load leaves the second store empty: it reports cancelled,
 * gives no playlist and keeps a zero timestamp.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A store's rule that the managers' own cancel flag hides: a cancelled load reads nothing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    @Test
    public void cancelledStoreReadsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file exists and is valid, so an empty result can only come from the cancelled state.
        new Playlist.PlaylistStore(new Playlist("id", "Album")).save(app, "playlist.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        store.load(app, "playlist.json");
        assertTrue(store.isCancelled());
        assertNull(store.toPlaylist(app));
        // A timestamp still at 0 shows that nothing was taken from the file.
        assertEquals(0, store.timestamp);
    }
}
