package com.zenrira.song.yalila.remix;

/**
 * A track's entry in the audio cache: where its file is, whether that file is complete, and the
 * state of its download.
 */
public class CacheItem {

    /**
     * Download state of a cache entry.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** Path of the cached file; empty while none was chosen. */
    public String path = "";
    /** True once the file at path holds the whole track. */
    public boolean cached;
    public Status status = Status.READY;
    /** Download progress as last reported. */
    public int progress;

    /**
     * An entry for a URI the cache does not track: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
