package com.tordator.lagu.djbadliar.fullbass;

import android.content.Context;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file holds the time it was saved, then the serialized
 * playlist.
 */
public class Playlist implements Serializable {
    public String id;
    public String title;
    public String name;
    public String description;
    public int version;
    public String category;
    public long created;
    public List<AudioItem> items = new ArrayList<>();
    public int position;
    public int itemCount;
    public String extras;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public String imageUrl;
    public String source;
    public String author;

    public Playlist() {
    }

    Playlist(final Playlist from) {
        id = from.id;
        title = from.title;
        name = from.name;
        description = from.description;
        version = from.version;
        category = from.category;
        created = from.created;
        // addTracks puts a new list in place rather than changing one, so the list is shared.
        items = from.items;
        position = from.position;
        itemCount = from.itemCount;
        extras = from.extras;
        artist = from.artist;
        genre = from.genre;
        album = from.album;
        artwork = from.artwork;
        imageUrl = from.imageUrl;
        source = from.source;
        author = from.author;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's files. Setting mode to
     * CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        public enum LoadMode {
            IDLE,
            LOADING,
            SAVING,
            CANCELLED
        }

        public volatile LoadMode mode = LoadMode.IDLE;
        /**
         * When the file that was read had been saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Content that is no playlist leaves hasFailed() true.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException           when the file can't be read.
         */
        public void open(final Context context, final String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            mode = LoadMode.LOADING;
            failed = false;
            try (InputStream file = context.openFileInput(filename)) {
                final ObjectInputStream in = new ObjectInputStream(file);
                final long savedAt = in.readLong();
                final Object read = in.readObject();
                if (!isCancelled() && read instanceof Playlist) {
                    timestamp = savedAt;
                    playlist = (Playlist) read;
                } else {
                    failed = !isCancelled();
                }
            } catch (final ObjectStreamException | EOFException | ClassNotFoundException e) {
                failed = true;
            } finally {
                finish();
            }
        }

        public Playlist readPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time.
         */
        public void save(final Context context, final String filename) throws IOException {
            mode = LoadMode.SAVING;
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final ObjectOutputStream out = new ObjectOutputStream(file);
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
                out.flush();
            } finally {
                finish();
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        private void finish() {
            if (!isCancelled()) {
                mode = LoadMode.IDLE;
            }
        }
    }

    /**
     * Builds a new playlist from the fields set on it and the tracks it is given.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track per file, with the title, description and track type of the same
         * index, until cancelled.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            pending = false;
            running = true;
            final List<AudioItem> tracks = new ArrayList<>(items);
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            items = tracks;
            itemCount = tracks.size();
            running = false;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
