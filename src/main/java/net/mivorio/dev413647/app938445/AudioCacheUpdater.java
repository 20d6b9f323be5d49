/*
 * Applies a finished download to the map of a given cache file and saves it. On the worker thread,
 * onHandleIntent checks the action and extras, then finds or creates the map and registers it, so
 * later loads and saves see the same object. It then updates the entry, writes the file with
 * AudioCacheSaver.write, and always finishes with exactly one broadcast.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one
 * (action SET_DOWNLOADED). The entry KEY of that file's map (the registered map, else the one in
 * the file, else a new one) becomes cached at PATH with status DOWNLOADED, and the map is saved to
 * AUDIO_CACHE_FILENAME. It reports by local broadcast: SAVED with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheUpdater () {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate () {
    super.onCreate();

    // Started through startForegroundService, so it must enter the foreground.
    startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  public void onDestroy () {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent (final Intent intent) {
    final String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.KEY");
    final String path = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.PATH");
    String result = "ERROR";
    // Another action, or a missing or empty extra, leaves the result at ERROR without touching any
    // map.
    if (cancelled) result = "CANCELLED";
    else if ("net.mivorio.dev413647.app938445.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
            && filename != null && filename.length() > 0 && key != null && key.length() > 0
            && path != null && path.length() > 0) {
      try {
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache == null) {
          File file = getFileStreamPath(filename);
          cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
          // The map is registered before it is updated, so a map read from the file, or a new one,
          // becomes the object that later requests for this file find.
          AudioCacheService.register(filename, cache);
        }
        // setPath comes first; if the entry pointed at another file that still exists, that file
        // is handed off for deletion.
        cache.setPath(key, path);
        cache.setCached(key, true);
        // The status comes last, so a status listener on the map hears DOWNLOADED only after the
        // path and the cached flag are already set.
        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(this, filename, cache);
        result = "SAVED";
      } catch (IOException | JSONException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    Intent broadcast = new Intent("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Only a SAVED broadcast carries the request's extras, so a receiver can act on AUTOPLAY and
    // AUTOPLAY_INTENT; KEY is added to every broadcast.
    if ("SAVED".equals(result)) broadcast.putExtras(intent);
    broadcast.putExtra("net.mivorio.dev413647.app938445.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
