package com.zenrira.song.yalila.remix;

import android.app.PendingIntent;

/**
 * The calls a screen makes on the bound audio cache service.
 */
public interface CacheApi {

    /**
     * Downloads the track at fromUri into the cache, unless it is cached already.
     *
     * @return false when the request could not be made.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Deletes the cached file of fromUri.
     *
     * @return false when fromUri is not cached.
     */
    boolean deleteCachedFile(String fromUri);

    boolean isCached(String fromUri);

    /**
     * @return path of the cached file of fromUri; empty if none.
     */
    String getFilePath(String fromUri);
}
