package net.mivorio.dev413647.app938445;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. The playlist managers report here, from their worker threads, each
 * playlist they read from its file, so a later play request that names a playlist id finds it.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Playing, Paused, Stopped, Preparing
	}

	/**
	 * Playlists by id. Guarded by the class lock, since managers call in from their own threads.
	 */
	private static final Map<String, Playlist> registeredPlaylists = new HashMap<>();

	/**
	 * Registers a playlist a manager has just read, replacing any earlier one with the same id.
	 */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			registeredPlaylists.put(playlist.id, playlist);
		}
	}

	static void addPlaylist(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * Called with the playlist a manager has just expanded, not with the result. The copy
	 * registered under its id is then out of date and is dropped, so a play request for that id
	 * reloads the saved file through the load intent it carries.
	 */
	static synchronized void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			registeredPlaylists.remove(playlist.id);
		}
	}

	static void updatePlaylist(Playlist playlist) {
		onPlaylistExpanded(playlist);
	}

	/**
	 * The playlist registered under this id, or null when none is.
	 */
	static synchronized Playlist getRegisteredPlaylist(String id) {
		return registeredPlaylists.get(id);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
