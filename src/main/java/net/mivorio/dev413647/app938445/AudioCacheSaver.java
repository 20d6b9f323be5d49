/*
 * Writes a registered cache map to its file on an IntentService worker thread, one request at a
 * time. onHandleIntent looks up the map in AudioCacheService and, unless onDestroy has set
 * cancelled, writes it through write. Every request ends with exactly one broadcast carrying the
 * result. AudioCacheUpdater reuses write and foregroundNotification for maps of other cache files.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files
 * folder, on a worker thread. It reports by local broadcast, with FILENAME: SAVED, CANCELLED (the
 * service was stopped before the write) or ERROR (no map registered, or the write failed).
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Set by onDestroy on the main thread and read on the worker thread.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver () {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate () {
    super.onCreate();

    // Started through startForegroundService, so it must enter the foreground.
    startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
  }

  @Override
  public void onDestroy () {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent (final Intent intent) {
    final String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
    // ERROR is the default, so a missing map and a failed write both end as ERROR; only a
    // completed write turns it into SAVED.
    String result = "ERROR";
    AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
    // cancelled is checked only once, before the write, so a stop that arrives during the write
    // does not interrupt it.
    if (cancelled) result = "CANCELLED";
    else if (cache != null) {
      try {
        write(this, filename, cache);
        result = "SAVED";
      } catch (IOException | JSONException e) {
        e.printStackTrace();
      }
    }

    Intent broadcast = new Intent("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Writes a temporary file first and renames it over the cache file, so a failed write leaves the
   * old file whole.
   */
  static void write (final Context context, final String filename, final AudioCacheMap cache) throws IOException, JSONException {
    // The JSON is built first, under the map's lock, so a serialisation failure leaves both the
    // cache file and the temporary file untouched.
    String json = cache.toJson();
    File file = context.getFileStreamPath(filename);
    // The temporary file sits in the same folder as the cache file, with ".tmp" appended to its
    // name, so the rename stays inside one file system.
    File temp = context.getFileStreamPath(filename + ".tmp");
    try (OutputStream out = new FileOutputStream(temp)) {
      out.write(json.getBytes("UTF-8"));
    }
    // renameTo reports failure by returning false rather than throwing, so this check turns it
    // into an IOException that ends as ERROR.
    if (!temp.renameTo(file)) throw new IOException("Unable to replace " + file);
  }

  /**
   * The notification a cache file writer shows while in the foreground, on AudioCacheService's
   * channel.
   */
  static Notification foregroundNotification (final Context context) {
    // setOngoing keeps the user from dismissing the notification while the write runs.
    return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
  }
}
