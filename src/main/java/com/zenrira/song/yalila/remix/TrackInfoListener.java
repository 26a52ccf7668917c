package com.zenrira.song.yalila.remix;

/**
 * Receives a track's info on the main thread.
 */
public interface TrackInfoListener {

    /** @param trackInfo the track's tags, or null when there are none */
    void onTrackInfo(TrackInfo trackInfo);
}
