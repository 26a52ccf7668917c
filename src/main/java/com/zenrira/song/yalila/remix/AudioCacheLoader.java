package com.zenrira.song.yalila.remix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the app-private file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR
 * when it cannot be read, CANCELLED when stopped midway. Every broadcast carries FILENAME and the
 * MERGE_AND_DELETE extra of the intent.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.zenrira.song.yalila.remix.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.zenrira.song.yalila.remix.extra.MERGE_AND_DELETE";

    /** Set when the service is stopped, so a running read ends midway. */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename, stopped);
            if (map != null) {
                AudioCacheService.putCacheMap(filename, map);
                action = BROADCAST_LOADED;
            } else action = BROADCAST_CANCELLED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
