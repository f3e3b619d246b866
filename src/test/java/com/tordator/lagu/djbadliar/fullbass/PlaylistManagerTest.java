/*
 * Runs each test once for each of five playlist manager services, each described by a Manager
 * record of method references and names. Every request is an intent with action prefix +
 * "action.X" that run passes to startService and then Device.settle, which starts the service and
 * idles its workers and the main looper. A receiver registered in setUp records the local
 * broadcasts with actions prefix + "broadcast.X", and assertBroadcasts checks them in order.
 * Status is read through each manager's status function, which the last test shows reads a
 * SharedPreferences file named after the prefix. The current playlist lives in static state, so
 * setUp clears it before each test.
 */
package com.tordator.lagu.djbadliar.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The five playlist managers, each started as the system starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix for all five managers, while actions and broadcasts use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.";
    private static final String FILENAME = "test.playlist";

    /** What differs between the managers: names, and the fields each carries over on EXPAND. */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        /**
         * current and setCurrent reach the manager's static playlist; the tests set it directly
         * instead of going through an intent.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Used by index: 0 must be true only for EXPANDING, 1 for EXPANDING or LOADING, and 2 for
         * EXPANDING or SAVING, whatever the methods are called.
         */
        final List<Predicate<ContextWrapper>> expandingLoadingSaving;
        /**
         * Names of public Playlist fields that the expanded playlist must keep from the current
         * one.
         */
        final List<String> carried;

        Manager(Class<?> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status,
                List<Predicate<ContextWrapper>> expandingLoadingSaving, String... carried) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
            this.status = status;
            this.expandingLoadingSaving = expandingLoadingSaving;
            this.carried = Arrays.asList(carried);
        }

        @Override
        public String toString() {
            // The parameter name "{0}" uses this, so each run is reported under the manager's
            // class name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {new Manager(Audioplayer_1584201581_14f2534644_PlaylistManager.class,
                        Audioplayer_1584201581_14f2534644_PlaylistManager.getActionPrefix(),
                        Audioplayer_1584201581_14f2534644_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1584201581_14f2534644_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1584201581_14f2534644_PlaylistManager::createLoadIntent,
                        Audioplayer_1584201581_14f2534644_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1584201581_14f2534644_PlaylistManager::isExpanding,
                                Audioplayer_1584201581_14f2534644_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1584201581_14f2534644_PlaylistManager::isSavingOrExpanding),
                        "id", "title", "description", "version", "category", "created")},
                {new Manager(Audioplayer_1584201584_39041998f0_PlaylistManager.class,
                        Audioplayer_1584201584_39041998f0_PlaylistManager.getPrefix(),
                        Audioplayer_1584201584_39041998f0_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1584201584_39041998f0_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1584201584_39041998f0_PlaylistManager::createLoadIntent,
                        Audioplayer_1584201584_39041998f0_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1584201584_39041998f0_PlaylistManager::isExpanding,
                                Audioplayer_1584201584_39041998f0_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1584201584_39041998f0_PlaylistManager::isSavingOrExpanding),
                        "id", "position", "extras")},
                {new Manager(Audioplayer_1584201585_f3de4c47bb_PlaylistManager.class,
                        Audioplayer_1584201585_f3de4c47bb_PlaylistManager.getActionPrefix(),
                        Audioplayer_1584201585_f3de4c47bb_PlaylistManager::getSharedPlaylist,
                        Audioplayer_1584201585_f3de4c47bb_PlaylistManager::setSharedPlaylist,
                        Audioplayer_1584201585_f3de4c47bb_PlaylistManager::createLoadIntent,
                        Audioplayer_1584201585_f3de4c47bb_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1584201585_f3de4c47bb_PlaylistManager::isExpanding,
                                Audioplayer_1584201585_f3de4c47bb_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1584201585_f3de4c47bb_PlaylistManager::isSavingOrExpanding),
                        "id", "title", "artist", "genre", "album", "artwork")},
                {new Manager(Audioplayer_1584244851_65974c99aa_PlaylistManager.class,
                        Audioplayer_1584244851_65974c99aa_PlaylistManager.getActionPrefix(),
                        Audioplayer_1584244851_65974c99aa_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1584244851_65974c99aa_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1584244851_65974c99aa_PlaylistManager::buildLoadIntent,
                        Audioplayer_1584244851_65974c99aa_PlaylistManager::getStatus,
                        Arrays.asList(Audioplayer_1584244851_65974c99aa_PlaylistManager::isExpanding,
                                Audioplayer_1584244851_65974c99aa_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1584244851_65974c99aa_PlaylistManager::isSavingOrExpanding),
                        "id", "title", "imageUrl", "description", "source")},
                {new Manager(Audioplayer_1596112204_08ee5ad837_PlaylistManager.class,
                        Audioplayer_1596112204_08ee5ad837_PlaylistManager.getActionPrefix(),
                        Audioplayer_1596112204_08ee5ad837_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1596112204_08ee5ad837_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1596112204_08ee5ad837_PlaylistManager::createLoadIntent,
                        Audioplayer_1596112204_08ee5ad837_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1596112204_08ee5ad837_PlaylistManager::isExpanding,
                                Audioplayer_1596112204_08ee5ad837_PlaylistManager::isLoading,
                                Audioplayer_1596112204_08ee5ad837_PlaylistManager::isSaving),
                        "id", "title", "description", "imageUrl", "author", "category")},
        });
    }

    private final Manager manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this a playlist set by an earlier test would stay current, and expand or save
        // without a current playlist would not fail.
        manager.setCurrent.accept(null);
        final IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds each of its categories, so broadcasts
        // carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // The receiver stays registered for the whole test; run clears the list before each intent
        // so only that request's broadcasts remain.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() throws Exception {
        final Playlist source = new Playlist();
        for (String field : manager.carried) {
            final java.lang.reflect.Field f = Playlist.class.getField(field);
            // String fields get "<name> value" and any other field gets 7, so each carried field
            // has a distinct value to compare after expanding.
            f.set(source, f.getType() == String.class ? field + " value" : 7);
        }
        manager.setCurrent.accept(source);

        // SAVE_AFTER_EXPANDING makes one EXPAND request also save, which is why two broadcasts are
        // expected in this order.
        run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", FILENAME));

        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        final Playlist expanded = manager.current.get();
        // Expanding builds a new playlist, makes it current and hands that same object to the
        // audio service.
        assertNotSame(source, expanded);
        assertSame(expanded, playing());
        assertBundledTracks(expanded);
        for (String field : manager.carried) {
            assertEquals(field, Playlist.class.getField(field).get(source), Playlist.class.getField(field).get(expanded));
        }

        // With the current playlist cleared, the tracks checked afterwards can only come from the
        // saved file.
        manager.setCurrent.accept(null);
        run(manager.loadIntent.apply(app, FILENAME));

        assertBroadcasts("PLAYLIST_LOADED");
        // assertBroadcasts has just checked that exactly one broadcast arrived, so index 0 is that
        // one.
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        assertBundledTracks(manager.current.get());
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        manager.setCurrent.accept(new Playlist());
        run(new Intent(manager.prefix + "action.SAVE", null, app, manager.type).putExtra(EXTRA + "FILENAME", FILENAME));
        assertBroadcasts("PLAYLIST_SAVED");
        // The wait makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE.
        Thread.sleep(5);

        run(loadIntent(FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertNotLoaded(PlaylistStatus.STALE);

        run(loadIntent("missing.playlist"));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // The file exists but its content is no playlist, giving ERROR_LOADING instead of
        // NOT_FOUND.
        try (OutputStream out = app.openFileOutput("garbage.playlist", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        run(loadIntent("garbage.playlist"));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
        // After a failed load the loading helper must read false again.
        assertFalse(manager.expandingLoadingSaving.get(1).test(app));

        // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED, with ERROR_LOADING
        // in its STATUS extra.
        run(loadIntent(""));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutCurrentPlaylistFail() {
        // setUp left no current playlist, so expand has nothing to work from.
        run(expandIntent());
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));

        run(new Intent(manager.prefix + "action.SAVE", null, app, manager.type).putExtra(EXTRA + "FILENAME", FILENAME));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(app));
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() {
        manager.setCurrent.accept(new Playlist());
        run(expandIntent());
        // The cancel comes after one expand has finished and must still end the load and expand
        // requests sent after it.
        run(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type));

        run(loadIntent(FILENAME));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));

        run(expandIntent());
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        // Checks that no file named FILENAME exists after the cancelled load and expand.
        assertFalse(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Nothing has been stored in this test yet.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));
        for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.EXPANDING, PlaylistStatus.LOADING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // The preferences file is named after the prefix without its last character, so a
            // prefix "a.b." would give "a.b"; commit writes synchronously, so the next read sees
            // the value.
            app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, manager.status.apply(app));
            assertEquals(stored == PlaylistStatus.EXPANDING, manager.expandingLoadingSaving.get(0).test(app));
            assertEquals(stored == PlaylistStatus.EXPANDING || stored == PlaylistStatus.LOADING,
                    manager.expandingLoadingSaving.get(1).test(app));
            assertEquals(stored == PlaylistStatus.EXPANDING || stored == PlaylistStatus.SAVING,
                    manager.expandingLoadingSaving.get(2).test(app));
        }
    }

    /** The playlist that the managers last handed to the audio service. */
    private static Playlist playing() throws ReflectiveOperationException {
        // The field is static, so get takes null; it is private, so access must be opened first.
        final java.lang.reflect.Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    private Intent loadIntent(String filename) {
        // Naming the service class sets the intent's component, which Device.start uses to find
        // the class to run.
        return new Intent(manager.prefix + "action.LOAD", null, app, manager.type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // The four array resources give the bundled tracks, one entry per track at the same index
        // in each array.
        return new Intent(manager.prefix + "action.EXPAND", null, app, manager.type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        // Local broadcasts are delivered on the main looper, which settle idles, so they are
        // recorded before run returns.
        Device.settle();
    }

    private void assertBroadcasts(String... names) {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        final List<String> expected = new ArrayList<>();
        for (String name : names) {
            expected.add(manager.prefix + "broadcast." + name);
        }
        // Compares the full list, so order, count and any extra broadcast all count.
        assertEquals(expected, actions);
    }

    private void assertNotLoaded(PlaylistStatus status) {
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private void assertBundledTracks(Playlist playlist) {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.playlist_files);
        final String[] titles = res.getStringArray(R.array.playlist_titles);
        final String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        final String[] types = res.getStringArray(R.array.playlist_track_types);
        assertEquals(files.length, playlist.items.size());
        for (int i = 0; i < files.length; i++) {
            final AudioItem item = playlist.items.get(i);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            // Tracks typed "file" keep the entry as their path and all others as their url, and an
            // item never has both.
            assertEquals(files[i], "file".equals(types[i]) ? item.path : item.url);
            assertTrue(item.path == null || item.url == null);
        }
    }
}
