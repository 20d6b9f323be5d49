/*
 * Contract between bound clients and the audio cache service. Clients query and change the entries
 * of the current cache map, start or cancel downloads, and switch or merge cache files, while
 * StatusListener carries status changes back to them.
 */
package net.mivorio.dev413647.app938445;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Entries are keyed by their source URI.
 */
public interface AudioCacheApi {
  /**
   * Told of every status change of an entry of the current cache map.
   */
  interface StatusListener {
    /**
     * AudioCacheMap.setStatus calls this after the change and outside the map's lock, so an
     * implementation may call back into the map.
     */
    void onStatusChanged (String key, CacheItem.CacheState status);
  }

  void setItemStatus (String key, CacheItem.CacheState state);

  /**
   * Sets whether the entry's file is kept for offline playback.
   */
  void setCached (String fromUri, boolean cached);

  /**
   * Stores a playback position for the entry.
   */
  void setProgress (String fromUri, int progress);

  boolean startDownload (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadFile (String fromUri);

  void cancelDownload (String fromUri);

  boolean deleteCachedFile (String fromUri);

  CacheItem getItem (String key);

  boolean isTracked (String fromUri);

  boolean isCached (String fromUri);

  String getCachePath (String fromUri);

  /**
   * Makes filename the current cache file, loading it when no map is registered for it.
   */
  void selectFile (String filename);

  /**
   * Merges the entries of another cache file into the current map and deletes that file.
   */
  void mergeAndDelete (String filename);
}
