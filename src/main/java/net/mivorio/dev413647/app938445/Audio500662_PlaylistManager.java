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
 * An {@link IntentService} subclass for asychronously loading, expanding or saving 
 * playlists.
 */
public class Audio500662_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for action strings
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev413647.app938445.Audio500662.PlaylistManager.";
	
	/**
	 * Prefix for broadcast strings
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Action for sending an intent to this service to load the specified playlist.
	 * Defined extras are: {@link #EXTRA_MAX_AGE_MILLISECS} (default 24 hours) and 
	 * {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action for sending an intent to this service to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action for sending an intent to this service to save the current playlist 
	 * under {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action for sending an intent to this service to cancel current playlist 
	 * activity.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Action for intents broadcast when a playlist is loaded by this service.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Action for intents broadcast when a playlist is saved by this service.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Action for intents broadcast when a playlist is expanded by this service.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Action for intents broadcast when a playlist is not found, or on an error or 
	 * cancellation while loading, saving or expanding.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra key for the file name of the playlist to be loaded or saved.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra key for the current status this service or, in the event of an error, the 
	 * reason for the error. Will be one of the values defined in {@link PlaylistStatus}.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra key for the ID of the playlist that this service worked on.
	 */
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra key for the maximum age of a playlist, in milliseconds. Playlists 
	 * older than this will not be used. Only valid for the ACTION_LOAD intent. 
	 * Defaults to 24 hours if not specified.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of shared preference file for storing service-related state.
	 */
	private static final String SERVICE_PREF_FILES = "net.mivorio.dev413647.app938445.Audio500662.PlaylistManager";
	
	private static Playlist currentPlaylist;
	
	/**
	 * Current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loads or saves a playlist; used to cancel a load in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expands a playlist; used to cancel an expansion in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set once a cancel intent has been received, so that queued operations stop.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcasts our intents locally
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * Contructor. Name must match the final class name. 
	 * -- Used by the system.
	 */
	public Audio500662_PlaylistManager() {
		super("Audio500662_PlaylistManager");
	}
	
	
	/**
	 * Creates an intent that loads the given playlist file with no maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing 0 turns off the staleness check. Without this extra, onHandleIntent falls back
		// to the 24-hour default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio500662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the prefix used for this service's action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Loads the specified playlist.
	 * @param filename 
	 * @param maxAgeMillis if zero then this implies there is no maximum age and the 
	 * playlist will be loaded even if it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING and null is returned. If it
				// failed without throwing, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is read before load(), so a slow load does not add to the age.
					// Example: with a maximum of 86,400,000 ms, an age of 90,000,000 ms is stale.
					long ageMillis = nowMillis - loader.timestamp;
					// A negative age means the stored timestamp is in the future, and it counts as
					// stale. Stale leaves the result null.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// Considered stale
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let audio service know about the new playlist.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and a null result. The caller then broadcasts
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * Reads the current service status from storage. This can be used when the service
	 * is not running to determine the last known operation that it was performing.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREF_FILES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant. Stored names must keep matching the enum constants.
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Broadcasts an error intent.
	 * @param filename if the error applies to a specific file
	 * @param playlistId if the error applies to a specific playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers call setStatus() before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves the playlist.
	 * @param filename the filename under which to save the playlist
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				// Returning here skips the error path below.
				return;	// Success
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException from save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets {@link #status} and also stores it in shared preferences, so that the 
	 * last known status can be read with {@link #readStatus(ContextWrapper)} while 
	 * the service is not running.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SERVICE_PREF_FILES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns the currently loaded playlist, or null if no playlist is loaded. Does not 
	 * trigger the loading of the default playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns true if a playlist expansion was in progress last time the service was
	 * active.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if a playlist load was in progress last time the service was
	 * active.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here.
		PlaylistStatus oldStatus = readStatus(context);
		return oldStatus == PlaylistStatus.LOADING 
				|| oldStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if a playlist save was in progress last time the service was
	 * active.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus oldStatus = readStatus(context);
		// EXPANDING also counts as saving, since an expansion may save afterwards.
		return oldStatus == PlaylistStatus.SAVING 
				|| oldStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/*
	 * Methods implementing abstract or overriding superclass methods
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so the save can finish. The expander is cancelled
		// in either case.
		if (status != PlaylistStatus.SAVING) {
			// Note: If we are still saving a playlist when the service is being 
			// destroyed, we will allow the save to complete.
			
			// Cancel any ongoing load
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel any ongoing expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h, which is 24*60*60*1000 = 86,400,000 ms. It applies only
				// when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				
				if (filename == null || "".equals(filename)) {
					// If we reach this point then it is because the caller didn't 
					// specify a filename when creating the intent
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// loadPlaylist() returns normally on cancel, so cancellation is checked
					// afterwards. The cancelled flag is never cleared, so it applies to every
					// later intent in this service instance.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Indicate that the load completed
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting, so receivers calling
								// getCurrentPlaylist() see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							// A null result without a cancel leaves the status at STALE,
							// NOT_FOUND or ERROR_LOADING. That status is sent with the broadcast.
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a local copy, so setCurrentPlaylist() calls during the expansion do not
				// change the source.
				Playlist workingPlaylist = currentPlaylist;
				if (workingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				
				String playlistId = workingPlaylist.id;
				// All four resource IDs must be supplied. With the default 0, getStringArray()
				// throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist() rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) 
						&& intent.getBooleanExtra(
								"net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
				);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingPlaylist.id);
					return;
				} else {
					if (workingPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									workingPlaylist.id, workingPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Set some default values.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.defaultArtist = workingPlaylist.defaultArtist;
								currentExpander.defaultImage = workingPlaylist.defaultImage;
								currentExpander.defaultAlbum = workingPlaylist.defaultAlbum;
								currentExpander.defaultDescription = workingPlaylist.defaultDescription;
								
								// Runs on the worker thread. A cancel from onStartCommand() on the
								// main thread can interrupt it.
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation takes priority over a finished expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let audio service know about the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, and its status then replaces
					// EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread before the intent is queued. This lets
				// a cancel reach work already running on the worker thread.
				cancelled = true;
				
				// Cancel any ongoing load
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel any ongoing expander
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() with no start ID stops the service even if intents are still queued.
				// onDestroy() then cancels the loader and expander.
				stopSelf();
			}
		}
		
		// The superclass queues every intent for onHandleIntent(), including cancel intents.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}
	
	
}
