package com.zenrira.song.yalila.remix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a download made for a cache file other than the current one (action SET_DOWNLOADED):
 * KEY is marked cached at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the one
 * read from its file, else a new one) and that file is saved. Broadcasts SAVED, ERROR or CANCELLED
 * with the extras of its intent. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.zenrira.song.yalila.remix.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 1002;

    /** Set when the service is stopped, so a running read or write ends midway. */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.KEY");
        final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.PATH");
        String action = BROADCAST_CANCELLED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, stopped);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (map != null) {
                map.setPath(key, path);
                map.setCached(key, true);
                if (map.save(this, filename, stopped)) action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
