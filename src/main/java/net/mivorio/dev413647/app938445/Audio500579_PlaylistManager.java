/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request
 * intent at a time, and reports each outcome through local broadcasts. Progress is kept in a
 * volatile status field and also committed to SharedPreferences under "STATUS", so the static
 * query helpers can read it from other components without a service instance. The static
 * currentPlaylist is shared by all requests: a successful load or expansion replaces it, and a
 * save writes it. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * running loader or expander that the worker thread then checks. AudioService is handed each
 * freshly loaded or expanded playlist.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500579_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is what a later SAVE or EXPAND request
     * works on.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy on the main thread can reach
     * the loader that the worker thread is using and mark it cancelled; savePlaylist also stores
     * its save loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and checked by the load and expand branches of onHandleIntent; no
     * shown code clears it.
     */
    private volatile boolean cancelled;

    /**
     * Only action and broadcast names use this prefix; the extra keys below are built from a
     * separate literal prefix.
     */
    private static final String PACKAGE_PREFIX = "net.mivorio.dev413647.app938445.Audio500579.PlaylistManager.";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
    /**
     * Values of zero or less turn off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four holds the ID of a string array resource; expansion reads all four, and a
     * missing extra yields 0.
     */
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure and cancellation, carrying the current status name and, when known,
     * the filename or playlist id.
     */
    static final String BROADCAST_CONNECTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";

    public Audio500579_PlaylistManager() {
        super("Audio500579_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a playlist loaded through this intent is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio500579_PlaylistManager.ACTION_LOAD, null, context, Audio500579_PlaylistManager.class);
        intent.putExtra(Audio500579_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio500579_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the stored
     * timestamp is within maxAgeInMs; otherwise returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING. Example: maxAgeInMs 86,400,000 and a timestamp 90,000,000 ms before now gives
     * an age above the limit, so status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age and is also stale. A cancelled load that did not fail leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        // Stored in the field before load() runs so that a cancel arriving during the load can
        // flag this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageInMs = now - playlistLoader.timestamp;
                    if (maxAgeInMs > 0 && (ageInMs < 0L || ageInMs > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever committed; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev413647.app938445.Audio500579.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These three helpers reflect the last status committed by setStatus, which may belong to a
     * request that has already ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status field rather than taking one as a parameter, so every caller calls
     * setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CONNECTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces the playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio500579_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Null playlist or a null or empty filename fails at once with ERROR_SAVING. On success the
     * status goes SAVING then SAVED and a saved broadcast carries the filename; an IOException
     * gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces the field, and onDestroy skips cancelling it while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }


    /**
     * commit() writes synchronously, so by the time this returns the static readers in other
     * components see the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev413647.app938445.Audio500579.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, since the framework calls onCreate
        // first; every broadcast here goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone here, so an in-progress save is not marked
        // cancelled; an expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader request
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander request
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so requests are handled strictly one after another in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Load the playlist if we haven't already done so in the last 24 hours.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMs);
                    // Any cancel flag, from the service, the loader or the expander, turns the
                    // result into CANCELLED_LOADING, overwriting whatever status loadPlaylist set.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on an accepted load, after
                                // AudioService was already notified inside loadPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is the one loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist, so a replacement by another caller during
                // expansion does not change the source used here.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // A missing resource extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true here, because "" does
                    // not equal null; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and title, and
                                // the lines below copy its other metadata across.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.album = sourcePlaylist.album;
                                    playlistExpander.artist = sourcePlaylist.artist;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Cancellation seen before expansion starts ends the request at once,
                        // before any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    }
                    // A cancel that arrives while expand() runs shows up only through the
                    // expander's own flag.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the result, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced after AudioService has the result, as the earlier comment
                            // requires.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so the status passes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, or sets ERROR_SAVING if currentPlaylist is
                // null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can flag work the worker
            // thread is doing now; the cancel intent is still queued and reaches the empty branch
            // in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loader request
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expander request
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}
