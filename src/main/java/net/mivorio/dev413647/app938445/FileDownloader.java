/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras, and downloadFile picks
 * the target file, holds a Wi-Fi lock and passes the transfer to Downloader with a
 * ProgressBroadcaster that sends progress and carries a cancel flag. CANCEL actions are checked in
 * onStartCommand on the main thread, which sets flags the worker thread reads, so those fields are
 * volatile. Each broadcast copies the request extras before adding its own status fields.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel request or by onDestroy, and checked after the download returns so
     * that CANCELLED is reported instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Source of the request being handled, written on the worker thread and compared against
     * cancel requests in onStartCommand.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    private LocalBroadcastManager broadcastManager;

    /**
     * Listener of the current download, kept here so onStartCommand and onDestroy can set its flag
     * during a transfer.
     */
    private volatile ProgressBroadcaster progressListener;

    private final class ProgressBroadcaster implements Downloader.ProgressListener {
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;

        private Intent intent;

        ProgressBroadcaster(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress is no longer broadcast, and the true result hands the
            // cancel back to Downloader.download.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        /**
         * Example: for 104857600 bytes, 5% is 5242880, which is above the 2097152 floor, so chunks
         * are 5 MB. For 10485760 bytes, 5% is 524288, so the floor wins. Until setTotalBytes runs,
         * totalBytes is 0 and the floor applies.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag both the service and any running listener so that progress reports stop once the
        // service is destroyed.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // OVERWRITE defaults to true when absent, and the accept header and MIME list may be null.
        fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev413647.app938445.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev413647.app938445.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.OVERWRITE", true);
        // Without a source or destination nothing is attempted, and FROM_URI in the error
        // broadcast may itself be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: a file returned after a cancel is reported as CANCELLED,
        // not DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);

            return;
        }
        // A null file means downloadFile has already broadcast an error.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory destination gets a file named after the URL. If no name can be guessed, the
        // IllegalArgumentException is not caught by the IOException handler.
        if (file.isDirectory()) {
            // Name the file after the source URL
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, fileName);
        }
        // With overwrite off, an existing file is returned unchanged, so the caller reports
        // DOWNLOADED with no DOWNLOADING or progress broadcasts.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Because the lock is not reference counted, the single release in finally frees
                // it. A failed acquire is only logged and the download still runs.
                wifiLock.setReferenceCounted(false);
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

            // The listener gets its own copy of the request, so progress broadcasts carry the
            // original extras.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();

            // After an ERROR broadcast the method falls through to return null, and the lock is
            // released in finally either way.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null) {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel requests are handled here on the main thread, because onHandleIntent would
            // see them only after the current download finishes.
            if (intent.getAction() != null && intent.getAction().equals("net.mivorio.dev413647.app938445.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
                long timeStamp = intent.getLongExtra("net.mivorio.dev413647.app938445.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean instructionValid = timestamp == 0 || timeStamp == 0 || timeStamp >= timestamp;
                // A cancel with no FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty, match the current one and pass the timestamp check. Example: with a
                // current timestamp of 500, a request stamped 400 is ignored, while 600 or 0
                // cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && instructionValid)) {
                    cancelled = true;

                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // The CANCELLED broadcast carries the running download's URI, not the
                    // request's, together with the cancel request's extras.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent.getExtras());

        // Fields put after the copied extras replace any copied values with the same key.
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent);

        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent.getExtras());

        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent.getExtras());

        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            broadcast.putExtras(intent);

        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcast);
    }
}
