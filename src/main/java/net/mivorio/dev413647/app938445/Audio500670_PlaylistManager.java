/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * each as an intent handled one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through getStoredStatus, and reports the outcome with local broadcasts. The loaded or expanded
 * playlist sits in a static field that expand and save read, so an expand or save needs an earlier
 * successful load. A CANCEL intent is caught in onStartCommand on the main thread, where it flags
 * the loader and expander the worker thread is using.
 */
package net.mivorio.dev413647.app938445;

import static net.mivorio.dev413647.app938445.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This class does the heavy lifting of loading and saving playlists:
// - This can be started from an Activity with Intent methods
// - It broadcasts a message that tells what actions have completed
// - They key part of the Intent for LOAD_PLAYLIST is EXTRA_FILENAME
// - This intent service calls AudioService to let it know when an expanded
//     playlist has been created.

public class Audio500670_PlaylistManager extends IntentService {

	/**
	 * Action strings pick the branch in onHandleIntent; CANCEL is also acted on earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.CANCEL";

	/**
	 * ERROR carries EXTRA_STATUS naming the failure or cancellation status, while a load that ends
	 * stale, not found or failed inside loadPlaylist goes out as NOT_LOADED instead.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_FILENAME is the load source, the save target, and the optional save target after
	 * expanding.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 ms, the default maximum age when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Static, so it outlives a single intent and a single service instance; expand and save both
	 * start from it.
	 */
	private static Playlist currentPlaylist; // initially null
	/**
	 * Set in onCreate; every broadcast goes through it, so nothing here broadcasts before onCreate
	 * has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Current status
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and builder while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by CANCEL on the main thread; the LOAD and EXPAND branches test it after their setup or
	 * work.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander builder;

	public Audio500670_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent.
		super("Audio500670_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load or expansion before going away, but leave a save alone
		if (status != SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in the queue so it can reach a loader or builder that is
			// busy right now; the intent still goes to super and is queued, where onHandleIntent
			// does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// -----------------------------
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				// A missing or empty name fails before any loader is made; with a null name the
				// error broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = null;
				playlist = loadPlaylist(filename, maxAgeMillis); // only not null when succeeded
				// loadPlaylist returns null on a cancelled loader without changing the status from
				// LOADING, so this check is what turns that case into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means stale, missing or unreadable, and EXTRA_STATUS carries the
				// status loadPlaylist set.
				if (playlist == null) {
					Intent loadFailedIntent = new Intent();
					loadFailedIntent
							.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
					loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadFailedIntent);
				} else {
					// Send broadcast to tell the world
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						loadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Make sure it is not null add BEFORE sending the Broadcast (callbacks)
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				// -----------------------------
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(EXPANDING);
				// The playlist from the last successful load or expand.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String saveFilename = null;
				boolean saveAfterExpanding = false;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveFilename still reads the flag, because "".equals(null) is false;
					// savePlaylist then fails on the null name and reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				}
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL or onDestroy can cancel it while
							// expand runs.
							builder = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (builder != null) {
								// All four arrays are read before expansion, so each of the four
								// resource-id extras must name a string array.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] types = res
										.getStringArray(trackTypesId);
								// Metadata is copied onto the builder before expand, so build
								// carries it into the expanded playlist.
								builder.creator = unexpandedPlaylist.creator;
								builder.info = unexpandedPlaylist.info;
								builder.annotation = unexpandedPlaylist.annotation;
								builder.image = unexpandedPlaylist.image;
								expandedPlaylist = builder.expand(files, titles,
										descriptions, types).build();
							}
						}
					}
				}
				// Checked after build, so a cancel during expand reports CANCELLED_EXPANDING
				// instead of a result.
				if (builder != null && builder.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// No expanded playlist here means the Resources or the build gave nothing back.
				if (expandedPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(EXPANDED);
					// AudioService gets the expanded playlist, before currentPlaylist is
					// replaced and before the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Make sure it is not null add BEFORE sending the Broadcast (callbacks)
						currentPlaylist = expandedPlaylist;
						expandedIntent
								.putExtra(
										EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs in the same intent, so the status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				// -----------------------------
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(SAVING);
				// Saves whatever currentPlaylist holds; with no earlier load it is null and the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				// -----------------------------
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a PlaylistLoader kept in the loader field; onDestroy sees status
	 * SAVING and leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING, with the filename, possibly null, in the broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			failed = true;
		} else {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				}
			}
		}
		if (failed) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the load finished and is young enough. Age is the time taken
	 * before loading minus the loader's timestamp: with maxAgeMillis at ONE_DAY (86,400,000) and
	 * an age of 90,000,000 the result is STALE, and a negative age, a timestamp ahead of now, is
	 * STALE as well unless maxAgeMillis is zero or less.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timeCreated = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader hits neither branch, so the status stays LOADING and null
				// comes back for the caller to sort out.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageMillis = timeCreated - loader.timestamp;
					if (maxAgeMillis <= 0
							|| (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						// AudioService is told before the caller stores currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Package-level access to the static playlist that expand and save work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Matches the start of the action and broadcast strings and PREFS_NAME followed by a dot; the
	 * EXTRA keys use a different prefix.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.";
	}

	/**
	 * commit writes the preferences synchronously, so a component calling getStoredStatus after a
	 * broadcast already reads the new status; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when nothing has been stored yet; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				retval = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, UNKNOWN.name()));
			}
		}
		return retval;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// Count EXPANDING as LOADING
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// Count EXPANDING as SAVING
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Reads the stored value, not the field, so it works from any component holding a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so a stored playlist of any age loads as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio500670_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return retval;
	}

	/**
	 * Reads the status field, so every caller sets the status first; the filename and playlist id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
