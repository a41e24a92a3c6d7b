/*
 * Runs one set of tests against each of six album playlist managers, which offer the same jobs
 * under per-album action names and static helpers. managers() supplies, for each album, method
 * references that build a load intent, read and set the current playlist, read the status, and run
 * three busy checks. The runner builds one test instance per row. setUp derives the action prefix
 * from the load intent, clears the shared static playlists and records the managers' local
 * broadcasts. run() then sends an intent through Host and returns the short names of the
 * broadcasts that came back, and each test checks those names, their extras, the stored status and
 * the playlists held.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each job of the six playlist managers, run as a caller runs it: intents and static calls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras' keys share this one prefix for every album, unlike the action and broadcast
     * names, which carry each manager's own prefix.
     */
    private static final String EXTRA = "com.nordeto.queenalbummusic.PlaylistManager.extra.";

    /**
     * "{0}" labels each run with the album string, the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Four rows pass isLoadingOrExpanding and isSavingOrExpanding, while 471013 and 472459
        // pass isLoading and isSaving. The expected table in the status test must hold for both
        // kinds. Row 472461 reads and sets the playlist through getLoadedPlaylist and
        // setLoadedPlaylist.
        return Arrays.asList(
                row("471013", Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                        Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
                        Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isExpanding,
                        Audio471013_PlaylistManager::isSaving),
                row("472452", Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                        Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::readStatus,
                        Audio472452_PlaylistManager::isLoadingOrExpanding, Audio472452_PlaylistManager::isExpanding,
                        Audio472452_PlaylistManager::isSavingOrExpanding),
                row("472455", Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                        Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::readStatus,
                        Audio472455_PlaylistManager::isLoadingOrExpanding, Audio472455_PlaylistManager::isExpanding,
                        Audio472455_PlaylistManager::isSavingOrExpanding),
                row("472457", Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                        Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isExpanding,
                        Audio472457_PlaylistManager::isSavingOrExpanding),
                row("472459", Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
                        Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::readStatus,
                        Audio472459_PlaylistManager::isLoading, Audio472459_PlaylistManager::isExpanding,
                        Audio472459_PlaylistManager::isSaving),
                row("472461", Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getLoadedPlaylist,
                        Audio472461_PlaylistManager::setLoadedPlaylist, Audio472461_PlaylistManager::readStatus,
                        Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isExpanding,
                        Audio472461_PlaylistManager::isSavingOrExpanding));
    }

    private static Object[] row(String album, BiFunction<Context, String, Intent> load, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean> loading, Function<ContextWrapper, Boolean> expanding,
            Function<ContextWrapper, Boolean> saving) {
        // The runner passes these elements to the constructor by position, so their order must
        // match its parameters.
        return new Object[] {album, load, current, setCurrent, status, loading, expanding, saving};
    }

    private final String album;
    private final BiFunction<Context, String, Intent> load;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * Holds the loading, expanding and saving checks in that order; index j in the status test
     * picks column j of its expected table.
     */
    private final List<Function<ContextWrapper, Boolean>> busy;
    /**
     * Filled by the receiver that Host.record registers. run() clears it first, so it holds only
     * the last intent's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    /**
     * The load action with "action.LOAD" cut off, keeping its trailing dot; for example
     * "a.b.action.LOAD" gives "a.b.".
     */
    private String prefix;

    public PlaylistManagerTest(String album, BiFunction<Context, String, Intent> load, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean> loading, Function<ContextWrapper, Boolean> expanding,
            Function<ContextWrapper, Boolean> saving) {
        this.album = album;
        this.load = load;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        this.busy = Arrays.asList(loading, expanding, saving);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Clears the manager's playlist and AudioService's playlist, so each test starts with no
        // playlist in either.
        setCurrent.accept(null);
        AudioService.onPlaylistLoaded(null);
        // The load intent is built only to read its action; an empty filename is enough because
        // this intent is never sent.
        String action = load.apply(host.app, "").getAction();
        prefix = action.substring(0, action.length() - "action.LOAD".length());
        // Registered once per test for all five broadcast kinds that any job sends.
        host.record(broadcasts, prefix, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** Runs the intent through the manager and returns the names of the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        host.start(intent);
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the prefix plus "broadcast.", so prefix + "broadcast.PLAYLIST_SAVED" is
            // reported as "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private Intent action(String name, String filename) {
        // Reuses the load intent, which already targets the manager and carries the filename, and
        // changes only its action; CANCEL passes a null filename.
        return load.apply(host.app, filename).setAction(prefix + "action." + name);
    }

    private Intent expand(String filename, boolean save) {
        // Passes ids of array resources named after the album, such as "files_" + album.
        // SAVE_AFTER_EXPANDING decides whether a PLAYLIST_SAVED broadcast follows the expansion.
        return action("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private int array(String name) {
        // getIdentifier returns 0 when the album has no array of that name.
        return host.app.getResources().getIdentifier(name + "_" + album, "array", host.app.getPackageName());
    }

    private String extra(String name) {
        // Reads the first broadcast of the latest run, so each check must follow the run whose
        // broadcast it means.
        return broadcasts.get(0).getStringExtra(EXTRA + name);
    }

    private void play() {
        // The path need not exist: Host gives every media source a one-second duration, so the
        // player is still created.
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, "/cache/track.wav"));
        assertNotNull(AudioService.player);
    }

    /**
     * Compares field by field because the loaded playlist is a new object. The ten text fields go
     * in one array, so a mismatch shows all of them at once.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertArrayEquals(new String[] {expected.name, expected.description, expected.artist, expected.album,
                expected.genre, expected.author, expected.version, expected.created, expected.baseUrl, expected.coverUrl},
                new String[] {actual.name, actual.description, actual.artist, actual.album, actual.genre,
                        actual.author, actual.version, actual.created, actual.baseUrl, actual.coverUrl});
        assertArrayEquals(expected.files, actual.files);
        assertArrayEquals(expected.titles, actual.titles);
        assertArrayEquals(expected.descriptions, actual.descriptions);
        assertArrayEquals(expected.trackTypes, actual.trackTypes);
    }

    @Test
    public void savedPlaylistLoadsAsItWasAndStopsAnotherAlbumsPlayback() {
        Playlist saved = new Playlist("saved", "Saved album");
        saved.description = "description";
        saved.artist = "artist";
        saved.album = "album";
        saved.genre = "genre";
        saved.author = "author";
        saved.version = "2";
        saved.created = "2026-12-01";
        saved.baseUrl = "http://localhost/";
        saved.coverUrl = "http://localhost/cover.png";
        saved.files = new String[] {"a.wav", "b.wav"};
        saved.titles = new String[] {"A", "B"};
        saved.descriptions = new String[] {"first", "second"};
        saved.trackTypes = new String[] {"audio/wav", "audio/wav"};
        setCurrent.accept(saved);
        // Saving broadcasts PLAYLIST_SAVED with the filename and stores the SAVED status.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(action("SAVE", "saved.json")));
        assertEquals("saved.json", extra("FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // Makes AudioService play a playlist whose id differs from the saved one before the load.
        AudioService.onPlaylistLoaded(new Playlist("other", "Other album"));
        play();
        // Clears the manager's playlist, so whatever current.get() returns afterwards can only
        // have come from the file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load.apply(host.app, "saved.json")));
        assertEquals("saved.json", extra("FILENAME"));
        assertEquals("saved", extra("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        assertSamePlaylist(saved, current.get());
        // The loaded id "saved" differs from the playing "other", so the load has stopped the
        // player.
        assertNull("another album's playlist stops playback", AudioService.player);
    }

    @Test
    public void loadChecksTheFilesAgeAndSaysWhyNothingLoaded() throws Exception {
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load.apply(host.app, "missing.json")));
        assertEquals("NOT_FOUND", extra("STATUS"));

        // Writes text that is not a playlist into the app's private files, under the name the next
        // load asks for.
        try (OutputStream out = host.app.openFileOutput("other.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load.apply(host.app, "other.json")));
        assertEquals("ERROR_LOADING", extra("STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(host.app));
        assertNull(current.get());

        setCurrent.accept(new Playlist("old", "Old album"));
        run(action("SAVE", "old.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(load.apply(host.app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        // Sleeping 20 ms makes the file older than the 10 ms limit below, so that load reports
        // STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"),
                run(load.apply(host.app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("STALE", extra("STATUS"));

        // An empty filename is an ERROR broadcast with ERROR_LOADING, not a not-found.
        assertEquals(Arrays.asList("ERROR"), run(load.apply(host.app, "")));
        assertEquals("ERROR_LOADING", extra("STATUS"));
    }

    @Test
    public void expandAddsTheAlbumsTracksAndCanSaveThem() {
        Playlist playlist = new Playlist("album", "Album");
        setCurrent.accept(playlist);
        // The empty playlist is both the manager's and the one playing, so the expansion below
        // must replace it in AudioService as well.
        AudioService.onPlaylistLoaded(playlist);
        play();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand("album.json", false)));
        assertEquals("album", extra("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, status.apply(host.app));
        Playlist expanded = current.get();
        // Reads AudioService's private static playlist to check that it holds the very object the
        // manager now holds.
        assertSame("playback follows the expanded playlist", expanded,
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("album", expanded.id);
        assertEquals("Album", expanded.name);
        // The playlist given stays empty: expansion builds a new object and leaves the original
        // unchanged.
        assertEquals(0, playlist.files.length);
        // For album 471013 this expects 471013_1.wav and 471013_2.wav from that album's files
        // array.
        assertArrayEquals(new String[] {album + "_1.wav", album + "_2.wav"}, expanded.files);
        assertArrayEquals(new String[] {"Track 1", "Track 2"}, expanded.titles);
        assertEquals(2, expanded.descriptions.length);
        assertArrayEquals(new String[] {"audio/wav", "audio/wav"}, expanded.trackTypes);
        assertNotNull("an expansion keeps the album playing", AudioService.player);

        // With saving on, the expansion and save broadcasts arrive in that order and the status
        // ends SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("album.json", true)));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));
        Playlist saved = current.get();
        // Clears the manager's playlist so the reload below must rebuild the expanded playlist
        // from album.json.
        setCurrent.accept(null);
        run(load.apply(host.app, "album.json"));
        assertSamePlaylist(saved, current.get());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // With no current playlist, the expansion fails with ERROR_EXPANDING, and no second
        // broadcast follows for the requested save.
        assertEquals(Arrays.asList("ERROR"), run(expand("album.json", true)));
        assertEquals("ERROR_EXPANDING", extra("STATUS"));
        assertEquals(Arrays.asList("ERROR"), run(action("SAVE", "album.json")));
        assertEquals("ERROR_SAVING", extra("STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(host.app));
    }

    @Test
    public void cancelEndsTheLoadsAndExpansionsAfterIt() {
        // CANCEL sends no broadcast; its effect only shows in the jobs that follow it.
        assertEquals(Arrays.asList(), run(action("CANCEL", null)));
        // After the cancel, even a missing file gives an ERROR with CANCELLED_LOADING rather than
        // NOT_FOUND.
        assertEquals(Arrays.asList("ERROR"), run(load.apply(host.app, "missing.json")));
        assertEquals("CANCELLED_LOADING", extra("STATUS"));
        Playlist playlist = new Playlist("album", "Album");
        setCurrent.accept(playlist);
        assertEquals(Arrays.asList("ERROR"), run(expand("album.json", true)));
        assertEquals("CANCELLED_EXPANDING", extra("STATUS"));
        // The cancelled expansion leaves the same playlist object in place.
        assertSame(playlist, current.get());
    }

    @Test
    public void statusHelpersReadTheStoredStatusFromAnyContext() {
        // A wrapper, not the application itself, shows that the helpers work from any context.
        ContextWrapper other = new ContextWrapper(host.app);
        // Nothing has been stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(other));
        run(load.apply(host.app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(other));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Rows follow stored, columns follow busy. EXPANDING counts as all three busy states for
        // every manager, LOADING only as loading, SAVING only as saving, and SAVED as none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // The preferences file is named by the prefix without its trailing dot, and the status
            // is stored as its name under STATUS. commit writes synchronously, before the helpers
            // read it.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            for (int j = 0; j < 3; j++) {
                assertEquals(stored[i] + " " + j, expected[i][j], busy.get(j).apply(other));
            }
        }
    }
}
