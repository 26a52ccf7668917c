/*
 * Drives the FileDownloader service and the Downloader helper against a local HTTP server, then
 * checks the files written and the local broadcasts sent. serve answers every request. It counts
 * hits and records the Accept header, and it picks the status, content type, chunked or fixed
 * length, and an optional pause after 1000 bytes, all from the request path. A receiver registered
 * for five broadcast actions collects every intent into got, and await idles the main looper while
 * polling got for one action. The latches asked and hold let the cancel tests act while a response
 * is stalled mid-body. tearDown opens hold before it destroys the service and stops the server.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action, extra and broadcast names are all built from this shared prefix.
     */
    private static final String P = "com.zenrira.song.yalila.remix.";
    private static final String FROM = P + "extra.FROM_URI", TO = P + "extra.TO_PATH";
    /**
     * The body is 5,242,880 + 123 = 5,243,003 bytes. 5 % of that is about 262 KB, which is below 2
     * MB, so the 2 MB step governs progress broadcasts.
     */
    private static final byte[] BODY = new byte[5 * 1024 * 1024 + 123];

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };
    /**
     * Counts requests, so a test can show that the server was never contacted.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * asked opens once serve has flushed the first part of any response. hold keeps a /held
     * response paused until a test or tearDown opens it.
     */
    private final CountDownLatch asked = new CountDownLatch(1), hold = new CountDownLatch(1);
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<FileDownloader> service;

    @Before
    public void setUp() throws Exception {
        // The fixed seed fills the body with the same bytes in every setUp, so the file
        // comparisons are repeatable.
        new java.util.Random(7).nextBytes(BODY);
        // Port 0 lets the system choose a free port, which download reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        // A broadcast that carries the DEFAULT category only matches a filter that lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening hold first lets a handler still waiting in serve finish before the server stops.
        hold.countDown();
        if (service != null) service.destroy();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        hits.incrementAndGet();
        accept = ex.getRequestHeaders().getFirst("Accept");
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("404")) {
            // A length of -1 sends the 404 status with no body.
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg; x=1");
            boolean chunked = path.startsWith("/chunked");
            // A length of 0 makes HttpServer use chunked transfer encoding, so the client gets no
            // Content-Length; any other path announces the full body length.
            ex.sendResponseHeaders(200, chunked ? 0 : BODY.length);
            OutputStream out = ex.getResponseBody();
            // For /held paths the first 1000 bytes are flushed, then the handler waits on hold for
            // up to 10 s. For other paths nothing is written first and the wait is 0 s.
            int split = path.startsWith("/held") ? 1000 : 0;
            out.write(BODY, 0, split);
            out.flush();
            asked.countDown();
            try { hold.await(split > 0 ? 10 : 0, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
            out.write(BODY, split, BODY.length - split);
        }
        ex.close();
    }

    private Intent download(String path, File to) {
        Intent i = new Intent(app, FileDownloader.class)
                .putExtra(FROM, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // A null target leaves out the TO extra, which the error test uses to provoke the
        // invalid-parameters error.
        return to == null ? i : i.putExtra(TO, to.getPath());
    }

    private void start(Intent... intents) {
        // The service is created once per test and reused, so later cancel intents reach the same
        // instance that is running the download.
        if (service == null) service = Robolectric.buildService(FileDownloader.class).create();
        for (Intent i : intents) service.withIntent(i).startCommand(0, 1);
    }

    /** Broadcasts of that action so far, waiting up to 10 s for at least n. */
    private List<Intent> await(String action, int n) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        // 1000 rounds of 10 ms give the 10 s limit. Each round idles the main looper so posted
        // broadcasts are delivered, then rebuilds found from got.
        for (int t = 0; t < 1000 && found.size() < n; t++) {
            if (t > 0) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (Intent i : got) if (i.getAction().endsWith(".broadcast." + action)) found.add(i);
        }
        assertTrue(action, found.size() >= n);
        return found;
    }

    @Test
    public void downloadsWholeFileWithProgressBroadcasts() throws Exception {
        File to = new File(tmp.getRoot(), "new/song.mp3");
        // The caller extra is not one of the service's own extras; the assertions below expect it
        // to be copied onto both the DOWNLOADING and the DOWNLOADED broadcasts.
        Intent intent = download("/song.mp3", to).putExtra("caller", "me").putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        start(intent);
        Intent done = await("DOWNLOADED", 1).get(0);
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        // The ACCEPT_HEADER extra is expected to reach the server as the request's Accept header.
        assertEquals("audio/*", accept);
        // The very first broadcast of the run must be DOWNLOADING.
        assertTrue(got.get(0).getAction().endsWith("DOWNLOADING"));
        for (Intent i : new Intent[]{got.get(0), done}) {
            assertEquals(intent.getStringExtra(FROM), i.getStringExtra(FROM));
            assertEquals(to.getAbsolutePath(), i.getStringExtra(TO));
            assertEquals("me", i.getStringExtra("caller"));
        }
        // step: the larger of 5 % and 2 MB, then once at the end
        List<Intent> progress = await("PROGRESS", 1);
        // With a 2,097,152-byte step in a 5,243,003-byte body, reports land at or after 2 MB and
        // at or after 4 MB, and the last one lands at the full size, which makes three.
        assertEquals(3, progress.size());
        long last = 0;
        for (Intent i : progress) {
            long bytes = i.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
            // Each report must be at least 2 MB past the one before, except the last, which only
            // has to advance.
            assertTrue(bytes - last >= (bytes == BODY.length ? 1 : 2 * 1024 * 1024));
            assertEquals(BODY.length, i.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            last = bytes;
        }
        assertEquals(BODY.length, last);
    }

    @Test
    public void folderTargetTakesFileNameFromUrl() throws Exception {
        // The target is the folder itself, so the file name is expected to come from the URL's
        // last segment.
        start(download("/music/track.mp3", tmp.getRoot()));
        File file = new File(tmp.getRoot(), "track.mp3");
        assertEquals(file.getAbsolutePath(), await("DOWNLOADED", 1).get(0).getStringExtra(TO));
        assertEquals(BODY.length, file.length());
    }

    @Test
    public void existingFileKeptWithoutAskingServerWhenNotOverwriting() throws Exception {
        // newFile creates an empty file, so a length of 0 afterwards shows it was neither replaced
        // nor rewritten.
        File file = tmp.newFile("old.mp3");
        start(download("/old.mp3", file).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(file.getAbsolutePath(), await("DOWNLOADED", 1).get(0).getStringExtra(TO));
        assertEquals(0, hits.get());
        assertEquals(0, file.length());
    }

    @Test
    public void errorsForMissingPathRefusedTypeAndHttpStatus() throws Exception {
        File html = new File(tmp.getRoot(), "page.html"), missing = new File(tmp.getRoot(), "x.mp3");
        // "text/html; charset=utf-8" is refused as text/html
        start(download("/a.mp3", null),
                download("/page.html", html).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html"))),
                download("/404", missing));
        // The three errors arrive in intent order: missing target path, refused HTML type, then
        // HTTP 404.
        List<Intent> errors = await("ERROR", 3);
        String message = P + "extra.ERROR_MESSAGE";
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(0).getStringExtra(message));
        assertTrue(errors.get(1).getStringExtra(message).contains("text/html"));
        assertTrue(errors.get(2).getStringExtra(message).contains("404"));
        assertFalse(html.exists() || missing.exists());
        assertTrue(await("DOWNLOADED", 0).isEmpty());
    }

    @Test
    public void progressStepWithUnknownLength() throws Exception {
        List<Long> calls = new ArrayList<>();
        File to = new File(tmp.getRoot(), "c.bin");
        // Calls Downloader directly on the test thread, without the service. The listener records
        // setTotalBytes and then each onProgress, and the final length check shows that returning
        // false lets the download finish.
        Downloader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/chunked", to, null, null,
                new Downloader.ProgressListener() {
                    public int getMinimumProgressStep() { return 1024 * 1024; }
                    public void setTotalBytes(long total) { calls.add(total); }
                    public boolean onProgress(long bytes) { calls.add(bytes); return false; }
                });
        // The chunked response carries no length, so the total is reported as -1.
        assertEquals(-1L, (long) calls.get(0));
        assertEquals(BODY.length, (long) calls.get(calls.size() - 1));
        // The list holds the total plus at least five reports, because a 5,243,003-byte body
        // passes five 1 MB steps.
        assertTrue(calls.size() >= 6);
        // Starting at index 2 skips the -1 total, and the last report is exempt because it may
        // follow the one before by less than 1 MB.
        for (int i = 2; i < calls.size() - 1; i++) assertTrue(calls.get(i) - calls.get(i - 1) >= 1024 * 1024);
        assertEquals(BODY.length, to.length());
    }

    private Intent cancel(String uri, long timestamp) {
        return new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM, uri).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void cancelStopsRunningDownloadAndDeletesPartialFile() throws Exception {
        File to = new File(tmp.getRoot(), "held.mp3");
        // The download has timestamp 100, so the cancel stamped 200 below is newer and applies to
        // it.
        Intent intent = download("/held.mp3", to).putExtra(P + "extra.TIMESTAMP", 100L);
        start(intent);
        // Waits until the server has stalled after 1000 bytes, so the cancel arrives while the
        // download is in progress.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        start(cancel(intent.getStringExtra(FROM), 200));
        hold.countDown();
        await("CANCELLED", 1);
        await("ERROR", 1); // the cancel intent itself, handled after the download
        assertFalse(to.exists());
        assertTrue(await("DOWNLOADED", 0).isEmpty());
    }

    @Test
    public void cancelForOtherUriOrOlderTimestampLeavesDownloadRunning() throws Exception {
        File to = new File(tmp.getRoot(), "held.mp3");
        Intent intent = download("/held.mp3", to).putExtra(P + "extra.TIMESTAMP", 100L);
        start(intent);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        String uri = intent.getStringExtra(FROM);
        // Three cancels that must not match: a different URI, an older timestamp (99 < 100), and
        // an empty URI.
        start(cancel(uri + "x", 0), cancel(uri, 99), cancel("", 0));
        hold.countDown();
        await("DOWNLOADED", 1);
        assertTrue(await("CANCELLED", 0).isEmpty());
        // The full body length on disk shows that none of the cancels cut the download short.
        assertEquals(BODY.length, to.length());
    }
}
