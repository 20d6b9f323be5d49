/*
 * Serves a canned status page from a JDK HttpServer on a free local port, runs ItemDialog against
 * a stream URL on that server, and checks the TrackInfo its listener receives. Each test sets
 * status and page before calling lookUp. The handler records the requested path, and lookUp pumps
 * the main looper until the listener fires. The tests show that the lookup asks for /7.html on the
 * stream's host and port. It takes six numbers and then a title that keeps its commas and has its
 * entities decoded. It gives null on a non-200 reply or on a non-numeric field.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live-stream lookup against a Shoutcast v1 status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ItemDialogTest {
    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * writes them between lookups.
     */
    private volatile int status;
    private volatile String page;
    private final AtomicReference<String> requested = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.set(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task on the stream URL and waits for its listener on the main looper. */
    private TrackInfo lookUp() throws InterruptedException {
        final AtomicReference<TrackInfo> result = new AtomicReference<>();
        final boolean[] called = {false};
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        new ItemDialog(info -> { result.set(info); called[0] = true; }).execute(stream);
        // Polls for up to ten seconds, idling the main looper each round so that the listener, if
        // it is posted there, can run; the assertion below fails if it never does.
        for (long end = System.currentTimeMillis() + 10000; !called[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("listener called", called[0]);
        return result.get();
    }

    @Test
    public void parsesTheStatusLineWithCommasInTheSongTitle() throws Exception {
        status = 200;
        page = "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2, Live</body></html>";

        TrackInfo info = lookUp();

        assertEquals("/7.html", requested.get());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, Part 2, Live", info.getSongTitle());
    }

    @Test
    public void failedOrMalformedPagesGiveNull() throws Exception {
        status = 404;
        page = "Not found";
        assertNull(lookUp());

        status = 200;
        page = "<html><body>12,1,forty,100,9,128,Song</body></html>";
        assertNull(lookUp());
    }
}
