package com.zenrira.song.yalila.remix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, then broadcasts SAVED, ERROR or CANCELLED with FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.zenrira.song.yalila.remix.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1001;

    /** Set when the service is stopped, so a running write ends midway. */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and updater while they run in the foreground, on the channel
     * that AudioCacheService makes.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        try {
            if (map != null) action = map.save(this, filename, stopped) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
