/*
 * Tests the playlist IntentService by running it through Robolectric and then checking two results
 * after each action: the status readStatus reads back for the app, and the action of the last
 * local broadcast received. The current playlist is static state that the test and the service
 * share through setCurrentPlaylist and getCurrentPlaylist, so listen clears it before each test.
 * dump flattens a playlist and its tracks into one string, so both the expansion and a
 * save-then-load round trip can be compared in a single assertion.
 */
package com.zenrira.song.yalila.remix;

import static com.zenrira.song.yalila.remix.Audio551914_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the most recent broadcast is kept, and expect idles the main looper first so any
     * pending broadcast reaches it.
     */
    private Intent last;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            last = intent;
        }
    };

    @Before
    public void listen() {
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
            filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Audio551914_PlaylistManager run(String action, String fileName) {
        return Robolectric.buildIntentService(Audio551914_PlaylistManager.class,
                new Intent(action).putExtra(EXTRA_FILENAME, fileName)).create().startCommand(0, 1).get();
    }

    private void expect(PlaylistStatus status, String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, readStatus(app));
        assertEquals(broadcast, last.getAction());
    }

    private static String dump(Playlist p) {
        // The fields are joined without separators in this order: id, title, base path, shuffle,
        // repeat, start index, and then each track after a '|'.
        StringBuilder s = new StringBuilder(p.id + p.title + p.basePath + p.shuffleMode + p.repeatMode + p.startIndex);
        for (AudioItem t : p.tracks)
            s.append('|').append(t.title).append(t.description).append(t.location).append(t.trackType);
        return s.toString();
    }

    @Test
    public void expandSaveAndLoad() {
        Playlist bare = new Playlist("p1", "Songs", "file:///android_asset/");
        bare.shuffleMode = true;
        bare.repeatMode = 2;
        bare.startIndex = 1;
        setCurrentPlaylist(bare);
        Robolectric.buildIntentService(Audio551914_PlaylistManager.class, new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.audio_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.audio_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audio_track_types)).create().startCommand(0, 1);
        expect(PlaylistStatus.EXPANDED, BROADCAST_PLAYLIST_EXPANDED);
        String expanded = dump(getCurrentPlaylist());
        // "true21" is shuffleMode true, repeatMode 2 and startIndex 1 as set above; the tracks
        // come from the four resource arrays, with each file placed under the base path.
        assertEquals("p1Songsfile:///android_asset/true21|Track 1A quarter second of silence"
                + "file:///android_asset/track1.wavfile|Track 2Another quarter second of silence"
                + "file:///android_asset/track2.wavfile", expanded);

        run(ACTION_SAVE, "saved");
        expect(PlaylistStatus.SAVED, BROADCAST_PLAYLIST_SAVED);
        // Clearing the current playlist before the load means the dump below can only match if the
        // playlist was read back from the saved file.
        setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio551914_PlaylistManager.class,
                createLoadIntent(app, "saved")).create().startCommand(0, 1);
        expect(PlaylistStatus.FRESH, BROADCAST_PLAYLIST_LOADED);
        assertEquals("p1", last.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(expanded, dump(getCurrentPlaylist()));
    }

    @Test
    public void ageCancelAndErrors() throws Exception {
        run(ACTION_LOAD, "missing");
        // Loading a file that does not exist reports NOT_FOUND.
        expect(PlaylistStatus.NOT_FOUND, BROADCAST_PLAYLIST_NOT_LOADED);

        // without a maximum age in the intent, one day is the limit
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(new Playlist("p2", "Old", "b"));
        // Moving the timestamp two days back puts it beyond the one-day default, so the load
        // reports STALE.
        old.timestamp -= 2 * 24 * 3600 * 1000L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("old", 0))) {
            old.write(out);
        }
        run(ACTION_LOAD, "old");
        expect(PlaylistStatus.STALE, BROADCAST_PLAYLIST_NOT_LOADED);

        run(ACTION_EXPAND, "old");
        // An expand intent that has only a file name and no resource array extras is expected to
        // end in ERROR_EXPANDING.
        expect(PlaylistStatus.ERROR_EXPANDING, BROADCAST_ERROR);
        run(ACTION_SAVE, "");
        // A save with an empty file name is expected to end in ERROR_SAVING.
        expect(PlaylistStatus.ERROR_SAVING, BROADCAST_ERROR);

        Audio551914_PlaylistManager manager = Robolectric.buildIntentService(
                Audio551914_PlaylistManager.class, createLoadIntent(app, "old")).create().get();
        // Here the cancel goes in through onStartCommand, and onHandleIntent is then called
        // directly. Both the load and the later expand on the same instance report a cancelled
        // status, so the cancel still holds for that second intent.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(createLoadIntent(app, "old"));
        expect(PlaylistStatus.CANCELLED_LOADING, BROADCAST_ERROR);
        setCurrentPlaylist(new Playlist("p3", "New", "b"));
        manager.onHandleIntent(new Intent(ACTION_EXPAND));
        expect(PlaylistStatus.CANCELLED_EXPANDING, BROADCAST_ERROR);
    }
}
