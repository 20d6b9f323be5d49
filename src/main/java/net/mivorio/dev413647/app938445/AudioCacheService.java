/*
 * Keeps one current AudioCacheMap of downloaded audio items and drives separate downloader,
 * loader, saver and updater services, talking to them through local broadcasts. Clients call the
 * AudioCacheApi methods on a bound instance or send start commands; startDownload raises
 * activeCount, shows a foreground notification, records the URI as pending and starts
 * FileDownloader, and the receivers lower the counter when a download ends. When the counter
 * reaches zero the service saves the map if a status change is newer than the last completed save
 * and leaves the foreground. startLoader and startSaver skip a file that is already loading or
 * saving, and queuedFile, if set, is loaded once the running save ends. Maps are shared by
 * filename in a static table that getCacheMap reads, and every outcome is re-broadcast under the
 * AudioCache action names.
 */
package net.mivorio.dev413647.app938445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients reach the same startDownload and deleteCachedFile
 * that the DOWNLOAD and DELETE start commands call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * onCreate creates and registers each receiver with the local broadcaster only while its field
   * is null. onDestroy unregisters it and nulls the field, so the same receiver is never
   * registered twice.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private NotificationManager notificationManager;
  /**
   * Built lazily and reused for the foreground notification and for the progress updates, which
   * all use the id audio_download_notification.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager broadcaster;

  /**
   * Names the cache file whose map is in cache. It is empty at first and only switchFile sets it.
   * It is also sent with each download request, so result broadcasts can be matched back to it.
   */
  private String currentFile = "";
  /**
   * Loaded by the saver receiver once the running save ends, then cleared. startLoader and the
   * LOADED handler also clear it when they reach the same name.
   */
  private String queuedFile = "";
  /**
   * The file the loader service is working on. startLoader will not start it a second time, and
   * the loader receivers ignore results for any other name. It is null until onCreate sets it to
   * empty.
   */
  private String loadingFile;
  /**
   * The file being saved. startSaver refuses a second save of the same name, and the saver
   * receivers act only on results that name it, so a late result for another file is dropped.
   */
  private String savingFile;

  /**
   * All three times are from System.currentTimeMillis(). hasChanges() compares the first two.
   * lastSaveTime is when the last completed save was started, saveStartTime when the running one
   * was.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;

  /**
   * URIs whose download was started and has not yet ended. The field is null when there are none,
   * so readers go through isPending or check for null, and every removal sets it back to null once
   * the set is empty.
   */
  private Set<String> pendingDownloads;

  /**
   * Number of started downloads still running. It is clamped at zero after each decrement.
   * Reaching zero triggers saveIfChanged and stopForeground.
   */
  private int activeCount;

  /**
   * Static, so entries outlive one service instance and any caller of getCacheMap in the process
   * sees them. It is created on the first register. ConcurrentHashMap rejects null keys and
   * values, and register's checks keep both non-null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  // static cache interface ...
  public static void register (final String filename, final AudioCacheMap cache) {
    // Null or empty names are ignored. A null map removes the entry, and a non-null map replaces
    // any earlier map under that name.
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMaps != null) {
        if (cache != null) cacheMaps.put(filename, cache);
        else cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before the first register, or for a name never
   * registered. switchFile reads null as "create an empty map and load from disk".
   */
  public static AudioCacheMap getCacheMap (final String filename) {
    AudioCacheMap cache = null;
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        cache = cacheMaps.get(filename);
      }
    }
    return cache;
  }

  /**
   * Saves under currentFile only when hasChanges is true. startSaver still ignores an empty
   * currentFile or a save of it that is already running.
   */
  private void saveIfChanged () {
    if (hasChanges()) {
      startSaver(currentFile, cache);
    }
  }

  /**
   * Records in private preferences, under "notfound_" plus the name, that a file is missing or has
   * been merged away; mergeAndDelete reads this flag and skips such files. apply() writes
   * asynchronously, so the call does not wait for disk.
   */
  private static void markNotFound (final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Attached to each map that becomes current. Every item status change stamps lastChangeTime,
   * which makes hasChanges true so a later saveIfChanged writes the map. It then re-broadcasts the
   * status and forwards it to the API listener if one is set.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged (final String key, final CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("net.mivorio.dev413647.app938445.extra.STATUS", status.name());
      intent.putExtra("net.mivorio.dev413647.app938445.extra.FILE", key);

      broadcaster.sendBroadcast(intent);

      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Turns the deletion outcomes a map reports into a DELETED or ERROR broadcast, the same pair
   * that deleteCachedFile sends from its own callback.
   */
  private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
    @Override
    public void onFileDeleted (final String fromUri, final String toPathAndName, final boolean deleted) {
      if (deleted) broadcastDeleted(fromUri, toPathAndName);
      else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPathAndName));
    }
  };
  /**
   * The current map. switchFile and the merge-and-delete load replace it, and onDestroy sets it to
   * null, which is why each API method checks it first.
   */
  AudioCacheMap cache = new AudioCacheMap(cacheListener);

  /**
   * Uses channel id audio_cache, which onCreate creates on API 26 and later. Alert-once and
   * ongoing keep progress updates from re-alerting and keep the user from swiping the notification
   * away.
   */
  private NotificationCompat.Builder getNotificationBuilder () {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }

  /**
   * Saves without consulting hasChanges. SAVE_CACHE and selectFile use it when the file must be
   * written either way.
   */
  private void saveCache (final String file) {
    startSaver(file, cache);
  }

  /**
   * Creates the set on first use, because each removal drops it back to null when it empties.
   * Adding a URI that is already present changes nothing.
   */
  private void addPending (final String fromUri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  /**
   * Handles FileDownloader results. A result counts here when it names currentFile as its cache
   * file, or when the current map already tracks its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME");
      // A download started while another file was current carries that older name, so this is
      // false for it. Example: started under "a" while "b" is now current gives false, and the URI
      // must then be found in the map.
      boolean forCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

      // Also adds the URI to pendingDownloads. It is usually there already from startDownload, and
      // the set ignores the duplicate.
      if ("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
          final String toPath = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPending(fromUri);

          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPath);
          broadcaster.sendBroadcast(downloadingIntent);
        }
      }

      // The action names are distinct, so only one branch of this check and the else-if chain
      // below can match.
      if ("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentFile || cache.contains(fromUri)) {
            final String toPath = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.TO_PATH");
            cache.setCached(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            // The autoplay PendingIntent went out with the download request and comes back in this
            // result. A cancelled one is ignored, so the rest of the handling still runs.
            if (intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // A download for the current file always counts against activeCount. One recorded
            // under another file counts only if it is still pending here, so results of downloads
            // started elsewhere leave the counter alone.
            boolean decrement = forCurrentFile;
            if (!forCurrentFile) decrement = isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            // Example: with two downloads running activeCount is 2. The first result leaves 1 and
            // the service stays in the foreground. The second reaches 0, saves if changed and
            // calls stopForeground(true), which also removes the notification.
            if (decrement) {
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();

                stopForeground(true);
              }
            }
          }
          // the download belongs to another cache file, so let the updater record it there
          if (!forCurrentFile) {
            // This runs whether or not the current map tracks the URI. The updater gets all the
            // original extras plus filename, key and path, and its SAVED, CANCELLED or ERROR
            // broadcast comes back to AudioCacheUpdaterReceiver.
            final String toPath = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.TO_PATH");
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                    && fromUri != null && !fromUri.isEmpty()
                    && toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("net.mivorio.dev413647.app938445.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("net.mivorio.dev413647.app938445.extra.KEY", fromUri);
              updaterIntent.putExtra("net.mivorio.dev413647.app938445.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      else if ("net.mivorio.dev413647.app938445.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
          // Missing extras default to 0, and both values are cast to int for setProgress.
          long downloadedBytes = intent.getLongExtra("net.mivorio.dev413647.app938445.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("net.mivorio.dev413647.app938445.extra.TOTAL_BYTES", 0);
          final String toPath = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.TO_PATH");

          // Only the last path segment is shown: "/data/cache/song.mp3" becomes "song.mp3". A
          // backslash is tried only when there is no slash, and a path with neither is shown
          // whole.
          String title = "";
          if (toPath != null) {
            title = toPath;
            int i = title.lastIndexOf('/');
            if (i < 0) i = title.lastIndexOf('\\');
            if (i >= 0) title = title.substring(i + 1);
          }

          Notification notification = getNotificationBuilder()
                  .setContentText(title)
                  .setProgress((int) totalBytes, (int) downloadedBytes, false)
                  .build();
          // Uses the same id as the foreground notification, so progress replaces that
          // notification rather than adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);

        }
      }

      else if ("net.mivorio.dev413647.app938445.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
          // The status is set even when nothing is decremented. Pending removal and the counter
          // follow the same rule as DOWNLOADED.
          cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          boolean decrement = forCurrentFile;
          if (!forCurrentFile) decrement = isPending(fromUri);
          if (decrement) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      else if ("net.mivorio.dev413647.app938445.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri))) {
          cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
          // A non-empty message goes in the FILE extra of the ERROR broadcast, with no
          // ERROR_MESSAGE extra. Without a message, broadcastError sends an empty FILE.
          String errorMessage = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("net.mivorio.dev413647.app938445.extra.FILE", errorMessage);
            broadcaster.sendBroadcast(errorIntent);
          }
          else broadcastError();
          boolean decrement = forCurrentFile;
          if (!forCurrentFile) decrement = isPending(fromUri);
          if (decrement) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // broadcasts from AudioCacheUpdater
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * Handles AudioCacheUpdater results for downloads recorded under a file that was not current.
     * Only a URI still pending here changes activeCount.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String path = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.PATH");

          // If autoplay, send intent
          if (intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // DOWNLOADED is broadcast in both branches. Only a pending URI is also removed and
          // counted down.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, path);

            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else broadcastDownloaded(fromUri, path);
        }
      }

      else if ("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.KEY");
        // The updater's CANCELLED and ERROR produce no broadcast. A still-pending URI is only
        // cleared and counted down.
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          activeCount--;
          if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();

            stopForeground(true);
          }
        }
      }
      else if ("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          activeCount--;
          if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Each outcome clears savingFile, so the next save of that name can start, and then starts any
     * queued load. Only SAVED moves lastSaveTime.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // The save's start time is used, not the current time, so a status change that arrives
          // during the save stays newer and hasChanges remains true. Example: save starts at 1000,
          // change at 1050, SAVED at 1100 gives lastSaveTime 1000, and 1050 > 1000.
          lastSaveTime = saveStartTime;

          Intent savedIntent = new Intent();
          savedIntent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);

          broadcaster.sendBroadcast(savedIntent);

          savingFile = "";

          // startLoader clears queuedFile itself when it starts that name. The clear that follows
          // matters when the loader was already busy with it and refused.
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // Cancel and error leave lastSaveTime alone, so hasChanges stays true and the next
          // saveIfChanged writes the map again.
          broadcastCancelled(filename);

          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();

          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      /**
       * Loads that mergeAndDelete asks for carry MERGE_AND_DELETE. They are handled apart from the
       * loadingFile flow and leave loadingFile unchanged.
       */
      @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");

        // The map loaded for the other file absorbs the current map, becomes current and is
        // registered under currentFile, so later saves write the combined entries to the current
        // file. The other file is then deleted on disk, flagged not found and dropped from
        // cacheMaps.
        if (intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
          boolean delete = false;

            if (filename != null && filename.length() > 0) {
              // A name equal to currentFile is skipped; otherwise the steps below would delete the
              // current file itself.
              if (!filename.equals(currentFile)) {
                AudioCacheMap cache = getCacheMap(filename);
                if (cache != null) {
                  cache.cacheListener = cacheListener;
                  cache.statusListener = statusListener;
                  // The merge is skipped when the loaded map already is the current one, or when
                  // there is no current map.
                  if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                    cache.merge(AudioCacheService.this.cache);
                  }

                  AudioCacheService.this.cache = cache;
                  register(currentFile, AudioCacheService.this.cache);

                  // delete the cache file
                  File file = getFileStreamPath(filename);
                  final String path = file.getAbsolutePath();
                  if (file.exists()) {
                    // The delete outcome is not checked. markNotFound below runs either way, so
                    // mergeAndDelete will not load this file again.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onComplete (final boolean success) {
                      }
                    };
                    FileDeleteTask deleter = new FileDeleteTask(callback);
                    deleter.execute(path);
                  }
                  markNotFound(AudioCacheService.this, filename);

                  // remove the cache map
                  if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                  }

                  delete = true;
                }
              }
            }
            // LOADED is broadcast and a change stamped only when a merge took place. The stamp
            // makes the next saveIfChanged write the merged map.
            if (delete) {
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(filename);
              }
        }
        else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
          // Only a load for the current file is applied. With merge true, switchFile takes the map
          // registered under the name now and merges the current map's entries into it if they
          // differ, so statuses set during the load are kept.
          switchFile(filename, true);

          if (filename.equals(queuedFile)) queuedFile = "";

          lastChangeTime = System.currentTimeMillis();

          broadcastLoaded(filename);

          // Cleared last, after the switch and the broadcast, so a LOAD_CACHE for the same name
          // during this handling is still refused.
          loadingFile = "";
        }
      }

      else if ("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);

          loadingFile = "";
        }
      }
      else if ("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        // Flags the missing file so mergeAndDelete does not ask for it again. No broadcast is sent
        // and loadingFile is untouched.
        if (intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();

          loadingFile = "";
        }
      }
      else if ("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
        // Errors on merge-and-delete loads are dropped without a broadcast or a flag, so a later
        // mergeAndDelete tries the file again.
        if (!intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();

            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Makes filename current. If no map is registered under it, an empty one is installed and
   * registered and the loader is started; its LOADED result calls back here with merge true. If a
   * map is registered, it is reused, and the old current map is merged in only when merge is true.
   * currentFile is set last in both cases, before any load finishes.
   */
  private void switchFile (final String filename, final boolean merge) {
    AudioCacheMap cache = getCacheMap(filename);
    if (cache == null) {
      this.cache = new AudioCacheMap(cacheListener);
      this.cache.statusListener = statusListener;
      // Registered before startLoader, so getCacheMap finds a map under this name straight away.
      register(filename, this.cache);

      startLoader(filename);
    }
    else {
      cache.cacheListener = cacheListener;
      cache.statusListener = statusListener;
      if (merge && AudioCacheService.this.cache != null && cache != AudioCacheService.this.cache) {
        // merge changes from previous cache into this one
        cache.merge(AudioCacheService.this.cache);
      }
      AudioCacheService.this.cache = cache;
    }

    AudioCacheService.this.currentFile = filename;
  }

  private boolean hasChanges () {
    // Unsaved when the last status change is newer than the start of the last completed save.
    // Example: change at 1000 ms, save started at 900 ms gives true. One started at 1200 ms
    // afterwards gives false.
    return lastChangeTime > lastSaveTime;
  }

  @Override
  public IBinder onBind (final Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate () {
    super.onCreate();
    NetworkState.init(this);
    AudioCacheMap.init(this);

    broadcaster = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in earlier support libraries
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Low importance with lights, vibration and badge turned off keeps the notification quiet,
      // and VISIBILITY_SECRET hides it on the lock screen.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field initializer has already made a map. It is replaced here only if it was cleared or
    // is the shared EMPTY map.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      this.cache = new AudioCacheMap(cacheListener);
    }
    cache.statusListener = statusListener;

    // Register broadcast receivers
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.PROGRESS");
      filter.addAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev413647.app938445.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // Reset to empty whenever the receiver is registered, so no name left from before blocks a
        // new save. loadingFile below is reset the same way.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters first, so no result is handled during teardown. The saveIfChanged below starts
    // AudioCacheSaver, but this instance will no longer receive that save's outcome.
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // Detaches the listeners, because the map may stay reachable through cacheMaps and would
    // otherwise keep calling into the destroyed service.
    if (cache != null) {
      cache.statusListener = null;
      cache.cacheListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory () {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved (final Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind (final Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  /**
   * Ignores empty names and the file already loading, so repeated LOAD_CACHE requests start only
   * one load. loadingFile is set before startService so the result can be matched to it.
   */
  final void startLoader (final String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);
      loadingFile = filename;

      startService(loaderIntent);

      if (filename.equals(queuedFile)) queuedFile = "";
    }
  }

  /**
   * The intent carries only the filename; register first makes the map reachable under that name.
   * saveStartTime, taken here, becomes lastSaveTime when SAVED arrives. ContextCompat falls back
   * to startService before API 26.
   */
  private void startSaver (final String filename, final AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      register(filename, cache);
      saverIntent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);
      savingFile = filename;
      saveStartTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }
  }

  @Override
  public int onStartCommand (final Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM only cause the service to be created, and any
    // other action is ignored.
    String action = intent.getAction();
    if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.START")) {
      // set notification channel // done in onCreate
    }
    else if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
      // An empty FILENAME falls back to currentFile. If both are empty, saveCache and startLoader
      // ignore the request.
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;

      boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.ONLY_IF_CHANGED", false);
      // The non-short-circuit | also evaluates hasChanges, which has no side effects. The save
      // runs when ONLY_IF_CHANGED is false or there are changes.
      if (!onlyIfChanged | hasChanges()) saveCache(filename);
    }
    else if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;

      startLoader(filename);
    }
    else if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.SET_ITEM")) {
      // nothing to do
    }
    else if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("net.mivorio.dev413647.app938445.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    return START_NOT_STICKY;   // don't restart
  }


  /* API ---------------------------------------------------------------- */

  private AudioCacheApi.StatusListener listener;

  /**
   * Each setter forwards to the current map and does nothing once onDestroy has cleared it.
   */
  @Override
  public final void setItemStatus (String key, final CacheItem.CacheState state) {
    if (cache != null) {
      cache.setStatus(key, state);
    }
  }

  @Override
  public final void setCached (final String fromUri, final boolean cached) {
    if (cache != null) {
      cache.setCached(fromUri, cached);
    }
  }

  @Override
  public final void setProgress(final String fromUri, final int progress) {
    if (cache != null) {
      cache.setProgress(fromUri, progress);
    }
  }

  /**
   * False for a null URI and whenever nothing is pending.
   */
  final boolean isPending (final String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  @Override
  public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    // A URI already pending returns true without a second request, so activeCount counts it once.
    if (isPending(fromUri)) return true;

    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        // Unless overwrite is set, a cached item whose file is still on disk is answered with
        // ALREADY_IN_CACHE and marked READY. A cached entry whose file is gone falls through and
        // is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
          String toPathAndName = cache.getPath(fromUri);
          File file = new File(toPathAndName);
          if (file.exists()) {
            cache.setStatus(fromUri, CacheItem.CacheState.READY);

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPathAndName);
            broadcaster.sendBroadcast(intent);
            return true;
          }
        }

        // Without a connection nothing is started, the status is left unchanged and false is
        // returned.
        if (NetworkState.isConnected()) {
          Notification notification = getNotificationBuilder()
                  .setContentText("")
                  .build();
          // The counter is raised and the foreground notification shown only for a download that
          // is started, since only its result broadcast lowers the counter again.
          activeCount++;
          // Called on every start. The shared id means one notification, whatever the number of
          // downloads.
          startForeground(R.id.audio_download_notification, notification);

          cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

          File cacheDir = new File(cache.getDirectory());
          cacheDir.mkdirs();
          // The new target path is stored with setPath before the intent reads it back through
          // getPath.
          String toPathAndName = cache.createPath(fromUri);
          cache.setPath(fromUri, toPathAndName);

          Intent downloaderIntent = new Intent(this, FileDownloader.class);
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", cache.getPath(fromUri));
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.ACCEPT_HEADER", "audio/*");
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", autoplay);
          // Tags the request with the file current now. Results carry it back as
          // AUDIO_CACHE_FILENAME, and the receiver compares it with currentFile at that later
          // time.
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", currentFile);
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", autoplayIntent);
          // overwrite only decides the in-cache check above; the downloader is always sent false.
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.OVERWRITE", false);
          ArrayList<String> mimeTypes = new ArrayList<>();
          mimeTypes.add("text/html");
          downloaderIntent.putStringArrayListExtra("net.mivorio.dev413647.app938445.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

          startService(downloaderIntent);

          addPending(fromUri);

          return true;
        }
      }
    }
    return false;
  }

  @Override
  public final boolean downloadFile(final String fromUri) {
    // Same as startDownload with no overwrite and no autoplay.
    return startDownload(fromUri, false, false, null);
  }

  @Override
  public final void cancelDownload(final String fromUri) {
    // Only QUEUED or DOWNLOADING items get a cancel request. activeCount is lowered later by the
    // CANCELLED broadcast, not here.
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        CacheItem.CacheState state = cache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
          Intent downloaderIntent = new Intent("net.mivorio.dev413647.app938445.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.TIMESTAMP", System.currentTimeMillis());
          downloaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", currentFile);
          startService(downloaderIntent);
        }
      }
    }
  }

  @Override
  public final boolean deleteCachedFile(final String fromUri) {
    // Returns false when there is no map, an empty URI, no network connection or an item that is
    // not cached, and true for any cached item otherwise. An existing file is deleted by
    // FileDeleteTask and the entry cleared only in its success callback. A file already gone has
    // its entry cleared at once, and an empty path leaves the entry unchanged.
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        if (NetworkState.isConnected()) {
          if (cache.isCached(fromUri)) {
            final String toPathAndName = cache.getPath(fromUri);
            if (toPathAndName != null && toPathAndName.length() > 0) {
              final File file = new File(toPathAndName);
              if (file.exists()) {
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onComplete (final boolean success) {

                    if (success) {
                      cache.setCached(fromUri, false);
                      cache.setStatus(fromUri, CacheItem.CacheState.READY);

                      broadcastDeleted(fromUri, toPathAndName);
                    }
                    else  {
                      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPathAndName));
                    }
                  }
                };
                FileDeleteTask deleter = new FileDeleteTask(callback);
                deleter.execute(toPathAndName);
                return true;
              }
              cache.setCached(fromUri, false);
              cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public final CacheItem getItem (final String key) {
    if (cache != null) return cache.getItem(key);
    else return CacheItem.empty();
  }

  @Override
  public final boolean isTracked (final String fromUri) {
    if (cache != null) return cache.contains(fromUri);
    else return false;
  }

  @Override
  public final boolean isCached (final String fromUri) {
    if (cache != null) return cache.isCached(fromUri);
    else return false;
  }

  @Override
  public final String getCachePath (final String fromUri) {
    String path = "";
    if (cache != null) path = cache.getPath(fromUri);
    return path;
  }

  @Override
  public final void selectFile (final String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFile)) return;
        if (currentFile == null || currentFile.length() <= 0) {
          switchFile(filename, true);
          return;
        }
        register(currentFile, cache);
        saveCache(currentFile);
      }
      switchFile(filename, false);
    }
  }

  @Override
  public final void mergeAndDelete (final String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename != null && filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound) {
        if (!filename.equals(currentFile)) {
          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);
          loaderIntent.putExtra("net.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", true);
          startService(loaderIntent);
        }
      }
    }
  }

  /**
   * All broadcast helpers send through the local broadcaster with CATEGORY_DEFAULT, the category
   * the receivers in this service also filter on.
   */
  final void broadcastDownloaded (final String fromUri, final String toPathAndName) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPathAndName);

    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted (final String fromUri, final String toPathAndName) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.TO_PATH", toPathAndName);

    broadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded (final String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);

    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sends an empty FILE extra and no ERROR_MESSAGE. It is used where no URI or message is at hand.
   */
  final void broadcastError () {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FILE", "");

    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage (final String file, final String error) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE", error);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FILE", file);

    broadcaster.sendBroadcast(intent);
  }

  /**
   * Used for both loader and saver cancellations, so FILENAME may name a file that was being
   * loaded or one that was being saved.
   */
  final void broadcastCancelled (final String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev413647.app938445.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev413647.app938445.extra.FILENAME", filename);

    broadcaster.sendBroadcast(intent);
  }
}
