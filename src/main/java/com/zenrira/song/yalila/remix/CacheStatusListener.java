package com.zenrira.song.yalila.remix;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheStatusListener {

    /**
     * @param uri    source URI of the entry.
     * @param status its new status.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
