/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action. Load reads a file through Playlist.PlaylistLoader, checks its age and
 * hands it to AudioService. Expand builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander and can save the result. Save writes the current playlist. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so other components can poll
 * progress through the static helpers, while a cancel intent handled in onStartCommand flags and
 * stops the running loader and expander.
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

public class Audio500589_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"net.mivorio.dev413647.app938445.Audio500589.PlaylistManager.";
	public static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";
	
	public static final String PLAYLIST_LOADED_BROADCAST =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST =
			BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PARAM_PREFIX =
			"net.mivorio.dev413647.app938445.PlaylistManager.";
	public static final String EXTRA_FILENAME =
			EXTRA_PARAM_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PARAM_PREFIX + "extra.PLAYLIST_ID";
public static final String EXTRA_FILES_RES_ID =
		EXTRA_PARAM_PREFIX + "extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PARAM_PREFIX + "extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			EXTRA_PARAM_PREFIX + "extra.STATUS";
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the action
	 * prefix without its separator.
	 */
	private static final String PREFS_FILE_NAME =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change loader and
	 * expander state while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio500589_PlaylistManager() {
		super("Audio500589_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio500589_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file built this way
		// is accepted however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Returns null whenever the playlist is not usable: a failed, cancelled or stale load, a
	 * missing file or another IOException. The status is set on each path except cancellation,
	 * which leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();

				// Open the playlist
				loader.load(Audio500589_PlaylistManager.this, filename);

				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return p;
				// now is taken before load(), so time spent opening does not count toward the age.
				long age = now - loader.timestamp;
				// Example: now = 10,000, timestamp = 4,000 gives age 6,000. With a max age of
				// 5,000 the playlist is STALE. A negative age, meaning a timestamp later than now,
				// is also treated as stale.
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
				}

				// Load it & hand it to the audio service
				p = loader.getPlaylist(Audio500589_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException d) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException d) {
				d.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILE_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored when the broadcast that
	 * usually follows reaches a receiver that calls readStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_FILE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS_KEY, s.name());
				edit.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so a receiver can tell which stage failed, for example
		// ERROR_SAVING versus CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, because savePlaylist also stores its
		// Playlist.PlaylistLoader in the loader field and it would otherwise be marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isOpening() || loader.isReading()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread instead of in onHandleIntent, so the cancel takes
			// effect while an earlier request is still running. The intent is still queued
			// afterwards, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, the default is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
				if (filename != null && !"".equals(filename)) {
					// Load it & hand it to the audio service
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel is checked before the result. A playlist that loadPlaylist already
					// passed to AudioService is still reported here with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null)  {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so the expansion works on one fixed playlist even if the
				// static field is replaced during the run. origId keeps the original id for error
				// broadcasts.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String origId = origPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descs = null;
							String[] types = null;
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descs = res.getStringArray(descResId);
								types = res.getStringArray(typesResId);
								// The expander only gets track lists from resources, so these
								// settings are copied over from the original playlist.
								expander.minElements = origPlaylist.minElements;
								expander.baseUrl = origPlaylist.baseUrl;
								expander.discName = origPlaylist.discName;
								expander.photosBaseUrl = origPlaylist.photosBaseUrl;
								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancel that arrives during expand() takes priority over whatever partial
					// playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before currentPlaylist
							// is replaced. If save is set, the status then moves on from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. If p or filename is missing, the status goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		}
	}
	
	/**
	 * A null playlist, null filename or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written through a Playlist.PlaylistLoader that wraps
	 * it, and the result is reported as PLAYLIST_SAVED or as an error.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on this saving
			// loader. onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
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
	}
}
