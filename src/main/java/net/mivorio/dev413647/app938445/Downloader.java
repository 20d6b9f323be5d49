/*
 * download() opens the connection and rejects any status but 200 and any listed MIME type. It then
 * copies the body into the file in chunks of the listener's size. The listener learns the total
 * first, then the running count after each chunk, and disconnect runs on every exit.
 */
package net.mivorio.dev413647.app938445;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, chunk by chunk, reporting progress to a listener that can
 * stop the transfer.
 */
public class Downloader {
    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        int getChunkSize();

        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);

            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable set must hold
            // lower-case types without parameters.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);

            // getContentLength gives -1 for an unknown length, which is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            byte[] chunk = new byte[listener.getChunkSize()];
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                while (true) {
                    int filled = 0;
                    int read = 0;
                    // Fills a whole chunk unless the stream ends. With 4096-byte chunks, a
                    // 10000-byte body reports 4096, 8192 and 10000. An 8192-byte body reports
                    // 4096, 8192 and then 8192 again after an empty final read.
                    while (filled < chunk.length && (read = in.read(chunk, filled, chunk.length - filled)) != -1)
                        filled += read;

                    out.write(chunk, 0, filled);
                    progressBytes += filled;
                    // A stop from the listener returns after the chunk is already written, leaving
                    // the partial file in place.
                    if (listener.onProgress(progressBytes) || read == -1)
                        return;
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
