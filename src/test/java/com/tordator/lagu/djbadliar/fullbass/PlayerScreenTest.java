/*
 * Launches player screens over a saved three-track playlist, taps tracks through Device.pick and
 * checks what each screen answers with, either an AlertDialog of track info or a toast. setUp
 * writes a small file and registers its metadata with the shadow retriever, so the info dialog for
 * that path has known artist, album, genre and year values. The private launch saves the playlist
 * under TrackListActivity.PLAYLIST_FILENAME before Device.launch, so the screen finds it when it
 * starts. assertShows compares whole message lines against string resources formatted with the
 * expected values.
 */
package com.tordator.lagu.djbadliar.fullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The player screens: their track lists and the track info of a picked track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Values registered for the song's path in setUp; the dialog lines are formatted from them.
     */
    private static final String ARTIST = "Some Artist";
    private static final String ALBUM = "Some Album";
    private static final String GENRE = "Some Genre";
    private static final String YEAR = "2019";
    /**
     * The streamed track keeps this as its url instead of a file path.
     */
    private static final String STREAM = "http://example.com/stream.mp3";

    private Application app;
    private File song;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        song = new File(app.getFilesDir(), "song.mp3");
        // Three bytes are written so the file exists; the third playlist track points at gone.mp3,
        // which is never written.
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        // Each key is tied to the song's path, so these values are only returned for the first
        // track of the playlist.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, GENRE);
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
    }

    @Test
    public void pickedTrackShowsItsInfoOrWhyThereIsNone() throws IOException {
        // The private launch below, which saves the playlist first, not Device.launch directly.
        final Activity activity = launch(Audioplayer_1596112204_08ee5ad837.class);

        AlertDialog dialog = Device.pick(activity, 0);
        assertEquals("With a file", shadowOf(dialog).getTitle().toString());
        assertShows(dialog, R.string.track_artist, ARTIST, R.string.track_album, ALBUM, R.string.track_genre, GENRE);
        // pick resets ShadowToast, so a count of zero means this pick showed no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        dialog = Device.pick(activity, 1);
        assertEquals("Streamed", shadowOf(dialog).getTitle().toString());
        // The streamed track has no metadata registered, and the test expects its artist line to
        // be formatted with an empty string.
        assertShows(dialog, R.string.track_artist, "", R.string.track_url, STREAM);
        // The streamed track gets both the dialog and a toast.
        assertEquals(app.getString(R.string.track_is_streamed), ShadowToast.getTextOfLatestToast());

        // The third track's file is absent, so the screen answers with only a toast and pick
        // returns null.
        assertNull(Device.pick(activity, 2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedPlaylistScreenShowsTheInfoOfATrackWithAFile() throws IOException {
        assertShowsFileTrackInfo(Audioplayer_1584201585_f3de4c47bb.class,
                R.string.track_genre, GENRE, R.string.track_path, song.getPath());
    }

    @Test
    public void yearScreenShowsTheInfoOfATrackWithAFile() throws IOException {
        assertShowsFileTrackInfo(Audioplayer_1584244851_65974c99aa.class,
                R.string.track_year, YEAR, R.string.track_description, "On the device");
    }

    @Test
    public void namedCallbackScreenShowsTheInfoOfATrackWithAFile() throws IOException {
        assertShowsFileTrackInfo(Audioplayer_1584201584_39041998f0.class,
                R.string.track_genre, GENRE, R.string.track_path, song.getPath());
    }

    /**
     * The qualifiers give a wide, large screen, so the list is wide enough for more than one
     * column.
     */
    @Test
    @Config(qualifiers = "w960dp-h720dp-xlarge-mdpi")
    public void gridOnALargeScreenFitsColumnsToTheMaxGridWidth() throws IOException {
        final RecyclerView list = Device.trackList(launch(Audioplayer_1596112204_08ee5ad837.class));
        // Integer division: a list 960 pixels wide with a max grid width of 300 would give 3
        // columns.
        final int columns = list.getWidth() / DisplayUtils.getMaxGridWidth(app);

        assertTrue(columns > 1);
        assertEquals(columns, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Removing and re-adding the list makes it lay out again; the span count must come out the
        // same on the second layout.
        final ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        Device.trackList((Activity) list.getContext());
        assertEquals(columns, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /** Saves a playlist of a track with a file, a streamed one and one whose file is gone, then starts the screen. */
    private <T extends Activity> T launch(Class<T> type) throws IOException {
        // The order matters: the tests pick position 0 for the file track, 1 for the streamed one
        // and 2 for the missing file.
        final Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem(song.getPath(), "With a file", "On the device", "file"));
        playlist.items.add(new AudioItem(STREAM, "Streamed", "From the web", "url"));
        playlist.items.add(new AudioItem(new File(app.getFilesDir(), "gone.mp3").getPath(), "Gone", "Deleted", "file"));
        new Playlist.PlaylistLoader(playlist).save(app, TrackListActivity.PLAYLIST_FILENAME);
        return Device.launch(type);
    }

    /** Picks the track with a file and asserts that dialog 2 shows its info and the screen's own lines. */
    private void assertShowsFileTrackInfo(Class<? extends Activity> type, Object... labelsAndValues) throws IOException {
        final AlertDialog dialog = Device.pick(launch(type), 0);
        assertEquals("With a file", shadowOf(dialog).getTitle().toString());
        assertShows(dialog, R.string.track_artist, ARTIST, R.string.track_album, ALBUM);
        assertShows(dialog, labelsAndValues);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Asserts that dialog 2 shows each label with its value. */
    private void assertShows(AlertDialog dialog, Object... labelsAndValues) {
        // The limit of -1 keeps trailing empty strings, so a last line whose value is empty still
        // appears in the list.
        final List<String> lines = Arrays.asList(shadowOf(dialog).getMessage().toString().split("\n", -1));
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            // Arguments come in label and value pairs; each label is a string resource id
            // formatted with its value, and a line must match exactly.
            final String line = app.getString((Integer) labelsAndValues[i], labelsAndValues[i + 1]);
            assertTrue(lines + " lacks " + line, lines.contains(line));
        }
    }
}
