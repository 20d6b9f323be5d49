/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so the static getStatus and is* helpers can read
 * progress through any ContextWrapper. The loaded or expanded playlist is held in a static field
 * that EXPAND and SAVE both read. A LOAD or a setCurrentPlaylist call must therefore come before
 * either of them. CANCEL is acted on in onStartCommand on the main thread: it flags the live
 * loader and expander, then stops the service.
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

public class Audio500660_PlaylistManager extends IntentService {
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager.action.CANCEL";
	/**
	 * Preferences file that keeps the last status under PREFS_STATUS_KEY as the enum's name().
	 * getStatus turns it back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String EXTRA_PARAM_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carried by the ERROR and PLAYLIST_NOT_LOADED broadcasts as the status name, so receivers can
	 * tell which failure happened.
	 */
	protected static final String EXTRA_PARAM_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit. The one-day default
	 * therefore applies only to load intents that leave the extra out.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio500660_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Marked volatile because onStartCommand and onDestroy run on the main thread and touch these
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio500660_PlaylistManager() {
		super("Audio500660_PlaylistManager");
	}
	
	/**
	 * Every broadcast action is this prefix plus "broadcast.", followed by PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev413647.app938445.Audio500660.PlaylistManager.";
	}

	/**
	 * Returns null when the load was cancelled, failed, stale, missing or unreadable. On the
	 * cancelled path the status is left as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() runs, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Give up if loading was cancelled or failed.
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a timestamp 1000 ms before now and maxAge 86400000, the age is
				// 1000, which is in range, so the playlist is FRESH. A timestamp in the future
				// gives a negative age, which counts as STALE unless maxAge <= 0.
				long playlist_age = now - loader.timestamp;
				if (maxAge <= 0 || (playlist_age >= 0 && playlist_age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it and
					// sends the PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass. Otherwise a missing file
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Defaults to UNKNOWN when the key has never been written. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
			String status = preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(status);
		}
		return s;
	}

	/**
	 * Sends the current status field, so each caller calls setStatus first. The filename and
	 * playlist-id extras are left out when they are null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");

		// Add the default category (required to receive implicit intents).
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on without going through a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel or onDestroy during the save acts on this
			// loader. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

					// Add the default category (required to receive implicit
					// intents).
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first, then the value is written with commit(), which writes at once on
	 * this thread, so getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFS_STATUS_KEY, status.name());
				preferencesEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a support library Local Broadcast Manager instance to broadcast intents out to any registered receivers.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels the loader by setting its state directly, and only when it is opening or
		// reading. This is skipped while a save is under way.
		if (status != PlaylistStatus.SAVING) {
			// Attempt to stop the loader, if not saving a file.
			if (loader != null) {
				if (loader.isOpening() || loader.isReading()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename is checked. A bad filename then overwrites it
			// with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// An intent without the max-age extra uses the one-day default.
			long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// The cancel flags are checked after the load returns, so a cancel that arrives
				// mid-load overrides even a successful result.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Loading was cancelled (by a cancel request, the loader or the expander)
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

							// Add the default category (required to receive
							// implicit intents).
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Update the current playlist
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);

						}
					} else {
						// Reached when loadPlaylist returned null without a cancel.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

						// Add the default category (required to receive
						// implicit intents).
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expanded playlist
			Playlist playlist = null;
			// The local copy shadows the static field, so later reassignment does not change which
			// playlist is expanded.
			Playlist currentPlaylist = Audio500660_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				// These ids default to 0 when absent, and each must name a string-array resource
				// for getStringArray to succeed.
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Example: filename "" with the flag true gives false. A null filename still gives
				// true, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and title from the current playlist, and
						// creator, info, annotation and image are copied over below. The four
						// arrays supply the tracks.
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.creator = currentPlaylist.creator;
							this.expander.info = currentPlaylist.info;
							this.expander.annotation = currentPlaylist.annotation;
							this.expander.image = currentPlaylist.image;
							Playlist.PlaylistExpander exp = expander.expand(files, titles, descriptions, trackTypes);
							playlist = exp.build();
						}
					}
				}

				// Expansion was cancelled by the expander
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Order: AudioService is told first, then the static playlist is replaced,
					// then PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	
						// Add the default category (required to receive implicit intents).
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Update the current playlist
						Audio500660_PlaylistManager.currentPlaylist = playlist;
	
						broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after EXPANDED is set and broadcast, so the status then moves
					// to SAVING and ends at SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here, before the filename is read. savePlaylist sets it again, or
			// replaces it with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio500660_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand(), which runs before the queued onHandleIntent().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so it can reach a load or
				// expand already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Calls stopSelf() without a start id, so the service stops even if other intents
				// are still queued. super.onStartCommand still queues this CANCEL intent, and
				// onHandleIntent ignores it.
				stopSelf();
				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
