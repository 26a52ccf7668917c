/*
 * Robolectric tests of the audio cache. AudioCacheService accepts download requests, starts a
 * FileDownloader service for each one, and answers that service's local broadcasts by updating
 * item statuses and rebroadcasting under its own actions. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater write, read and amend saved cache maps. Robolectric only records started
 * services, so the tests start each helper themselves through run(). A local HTTP server supplies
 * the downloads, and a receiver gathers broadcasts into got, which await() polls while idling the
 * main looper because downloads finish on other threads.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every extra key, B the service's own broadcast actions, and FD and SV the
     * FileDownloader and AudioCacheSaver actions.
     */
    static final String P = "com.zenrira.song.yalila.remix.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    static final String FD = P + "FileDownloader.broadcast.", SV = P + "AudioCacheSaver.broadcast.";
    /**
     * Every response body is 100,000 bytes of the value 7, filled in setUp, so a cached file can
     * be compared byte for byte.
     */
    static final byte[] BODY = new byte[100_000];
    Application app;
    HttpServer server;
    String base;
    /**
     * asked opens once the server starts answering a path containing "slow"; release holds that
     * answer back until the test or tearDown counts it down, which lets a download be cancelled
     * midway.
     */
    final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Filled on the main thread as the looper is idled; await removes each intent it matches, so a
     * later wait only sees newer broadcasts.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Every service and activity built by a test, destroyed in tearDown in list order.
     */
    final List<ComponentController<?, ?>> started = new ArrayList<>();
    ServiceController<AudioCacheService> svc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The external storage is reported as mounted so storage checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, and base is then built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a held slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, which the error test expects the
            // downloader to reject; every other path is served as audio/mpeg.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The headers, length included, go out before the slow wait, so the downloader sees
            // the response begin before the test cancels it.
            ex.sendResponseHeaders(200, BODY.length);
            if (path.contains("slow")) {
                asked.countDown();
                try {
                    // The wait is capped at 20 seconds so a test that never releases cannot hold a
                    // server thread indefinitely.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The filter takes FileDownloader's CANCELLED action plus the eight AudioCache actions
        // listed below.
        IntentFilter filter = new IntentFilter(FD + "CANCELLED");
        for (String a : "SAVED LOADED DOWNLOADING DOWNLOADED DELETED ALREADY_IN_CACHE STATUS_CHANGE ERROR".split(" "))
            filter.addAction(B + a);
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry the DEFAULT category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees any held slow response so the server can stop.
        release.countDown();
        // Clears the current playlist so it does not carry into the next test.
        Audio551914_PlaylistManager.setCurrentPlaylist(null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ComponentController<?, ?> c : started) c.destroy();
        server.stop(0);
    }

    /** A started cache service whose current file is the (new) cache file name. */
    AudioCacheService start(String file) {
        svc = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        started.add(svc);
        // With an empty map already put under the file name, setCurrentFile can use that map; when
        // there is none, as in newServiceLoadsSavedMap, the service starts an AudioCacheLoader
        // instead.
        AudioCacheService.putCacheMap(file, new AudioCacheMap(null));
        svc.get().setCurrentFile(file, false);
        return svc.get();
    }

    /** The next started service of this class, others skipped; null if none. */
    Intent next(Class<?> cls) {
        // Takes started intents in order and discards those of other classes, so the discarded
        // intents are also gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** Runs the next started service of this class as the host would. */
    <T extends Service> ServiceController<T> run(Class<T> cls) {
        Intent i = next(cls);
        assertNotNull(cls.getSimpleName() + " not started", i);
        ServiceController<T> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    /** Waits for a broadcast with this action and takes it from the list. */
    Intent await(String action) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // broadcasts sent from download threads reach the receiver.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : got)
                if (i.getAction().equals(action)) {
                    // The method returns right after the removal, so the loop never continues over
                    // the changed list.
                    got.remove(i);
                    return i;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Reports whether a broadcast with this action has arrived after one idle; unlike await, it
     * neither waits nor removes the broadcast.
     */
    boolean sent(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        return got.stream().anyMatch(i -> i.getAction().equals(action));
    }

    /** Downloads uri into the cache through the FileDownloader; returns the cached path. */
    String cache(AudioCacheService s, String uri) throws Exception {
        assertTrue(s.download(uri, false, false, null));
        run(FileDownloader.class);
        // The TO_PATH extra of DOWNLOADED holds the path of the cached file.
        return await(B + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadsIntoCacheAndSavesMap() throws Exception {
        AudioCacheService s = start("job1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String uri = base + "a/song.mp3";
        assertTrue(s.download(uri, false, false, null));
        // Right after the request the item is QUEUED and a download notification is showing.
        assertEquals(CacheItem.Status.QUEUED, s.getItem(uri).status);
        assertNotNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        String path = cache(s, uri);
        // DOWNLOADING is still in got, because cache() only removed DOWNLOADED.
        assertEquals(uri, await(B + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(path, s.getFilePath(uri));
        // The cached file lies in the directory that AudioCacheMap reports and keeps the URI's
        // .mp3 extension.
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(s.isCached(uri));
        List<String> statuses = new ArrayList<>();
        for (Intent i : got) statuses.add(i.getStringExtra(X + "STATUS"));
        // After the awaits, exactly three broadcasts remain, each with a STATUS extra, in the
        // order the item moved through its states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Once the last pending download ends, the service leaves the foreground and drops the
        // notification.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // A finished download also starts an AudioCacheSaver for the current file; running it
        // writes the map that load() then reads back.
        run(AudioCacheSaver.class);
        assertEquals("job1", await(B + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "job1", new AtomicBoolean()).isCached(uri));
    }

    @Test
    public void alreadyInCacheUnlessFileRemoved() throws Exception {
        AudioCacheService s = start("job2");
        String uri = base + "b.mp3", path = cache(s, uri);
        // A repeat request for a cached URI answers ALREADY_IN_CACHE with the path and starts no
        // downloader.
        assertTrue(s.download(uri, false, false, null));
        assertEquals(path, await(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(next(FileDownloader.class));
        // Once the file itself is deleted, its map entry is not enough, and the same request
        // downloads the file again.
        assertTrue(new File(path).delete());
        assertTrue(new File(cache(s, uri)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        AudioCacheService s = start("job3");
        String uri = base + "c.mp3", path = cache(s, uri);
        // The delete reports DELETED with the path once the background work is done.
        assertTrue(s.deleteCachedFile(uri));
        Intent deleted = await(B + "DELETED");
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(s.isCached(uri));
        assertFalse(s.deleteCachedFile(uri));
        String missing = base + "d.mp3";
        // When the file is already gone, deleteCachedFile still returns true and drops the entry,
        // but sends no DELETED.
        assertTrue(new File(cache(s, missing)).delete());
        assertTrue(s.deleteCachedFile(missing));
        assertFalse(s.isCached(missing));
        assertFalse(sent(B + "DELETED"));
        // the service is destroyed before the background delete reports back
        String last = base + "f.mp3", lastPath = cache(s, last);
        assertTrue(s.deleteCachedFile(last));
        // Taken out of started so tearDown does not destroy it again; DELETED must still arrive
        // after the service is destroyed.
        started.remove(svc);
        svc.destroy();
        assertEquals(lastPath, await(B + "DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void newServiceLoadsSavedMap() throws Exception {
        AudioCacheService s = start("job4");
        String uri = base + "e.mp3", path = cache(s, uri);
        run(AudioCacheSaver.class);
        await(B + "SAVED");
        // Clearing the in-memory map for the file makes the next service read it from storage.
        AudioCacheService.putCacheMap("job4", null); // as in a new process
        // Only created, with no start command, so setCurrentFile is what starts the
        // AudioCacheLoader.
        svc = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create();
        started.add(svc);
        svc.get().setCurrentFile("job4", false);
        run(AudioCacheLoader.class);
        assertEquals("job4", await(B + "LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(path, svc.get().getFilePath(uri));
        assertTrue(svc.get().isCached(uri));
        // A LOAD_CACHE for a file that was never saved ends in ERROR with an empty FILE extra.
        svc.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "none")).startCommand(0, 2);
        run(AudioCacheLoader.class);
        assertEquals("", await(B + "ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void downloadForOtherFileIsRecordedByUpdater() throws Exception {
        AudioCacheService s = start("job5a");
        String uri = base + "f.mp3";
        assertTrue(s.download(uri, false, false, null));
        // Switching the current file before the download runs makes the finished download belong
        // to a map that is no longer current.
        AudioCacheService.putCacheMap("job5b", new AudioCacheMap(null));
        s.setCurrentFile("job5b", false);
        run(FileDownloader.class);
        // The updater is started only after the download ends on another thread, so this loop
        // idles until a service whose class ends in Updater has been started.
        for (int n = 0; n < 1000 && !shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent().getClassName().endsWith("Updater")); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        run(AudioCacheUpdater.class);
        String path = await(B + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The updater records the path in job5a's saved map and in its in-memory map, while the
        // service stops tracking the URI.
        assertEquals(path, AudioCacheMap.load(app, "job5a", new AtomicBoolean()).getPath(uri));
        assertTrue(AudioCacheService.getCacheMap("job5a").isCached(uri));
        assertFalse(s.isTracked(uri));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadErrorAndCancel() throws Exception {
        AudioCacheService s = start("job6");
        String page = base + "page.html", slow = base + "slow.mp3";
        assertTrue(s.download(page, false, false, null));
        run(FileDownloader.class);
        // The downloader refuses a text/html response, and its error message names that type.
        assertTrue(await(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, s.getItem(page).status);
        assertTrue(s.download(slow, false, false, null));
        ServiceController<FileDownloader> fd = run(FileDownloader.class);
        // Waits until the server is holding the slow response, so the cancel arrives mid-download.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        fd.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", slow)).startCommand(0, 2);
        await(FD + "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, s.getItem(slow).status);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void receiverRules() throws Exception {
        AudioCacheService s = start("job7");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // forCurrent: a download for another file that the current map does not track is left to the updater
        lbm.sendBroadcast(new Intent(FD + "DOWNLOADING").putExtra(X + "FROM_URI", "u").putExtra(X + "AUDIO_CACHE_FILENAME", "x"));
        lbm.sendBroadcast(new Intent(FD + "DOWNLOADED").putExtra(X + "FROM_URI", "u")
                .putExtra(X + "TO_PATH", "/p").putExtra(X + "AUDIO_CACHE_FILENAME", "x"));
        assertFalse(sent(B + "DOWNLOADING") || sent(B + "DOWNLOADED") || s.isTracked("u"));
        // The updater receives the URI in its KEY extra.
        assertEquals("u", next(AudioCacheUpdater.class).getStringExtra(X + "KEY"));
        // pending count: a repeated request starts nothing; the last download ends the foreground
        String u1 = base + "1.mp3", u2 = base + "2.mp3";
        // u1 is asked for twice: the repeat is accepted but starts no third downloader, and the
        // foreground lasts until both distinct downloads report.
        assertTrue(s.download(u1, false, false, null) && s.download(u2, false, false, null) && s.download(u1, false, false, null));
        assertNotNull(next(FileDownloader.class));
        assertNotNull(next(FileDownloader.class));
        assertNull(next(FileDownloader.class));
        for (String u : new String[]{u1, u2}) {
            assertFalse(shadowOf(s).isForegroundStopped());
            lbm.sendBroadcast(new Intent(FD + "DOWNLOADED").putExtra(X + "FROM_URI", u)
                    .putExtra(X + "TO_PATH", "/" + u).putExtra(X + "AUDIO_CACHE_FILENAME", "job7"));
            await(B + "DOWNLOADED");
        }
        assertTrue(shadowOf(s).isForegroundStopped());
        // savingFile: no second save of the file being saved; SAVED only for that file
        assertNotNull(next(AudioCacheSaver.class));
        svc.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        assertNull(next(AudioCacheSaver.class));
        // A SAVED for a file name other than the one being saved is not forwarded.
        lbm.sendBroadcast(new Intent(SV + "SAVED").putExtra(X + "FILENAME", "other"));
        assertFalse(sent(B + "SAVED"));
        lbm.sendBroadcast(new Intent(SV + "SAVED").putExtra(X + "FILENAME", "job7"));
        await(B + "SAVED");
        // loadingFile: no second load of the file loading; FILE_NOT_FOUND only for that file
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "l");
        // Two LOAD_CACHE starts for the same file start only one loader.
        svc.withIntent(load).startCommand(0, 3);
        svc.withIntent(load).startCommand(0, 4);
        assertNotNull(next(AudioCacheLoader.class));
        assertNull(next(AudioCacheLoader.class));
        // FILE_NOT_FOUND for a file that is not loading is ignored; only the one for "l" gives
        // ERROR.
        lbm.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtra(X + "FILENAME", "m"));
        assertFalse(sent(B + "ERROR"));
        lbm.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtra(X + "FILENAME", "l"));
        await(B + "ERROR");
    }

    @Test
    public void audioScreenDownloadsPlaysFromCacheAndDeletes() throws Exception {
        AudioItem item = new AudioItem("Web", "", base + "web.mp3", "file");
        Playlist playlist = new Playlist("web", "Web", base);
        playlist.tracks.add(item);
        Audio551914_PlaylistManager.setCurrentPlaylist(playlist);
        svc = Robolectric.buildService(AudioCacheService.class).create();
        started.add(svc);
        // Binding to AudioCacheService from the screen returns this service's binder, so the
        // screen uses the same instance the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), svc.get().onBind(null));
        ActivityController<Audio551914> screen = Robolectric.buildActivity(Audio551914.class).setup();
        // Placed first in started so tearDown destroys the screen before the service it is bound
        // to.
        started.add(0, screen);
        Audio551914 a = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once bound, the screen makes its CACHE_FILE the service's current file.
        assertEquals(Audio551914.CACHE_FILE, svc.get().currentFile);
        ListView list = a.findViewById(R.id.audio_track_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Download
        run(FileDownloader.class);
        String path = await(B + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        list.performItemClick(null, 0, 0);
        assertEquals("file://" + path, next(AudioService.class).getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Delete download
        // Deleting from the menu removes the file and reports DELETED with its path.
        assertEquals(path, await(B + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
