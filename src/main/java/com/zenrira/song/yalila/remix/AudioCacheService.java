package com.zenrira.song.yalila.remix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
    static final String BROADCAST_SAVED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DOWNLOADING = "com.zenrira.song.yalila.remix.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.zenrira.song.yalila.remix.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_CANCELLED = "com.zenrira.song.yalila.remix.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.zenrira.song.yalila.remix.AudioCache.broadcast.ERROR";
    private static final String PREF_TAG = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    // Saved list of cache maps.  Per file name.
    private static Map<String, AudioCacheMap> audioCacheMaps;
    String currentFile = "";
    // File to load once the pending save is done; empty if none.
    private String nextFile = "";
    private long lastUpdateTime;
    private long lastSaveTime;
    // When the save in progress started; a change after it may be missing from the saved file.
    private long savingStartTime;
    private CacheStatusListener serviceListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Retain when the cache was modified.
            lastUpdateTime = System.currentTimeMillis();

            // Pass the status change on through a local broadcast
            // so anybody interested can register to be informed about changes.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenrira.song.yalila.remix.extra.STATUS", status.name());
            intent.putExtra("com.zenrira.song.yalila.remix.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // Also notify any listener that's listening.
            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };
    private String savingFile;
    private String loadingFile;
    LocalBroadcastManager localBroadcastManager;
    private CacheStatusListener statusListener;
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // Active cache map.
    private int activeDownloads;
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    /**
     * Receiver for FileDownloader broadcasts.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    /**
     * Receiver for AudioCacheSaver broadcasts.
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    /**
     * Receiver for AudioCacheLoader broadcasts.
     */
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receiver for AudioCacheUpdater broadcasts.
     */
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are never stored. A null map removes the entry for that name.
        if (filename == null || filename.length() <= 0) return;
        if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
        if (audioCacheMaps == null) return;

        if (cacheMap != null) audioCacheMaps.put(filename, cacheMap);
        else audioCacheMaps.remove(filename);
    }

    /**
     * Throws on a null filename; an empty one is never reported as not found.
     */
    static boolean wasNotFound(Context context, String filename) {
        int len = filename.length();
        if (len <= 0) return false;

        boolean notFound = false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
        }
        return notFound;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename == null || filename.length() <= 0 || audioCacheMaps == null) return cacheMap;

        cacheMap = audioCacheMaps.get(filename);
        return cacheMap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for Android Oreo or higher.
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser already creates a map; this replaces only a missing map or the
        // shared EMPTY one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Status changes on the active map are timestamped for hasUnsavedChanges and passed on as
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = serviceListener;

        // Register the receiver for FileDownloader broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this recipient to receive broadcasts from FileDownloader.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register the receiver for AudioCacheSaver broadcasts.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this recipient to receive broadcasts from AudioCacheSaver.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        // Register the receiver for AudioCacheLoader broadcasts.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this recipient to receive broadcasts from AudioCacheLoader.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Register the receiver for AudioCacheUpdater broadcasts.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this recipient to receive broadcasts from AudioCacheUpdater.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clean up.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are unregistered first, so the save started here gets no SAVED reply in this
        // instance and nextFile is not loaded.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Throws on a null intent or a null action.
        final String action = intent.getAction();
        if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.SAVE_CACHE")) {
            // Save cache map.
            String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.zenrira.song.yalila.remix.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is set, the save happens only if there are unsaved changes;
            // otherwise it always saves. An empty filename with no currentFile leaves nothing to
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.LOAD_CACHE")) {
            // Load cache map.
            String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoading(filename);
        } else if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.DOWNLOAD")) {
            // Download a file.
            final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenrira.song.yalila.remix.AudioCache.action.DELETE")) {
            // Delete a file.
            final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The service is not restarted after being killed, so requests still in flight are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks for onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if an onRebind() should be called if the service was
        // re-bound to.  Return false if no interest in being re-bound to.
        return true;
    }

    /**
     * Gets notification builder, which is used to create notifications.
     *
     * @return A notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so text and progress set by earlier downloads stay on later
            // notifications until they are overwritten.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds a download request by URI to the list of pending downloads.
     *
     * @param fromUri Download request URI.
     */
    private void addPending(String fromUri) {
        // The set is created on demand and set back to null when emptied, so every reader must
        // check it for null.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcasts a generic error via the local Broadcast Manager.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error via the local Broadcast Manager.
     */
    final void broadcastErrorFor(String file, String error) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cached file was deleted via the local Broadcast Manager.
     *
     * @param fromUri URI the file was downloaded from.
     * @param toPath  Path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the file was downloaded via the local Broadcast Manager.
     *
     * @param fromUri URI the file was downloaded from.
     * @param toPath  Path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a cache map load or save was cancelled via the local Broadcast Manager.
     *
     * @param filename Optional file name associated with map: null if none.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cache map has been loaded via the local Broadcast Manager.
     *
     * @param filename Optional file name associated with map: null if none.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks if the cache map has changed since the last time it was saved.
     *
     * @return True if there are changes in the cache since the last save; false o/w.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis. For example, an update at 1000 and a save
        // at 900 means unsaved changes; a save at 1000 or later means none.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Checks whether the URI is pending download.
     *
     * @param fromUri The download URI to check.
     * @return True if the download request is pending; false o/w.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void saveFile(String filename) {
        // Start the saver service.
        startSaving(filename, cacheMap);
    }

    /**
     * Switches the active map to the one for filename. With no stored map, an empty map is
     * registered and loaded from storage. Otherwise the stored map is adopted, and when changed is
     * true the previous active map is merged into it.
     */
    final void setCurrentFile(String filename, boolean changed) {
        // Get cache map corresponding to this file from the global list.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // No corresponding map. Make a new one and let the loading process
            // overwrite it.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // Start loading the new file.
            startLoading(filename);
        } else {
            // Take over the existing map.
            map.deleteListener = mapListener;
            map.statusListener = serviceListener;
            // Merging a map into itself is skipped, as is merging when there is no previous map.
            if (changed && cacheMap != null && map != cacheMap) {
                // Merge the current map into it.
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    public final void setPreserved(String fromUri, boolean preserved) {
        if (cacheMap != null) cacheMap.setCached(fromUri, preserved);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null) item = cacheMap.getItem(fromUri);
        else item = CacheItem.empty();
        return item;
    }

    public final boolean isTracked(String fromUri) {
        boolean tracked = false;
        if (cacheMap != null) tracked = cacheMap.isTracked(fromUri);
        return tracked;
    }

    public final boolean downloadSimple(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Downloads a file from a URI into the cache directory.
     *
     * @param fromUri   The URI from where to get the file to download.
     * @param overwrite Overwrite existing file of same name: true; false o/w.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // Return true if already downloading.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            // Invalid parameter(s).
            return false;
        }

        // A cache entry whose file no longer exists on disk is downloaded again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // File is already in the cache: Skip it.
            final String path = cacheMap.getPath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!StorageUtils.isAvailable()) return false;
        // This task could well last a long time. Notify the user.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        activeDownloads++;
        int notificationId = R.id.audio_download_notification;
        startForeground(notificationId, notification);
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        final File cacheDir = new File(cacheMap.getDirectory());
        // The return value is not checked, so the downloader sees the failure when it writes.
        cacheDir.mkdirs();
        // Generate the download file name.
        String toUri = cacheMap.generateFileName(fromUri);
        // Remember the association of the source and destination files.
        cacheMap.setPath(fromUri, toUri);
        final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.zenrira.song.yalila.remix.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY", autoplay);
        // The cache file name travels with the download so the result can reach that file's map
        // even if currentFile changes meanwhile.
        intent.putExtra("com.zenrira.song.yalila.remix.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader always gets false; overwrite only decides whether the cached-file check
        // above runs.
        intent.putExtra("com.zenrira.song.yalila.remix.extra.OVERWRITE", false);
        // HTML responses are rejected, for example an error page served in place of audio.
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.zenrira.song.yalila.remix.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        addPending(fromUri);
        return true;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (cacheMap != null) cached = cacheMap.isCached(fromUri);
        return cached;
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if (cacheMap != null) path = cacheMap.getPath(fromUri);
        return path;
    }

    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        // A second save request for the file already being saved is dropped until a SAVED,
        // CANCELLED or ERROR broadcast resets savingFile to empty.
        if (filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered in the static per-file list before the saver starts, so the saver
        // can look it up by file name.
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILENAME", filename);
        savingFile = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) return;
        // A load request for the file already loading is ignored. Only the loader's
        // FILE_NOT_FOUND, CANCELLED and ERROR broadcasts, or a LOADED broadcast for currentFile,
        // clear loadingFile.
        if (filename.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zenrira.song.yalila.remix.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile)) nextFile = "";
    }

    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !StorageUtils.isAvailable()) return false;

        // The URI must be among those cached: Else can't delete it, so don't
        // bother trying.
        if (!cacheMap.isCached(fromUri)) return false;

        final String path = cacheMap.getPath(fromUri);
        // An item marked cached but with no path counts as deleted, with no change to the map.
        if (path == null || path.length() <= 0) return true;

        // The file must exist: Else there's no need to waste time to try to
        // delete it.
        File f = new File(path);
        if (f.exists()) {
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onFinished(boolean success) {
                    if (success) {
                        // Runs on completion and uses whatever map is current at that moment,
                        // which may have changed since the request, or be gone once destroyed.
                        if (cacheMap != null) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                        broadcastDeleted(fromUri, path);
                    } else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            };
            // Delete the file in the background.
            FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(path);
        } else {
            // A missing file is treated as deleted already, but no DELETED broadcast is sent for
            // it.
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Start the save process.
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Receiver class for FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // The download may belong to a cache file other than the current
            // one; that file's cache map is then updated separately.
            final String cacheFilename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.AUDIO_CACHE_FILENAME");
            // The download is for the current map only when its cache file name matches
            // currentFile exactly; a missing name never matches.
            final boolean forCurrent = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the source file of the download.
                final String fromUri = intent.getStringExtra(
                        "com.zenrira.song.yalila.remix.extra.FROM_URI");
                // The URI must be real.
                if (fromUri == null || fromUri.length() <= 0) return;
                // It must exist in the current cache.
                if (!forCurrent && !cacheMap.isTracked(fromUri)) return;
                // Get the destination file of the download.
                final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPending(fromUri);
                // Broadcast the fact that downloading has started.
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Done with downloading: Update audio cache map accordingly.
                // Get the source file of the download.
                final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
                // The URI must be real.
                if (fromUri == null || fromUri.length() <= 0) return;

                if (forCurrent || cacheMap.isTracked(fromUri)) {
                    // Get the destination file of the download.
                    final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Start playing if autoplay flag was set.
                    if (intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.zenrira.song.yalila.remix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do.
                            }
                        }
                    }
                    // Read before the URI is removed from the pending set below, since isPending
                    // would be false afterwards and the count would never drop for non-current
                    // downloads.
                    boolean shouldDecrement = forCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        // No longer pending.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    // Decrement count if the download is for the current map
                    // or the URI was pending.
                    if (shouldDecrement) {
                        // The count is clamped at zero because the same download can be counted
                        // down by more than one path; when it reaches zero, changes are saved and
                        // the foreground notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download recorded for another cache file is also handed to the updater
                // service, which writes it into that file's cache map. Downloads for the current
                // file stop here.
                if (forCurrent) return;
                // Download isn't for the current file.
                final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.TO_PATH");
                if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty()
                        || path == null || path.isEmpty()) return;
                // Launch the updater service to record the download in that file's cache.
                final Intent updaterIntent = new Intent(
                        "com.zenrira.song.yalila.remix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                    // All the downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                    // copied so that the updater's SAVED broadcast can start playback for that
                    // file.
                    updaterIntent.putExtras(intent.getExtras());
                }
                updaterIntent.putExtra("com.zenrira.song.yalila.remix.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                updaterIntent.putExtra("com.zenrira.song.yalila.remix.extra.KEY", fromUri);
                updaterIntent.putExtra("com.zenrira.song.yalila.remix.extra.PATH", path);
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }

            if ("com.zenrira.song.yalila.remix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Long-running file download: Update progress notification.
                // Get the source file of the download.
                final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
                // The URI must be real.
                if (fromUri == null || fromUri.length() <= 0) return;
                // It must exist in the current cache.
                if (!forCurrent && !cacheMap.isTracked(fromUri)) return;

                final long loaded = intent.getLongExtra("com.zenrira.song.yalila.remix.extra.PROGRESS_BYTES", 0L);
                final long total = intent.getLongExtra("com.zenrira.song.yalila.remix.extra.TOTAL_BYTES", 0L);
                final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.TO_PATH");
                String text = "";
                if (path != null) {
                    text = path;
                    // Extract the file name and show only that as text.
                    int p = text.lastIndexOf('/');
                    // A forward slash takes priority; a backslash is used only when no forward
                    // slash is present.
                    if (p < 0) p = text.lastIndexOf('\\');
                    if (p >= 0) text = text.substring(p + 1);
                }
                final Notification notification = getNotificationBuilder()
                        .setContentText(text).setProgress((int) total, (int) loaded, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.zenrira.song.yalila.remix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled: Update the cache map.
                // Get the source file of the download.
                final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
                // The URI must be real.
                if (fromUri == null || fromUri.length() <= 0) return;

                if (forCurrent || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.zenrira.song.yalila.remix.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error during download: Update the cache map.
                // Get the source file of the download.
                final String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
                // The URI must be real.
                if (fromUri == null || fromUri.length() <= 0) return;

                if (forCurrent || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Broadcast detailed error message: Otherwise, broadcast generic error.
                    final String errorMessage = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zenrira.song.yalila.remix.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();

                    // Decrement count if the download is for the current map
                    // or the URI was pending.
                    if (forCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver class for AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Done with saving: A new save process can start.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // The file must have been among those saving: Else we'll
                // simply ignore.
                if (filename == null || !filename.equals(savingFile)) return;
                // A status change that arrived after the save started is still seen as unsaved.
                lastSaveTime = savingStartTime;
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.zenrira.song.yalila.remix.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFile = "";
                // If there's a pending audio cache that needs to be loaded,
                // start loading it.
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Audio cache map save was cancelled.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // The file must have been among those saving: Else we'll
                // simply ignore.
                if (filename == null || !filename.equals(savingFile)) return;
                broadcastCancelled(filename);
                savingFile = "";
                // If there's a pending audio cache that needs to be loaded,
                // start loading it.
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error during the save.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // The file must have been among those saving: Else we'll
                // simply ignore.
                if (filename == null || !filename.equals(savingFile)) return;
                broadcastError();
                savingFile = "";
                // If there's a pending audio cache that needs to be loaded,
                // start loading it.
                if (nextFile != null && nextFile.length() > 0) {
                    startLoading(nextFile);
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Receiver class for AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Done with loading: Replace audio cache with loaded map,
                // after merging it with what's already in the current cache.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // The file must exist: Else we'll simply ignore.
                if (filename == null || filename.length() <= 0) return;
                // Determine if the loaded file is to be merged and deleted.
                if (intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.MERGE_AND_DELETE", false)) {
                    // Merging a file into itself is refused, since its file would then be deleted
                    // right after being adopted.
                    if (filename.equals(currentFile)) {
                        return;
                    }
                    // Merge the loaded cache into the current one and delete
                    // its file from storage.
                    // Get cache map corresponding to this file from the global list.
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map != null) {
                        // Take over the loaded map.
                        map.deleteListener = mapListener;
                        map.statusListener = serviceListener;
                        // The map loaded from the merged file absorbs the current map and then
                        // becomes the current map, stored under currentFile's name.
                        if (map != cacheMap && cacheMap != null) {
                            // Merge with the prevailing cache.
                            map.merge(cacheMap);
                        }
                        cacheMap = map;
                        AudioCacheService.putCacheMap(currentFile, cacheMap);
                        // Now delete the merged cache file from storage.
                        final File audioCacheFile = getFileStreamPath(filename);
                        final String path = audioCacheFile.getAbsolutePath();
                        if (audioCacheFile.exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onFinished(boolean deleted) {
                                    // Nothing to do.
                                }
                            };
                            // Delete the audio cache file.
                            FileDeleteTask deleteTask = new FileDeleteTask(callback);
                            deleteTask.execute(path);
                        }
                        // Mark the file not found so it isn't loaded again.
                        markNotFound(AudioCacheService.this, filename);
                        // Remove the cache map from memory.
                        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                            audioCacheMaps.remove(filename);
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // Loads for any file other than currentFile are ignored, and loadingFile stays set
                // to that file.
                if (filename.equals(currentFile)) {
                    // Passing true merges the map that was active during the load into the loaded
                    // one, so status changes made meanwhile are kept.
                    setCurrentFile(filename, true);
                    // If filename was a requested nextFile, clear nextFile.
                    if (filename.equals(nextFile)) nextFile = "";
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // No file to load: Inform user of error.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // Determine if the file was to be merged and deleted.
                if (intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.MERGE_AND_DELETE", false)) {
                    // Persist so we don't keep trying to find a non-existing file.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // The file must have been loading: Else we'll simply ignore.
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cache map load was cancelled.
                // The file must have been loading: Else we'll simply ignore.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastCancelled(filename);
                loadingFile = "";
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error during the load.
                final String filename = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FILENAME");
                // Ignore if the file was to be merged and deleted.
                if (intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.MERGE_AND_DELETE", false)) return;
                if (filename == null || !filename.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Receiver class for AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Done with the cache update: broadcast the download.
                final String key = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.PATH");
                // Start playing if autoplay flag was set.
                if (intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.zenrira.song.yalila.remix.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Nothing to do.
                        }
                    }
                }
                // This path calls isPending before touching pendingDownloads, which relies on
                // isPending returning false when the set is null.
                if (isPending(key)) {
                    // Remove it from the pending queue.
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // ...and decrement the active download count.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                // Downloads that are not pending are still broadcast, but the count is left alone.
                broadcastDownloaded(key, path);
                return;
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cache update was cancelled.
                final String key = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.KEY");
                // Only pending keys change the count, so a repeated broadcast cannot lower it
                // twice.
                if (key == null || key.length() <= 0 || !isPending(key)) return;
                // Remove it from the pending queue.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // ...and decrement the active download count.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            if ("com.zenrira.song.yalila.remix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error during the cache update.
                final String key = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.KEY");
                // Same as CANCELLED: the pending entry is cleared and the count lowered, but no
                // error broadcast is sent.
                if (key == null || key.length() <= 0 || !isPending(key)) return;
                // Remove it from the pending queue.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // ...and decrement the active download count.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
