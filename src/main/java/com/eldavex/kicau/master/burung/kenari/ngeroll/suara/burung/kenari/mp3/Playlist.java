/*
 * Holds a playlist's header fields and its audio items, and turns an item's file into a playable
 * location. Two nested helpers create one. PlaylistLoader reads and writes a binary form in the
 * app's private files. PlaylistExpander builds the items from parallel string arrays and stamps
 * loadedAt with the build time. Each helper keeps a volatile state that another thread can set to
 * CANCELLED, and both check it before every item and stop early.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields, when its entries were built from their source, and its items.
 */
class Playlist {
    final String id;
    final String directory;
    String sourceName = "";
    String author = "";
    String resourcePath = "";
    int version;
    long loadedAt;
    /**
     * The reference is final, but the list is filled after construction by the loader, the
     * expander or callers.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String directory) {
        this.id = id;
        this.directory = directory;
    }

    /**
     * Needs a loader that holds a playlist, either loaded or passed in. A new list is made, but it
     * holds the same AudioItem objects.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.directory);
        sourceName = loader.playlist.sourceName;
        author = loader.playlist.author;
        resourcePath = loader.playlist.resourcePath;
        version = loader.playlist.version;
        // loadedAt comes from the loader, not from its playlist; the loader reads it from the file
        // or copies it from the playlist it was built with.
        loadedAt = loader.loadedAt;
        items.addAll(loader.playlist.items);
    }

    /**
     * Where the item plays from: its file when that has a scheme or is absolute, else the
     * directory followed by the file.
     */
    String getLocation(AudioItem item) {
        if (item.file.startsWith("/") || Uri.parse(item.file).getScheme() != null) {
            return item.file;
        }
        // Plain concatenation with no separator added: directory "/music/" and file "a.mp3" give
        // "/music/a.mp3", so the directory must end with its own slash.
        return directory + item.file;
    }

    /**
     * Reads a playlist from the app's private file, and writes one in the same form.
     */
    static class PlaylistLoader {
        enum PlaylistLoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR
        }

        /**
         * Written first and checked first on load, so a file in any other form fails at once
         * instead of being misread.
         */
        private static final int FORMAT = 0x504C5331;

        /**
         * Volatile so a cancel set from another thread is seen by the loop in load.
         */
        volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        long loadedAt;
        /** What was read, or what is to be saved. */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            loadedAt = playlist.loadedAt;
        }

        boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and data in another form IOException; a
         * cancel stops the reading early.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.LOADING;
            // openFileInput sits in the resource clause, which the catch below also covers, so a
            // missing file sets ERROR before the exception is rethrown.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FORMAT) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                // Fields are read in exactly the order save writes them: id, directory, source
                // name, author, resource path, version, load time, item count, then four strings
                // per item. Changing one side alone misreads every later field.
                playlist = new Playlist(in.readUTF(), in.readUTF());
                playlist.sourceName = in.readUTF();
                playlist.author = in.readUTF();
                playlist.resourcePath = in.readUTF();
                playlist.version = in.readInt();
                loadedAt = in.readLong();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Checked once per item, so a cancel returns with only the items read so far
                    // and the state left at CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // Any read failure, including an EOFException from a truncated file, marks the
                // loader ERROR before the exception is rethrown.
                state = PlaylistLoaderState.ERROR;
                throw e;
            }
            // A cancel that arrives after the last item stays CANCELLED instead of being replaced
            // by LOADED.
            if (!isCancelled()) {
                state = PlaylistLoaderState.LOADED;
            }
        }

        /**
         * Writes the layout that load reads. The stream is neither flushed nor closed here, so the
         * caller owns it. Each string must encode to at most 65535 bytes for writeUTF.
         */
        void save(DataOutputStream os) throws IOException {
            os.writeInt(FORMAT);
            os.writeUTF(text(playlist.id));
            os.writeUTF(text(playlist.directory));
            os.writeUTF(text(playlist.sourceName));
            os.writeUTF(text(playlist.author));
            os.writeUTF(text(playlist.resourcePath));
            os.writeInt(playlist.version);
            os.writeLong(loadedAt);
            os.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                os.writeUTF(text(item.file));
                os.writeUTF(text(item.title));
                os.writeUTF(text(item.description));
                os.writeUTF(text(item.trackType));
            }
        }
    }

    /**
     * Builds a playlist from the entries of string arrays, one item a file.
     */
    static class PlaylistExpander {
        enum PlaylistExpanderState {
            STARTING, RUNNING, FINISHED, CANCELLED
        }

        private final String id;
        private final String directory;
        String sourceName = "";
        String author = "";
        String resourcePath = "";
        int version;
        volatile PlaylistExpanderState state = PlaylistExpanderState.STARTING;
        /**
         * Starts empty, so calling build without setEntries gives a playlist with no items.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String directory) {
            this.id = id;
            this.directory = directory;
        }

        /**
         * files sets the item count; the other arrays may be shorter or null, and missing entries
         * become empty strings.
         */
        PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the built playlist, or null once cancelled.
         */
        Playlist build() {
            // A cancel before building skips the work entirely.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistExpanderState.RUNNING;
            Playlist playlist = new Playlist(id, directory);
            playlist.sourceName = sourceName;
            playlist.author = author;
            playlist.resourcePath = resourcePath;
            playlist.version = version;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // With three files and titles {"A", "B"}, the third item gets the title "".
                playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            // Stamped only after every item is added, so a cancelled build never sets it.
            playlist.loadedAt = System.currentTimeMillis();
            state = PlaylistExpanderState.FINISHED;
            return playlist;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        private static String entry(String[] values, int index) {
            // A null array, an index past its end or a null element each give "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }

    /**
     * Keeps null away from writeUTF, which can't write it.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }
}
