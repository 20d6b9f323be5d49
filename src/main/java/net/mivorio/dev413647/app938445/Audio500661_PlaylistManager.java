/*
 * Runs playlist load, expand and save requests as an IntentService, which handles one queued
 * intent at a time on its worker thread, while cancel intents are caught on the main thread in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus and is* helpers can report progress from any
 * ContextWrapper. Results go out as local broadcasts with the shared action prefix, carrying the
 * file name, playlist id or failing status. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save requests read as their input.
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

public class Audio500661_PlaylistManager extends IntentService {

    /**
     * Set by a cancel intent on the main thread and read by the worker thread; it is never cleared
     * again for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so a cancel or onDestroy can mark
     * that operation cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every instance of this service and by callers of
     * setCurrentPlaylist, and it outlives each service instance.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE_NAME = "net.mivorio.dev413647.app938445";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio500661.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the value that setStatus persists, so broadcasts and onDestroy can read it without
     * going to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Audio500661_PlaylistManager() {
        super(Audio500661_PlaylistManager.class.getSimpleName());
    }

    // Builds an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio500661_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age makes loadPlaylist skip its staleness check, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    // Loads a playlist from the given file and records the loading status.
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        final Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                long nowInMillis = System.currentTimeMillis();
                // Only a load that neither failed nor was cancelled goes on to the age check; a
                // cancelled load returns null and leaves the status at LOADING for the caller to
                // replace.
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // The clock is read before load, so a long load does not count toward the age. For
                // example, with a timestamp two hours old, 7200000 is below the one-day default of
                // 86400000 and the playlist counts as fresh.
                long ageInMillis = nowInMillis - loader.timestamp;
                // A negative age means the stored timestamp lies in the future, and that is
                // treated as stale too.
                if (maxAgeMillis > 0L && (ageInMillis < 0 ||
                        ageInMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist pl = loader.getPlaylist(this);
                // The status becomes FRESH before AudioService is told, but currentPlaylist is
                // only replaced later by onHandleIntent.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + ".Audio500661.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so receivers read the cause of the failure,
        // such as ERROR_SAVING or CANCELLED_EXPANDING, from this extra.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + ".Audio500661.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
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
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so destroying the service does not mark a save
        // in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null or empty name, or no playlist, skips the save and falls through to ERROR_SAVING.
        boolean error = (playlist == null || fileName == null ||
            "".equals(fileName));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets a cancel intent reach the loader doing this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the error status and broadcast below only for invalid input
                // or an IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so readStatus reports the request as
                // busy at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName != null &&
                        !"".equals(fileName)) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading, so a null result caused by a cancel
                    // is reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {

                            // Notification PLAYLIST_LOADED
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared current
                            // playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                            return;
                        }

                        // Notification PLAYLIST_NOT_LOADED
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                } else {
                    // A missing or empty file name is reported as a loading error without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared current playlist once, so a playlist set while this
                // runs does not affect this pass.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // The four extras are string-array resource ids for files, titles,
                    // descriptions and track types; a missing extra yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descripionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the save flag and a file name that is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the source id and title here, then its
                            // description, album, artist and artwork URL below, before building
                            // the new playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descripionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = sourcePlaylist.description;
                                currentExpander.album = sourcePlaylist.album;
                                currentExpander.artist = sourcePlaylist.artist;
                                currentExpander.artworkUrl = sourcePlaylist.artworkUrl;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes after expand returns, so a playlist built by a
                    // cancelled expander is discarded and never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a receiver that calls getCurrentPlaylist gets the expanded version.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // The save runs on this same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save writes whatever playlist is current at the time this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // onStartCommand runs on the main thread even while the worker is busy, so a cancel
            // takes effect at once instead of waiting in the queue behind the running request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy cancels any loader or expander that is
                // still active.
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent, which ignores a cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
