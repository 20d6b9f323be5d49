/*
 * doInBackground chains statusPageUrl, fetch and parse, then onPostExecute passes the result to
 * the listener. The fetch uses connect and read timeouts and caps the body size, so a server that
 * streams audio instead of a page fails quickly rather than filling memory.
 */
package net.mivorio.dev413647.app938445;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast v1 server. The server's /7.html page holds one
 * comma-separated line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title, which may itself contain commas. The listener gets the
 * parsed TrackInfo, or null when the page cannot be fetched or parsed.
 */
public class ItemDialog extends TrackInfoTask<String, TrackInfo> {
    private static final int TIMEOUT_MS = 10000;
    /** The page is a single line; anything longer is not a status page. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final Listener listener;

    public ItemDialog(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... streamUrls) {
        try {
            // Only the first URL is used. A malformed URL (an IOException), an empty array
            // (ArrayIndexOutOfBoundsException) and a failed request all end as null through the
            // catch.
            return parse(fetch(statusPageUrl(streamUrls[0])));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /**
     * The status page sits at the server's root, whatever path the stream has:
     * "http://radio:8000/;stream.mp3" gives "http://radio:8000/7.html".
     */
    private static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // getPort gives -1 when the stream URL names no port, and this constructor then uses the
        // protocol's default port.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 answers a client it does not take for a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The size is checked before writing, so the buffer never exceeds MAX_PAGE_BYTES.
                // With 8000 bytes held, a further 1024-byte read fails, while a page of exactly
                // 8192 bytes passes.
                if (page.size() + count > MAX_PAGE_BYTES) {
                    throw new IOException("No status page at " + url);
                }
                page.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>" gives 12 listeners, status 1,
     * peak 40, max 100, 9 unique, 128 kbit/s and the title "Band - Song, Live". Null when the page
     * has fewer than seven fields or a count that is not a number.
     */
    private static TrackInfo parse(String page) {
        // Tags are stripped before splitting. The limit of 7 keeps every comma after the sixth
        // inside the title field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        // Each field is trimmed so " 12" parses. A blank, non-numeric or out-of-int-range count
        // returns null at once.
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
        String songTitle = fields[6].trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
    }
}
