package com.zenrira.song.yalila.remix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the current playlist. The screen sends it the track to play (createPlayIntent);
 * at a track's end it plays the next track of the playlist that the playlist manager last handed
 * it, and stops after the last.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    public static final String ACTION_PLAY = "com.zenrira.song.yalila.remix.AudioService.action.PLAY";

    /** The played track's index in the playlist. */
    public static final String EXTRA_TRACK_INDEX = "com.zenrira.song.yalila.remix.AudioService.extra.TRACK_INDEX";

    /** The playlist the service plays from. */
    private static volatile Playlist playlist;

    /** The player of the current track; null when nothing plays. */
    MediaPlayer player;

    /** The index of the current track in the playlist. */
    int trackIndex;

    /** Keeps the playlist that was loaded; called by the playlist manager. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Keeps the playlist that was expanded; called by the playlist manager. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The intent that plays trackRef, the track at trackIndex of the current playlist. */
    static Intent createPlayIntent(Context context, TrackRef trackRef, int trackIndex) {
        Intent intent = new Intent(ACTION_PLAY, trackRef.uri, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null)
            play(new TrackRef(intent.getData()), intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Plays a track in place of the one playing: prepares it in the background and starts it
     * when ready. At its end, playNext follows.
     */
    void play(TrackRef trackRef, int index) {
        release();
        trackIndex = index;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try {
            String path = trackRef.filePath(this);
            if (path != null)
                mediaPlayer.setDataSource(path);
            else
                mediaPlayer.setDataSource(this, trackRef.uri);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't play " + trackRef.uri, e);
            release();
            return;
        }
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(mp -> playNext());
        mediaPlayer.prepareAsync();
    }

    /** Plays the track after the current one, or stops after the last. */
    void playNext() {
        release();
        final int next = trackIndex + 1;
        Playlist current = playlist;
        if (current == null || next >= current.tracks.size()) {
            stopSelf();
            return;
        }
        AudioCallbacks.resolve(current.tracks.get(next), new AudioCallbacks.Listener() {
            @Override
            public void onResult(TrackRef trackRef) {
                play(trackRef, next);
            }

            @Override
            public void onError(String message, int code) {
                Log.w(TAG, "can't play track " + next + ": " + message);
                stopSelf();
            }
        });
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
