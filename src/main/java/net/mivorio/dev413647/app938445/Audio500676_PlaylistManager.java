/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports the
 * results as local broadcasts. onHandleIntent dispatches by action: LOAD goes through
 * loadPlaylist, EXPAND builds a larger playlist from string-array resources on top of the last
 * playlist held, and SAVE writes that last playlist through savePlaylist. Progress is kept both in
 * the volatile _status field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from other components. Cancellation arrives through
 * onStartCommand on the main thread and flags whichever loader or expander is active, while the
 * static _lastPlaylist carries a loaded playlist forward to a later expand or save.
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

public class Audio500676_PlaylistManager extends IntentService {
    /**
     * The worker compares these action strings with equals, so senders must use these exact
     * constants.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.EXPAND";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with the same
     * local manager to hear them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR
            = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it stays below the int limit of about 2.1
     * billion, so the int multiplication does not overflow before widening. It applies only when a
     * LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    public static final String PREFS_NAME = "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand writes its state on the main thread while the worker thread
     * is inside load or save; savePlaylist replaces it with a loader that wraps the playlist being
     * written.
     */
    private volatile Playlist.PlaylistLoader _loader = null;
    private volatile Playlist.PlaylistExpander _expander = null;

    /**
     * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read
     * it, so it must be updated before either is sent.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand; once true, every later LOAD and EXPAND handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean _cancelled = false;

    private LocalBroadcastManager _localMgr = null;
    /**
     * Static so a loaded or expanded playlist outlives this service instance, which stops once its
     * queue is empty.
     */
    private static Playlist _lastPlaylist = null;

    static Playlist getLastPlaylist() { return _lastPlaylist; }
    static void setLastPlaylist(Playlist value) { _lastPlaylist = value; }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, because it takes the maxAge <= 0
     * branch.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio500676_PlaylistManager.ACTION_LOAD,
                            null, context, Audio500676_PlaylistManager.class);
        intent.putExtra(Audio500676_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio500676_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so callers waiting on a load also wait out an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as saving because an expansion can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(Audio500676_PlaylistManager.PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(Audio500676_PlaylistManager.PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(Audio500676_PlaylistManager.PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves to its
     * next step and other components reading preferences see it.
     */
    private void updateStatus(PlaylistStatus status) {
        _status = status;
        SharedPreferences prefs =
                getSharedPreferences(Audio500676_PlaylistManager.PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(Audio500676_PlaylistManager.PREFS_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current _status so a receiver can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio500676_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio500676_PlaylistManager.EXTRA_STATUS, _status.name());
        if (filename != null) {
            i.putExtra(Audio500676_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio500676_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        _localMgr.sendBroadcast(i);
    }

    /**
     * Returns the playlist only for a fresh, uncancelled, successful load; every other outcome
     * returns null and leaves the reason in _status. Cancellation leaves the status untouched, so
     * the caller must check isCancelled itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now;

        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // now is read before load, so the time the load takes is not counted toward the
                // file's age.
                now = System.currentTimeMillis();
                _loader.load(this, filename);
                // If the loader is cancelled, this returns null and leaves the status unchanged, and
                // the caller reports CANCELLED_LOADING. An error sets ERROR_LOADING.
                if (!_loader.isCancelled()) {
                    if (!_loader.hasFailed()) {
                        long age = now - _loader.timestamp;
                        // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give
                        // age 90,000,000, which is over the limit, so the status is STALE and null
                        // is returned. A timestamp later than now gives a negative age, which also
                        // counts as stale whenever maxAge is positive.
                        if (maxAge <= 0 || (maxAge > 0 && age >= 0 && age <= maxAge)) {
                            playlist = _loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist here, before onHandleIntent
                            // sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the
                // not-loaded broadcast can tell the two apart.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write entirely and ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            _loader = new Playlist.PlaylistLoader(playlist);
            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    success = true;
                    updateStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // success is set only after save returns without an IOException; any IOException leads to
        // ERROR_SAVING.
        if (success) {
            Intent i = new Intent();
            i.setAction(Audio500676_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            i.putExtra(Audio500676_PlaylistManager.EXTRA_FILENAME, filename);
            _localMgr.sendBroadcast(i);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio500676_PlaylistManager()
    {
        super("Audio500676_PlaylistManager");
    }

    /**
     * This prefix is shared by the ACTION_ and BROADCAST_ strings, but not by the EXTRA_ keys,
     * which use a different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The local manager has to exist before onHandleIntent runs, because every result path
        // sends through it.
        _localMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not marked cancelled, while
        // pending or running loads and expansions are cancelled.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null) {
                if (_loader.isPending() || _loader.isRunning()) {
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (_expander != null) {
            if (_expander.isPending() || _expander.isRunning()) {
                _expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on one worker thread, one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio500676_PlaylistManager.ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio500676_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra(Audio500676_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                                    Audio500676_PlaylistManager.DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even if
                    // loadPlaylist returned null for another reason.
                    if (_cancelled || (_loader != null && _loader.isCancelled()) ||
                                        (_expander != null && _expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio500676_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            _lastPlaylist = playlist;
                            i.putExtra(Audio500676_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio500676_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            _localMgr.sendBroadcast(i);
                        }
                    } else {
                        // Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the status extra
                        // tells which one occurred.
                        Intent i = new Intent();
                        i.setAction(Audio500676_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        i.putExtra(Audio500676_PlaylistManager.EXTRA_STATUS, _status.name());
                        i.putExtra(Audio500676_PlaylistManager.EXTRA_FILENAME,
                                intent.getStringExtra(Audio500676_PlaylistManager.EXTRA_FILENAME));
                        _localMgr.sendBroadcast(i);
                    }
                }
            } else if (Audio500676_PlaylistManager.ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy keeps the source playlist fixed even if setLastPlaylist is called
                // during the expansion.
                Playlist p = _lastPlaylist;
                boolean save = false;
                String filename = "";
                if (p != null) {
                    // Each id defaults to 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id with no array, so callers pass all
                    // four ids.
                    int filesResId = intent.getIntExtra(Audio500676_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio500676_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio500676_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio500676_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(Audio500676_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this check; if save is
                    // then requested, savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(Audio500676_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (_cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander keeps the source playlist's id and title, and the
                            // metadata copied below carries author, artwork, album and genre over
                            // to the result.
                            _expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (_expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                _expander.author = p.author;
                                _expander.artwork = p.artwork;
                                _expander.album = p.album;
                                _expander.genre = p.genre;

                                playlist = _expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand discards the built playlist, so neither AudioService
                    // nor _lastPlaylist sees it.
                    if (_expander != null && _expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        playlist = null;
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first and the broadcast follows; then _lastPlaylist
                        // is replaced, so a later SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio500676_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            _lastPlaylist = playlist;
                            i.putExtra(Audio500676_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            _localMgr.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast while the status still shows
                        // EXPANDING, which is why isSaving also reports true during expansion.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p.id);
                    }
                } else {
                    // With no earlier playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio500676_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when its input is
                // rejected.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(_lastPlaylist,
                            intent.getStringExtra(Audio500676_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio500676_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // reaches the job in progress instead of waiting behind it in the worker queue.
            if (Audio500676_PlaylistManager.ACTION_CANCEL.equals(action)) {
                _cancelled = true;
                if (_loader != null) {
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (_expander != null) {
                    _expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
