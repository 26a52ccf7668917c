package com.zenrira.song.yalila.remix;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache folder.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return true if the external storage is mounted and can be written.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
