/*
 * Robolectric tests of the Audio551914 track list screen. start() builds the screen and runs
 * Audio551914_PlaylistManager on every service intent the screen has started, because Robolectric
 * only records them. The tests then check the playlist's saved or fresh status, playback through
 * AudioService moving on to the next track, the refusal of an HTML response, and the track info
 * dialogs fed by ShadowMediaMetadataRetriever. Each test begins with no current playlist and with
 * every player reporting 100 ms tracks.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio551914> screen;

    @Before
    public void reset() {
        Audio551914_PlaylistManager.setCurrentPlaylist(null);
        // Every source the shadow player opens lasts 100 ms with no preparation delay, so idling
        // for 150 ms passes the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void close() {
        // Every test must call start(), or screen is still null here.
        screen.destroy();
    }

    /** Starts the screen and runs the playlist manager on each intent it gets. */
    private Audio551914 start() {
        screen = Robolectric.buildActivity(Audio551914.class).setup();
        // Each recorded intent runs through a new IntentService controller with start id 1, until
        // none remain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildIntentService(Audio551914_PlaylistManager.class, i).create().startCommand(0, 1);
        return screen.get();
    }

    private ListView list() {
        return screen.get().findViewById(R.id.audio_track_list);
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so results posted
     * from background work are delivered; it fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesSecondLoads() {
        start();
        // The first start finds no saved playlist, so it expands the playlist and saves it; the
        // second start, with the in-memory playlist cleared, loads the saved one and reports
        // FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio551914_PlaylistManager.readStatus(app));
        assertEquals(2, list().getAdapter().getCount());
        screen.destroy();
        Audio551914_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audio551914_PlaylistManager.readStatus(app));
        assertEquals(2, list().getAdapter().getCount());
        // Each list item prints as a map with title and description keys.
        assertEquals("{description=A quarter second of silence, title=Track 1}",
                list().getAdapter().getItem(0).toString());
    }

    @Test
    public void tapPlaysTrackThenNextAndHtmlPlaysNothing() throws Exception {
        Audio551914 a = start();
        list().performItemClick(null, 0, 0);
        // The tap started AudioService, and building the service with that intent makes it play
        // track 0.
        AudioService service = Robolectric.buildService(AudioService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.player.isPlaying());
        // After 150 ms the first 100 ms track has ended and index 1 plays; after another 150 ms
        // the last track ends and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, service.trackIndex);
        assertTrue(service.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(shadowOf(service).isStoppedBySelf());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves an HTML page with status 200, which playTrack must refuse: it keeps the body in
        // lastBadHtml and starts no service.
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html>moved</html>".getBytes());
            x.close();
        });
        server.start();
        try {
            a.playTrack(new AudioItem("Web", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "file"));
            await(() -> a.lastBadHtml != null);
            assertEquals("<html>moved</html>", a.lastBadHtml);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoDialogs() throws Exception {
        Audio551914 a = start();
        // The tags are registered under the path of the track's copy in the cache's assets folder,
        // the file that TrackRef.filePath makes for a bundled track.
        String track1 = new File(app.getCacheDir(), "assets/track1.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dunes");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Track info
        // A progress dialog shows while the tags are read, and it is gone once the info dialog is
        // up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> a.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The message gives artist, album and year lines, then the description.
        assertEquals("Artist: Anna\nAlbum: Dunes\nYear: 1999\nA quarter second of silence", dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.showingTrackInfo);

        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Track info
        await(() -> a.showingTrackInfo);
        // Track 2 has no registered tags, so its tags are empty and the message is the description
        // alone.
        assertEquals("", a.trackInfoArtist);
        assertEquals("Track 2", a.trackInfoTitle);
        assertEquals("Another quarter second of silence", dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // For a stream, one idle of the main looper is enough to bring up the dialog, and the
        // message is the description alone.
        a.showTrackInfo(new AudioItem("Radio", "Live", "http://127.0.0.1:9/", AudioItem.TYPE_STREAM));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.showingTrackInfo);
        assertEquals("Live", dialogText());

        // A bundled file that does not exist cannot be read, and that failure shows the
        // unable_to_get_track_info toast.
        a.showTrackInfo(new AudioItem("Gone", "", "file:///android_asset/gone.wav", "file"));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
