/*
 * Holds the entries of one audio cache file in insertion order, converts them to and from the JSON
 * text the saver and loader write, and picks paths for new downloads. Every read and write of the
 * entries holds the map's own lock. setStatus and setPath change the entry under the lock and call
 * their listener only after releasing it, so a listener may call back into the map. Setters create
 * a missing entry on demand, except for a null or empty key. The download directory is static, so
 * all maps share it.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by source URI: status, cached flag, file path and
 * saved playback position. The loader, saver and updater services use maps on their worker
 * threads, so the entries are only touched under the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {
  /**
   * Told when the background deletion that setPath starts for a replaced file ends, with whether
   * the file was deleted.
   */
  public interface CacheListener {
    void onFileDeleted (String fromUri, String toPathAndName, boolean deleted);
  }

  /**
   * A map that stands for no map; AudioCacheService replaces it with one of its own.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Folder new downloads go to, set by init.
   */
  private static String directory = "";

  /**
   * Package code may replace it at any time, so the deletion callback copies it into a local
   * before the null check.
   */
  CacheListener cacheListener;
  /**
   * The constructor does not set it; while it is null, status changes go unreported.
   */
  AudioCacheApi.StatusListener statusListener;

  /**
   * Mutable per-key record that leaves the map only as a copy or as a CacheItem, so every change
   * to it goes through the map's lock.
   */
  private static final class Entry {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    boolean cached;
    String path = "";
    int progress;

    /**
     * merge uses this so that two maps never share an Entry, because each map guards its entries
     * with its own lock.
     */
    Entry copy () {
      Entry entry = new Entry();
      entry.status = status;
      entry.cached = cached;
      entry.path = path;
      entry.progress = progress;
      return entry;
    }
  }

  /**
   * LinkedHashMap keeps insertion order, so toJson writes entries in the order they were first
   * added.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<>();

  public AudioCacheMap (final CacheListener cacheListener) {
    this.cacheListener = cacheListener;
  }

  /**
   * Downloads go to the app's external music folder, or to a music folder in its private files
   * when there is no external storage.
   */
  public static void init (final Context context) {
    // getExternalFilesDir returns null when shared storage is not available.
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
    directory = dir.getAbsolutePath();
  }

  public String getDirectory () {
    return directory;
  }

  /**
   * A path in the download folder for a new download of fromUri, named after the URI. A name that
   * a file or another entry already has gets a number: "song.mp3" becomes "song-1.mp3".
   */
  public synchronized String createPath (final String fromUri) {
    String name = URLUtil.guessFileName(fromUri, null, null);
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a leading dot in the base: ".hidden" gets base ".hidden" and no extension,
    // where "song.mp3" splits into "song" and ".mp3".
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(directory, name);
    // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on until a name is free both on disk and
    // among other entries' paths. A path held only by fromUri's own entry does not count as used,
    // but a file on disk at that path still does.
    for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), fromUri); i++) {
      file = new File(directory, base + "-" + i + extension);
    }
    return file.getAbsolutePath();
  }

  /**
   * Linear scan over all entries; createPath is synchronized, so the caller holds the lock.
   */
  private boolean isPathUsed (final String path, final String fromUri) {
    for (Map.Entry<String, Entry> entry : entries.entrySet()) {
      if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path)) return true;
    }
    return false;
  }

  public synchronized boolean contains (final String key) {
    return entries.containsKey(key);
  }

  public synchronized boolean isCached (final String key) {
    Entry entry = entries.get(key);
    return entry != null && entry.cached;
  }

  public synchronized CacheItem.CacheState getStatus (final String key) {
    Entry entry = entries.get(key);
    return entry != null ? entry.status : CacheItem.CacheState.NONE;
  }

  /**
   * The entry's file, or "" when it has none.
   */
  public synchronized String getPath (final String key) {
    Entry entry = entries.get(key);
    return entry != null ? entry.path : "";
  }

  public synchronized CacheItem getItem (final String key) {
    Entry entry = entries.get(key);
    return entry != null ? new CacheItem(key, entry.status, entry.cached) : CacheItem.empty();
  }

  /**
   * The entry of key, made when missing. A null or empty key has none.
   */
  private Entry entry (final String key) {
    // Callers hold the lock. Null comes back only for a null or empty key, so every setter ignores
    // such keys without any error.
    Entry entry = entries.get(key);
    if (entry == null && key != null && key.length() > 0) {
      entry = new Entry();
      entries.put(key, entry);
    }
    return entry;
  }

  /**
   * Sets the status and tells the status listener when it changed.
   */
  public void setStatus (final String key, final CacheItem.CacheState status) {
    synchronized (this) {
      Entry entry = entry(key);
      // An unchanged status returns before the listener is reached, so listeners hear only real
      // changes and never hear about a null or empty key.
      if (entry == null || entry.status == status) return;
      entry.status = status;
    }
    // Read once into a local so a concurrent change cannot null it between the check and the call;
    // the listener runs outside the lock.
    AudioCacheApi.StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, status);
  }

  public synchronized void setCached (final String key, final boolean cached) {
    Entry entry = entry(key);
    if (entry != null) entry.cached = cached;
  }

  public synchronized void setProgress (final String key, final int progress) {
    Entry entry = entry(key);
    if (entry != null) entry.progress = progress;
  }

  /**
   * Points the entry at another file. The file it pointed at before is deleted, as no entry
   * refers to it any more, and the cache listener is told whether that worked.
   */
  public void setPath (final String key, final String path) {
    final String oldPath;
    synchronized (this) {
      Entry entry = entry(key);
      if (entry == null) return;
      oldPath = entry.path;
      entry.path = path;
    }
    // Nothing is deleted when the entry had no file before, keeps the same path, or its old file
    // is already gone. Example: a change from "a.mp3" to "b.mp3" hands a.mp3 to a FileDeleteTask,
    // whose callback reports the key, the old path and the success.
    if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
      FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onComplete (final boolean success) {
          CacheListener listener = cacheListener;
          if (listener != null) listener.onFileDeleted(key, oldPath, success);
        }
      });
      deleter.execute(oldPath);
    }
  }

  /**
   * Copies the entries of other into this map. other holds the newer changes, so its entries
   * replace those with the same key.
   */
  public void merge (final AudioCacheMap other) {
    // Entries are copied under other's lock and inserted under this lock in a separate step, so
    // the two locks are never held together, even when two maps merge into each other at once.
    Map<String, Entry> copies = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, Entry> entry : other.entries.entrySet()) {
        copies.put(entry.getKey(), entry.getValue().copy());
      }
    }
    synchronized (this) {
      // putAll replaces entries with the same key but keeps their place in the order; new keys go
      // to the end.
      entries.putAll(copies);
    }
  }

  /**
   * The cache file's text: one JSON object, each key a source URI whose value holds status,
   * cached, path and progress.
   */
  synchronized String toJson () throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Entry> entry : entries.entrySet()) {
      Entry value = entry.getValue();
      // The status is stored by enum name and fromJson reads it back with valueOf, so renaming a
      // CacheState constant makes existing files unreadable.
      json.put(entry.getKey(), new JSONObject()
              .put("status", value.status.name())
              .put("cached", value.cached)
              .put("path", value.path)
              .put("progress", value.progress));
    }
    return json.toString();
  }

  /**
   * Reads the text toJson writes. An unknown status name throws IllegalArgumentException.
   */
  static AudioCacheMap fromJson (final String text) throws JSONException {
    // The parsed map has no listeners; whoever registers it sets them afterwards if it wants
    // events.
    AudioCacheMap cache = new AudioCacheMap(null);
    JSONObject json = new JSONObject(text);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Every field is required: a missing status, cached, path or progress throws JSONException,
      // so one bad entry fails the whole file.
      JSONObject value = json.getJSONObject(key);
      Entry entry = new Entry();
      entry.status = CacheItem.CacheState.valueOf(value.getString("status"));
      entry.cached = value.getBoolean("cached");
      entry.path = value.getString("path");
      entry.progress = value.getInt("progress");
      cache.entries.put(key, entry);
    }
    return cache;
  }
}
