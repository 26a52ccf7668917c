package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What to play: a track's location, resolved by AudioCallbacks.
 */
public class TrackRef {

    /** Path prefix of a bundled file's URI (file:///android_asset/NAME). */
    static final String ASSET_PREFIX = "/android_asset/";

    public final Uri uri;

    public TrackRef(Uri uri) {
        this.uri = uri;
    }

    /**
     * The track's file, for a media player or metadata retriever, which can't open
     * file:///android_asset/ URIs: a bundled file is copied into the app's cache the first time.
     *
     * @return the file's path, or null when the track is no file (http, content...)
     * @throws IOException when there is no such bundled file, or it can't be copied
     */
    String filePath(Context context) throws IOException {
        if (!"file".equals(uri.getScheme()))
            return null;
        String path = uri.getPath();
        if (path == null || !path.startsWith(ASSET_PREFIX))
            return path;
        String name = path.substring(ASSET_PREFIX.length());
        File copy = new File(context.getCacheDir(), "assets/" + name);
        if (!copy.exists()) {
            File part = new File(copy.getPath() + ".part");
            part.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            if (!part.renameTo(copy))
                throw new IOException("can't copy " + name);
        }
        return copy.getPath();
    }
}
