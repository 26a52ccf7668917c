package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, as shown in the screen's track info dialog.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the artist, album and year tags of a track; a missing tag gives "". It opens the
     * track, so call it on a background thread.
     *
     * @throws IOException or a RuntimeException when the track can't be opened or read
     */
    static TrackInfo read(Context context, TrackRef track) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = track.filePath(context);
            String scheme = track.uri.getScheme();
            if (path != null)
                retriever.setDataSource(path);
            else if ("http".equals(scheme) || "https".equals(scheme))
                retriever.setDataSource(track.uri.toString(), new HashMap<String, String>());
            else
                retriever.setDataSource(context, track.uri);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
