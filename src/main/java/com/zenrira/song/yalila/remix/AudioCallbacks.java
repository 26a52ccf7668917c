package com.zenrira.song.yalila.remix;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a playlist item into the track to play.
 */
public class AudioCallbacks {

    /** onError code: the server answered with an HTML page (the message is the page). */
    public static final int ERROR_HTML = -1;

    /** onError code: the server could not be reached or answered with an HTTP error. */
    public static final int ERROR_NETWORK = -2;

    /** onError code: the server answered with text that is no audio (the message is the text). */
    public static final int ERROR_NOT_AUDIO = -3;

    /**
     * Receives the result of resolve, on the main thread.
     */
    public interface Listener {

        /** The item can be played from trackRef. */
        void onResult(TrackRef trackRef);

        /** The item can't be played; code is one of the ERROR_ values. */
        void onError(String message, int code);
    }

    /**
     * Resolves an item for playing: a track in the cache (when there is one) to its cached file,
     * else as resolve(item, listener) does.
     */
    public static void resolve(AudioItem item, CacheApi cache, Listener listener) {
        if (cache != null && cache.isCached(item.location)) {
            File file = new File(cache.getFilePath(item.location));
            if (file.exists()) {
                listener.onResult(new TrackRef(Uri.fromFile(file)));
                return;
            }
        }
        resolve(item, listener);
    }

    /**
     * Resolves an item for playing. A bundled or local file is answered at once. An http(s)
     * address is asked of its server on a background thread, and answered on the main thread:
     * audio gives the TrackRef (of the address reached, after redirects); text gives onError
     * with the text, ERROR_HTML for a page and ERROR_NOT_AUDIO otherwise.
     */
    public static void resolve(AudioItem item, final Listener listener) {
        final Uri uri = Uri.parse(item.location);
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            listener.onResult(new TrackRef(uri));
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    answer = ask(uri, listener);
                } catch (IOException e) {
                    final String message = String.valueOf(e.getMessage());
                    answer = () -> listener.onError(message, ERROR_NETWORK);
                }
                mainHandler.post(answer);
            }
        }, "AudioCallbacks").start();
    }

    /** Asks the server about the address; returns the answer to give on the main thread. */
    private static Runnable ask(Uri uri, final Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                final String message = "HTTP " + code + " " + connection.getResponseMessage();
                return () -> listener.onError(message, ERROR_NETWORK);
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.toLowerCase();
            if (!type.startsWith("text/")) {
                final TrackRef trackRef = new TrackRef(Uri.parse(connection.getURL().toString()));
                return () -> listener.onResult(trackRef);
            }
            final String text = readText(connection.getInputStream());
            final int error = type.startsWith("text/html") ? ERROR_HTML : ERROR_NOT_AUDIO;
            return () -> listener.onError(text, error);
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
