/*
 * Runs every test once per album screen. The parameters give the screen class, its album number,
 * the info line that screen shows for a tagged track, and the label of the info dialog's last
 * line. Before each test the TRACK_SERVER preference is pointed at a local track server, and each
 * user action is followed by host.settle() before results are checked. The tests cover opening
 * from arrays and then from the saved file, playing and releasing audio, failed downloads, and the
 * track info dialog with its failure and timeout paths.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Each job of the six album screens, run on the screen as a user runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * name = "{1}" labels each run with its album number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] {Audio471013.class, "471013", "Year: 1975", "Description"},
                new Object[] {Audio472452.class, "472452", "Year: 1975", "Description"},
                new Object[] {Audio472455.class, "472455", "Year: 1975", "Description"},
                new Object[] {Audio472457.class, "472457", "Genre: Rock", "Description"},
                new Object[] {Audio472459.class, "472459", "Year: 1975", "File"},
                new Object[] {Audio472461.class, "472461", "Recording: 3:05, 128 kbps", "Description"});
    }

    private final Class<? extends AlbumActivity> screen;
    private final String album;
    private final String infoLine;
    private final String lastLabel;
    private TrackServer server;
    private Host host;

    public AlbumScreenTest(Class<? extends AlbumActivity> screen, String album, String infoLine, String lastLabel) {
        this.screen = screen;
        this.album = album;
        this.infoLine = infoLine;
        this.lastLabel = lastLabel;
    }

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new Host();
        // An empty path points track URLs at the server's root; one test later points them at a
        // missing folder instead.
        setTrackServer("");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void setTrackServer(String path) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(AudioItem.TRACK_SERVER, server.url(path)).commit();
    }

    /**
     * Builds the adapter's view for the row and reads one TextView from it, so the checks see what
     * the list would draw.
     */
    private String row(ListView list, int position, int text) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(text)).getText().toString();
    }

    private void longTap(AlbumActivity activity) {
        ListView list = activity.getListView();
        // Calls the long-click listener directly for row 0, the first track.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        host.settle();
    }

    /** Dialog 3 while the screen holds it; the host's removeDialog drops it without dismissing it. */
    private boolean showsDialog3(AlbumActivity activity) {
        Dialog dialog = shadowOf(activity).getDialogById(3);
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private String status() {
        // Returns the name of the PlaylistStatus the album's manager stored last, or null if none
        // was stored.
        return host.app.getSharedPreferences("com.nordeto.queenalbummusic.Audio" + album + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void opensTheAlbumFromItsArraysThenFromItsSavedFile() {
        ActivityController<? extends AlbumActivity> first = host.launch(screen);
        ListView list = first.get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 1", row(list, 0, android.R.id.text1));
        assertEquals("First placeholder track of album " + album, row(list, 0, android.R.id.text2));
        assertEquals("Track 2", row(list, 1, android.R.id.text1));
        // SAVED: with no saved file, the first launch builds the playlist and writes it.
        assertEquals("SAVED", status());
        first.destroy();

        ListView again = host.launch(screen).get().getListView();
        // FRESH: the second launch finds the file the first launch saved.
        assertEquals("FRESH", status());
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("Track 2", row(again, 1, android.R.id.text1));
    }

    @Test
    public void tapPlaysTheTrackUntilAnotherAlbumOpens() {
        AlbumActivity activity = host.launch(screen).get();
        shadowOf(activity.getListView()).performItemClick(0);
        host.settle();
        // Tapping row 0 caches the album's first track, named album number plus _1.wav, and plays
        // it from its cache path.
        String path = host.service(AudioCacheService.class).getCachePath(server.url(album + "_1.wav"));
        assertTrue(path.endsWith(".wav"));
        ShadowMediaPlayer player = shadowOf(AudioService.player);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A different album opens whichever screen is under test, since opening another album is
        // what releases the player.
        if (screen == Audio471013.class) {
            host.launch(Audio472452.class);
        } else {
            host.launch(Audio471013.class);
        }
        // The player has ended, and the shared static field is cleared.
        assertNull(AudioService.player);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void failedDownloadShowsTheRecordedMessage() {
        // With the missing folder, the server answers 404 for every track.
        setTrackServer("missing/");
        AlbumActivity activity = host.launch(screen).get();
        shadowOf(activity.getListView()).performItemClick(0);
        host.settle();
        assertEquals("Unable to download " + server.url("missing/" + album + "_1.wav") + ": HTTP 404",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longTapShowsTheTracksInfo() {
        AlbumActivity activity = host.launch(screen).get();
        String url = server.url(album + "_1.wav");
        // Screen 472459 labels its last line File and shows the track URL; the others show the
        // track's description.
        String last = lastLabel + ": " + (lastLabel.equals("File") ? url : "First placeholder track of album " + album);
        longTap(activity);
        // Before the track is cached, dialog 3 is gone after settling, and the info holds only the
        // title and the last line.
        assertFalse(showsDialog3(activity));
        assertEquals("not cached: no tags", "Title: Track 1\n" + last,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.settle();
        // Dismissing the dialog leaves the screen holding no track info.
        assertFalse(activity.hasTrackInfo());

        shadowOf(activity.getListView()).performItemClick(0);
        host.settle();
        String path = host.service(AudioCacheService.class).getCachePath(url);
        // Metadata is keyed by the cache path, so it applies only after the tap has cached the
        // file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        // 185400 ms and 128000 bit/s give the summary 3:05, 128 kbps, which screen 472461 shows.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185400");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        longTap(activity);
        assertEquals("Title: Track 1\nArtist: Artist\nAlbum: Album\n" + infoLine + "\n" + last,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreadableOrSlowInfoClosesDialog3AndSaysSo() {
        AlbumActivity activity = host.launch(screen).get();
        shadowOf(activity.getListView()).performItemClick(0);
        host.settle();
        String path = host.service(AudioCacheService.class).getCachePath(server.url(album + "_1.wav"));
        // Opening the cached file now throws, so reading the info fails as it would for an
        // unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longTap(activity);
        assertFalse(showsDialog3(activity));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A no-op executor means the info task never runs, so only the timeout can end the wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longTap(activity);
        // Dialog 3 shows again, so the list took a long tap after the failed one.
        assertTrue("the list takes long taps again", showsDialog3(activity));
        // No toast after 9 seconds and one after 10 put the timeout between those two times.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(showsDialog3(activity));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
