/*
 * Loads one cache map file on an IntentService worker thread, so requests run one at a time in
 * arrival order. onHandleIntent reads and parses the file through read, then registers the map
 * with AudioCacheService unless onDestroy has set cancelled in the meantime. Every request ends
 * with exactly one broadcast naming the outcome. AudioCacheUpdater also uses read.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map file of the app's files folder on a worker thread and registers the map with
 * AudioCacheService under the file's name. It reports by local broadcast: LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped during the read) or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Written by onDestroy on the main thread and read on the worker thread; volatile makes the
   * change visible there.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader () {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy () {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent (final Intent intent) {
    final String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
    String result = "FILE_NOT_FOUND";
    File file = getFileStreamPath(filename);
    if (file.exists()) {
      try {
        AudioCacheMap cache = read(file);
        // When the service stopped during the read, the parsed map is dropped and the registry is
        // left as it was.
        if (cancelled) result = "CANCELLED";
        else {
          AudioCacheService.register(filename, cache);
          result = "LOADED";
        }
      } catch (IOException | JSONException | IllegalArgumentException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }

    // The action ends in the result name, so a receiver registers one filter action per outcome it
    // wants.
    Intent broadcast = new Intent("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);
    broadcast.putExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static AudioCacheMap read (final File file) throws IOException, JSONException {
    // The file's length sizes the buffer, and readFully fills it completely or throws.
    byte[] bytes = new byte[(int) file.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(bytes);
    }
    return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
  }
}
