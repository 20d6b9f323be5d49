/*
 * Runs FileDownloader under Robolectric against a local HttpServer with three paths: a 3 MiB audio
 * body, the same body that stalls after 2 MiB plus 10 bytes until a latch is released, and an HTML
 * page. A receiver puts every FileDownloader broadcast in a synchronized list, and await polls
 * that list, idling the main looper, for the first intent of an action. request builds each start
 * intent with the extras the downloader expects. The tests cover a full download with progress,
 * cancelling with and without extras, and errors for an unacceptable MIME type, a refused
 * connection and a missing source.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "net.mivorio.dev413647.app938445.";

    /**
     * Iteration locks the list itself, as Collections.synchronizedList requires.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Holds the slow response partway through; tearDown releases it so no handler stays blocked.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private final byte[] audio = new byte[3 * 1024 * 1024];
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each byte is set to (byte) i, so a byte written at the wrong position shows up in the
        // file comparison.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 2 MiB + 10 bytes are flushed before the wait, so the downloader
                // reports progress while the body is still incomplete; the wait gives up after ten
                // seconds.
                out.write(audio, 0, 2 * 1024 * 1024 + 10);
                out.flush();
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(audio, 2 * 1024 * 1024 + 10, audio.length - 2 * 1024 * 1024 - 10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/page", exchange -> {
            // The request lists text/html as unacceptable, so this page must lead to an error
            // broadcast.
            byte[] page = "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a slow handler still waiting can
        // finish.
        releaseSlow.countDown();
        server.stop(0);
    }

    /** The request as AudioCacheService builds it. */
    private Intent request(String fromUri, File toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        // A null source leaves FROM_URI out entirely, which the missing-source case relies on.
        if (fromUri != null) intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.TO_PATH", toPath.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(P + "extra.OVERWRITE", false);
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent await(String action) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds; broadcasts stay in the list, so later awaits may
        // return earlier intents.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (broadcasts) {
                for (Intent intent : broadcasts)
                    if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)) return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " broadcast; got " + broadcasts);
    }

    private boolean received(String action) {
        // Checks only what has arrived, without waiting or idling the looper.
        synchronized (broadcasts) {
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)) return true;
        }
        return false;
    }

    @Test
    public void downloadWritesTheFileWithProgressBroadcasts() throws Exception {
        File target = new File(context.getCacheDir(), "song.mp3");
        Robolectric.buildService(FileDownloader.class, request(url("/song.mp3"), target)).create().startCommand(0, 1);

        Intent downloaded = await("DOWNLOADED");
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // DOWNLOADING must have arrived by the time DOWNLOADED has.
        assertTrue(received("DOWNLOADING"));
        Intent progress = await("PROGRESS");
        // The progress broadcast's total is the Content-Length, 3 × 1024 × 1024 = 3145728 bytes.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File target = new File(context.getCacheDir(), "slow.mp3");
        Intent start = request(url("/slow.mp3"), target);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, start).create();
        controller.startCommand(0, 1);
        // Waiting for PROGRESS ensures the download is mid-body when the cancel arrives as start
        // id 2 on the same service.
        await("PROGRESS");

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url("/slow.mp3"));
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        controller.withIntent(cancel).startCommand(0, 2);
        // The rest of the body is released only after the cancel; the test still expects CANCELLED
        // and no DOWNLOADED.
        releaseSlow.countDown();

        assertEquals(url("/slow.mp3"), await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(!received("DOWNLOADED"));
    }

    @Test
    public void cancelWithNoExtrasStopsWhateverRuns() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request(url("/slow.mp3"), new File(context.getCacheDir(), "slow.mp3"))).create();
        controller.startCommand(0, 1);
        await("PROGRESS");

        // A cancel with no URI or timestamp still cancels the running download, and CANCELLED
        // names its URI.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)).startCommand(0, 2);
        releaseSlow.countDown();

        assertEquals(url("/slow.mp3"), await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void unacceptableMimeTypeRefusedConnectionAndMissingSourceGiveErrors() throws Exception {
        Robolectric.buildService(FileDownloader.class, request(url("/page"), new File(context.getCacheDir(), "page"))).create().startCommand(0, 1);
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        broadcasts.clear();
        int closedPort;
        // Binding a socket and closing it at once yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Robolectric.buildService(FileDownloader.class, request("http://127.0.0.1:" + closedPort + "/a.mp3", new File(context.getCacheDir(), "a.mp3"))).create().startCommand(0, 1);
        assertNotNull(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        broadcasts.clear();
        // No source and a directory as the target must produce the invalid-parameters message.
        Robolectric.buildService(FileDownloader.class, request(null, context.getCacheDir())).create().startCommand(0, 1);
        assertEquals(context.getString(R.string.error_invalid_parameters), await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
