package com.zenrira.song.yalila.remix;

/**
 * One track of a playlist: what the list shows and where the track is.
 */
public class AudioItem {

    /** Track type of a live stream: there is no file to read track info from. */
    public static final String TYPE_STREAM = "stream";

    public final String title;
    public final String description;

    /** The track's absolute URI: file:///android_asset/... for a bundled file, or http(s), file, content. */
    public final String location;

    /** The track type from the playlist's track types array, such as "file" or TYPE_STREAM. */
    public final String trackType;

    public AudioItem(String title, String description, String location, String trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }
}
