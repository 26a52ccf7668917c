package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the audio screen: its settings and tracks. A playlist starts bare (id, title,
 * base path), is expanded from the screen's string arrays by a PlaylistExpander, and is saved and
 * loaded again as a PlaylistFile.
 */
public class Playlist {

    public final String id;
    public final String title;

    /** The base that a track's file name is taken relative to, when it is no absolute URI. */
    public final String basePath;

    /** Kept and saved; playback does not use it. */
    public boolean shuffleMode;

    /** Kept and saved; playback does not use it. */
    public int repeatMode;

    public int startIndex;

    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * A bare playlist, with no tracks until it is expanded.
     */
    public Playlist(String id, String title, String basePath) {
        this.id = id;
        this.title = title;
        this.basePath = basePath;
    }

    /**
     * The playlist read from a loaded file.
     *
     * @param context the context the playlist is made in; this file format needs nothing from it
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title, file.playlist.basePath);
        shuffleMode = file.playlist.shuffleMode;
        repeatMode = file.playlist.repeatMode;
        startIndex = file.playlist.startIndex;
        tracks.addAll(file.playlist.tracks);
    }


    /**
     * A playlist as saved in an app-private file, with the time it was written.
     */
    public static class PlaylistFile {

        /** Where the file is in loading or saving. */
        public enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Written at the start of the file, to know it again. */
        private static final int FORMAT = 1;

        public volatile FileState state = FileState.NEW;

        /** When the playlist was written (System.currentTimeMillis()). */
        public long timestamp;

        /** The playlist written, or read by load. */
        Playlist playlist;

        /** An empty file, to load into. */
        public PlaylistFile() {
        }

        /** The file of a playlist, to write now. */
        public PlaylistFile(Playlist playlist) {
            timestamp = System.currentTimeMillis();
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file fileName. A cancel during the read stops it, leaving the
         * state CANCELLED.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or is not a playlist file
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != FORMAT)
                    throw new IOException("not a playlist file: " + fileName);
                timestamp = in.readLong();
                playlist = new Playlist(in.readUTF(), in.readUTF(), in.readUTF());
                playlist.shuffleMode = in.readBoolean();
                playlist.repeatMode = in.readInt();
                playlist.startIndex = in.readInt();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) return;
                    playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF()));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (!isCancelled()) state = FileState.LOADED;
        }

        /** Writes the playlist in the format that load reads. */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT);
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.basePath);
            out.writeBoolean(playlist.shuffleMode);
            out.writeInt(playlist.repeatMode);
            out.writeInt(playlist.startIndex);
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.location);
                out.writeUTF(track.trackType);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }


    /**
     * Makes a playlist's tracks from the screen's string arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;

        public String basePath;
        public boolean shuffleMode;
        public int repeatMode;
        public int startIndex;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, with the title, description and track type at the same index.
         * A file that is no absolute URI is taken relative to basePath. A cancel stops it.
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] trackTypes) {
            state = ExpandState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String location = files[i];
                if (!Uri.parse(location).isAbsolute() && basePath != null)
                    location = Uri.withAppendedPath(Uri.parse(basePath), location).toString();
                tracks.add(new AudioItem(titles[i], descriptions[i], location, trackTypes[i]));
            }
            if (!isCancelled()) state = ExpandState.EXPANDED;
            return this;
        }

        /** The expanded playlist, with the settings copied to this expander. */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title, basePath);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
