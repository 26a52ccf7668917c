/*
 * Runs queued download requests one at a time on a background worker thread. Each request is
 * described by extras on its intent: source URI, target path or directory, accept header, rejected
 * MIME types, overwrite flag and timestamp. onHandleIntent copies these into shared fields.
 * downloadFile then resolves the target file and holds a Wi-Fi lock while Downloader fetches the
 * data. Local broadcasts report DOWNLOADING, PROGRESS, and then DOWNLOADED, ERROR or CANCELLED,
 * each carrying the request's own extras. Cancellation is a flag set on the main thread by
 * onStartCommand or onDestroy, read by the worker and by ProgressNotifier, which hands it back to
 * Downloader through onProgress's return value.
 */
package com.zenrira.song.yalila.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * fromUri and timestamp describe the request now being handled. They are volatile because
     * onHandleIntent writes them on the worker thread while onStartCommand reads them on the main
     * thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or by onDestroy and never reset in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each call to downloadFile; the main thread reaches through it to flag a running
     * transfer as cancelled.
     */
    ProgressNotifier progressNotifier;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null if either argument is null, or if the download throws IOException (after an
     * ERROR broadcast). Returns the existing file untouched if overwrite is false and it exists,
     * and otherwise returns the written file. Throws IllegalArgumentException if no file name can
     * be guessed.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When toPath is a directory, the file name is guessed from the URI, e.g. a URI ending in
        // /song.mp3 with toPath /sdcard/Music gives /sdcard/Music/song.mp3.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // The existing file is returned as if just downloaded, so the caller still sends
        // DOWNLOADED, with no DOWNLOADING or PROGRESS before it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so one release frees the lock whatever the number of
                // acquires. A failed acquire is only logged, and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The original extras go in first so listeners can match the broadcast to their
                // request. FROM_URI and TO_PATH then overwrite them, and TO_PATH now holds the
                // full file path rather than a directory.
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field before the transfer starts, so a cancel arriving mid-download
            // can flag this notifier.
            progressNotifier = new ProgressNotifier(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, toFile, accept, unacceptable, progressNotifier);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Runs on every exit from the try, including unchecked exceptions from Downloader, so
            // the lock is not kept past the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * ERROR_MESSAGE is whatever text the caller passes, such as an IOException's message, which
     * may be null.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.zenrira.song.yalila.remix.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current notifier, so a download still running on the
        // worker stops sending progress at its next callback.
        cancelled = true;
        if (progressNotifier != null) {
            progressNotifier.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.zenrira.song.yalila.remix.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.TO_PATH");
        String accept = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenrira.song.yalila.remix.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.zenrira.song.yalila.remix.extra.OVERWRITE", true);
        // A missing URI or path is reported as ERROR with the invalid-parameters message; fromUri
        // may itself be null in that broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);
        // Cancellation is checked before the result, so a cancelled download sends CANCELLED and
        // never DOWNLOADED, even if a file came back. A null result without a cancel sends nothing
        // more here, because the ERROR broadcast already came from downloadFile.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (toFile != null) {
            String absolutePath = toFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.zenrira.song.yalila.remix.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.zenrira.song.yalila.remix.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.zenrira.song.yalila.remix.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.zenrira.song.yalila.remix.extra.TIMESTAMP", 0);
                // a cancel request older than the current download does not apply to it
                boolean timestampMatches = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null FROM_URI cancels whatever is running; an empty one never matches.
                // Otherwise the URI must equal the current one and the timestamp check must pass:
                // a cancel stamped 100 against a download stamped 200 is ignored, and a 0 on
                // either side always passes.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressNotifier != null) {
                        progressNotifier.cancelled = true;
                    }
                    // The broadcast names the current download's URI, not the cancel's, which may
                    // be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and carries its own cancel flag back to
     * Downloader.
     */
    private final class ProgressNotifier implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // the larger of 5% of the total size and 2 MB
        @Override
        public final int getMinimumProgressStep() {
            // For 100 MB in total, 5% is 5,242,880 bytes, which is above 2,097,152, so that value
            // is returned. For 10 MB, 5% is 524,288 and 2 MB wins. With the total still 0, the
            // step is 2 MB.
            return Math.max(((int) (totalBytes * .05)), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // A cancel that came before this notifier was stored is seen through the service flag.
            if (FileDownloader.this.cancelled) cancelled = true;
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            // Once cancelled, no further PROGRESS is sent, and true is returned on every later
            // call.
            return cancelled;
        }
    }

    /**
     * TOTAL_BYTES is 0 until setTotalBytes has been called on the notifier.
     */
    private void broadcastProgress(String fromUri, long bytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.zenrira.song.yalila.remix.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra("com.zenrira.song.yalila.remix.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.zenrira.song.yalila.remix.extra.PROGRESS_BYTES", bytes);
        progressIntent.putExtra("com.zenrira.song.yalila.remix.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
