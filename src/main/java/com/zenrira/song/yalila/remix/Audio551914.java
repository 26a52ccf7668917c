package com.zenrira.song.yalila.remix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio screen: lists the playlist's tracks, plays a tapped track through AudioService and
 * offers a long-pressed track's actions: its info, Download and Delete download (AudioCacheService).
 */
public class Audio551914 extends AndromoActivity {

    /** The app-private file that the playlist is saved in after its first expansion. */
    static final String PLAYLIST_FILE = "Audio551914.playlist";

    private static final String PLAYLIST_ID = "Audio551914";

    /** The cache file of the screen's downloaded tracks (AudioCacheService.setCurrentFile). */
    static final String CACHE_FILE = "Audio551914.audiocache";

    /** The bundled tracks' file names are relative to this. */
    private static final String BASE_PATH = "file:///android_asset/";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static AndromoActivity.AdPolicy helper = new AndromoActivity.AdPolicy();

    /** The text a track's server last answered in place of audio (set by ResolvedTrackPlayer). */
    String lastBadHtml;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The track info dialog's text, made from the trackInfo fields by makeTrackInfoText. */
    String trackInfoText;

    /** True while the track info dialog is up. */
    boolean showingTrackInfo;

    /** True while a track info fetch is awaited; cancelling dialog 3 drops the fetch's answer. */
    boolean waitingForTrackInfo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    /** The bound audio cache; null until connected. */
    AudioCacheService cacheService;
    private ListView trackList;

    /** The playlist the list shows. */
    private Playlist playlist;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getDisplayName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio551914_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        return helper.allows(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle(R.string.Audio551914_activity_title);

        trackList = (ListView) findViewById(R.id.audio_track_list);
        trackList.setOnItemClickListener((parent, view, position, id) ->
                playTrack(playlist.tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackActions(playlist.tracks.get(position));
            return true;
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio551914_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio551914_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio551914_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Playlist current = Audio551914_PlaylistManager.getCurrentPlaylist();
        if (current == null)
            startService(Audio551914_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        else
            showPlaylist(current);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Lists the playlist's tracks, title and description. */
    private void showPlaylist(Playlist shown) {
        playlist = shown;
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem track : shown.tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", track.title);
            row.put("description", track.description);
            rows.add(row);
        }
        trackList.setAdapter(new SimpleAdapter(this, rows, R.layout.audio_track,
                new String[]{"title", "description"},
                new int[]{R.id.audio_track_title, R.id.audio_track_description}));
    }

    /**
     * Expands the screen's bare playlist from its string arrays, and saves it so that later
     * starts load it.
     */
    private void expandPlaylist() {
        Audio551914_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.Audio551914_activity_title), BASE_PATH));
        Intent intent = new Intent(Audio551914_PlaylistManager.ACTION_EXPAND, null, this,
                Audio551914_PlaylistManager.class);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio_files);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio_titles);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.audio_descriptions);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.audio_track_types);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio551914_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** Resolves the track; ResolvedTrackPlayer hands it to playResolvedTrack. */
    void playTrack(AudioItem item) {
        AudioCallbacks.resolve(item, cacheService, new ResolvedTrackPlayer(item));
    }

    /** Starts AudioService on the resolved track of the item. */
    void playResolvedTrack(AudioItem item, TrackRef trackRef) {
        startService(AudioService.createPlayIntent(this, trackRef,
                playlist.tracks.indexOf(item)));
    }

    /** Long press: the track's actions, Track info, Download and Delete download. */
    void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.audio_track_actions, (d, which) -> {
                    if (which == 0)
                        showTrackInfo(item);
                    else if (cacheService != null && which == 1)
                        cacheService.download(item.location, false, false, null);
                    else if (cacheService != null)
                        cacheService.deleteCachedFile(item.location);
                })
                .show();
    }

    /**
     * Shows dialog 3 while the track's info is read on a background thread, then dialog 2 with
     * it (TrackInfoShower), or a toast when it can't be read (TrackInfoErrorToast). A stream has no
     * tags to read: dialog 2 shows the item's details at once (StreamInfoShower).
     */
    void showTrackInfo(final AudioItem item) {
        waitingForTrackInfo = true;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            handler.post(new StreamInfoShower(item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoShower(item);
        final Context context = getApplicationContext();
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(context,
                        new TrackRef(Uri.parse(item.location)));
                handler.post(() -> {
                    if (waitingForTrackInfo)
                        listener.onTrackInfo(trackInfo);
                });
            } catch (IOException | RuntimeException e) {
                handler.post(new TrackInfoErrorToast());
            }
        }, "TrackInfo").start();
    }

    /** Stops waiting for the track info fetch. */
    void stopWaitingForTrackInfo() {
        waitingForTrackInfo = false;
    }

    /** Makes the track info dialog's text from the trackInfo fields that are not empty. */
    void makeTrackInfoText() {
        StringBuilder text = new StringBuilder();
        appendTrackInfo(text, R.string.track_info_artist, trackInfoArtist);
        appendTrackInfo(text, R.string.track_info_album, trackInfoAlbum);
        appendTrackInfo(text, R.string.track_info_year, trackInfoYear);
        appendTrackInfo(text, R.string.track_info_shoutcast, trackInfoShoutcast);
        appendTrackInfo(text, R.string.track_info_description, trackInfoDescription);
        trackInfoText = text.toString();
    }

    private void appendTrackInfo(StringBuilder text, int formatId, String value) {
        if (value == null || value.isEmpty()) return;
        if (text.length() > 0) text.append('\n');
        text.append(getString(formatId, value));
    }

    /** Drops the old dialog 2, so that showDialog(2) builds it anew from the fields. */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(d -> waitingForTrackInfo = false);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Takes the bound audio cache and has it load the screen's cache file. */
    class CacheConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that hands no binder leaves the screen without a cache.
            if (!(binder instanceof LocalBinder)) return;
            cacheService = (AudioCacheService) ((LocalBinder<?>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    /**
     * Follows the playlist manager: a first start (no saved playlist) expands the playlist, a
     * loaded or expanded playlist is listed.
     */
    class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio551914_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist(Audio551914_PlaylistManager.getCurrentPlaylist());
        }
    }

    /** Plays the item once its track is resolved. */
    final class ResolvedTrackPlayer implements AudioCallbacks.Listener {
        final AudioItem item;

        ResolvedTrackPlayer(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(TrackRef trackRef) {
            // Passes the resolved track together with the item captured when the request was made.
            playResolvedTrack(item, trackRef);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_NOT_AUDIO and ERROR_HTML store the message in lastBadHtml; other errors are
            // dropped silently.
            if ((code == AudioCallbacks.ERROR_NOT_AUDIO) || (code == AudioCallbacks.ERROR_HTML)) {
                lastBadHtml = message;
            }
        }
    }

    /** Shows dialog 2 with the track info that was read. */
    final class TrackInfoShower implements TrackInfoListener {
        final AudioItem item;

        TrackInfoShower(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is dismissed before dialog 2 is shown with the new track details.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            stopWaitingForTrackInfo();
            trackInfoTitle = item.title;
            // A null result still opens the dialog, using the item title and description with empty
            // artist, album and year.
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            // The shoutcast field is always cleared because this path fills details from the item.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            makeTrackInfoText();
            // The flag is set before dialog 2 opens.
            showingTrackInfo = true;
            removeTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows dialog 2 with a stream's details from its item. */
    final class StreamInfoShower implements Runnable {
        final AudioItem item;

        StreamInfoShower(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            stopWaitingForTrackInfo();
            // removeTrackInfoDialog runs before the fields are filled here, whereas the listener runs
            // it after; keep this order if it depends on state.
            removeTrackInfoDialog();
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            makeTrackInfoText();
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Tells that the track info could not be read. */
    final class TrackInfoErrorToast implements Runnable {

        @Override
        public final void run() {
            // Dialog 3 is removed before the error is shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio551914.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
