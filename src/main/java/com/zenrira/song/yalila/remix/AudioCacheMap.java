package com.zenrira.song.yalila.remix;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The audio cache's entries by source URI. The service changes a map on the main thread while
 * the saver, loader and updater services write or read it on their own threads, so every access
 * is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of an entry.
     */
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /** Shared map that stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** First int of a map file. */
    private static final int FILE_MAGIC = 0x41434d31;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /** Told of every setStatus call; may be null. */
    CacheStatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's entries that this one lacks or holds uncached.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !mine.cached) items.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The entry of uri, made when missing. */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setCached(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    /**
     * Sets the status of uri's entry and tells statusListener.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            track(uri).status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * @return the entry of uri, or an empty one if uri is not tracked.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * @return the path of uri's file; empty if none.
     */
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        track(uri).path = path;
    }

    /**
     * @return the cache folder in the app's external files folder.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        return new File(context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /**
     * @return a new path in the cache folder for uri's track, with the extension of its name.
     */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Writes this map to the app-private file fileName, through a temporary file so a write that
     * fails or is stopped leaves the old file.
     *
     * @param stop set to stop midway.
     * @return false if stopped.
     */
    public boolean save(Context context, String fileName, AtomicBoolean stop) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        boolean written = false;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            synchronized (this) {
                out.writeInt(FILE_MAGIC);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    if (stop.get()) break;
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
                written = !stop.get();
            }
        } finally {
            if (!written) temp.delete();
        }
        if (!written) return false;
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
        return true;
    }

    /**
     * Reads a map that save wrote to the app-private file fileName.
     *
     * @param stop set to stop midway.
     * @return the map, or null if stopped.
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException                   if the file is not such a map.
     */
    public static AudioCacheMap load(Context context, String fileName, AtomicBoolean stop) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != FILE_MAGIC) throw new IOException("Not an audio cache map: " + fileName);
            AudioCacheMap map = new AudioCacheMap(null);
            for (int n = in.readInt(); n > 0; n--) {
                if (stop.get()) return null;
                CacheItem item = map.track(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad status in " + fileName, e);
                }
                item.progress = in.readInt();
            }
            return map;
        }
    }
}
