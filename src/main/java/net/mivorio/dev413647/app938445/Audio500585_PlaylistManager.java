/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so other components can check progress through the
 * static readStatus helpers. A loaded or expanded playlist is kept in a static field that later
 * expand and save requests read, so an expand needs an earlier load or setCurrentPlaylist. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the running loader or
 * expander for the worker thread to see.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static android.content.Intent.CATEGORY_DEFAULT;
import static net.mivorio.dev413647.app938445.PlaylistStatus.CANCELLED_EXPANDING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.CANCELLED_LOADING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.ERROR_EXPANDING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.ERROR_LOADING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.ERROR_SAVING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.EXPANDED;
import static net.mivorio.dev413647.app938445.PlaylistStatus.EXPANDING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.FRESH;
import static net.mivorio.dev413647.app938445.PlaylistStatus.LOADING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.NOT_FOUND;
import static net.mivorio.dev413647.app938445.PlaylistStatus.SAVED;
import static net.mivorio.dev413647.app938445.PlaylistStatus.SAVING;
import static net.mivorio.dev413647.app938445.PlaylistStatus.STALE;
import static net.mivorio.dev413647.app938445.PlaylistStatus.UNKNOWN;

public class Audio500585_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; all broadcasts go through it, so they are delivered only within this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written by a cancel on the main thread and read by the worker thread, hence volatile;
	 * nothing resets it, so one cancel affects every later request handled by this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the current expand request, kept so a cancel can reach it while expand runs.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Also returned by getActionPrefix, so receivers can match these action and broadcast names.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.";

	/**
	 * Name of the shared preferences file that holds the last status.
	 */
	private static final String COMPONENT_NAME = "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Zero or a negative value makes loadPlaylist accept a saved playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";

	/**
	 * Key under which the status enum name is stored.
	 */
	private static final String PREF_LAST_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, the max age used when a load intent has no
	 * EXTRA_MAX_AGE.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24L;

	// The current playlist
	private static Playlist currentPlaylist;

	public Audio500585_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio500585_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy follows and cancels again any loader or expander that is running or
				// done.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio500585_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 accepts a saved playlist of any age; without this extra the one-day
		// default would apply.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last written by any instance of this service, so other components can see
	 * progress without binding; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				COMPONENT_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_LAST_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREF_LAST_STATUS, UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio500585_PlaylistManager.readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio500585_PlaylistManager.readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio500585_PlaylistManager.readStatus(context);
		return status == EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {

		// The field update comes first so broadcasts sent right after carry the new status.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(COMPONENT_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_LAST_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a readStatus called after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Local copy so both checks below use one value even if the worker thread changes the
		// status meanwhile.
		PlaylistStatus status = this.status;

		// A loader is left alone while saving, because savePlaylist reuses this field for its save
		// loader.
		if (status != SAVING && loader != null
				&& (loader.isRunning() || loader.isDone())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isDone())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                	// A null or empty filename fails before any loader is made; the error
                	// broadcast omits the filename when it is null.
                	setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: a playlist loaded before the cancel
                    // landed is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                    	setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						// The receiver tells the cases apart by this status name, which
						// loadPlaylist set.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
            			// Stored before the broadcast so a receiver calling getCurrentPlaylist
            			// gets this playlist.
            			currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(EXPANDING);
            	Playlist playlist = null;
    			// Read once into a local so a concurrent setCurrentPlaylist cannot swap the base
    			// partway through.
    			Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null)
                {
                	setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Each id must name a string array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still
                    // attempts a save, which savePlaylist then reports as ERROR_SAVING.
                    boolean save = !"".equals(filename)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files			= null;
                    String[] titles			= null;
                    String[] descriptions	= null;
                    String[] trackTypes		= null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled)
                    {
                    	setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources r = getResources();
                        if (null != r)
                        {
                        	// Stored in the field before expanding so a cancel from the main
                        	// thread can reach it during expand.
                        	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null)
                            {
                                files		  = r.getStringArray(filesResId);
                                titles		  = r.getStringArray(titlesResId);
                                descriptions  = r.getStringArray(descriptionsResId);
                                trackTypes	  = r.getStringArray(trackTypesResId);
						
                                // The base playlist's names are handed to the expander, and expand
                                // adds the resource arrays to them before build makes the new
                                // playlist.
                                this.expander.fileNames 		= basePlaylist.fileNames;
                                this.expander.titleNames 		= basePlaylist.titleNames;
                                this.expander.descriptionNames	= basePlaylist.descriptionNames;
                                this.expander.trackTypeNames	= basePlaylist.trackTypeNames;

                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even when expand and build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                    	setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (playlist != null)
                    {
                    	// EXPANDED is set before AudioService is told and before the broadcast
                    	// goes out.
                    	setStatus(EXPANDED);
            			// AudioService is given the expanded playlist.
            			AudioService.onPlaylistExpanded(playlist);
            			Playlist expandedPlaylist = playlist;
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY_DEFAULT);
                			// The expanded playlist replaces the base one, so a later save or
                			// expand uses it.
                			currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers hear EXPANDED
                        // before SAVED or the save error.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                    	setStatus(ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// handled by onStartCommand
            }
        }
	}

	/**
	 * Returns a playlist only when FRESH. Otherwise it sets STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING when the loader is cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Kept in the field so onStartCommand can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
        boolean loaderLoadingOrExpanding = (loader != null);
        if (loaderLoadingOrExpanding)
        {
            Playlist playlist = null;
            try
            {
                // now is taken before load, so age is counted from the start. With maxAge one day
                // and a timestamp 2 h earlier, age is 7,200,000, which is fresh. A timestamp
                // in the future gives a negative age and is stale unless maxAge <= 0.
                final long now = System.currentTimeMillis();
                final Playlist.PlaylistLoader loader = this.loader;
                // A missing file is expected to throw FileNotFoundException and other read
                // failures IOException; both are mapped to statuses below.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // a non-positive maxAge accepts a playlist of any age
                    final long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 h before now, age is 90,000,000,
                    // which exceeds maxAge, so the status is STALE and null is returned.
                    if (maxAge <= 0L || (age >= 0 && age <= maxAge))
					{
                        playlist = loader.getPlaylist(this);
                    	setStatus(FRESH);
                        // AudioService hears only about fresh playlists; stale or failed loads do
                        // not reach it.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
                    	setStatus(STALE);
					}


                }
                else if (loader.hasFailed())
                {
                	setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
            	setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            	setStatus(ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

	/**
	 * Writes the playlist through a loader built around it and reports either SAVED with a
	 * broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = true;
        if (playlist == null || filename == null || "".equals(filename))
		{
			ok = false;
		}
        else
        {
        	setStatus(SAVING);
            // Replaces the load loader in the shared field; while status is SAVING, onDestroy
            // leaves it running.
            Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                	// SAVED is set only after save returns without an exception.
                	setStatus(SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    ok = false;
                    e.printStackTrace();
                }
            }
        }
        // Null input and a failed write share this path, so receivers cannot tell them apart.
        if (!ok)
        {
        	setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this; null filename or playlist id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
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
	 * Lets receivers outside this class build intent filters for the broadcast actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
