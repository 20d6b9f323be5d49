/*
 * Pairs a cache key with its CacheState and cached flag. All three fields are final and set once,
 * so an instance cannot change after it is handed out.
 */
package net.mivorio.dev413647.app938445;

/**
 * Immutable snapshot of one audio cache entry, as AudioCacheService.getItem hands it out.
 */
public class CacheItem {
  /**
   * Download and playback state of an entry. The service sets the download states, the screens
   * the playback ones.
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  /**
   * One shared instance, so empty() returns the same object on every call and allocates nothing.
   */
  private static final CacheItem EMPTY = new CacheItem("", CacheState.NONE, false);

  public final CacheState state;

  /**
   * The cached flag: the entry's file is kept for offline playback.
   */
  public final boolean cached;

  /**
   * The key the cache tracks the entry by (its source URI). getCachePath(key) gives its file.
   */
  public final String uri;

  /**
   * The key argument is stored as uri. Nothing is checked, so a null key or state is kept as
   * given.
   */
  public CacheItem (final String key, final CacheState state, final boolean cached) {
    this.state = state;
    this.cached = cached;
    uri = key;
  }

  /**
   * The item of an untracked key: no key, state NONE, not cached.
   */
  public static CacheItem empty () {
    return EMPTY;
  }
}
