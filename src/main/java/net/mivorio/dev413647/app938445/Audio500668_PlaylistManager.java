/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. onHandleIntent picks the work by intent action.
 * Loading reads a file through a Playlist.PlaylistLoader and checks its age; expanding builds a
 * new playlist from the current one plus four resource string arrays; saving writes the current
 * playlist to a file. Results live in the static currentPlaylist, and every status change goes
 * through writeStatus, which stores it both in a field and in a private preferences file that the
 * static readers such as isLoading query. Cancel requests are seen in onStartCommand on the main
 * thread, which flags the running loader or expander; the worker checks those flags once the work
 * returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio500668_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast in this class goes through it, so results reach only
	 * receivers registered in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread. Each load and each save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request, so later load and expand requests on the same
	 * service instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; expand and save both work on whatever the
	 * last load or expand stored here.
	 */
	private static Playlist currentPlaylist;

    public Audio500668_PlaylistManager() {
        super("Audio500668_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so a stored playlist of any age is
	 * accepted. Without this extra the 24-hour default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio500668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor because the service has no usable context
		// until onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


    /**
     * Dispatches on the action and, for every started request, ends with either a success
     * broadcast or an error broadcast, except a cancelled expand, which returns early after its
     * error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the 24-hour default, not the no-limit 0 used by
				// createLoadIntent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// loadPlaylist returns null on a cancel without writing a status, so this
					// branch is where CANCELLED_LOADING gets recorded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bc = new Intent();
								bc.setAction(BROADCAST_PLAYLIST_LOADED);
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								bc.putExtra(EXTRA_FILENAME, filename);
								bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bc);
							}
						} else {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason (STALE, NOT_FOUND or ERROR_LOADING).
							bc.putExtra(EXTRA_STATUS, status.name());
							bc.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bc);
						}
					}
				} else {
					// Covers a null or empty filename extra.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					Playlist playlist = null;
					String basePlaylistId = basePlaylist.id;
					// All four resource id extras are required; a missing one leaves 0, which is
					// not a valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expand runs, so a cancel arriving
							// through onStartCommand can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								// The expanded playlist takes its artist, artwork, album and genre
								// from the base playlist.
								expander.artist = basePlaylist.artist;
								expander.artworkUrl = basePlaylist.artworkUrl;
								expander.album = basePlaylist.album;
								expander.genre = basePlaylist.genre;
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bc);
						}
						// Saving runs after the expanded broadcast, and its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// Expanding needs a playlist already loaded or expanded in this process.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename is handled inside savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, while the worker may still be busy, so a
	 * cancel takes effect at once instead of waiting in the queue. The cancel intent is still
	 * passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// The loader is not cancelled during a save, so a write in progress is left to finish; a
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Returns null on cancel, failure, stale data or a missing file. All but a cancel set their
	 * own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				// Example: timestamp 1,000,000 and now 4,600,000 give an age of 3,600,000 ms,
				// within the 86,400,000 default, so the result counts as FRESH. A timestamp later
				// than now gives a negative age and STALE, unless the age check is off.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && (age <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must be caught before IOException, its superclass, so a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on invalid input or an IOException, so both failures share the error path
		// below.
		boolean saved = false;
		if (playlist != null && filename!= null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy's SAVING check applies to this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;// no exception has been thrown
					writeStatus(PlaylistStatus.SAVED);
					Intent bc = new Intent();
					bc.setAction(BROADCAST_PLAYLIST_SAVED);
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bc);
				} catch (IOException e) {
					e.printStackTrace();
					;
				}
			}
		}
		if (!saved) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra always reflects the latest writeStatus; the filename is given for load and
	 * save failures and the playlist id for expand failures.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			bc.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		broadcastManager.sendBroadcast(bc);
	}

	/**
	 * commit writes synchronously, so a component calling readStatus right after this returns sees
	 * the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving here as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}




	/**
	 * Shared prefix for the action and broadcast names below, keeping them unique to this service.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev413647.app938445.Audio500668.PlaylistManager.";
	}
	/**
	 * Action intended to have a "filename" extra and optionally a "max-age" extra
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Broadcast action sent when an ACTION_LOAD action completes
	 * and a playlist has successfully been loaded. The playlist's
	 * identity (filename) is recorded in the EXTRA_FILENAME extra
	 * and its id in the EXTRA_PLAYLIST_ID extra.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action sent when an ACTION_LOAD action completes
	 * but a fresh playlist has not successfully been loaded. The
	 * status is recorded in the EXTRA_STATUS extra and the filename
	 * in the EXTRA_FILENAME extra.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent when an ACTION_SAVE action completes
	 * with the playlist having been successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME for load and save failures or EXTRA_PLAYLIST_ID
	 * for expand failures.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


	/**
	 * Action intended to have the res-id extras of the files, titles, descriptions
	 * and track types arrays the current playlist is expanded with, and optionally
	 * a "filename" extra and a "save after expanding" extra
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action intended to have a "filename" extra the current playlist is saved to
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Carries the new playlist's id in EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";


	private static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Private preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREFERENCES_FILE = "net.mivorio.dev413647.app938445.Audio500668.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Default maximum age of a stored playlist: 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
}
