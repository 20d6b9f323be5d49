/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, and saves it. onHandleIntent picks the branch
 * by action string. Each step records its progress through setStatus, which keeps the status in a
 * volatile field and also in private SharedPreferences, so static helpers such as getStatus can
 * read it from any ContextWrapper. Results go out as local broadcasts, and error broadcasts carry
 * the status name. The loaded or expanded playlist sits in a static field. Cancel intents are
 * handled in onStartCommand on the main thread, so they can mark a running loader or expander
 * while the worker is busy.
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

public class Audio500664_PlaylistManager extends IntentService {

	/**
	 * Each action constant begins with this prefix, which actionPrefix() exposes to callers.
	 */
	private static final String Prefix_Action = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.";
	private static final String Prefs_Name = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String Pref_Status = "STATUS";

	private static final String Action_Load = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.LOAD";
	private static final String Action_Expand = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.EXPAND";
	private static final String Action_Save = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.SAVE";
	private static final String Action_Cancel = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.CANCEL";

	private static final String Action_Broadcast_Error = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.ERROR";
	private static final String Action_Broadcast_Playlist_Saved = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Action_Broadcast_Playlist_Loaded = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String Action_Broadcast_Playlist_Not_Loaded = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String Action_Broadcast_Playlist_Expanded = "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String Extra_Filename = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	private static final String Extra_Max_Age_Millisecs = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String Extra_Status = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
	private static final String Extra_Playlist_Id = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	private static final String Extra_Files_Res_Id = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
	private static final String Extra_Titles_Res_Id = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
	private static final String Extra_Descriptions_Res_Id = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String Extra_Track_Types_Res_Id = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String Extra_Save_After_Expanding = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance. It is written after a successful load or
	 * expand and by setCurrentPlaylist, and it is read by the expand and save branches.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These four fields are volatile because onStartCommand reads and writes them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio500664_PlaylistManager() {
		super("Audio500664_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. Without the extra,
	 * onHandleIntent falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action_Load, null, context, Audio500664_PlaylistManager.class);
		intent.putExtra(Extra_Filename, filename);
		intent.putExtra(Extra_Max_Age_Millisecs, 0L);

		return intent;
	}

	public static String actionPrefix() {
		return Prefix_Action;
	}

	/**
	 * Returns null unless the load finished without cancellation or failure and passed the age
	 * check. Only that path sets FRESH and calls AudioService. If the loader was cancelled, no
	 * status is set here, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before load(), so time spent loading does not add to the age.
			long now = System.currentTimeMillis();
			loader.load(Audio500664_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// For example, max age 1000 and a timestamp 1500 ms ago gives STALE. A negative
				// age, from a timestamp later than now, is also STALE. A max age of 0 or less
				// skips the check.
				if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it reflects the last setStatus
	 * of any instance. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Pref_Status)) {
			status = PlaylistStatus.valueOf(prefs.getString(Pref_Status, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sends the status field as it stands, so callers set the error status before calling this.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Action_Broadcast_Error);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Extra_Status, status.name());

		if (filename != null) {
			broadcast.putExtra(Extra_Filename, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extra_Playlist_Id, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save entirely and falls through to
	 * ERROR_SAVING plus an error broadcast. An IOException from save leads to the same result.
	 * Only a save without exception sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean succeeded = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				succeeded = true;

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(Action_Broadcast_Playlist_Saved);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(Extra_Filename, filename);

				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!succeeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Pref_Status, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the shared status, so it answers for whatever work was recorded last, not for a given
	 * caller.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone because it is the object doing the save.
		// Otherwise, a running loader is marked CANCELLED. If it is not running, cancel() is
		// tried, and the state is also set when that returns true.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.cancel())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		// Sets LOADING before validating, so a missing filename ends as ERROR_LOADING with an
		// error broadcast.
		if (Action_Load.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Extra_Filename);
			// Defaults to 86400000 ms, 24 hours, when the extra is absent.
			long max_age_millisecs = intent.getLongExtra(Extra_Max_Age_Millisecs, 86400000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, max_age_millisecs);

			// A cancel flag, a cancelled loader or a cancelled expander wins over any result. For
			// example, a playlist loaded just before a cancel is dropped, and CANCELLED_LOADING is
			// reported.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(Action_Broadcast_Playlist_Not_Loaded);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(Extra_Status, status.name());
				broadcast.putExtra(Extra_Filename, filename);

				broadcastManager.sendBroadcast(broadcast);
				return;
			}

			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(Action_Broadcast_Playlist_Loaded);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
				// the new playlist.
				currentPlaylist = playlist;

				broadcast.putExtra(Extra_Filename, filename);
				broadcast.putExtra(Extra_Playlist_Id, playlist.id);

				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (Action_Expand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on whatever the last load, expand or setCurrentPlaylist stored. With
			// none stored, it fails at once with no filename or id.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each missing resource id reads as 0.
			int files_resId = intent.getIntExtra(Extra_Files_Res_Id, 0);
			int titles_resId = intent.getIntExtra(Extra_Titles_Res_Id, 0);
			int descriptions_resId = intent.getIntExtra(Extra_Descriptions_Res_Id, 0);
			int track_types_resId = intent.getIntExtra(Extra_Track_Types_Res_Id, 0);
			String filename = intent.getStringExtra(Extra_Filename);
			boolean save_after_expanding = intent.getBooleanExtra(Extra_Save_After_Expanding, false);

			// An empty filename turns saving off. A null filename leaves it on, and savePlaylist
			// then reports ERROR_SAVING.
			if ("".equals(filename)) {
				save_after_expanding = false;
			}

			Playlist expanded_playlist = null;

			// a cancellation is reported here, and nothing is expanded
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {

					// The expander gets the source playlist's id, title, folder, path, subtitle
					// and type, so the expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(files_resId);
						String[] titles = res.getStringArray(titles_resId);
						String[] descriptions = res.getStringArray(descriptions_resId);
						String[] track_types = res.getStringArray(track_types_resId);

						expander.folder = playlist.folder;
						expander.path = playlist.path;
						expander.subtitle = playlist.subtitle;
						expander.type = playlist.type;

						expanded_playlist =
								expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}

			// Covers a cancel that arrived during expand(). onStartCommand calls expander.cancel()
			// on the main thread.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			// Sets EXPANDED, notifies AudioService, replaces the current playlist and broadcasts
			// its id. An optional save follows, and its status of SAVED or ERROR_SAVING then
			// replaces EXPANDED.
			if (expanded_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expanded_playlist);

				if (expanded_playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Action_Broadcast_Playlist_Expanded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expanded_playlist;

					broadcast.putExtra(Extra_Playlist_Id, expanded_playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				if (save_after_expanding) {
					savePlaylist(expanded_playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
		} else if (Action_Save.equals(action)) {
			// savePlaylist sets SAVING again only when its inputs are valid. Otherwise it moves
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(Extra_Filename));
		} else if (Action_Cancel.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Action_Cancel.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
