/*
 * Plays playlists with one MediaPlayer at a time and reports to screens by local broadcast. A play
 * request uses the service's own playlist or, when it names another id, takes one from the static
 * registry that the managers fill. Failing that, it registers loadReceiver, fires the request's
 * load intent and waits for the manager to answer. startTrack builds a player and prepares it
 * asynchronously; PlayerListener then starts it, moves on when a track ends, and passes errors to
 * fail, which skips ahead until every track has failed in a row. All state changes go through
 * setState, which also copies the state into the playlist.
 */
package net.mivorio.dev413647.app938445;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. The playlist managers report here, from their worker threads, each
 * playlist they read from its file, so a later play request that names a playlist id finds it.
 *
 * Screens bind it with the START action (net.mivorio.dev413647.app938445.audio.action.START, which
 * it does not need to check) and get it through a ServiceBinder. They hand it their
 * playlist with setPlaylist and drive it with startService and the actions its getters return:
 * PLAY (TRACK_INDEX; or PLAYLIST_ID with the manager's PLAYLIST_MANAGER_PREFIX and
 * PLAYLIST_LOAD_INTENT, and TITLE), PAUSE, STOP, PREVIOUS and NEXT. It plays the playlist's
 * tracks with a MediaPlayer and reports through local broadcasts (category DEFAULT):
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR. Everything
 * runs on the main thread except the static registry below.
 */
public class AudioService extends Service {

	/**
	 * STATE_CHANGED sends the state by name, so receivers parse it back with valueOf. While
	 * Preparing, a player exists but cannot report its position or duration yet.
	 */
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
		// A playlist without an id is dropped, since no PLAY could name it.
		if (playlist != null && playlist.id != null) {
			registeredPlaylists.put(playlist.id, playlist);
		}
	}

	/**
	 * Called with the playlist a manager has just expanded into, which keeps the id of the one it
	 * expanded and replaces it in the registry.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * The playlist registered under this id, or null when none is.
	 */
	static synchronized Playlist getRegisteredPlaylist(String id) {
		return registeredPlaylists.get(id);
	}

	private static final String PREFIX = "net.mivorio.dev413647.app938445.";

	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	/**
	 * The ordinal of a PlayerType. onPlay falls back to the saved preference when the value is
	 * missing or out of range, and STATE_CHANGED sends the ordinal back.
	 */
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	/**
	 * Sent with POSITION_CHANGED: where the player is after a completed seek, in milliseconds.
	 */
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The track a waiting play request starts: the TRACK_INDEX of a PLAY whose playlist is still
	 * being loaded. It starts by itself once the playlist arrives, unless setAutoStart(false) came
	 * in between.
	 */
	public int startIndex;

	/**
	 * Where, in milliseconds, the track of a waiting play request begins: the position saved with
	 * the loaded playlist when that track was its current one. Used up by the next prepared track.
	 */
	public int startPosition;

	/**
	 * A seek asked for while the track is still preparing, in milliseconds. The player cannot seek
	 * before it is prepared, so the track begins there instead. Reset for every new track.
	 */
	public int pendingPosition;

	/**
	 * Tracks that failed in a row. A failed track is skipped like one that ended until as many
	 * tracks as the playlist holds have failed in a row; then the service stops. Reset by every
	 * track that prepares.
	 */
	public int errorCount;

	/**
	 * Tracks that ended since the playlist was handed over or the last pass began. A shuffled
	 * playlist that repeats all tracks gets a new playing order once each of its tracks has ended.
	 */
	public int playQueueIndex;

	/**
	 * One instance serves every player that startTrack creates.
	 */
	private final PlayerListener playerListener = new PlayerListener();

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * Only setState changes it after construction, so the playlist's copy and the STATE_CHANGED
	 * broadcasts stay in step.
	 */
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Sent with every state change; it comes from the preferences at creation and from each PLAY.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Shared with the screen that handed it over: the service moves its current index and position
	 * and writes its player state.
	 */
	private Playlist playlist;
	/**
	 * The track the player holds, or held until it stopped. Null before the first track and after
	 * the last one has ended.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";

	/**
	 * Whether a waiting play request may start its track by itself once its playlist is loaded.
	 */
	private boolean autoStart;
	/**
	 * Non-null exactly while loadReceiver is registered. stopAwaiting unregisters only then, so
	 * calling it again does nothing.
	 */
	private String awaitedPlaylistId;
	private String awaitedTitle;
	/**
	 * The manager's action prefix; the receiver listens for the three broadcasts built from it.
	 */
	private String awaitedPrefix;

	/**
	 * Hears the playlist manager that loads the awaited playlist. The manager registers the
	 * playlist through onPlaylistLoaded before it broadcasts PLAYLIST_LOADED.
	 */
	private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every PLAYLIST_LOADED from this manager arrives here, even for another playlist;
			// onAwaitedPlaylistLoaded checks the registry for the awaited id.
			if ((awaitedPrefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())) {
				onAwaitedPlaylistLoaded();
			} else {
				// PLAYLIST_NOT_LOADED or the manager's ERROR: the playlist will not come.
				stopAwaiting();
				// An error is shown only while the request was still meant to start; a request
				// already turned off by setAutoStart(false) ends quietly.
				if (autoStart) {
					autoStart = false;
					broadcastError(getString(R.string.audio_error_playlist));
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Read once here so that state broadcasts sent before any PLAY still carry the preferred
		// player type.
		playerType = PodcastPreferences.getPlayerType(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that holds this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated like an unknown action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// Also drops a waiting play request.
			stopAwaiting();
			autoStart = false;
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver anything.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters loadReceiver, if a request is waiting, before the service goes away.
		stopAwaiting();
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A PLAY naming a playlist id plays from the playlist held under that id, the service's own or
	 * one in the registry. For any other id the playlist manager is asked to load it, and the track
	 * starts when it arrives. Without an id it plays from the service's playlist.
	 */
	private void onPlay(Intent intent) {
		int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
		// Example: PLAYER_TYPE 1 picks PlayerType.values()[1] when that many types exist; an
		// absent value (-1) or one that is too large uses the saved preference.
		playerType = type >= 0 && type < PlayerType.values().length ? PlayerType.values()[type]
				: PodcastPreferences.getPlayerType(this);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A new request replaces a waiting one.
		stopAwaiting();
		autoStart = false;
		// A request that names no playlist, or the playlist the service already holds, plays from
		// it directly; only a different id consults the registry.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist registered = getRegisteredPlaylist(id);
			if (registered == null) {
				awaitPlaylist(intent, id, index, title);
				return;
			}
			// A registered playlist replaces the service's own and resets the counters before play
			// looks up the index in it.
			handOver(registered);
		}
		play(index, title);
	}

	private void awaitPlaylist(Intent intent, String id, int index, String title) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without both the load intent and the prefix the service can neither ask for the playlist
		// nor hear the answer, so it reports an error and keeps playing what it has.
		if (loadIntent == null || managerPrefix == null) {
			broadcastError(getString(R.string.audio_error_playlist));
			return;
		}
		awaitedPlaylistId = id;
		awaitedTitle = title;
		awaitedPrefix = managerPrefix;
		// These values are kept until the manager answers; the title lets findTrack locate the
		// track if the loaded copy is ordered differently.
		startIndex = index;
		autoStart = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load intent is sent, so a manager that answers at
		// once is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent means no load will happen, so the wait is undone and the
			// error reported.
			stopAwaiting();
			autoStart = false;
			broadcastError(getString(R.string.audio_error_playlist));
		}
	}

	/**
	 * A manager loaded a playlist; it is the awaited one when the registry now holds its id.
	 */
	private void onAwaitedPlaylistLoaded() {
		Playlist loaded = getRegisteredPlaylist(awaitedPlaylistId);
		// The broadcast was for some other playlist, so the service keeps waiting.
		if (loaded == null) {
			return;
		}
		// The wait ends even when autoStart was turned off, so the receiver does not stay
		// registered.
		stopAwaiting();
		if (!autoStart) {
			return;
		}
		autoStart = false;
		handOver(loaded);
		// Example: the request named index 3 with title "B", but the loaded copy has "B" at index
		// 5, so playback starts at 5.
		int index = findTrack(loaded, startIndex, awaitedTitle);
		if (loaded.isValidIndex(index)) {
			// Only the playlist's saved current track resumes at its saved position; any other
			// track starts at 0. startTrack zeroes playlist.currentPosition, so the value must be
			// read before that call.
			startPosition = index == loaded.getCurrentIndex() ? loaded.currentPosition : 0;
			startTrack(index);
		}
	}

	private void stopAwaiting() {
		if (awaitedPlaylistId != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			awaitedPlaylistId = null;
		}
	}

	/**
	 * The playlist the service takes by itself starts afresh, as one a screen hands over does.
	 */
	private void handOver(Playlist playlist) {
		setPlaylist(playlist);
		playQueueIndex = 0;
		errorCount = 0;
		pendingPosition = 0;
	}

	/**
	 * The index a play request names, unless the request also names the track's title and the
	 * track at that index has another one: the index came from the requester's copy of the
	 * playlist, and in a reloaded or expanded copy the track is found by its title.
	 */
	private static int findTrack(Playlist playlist, int index, String title) {
		// getItem gives null for an invalid index, which counts as a title mismatch.
		AudioItem item = playlist.getItem(index);
		if (title != null && (item == null || !title.equals(item.title))) {
			// The first title match wins; when no track matches, the original index comes back
			// unchanged, valid or not.
			for (int i = 0; i < playlist.size(); i++) {
				if (title.equals(playlist.getItem(i).title)) {
					return i;
				}
			}
		}
		return index;
	}

	/**
	 * Plays the track at this index. The track the player holds resumes when paused and goes on
	 * when playing or preparing. Without a valid index the paused track resumes, or else the
	 * playlist's current track plays, or else its first one in playing order.
	 */
	private void play(int index, String title) {
		if (playlist == null) {
			return;
		}
		index = findTrack(playlist, index, title);
		if (!playlist.isValidIndex(index)) {
			// A paused track resumes even when it is no longer the playlist's current one.
			if (state == PlayerState.Paused) {
				resume();
				return;
			}
			if (playlist.getCurrentIndex() == -1) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			}
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		// When no track could be chosen, getItem returns null and nothing plays.
		if (item == null) {
			return;
		}
		// This compares the track itself, not the index: after a handover the held track may sit
		// at another index, so only the current index is updated and playback is not restarted.
		if (state != PlayerState.Stopped && item.isSameTrack(currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		startTrack(index);
	}

	private void resume() {
		// Reached only with a prepared player: from onPrepared, or while Paused.
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			// The position is noted after pausing, so a saved playlist resumes where playback was
			// paused.
			keepPosition();
			setState(PlayerState.Paused);
		}
	}

	/**
	 * A waiting play request keeps the service running.
	 */
	private void stop() {
		halt();
		if (awaitedPlaylistId == null) {
			stopSelf();
		}
	}

	private void halt() {
		// Only a prepared player has a position to note; a preparing one is released without
		// changing the playlist's position.
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			keepPosition();
		}
		releasePlayer();
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	/**
	 * Notes in the playlist where in its current track playback is, so a saved playlist keeps it.
	 */
	private void keepPosition() {
		if (playlist != null) {
			// Callers reach here only while Playing or Paused, so a player exists.
			playlist.currentPosition = player.getCurrentPosition();
		}
	}

	/**
	 * PREVIOUS and NEXT move through the playing order and start the track they reach. Where the
	 * playlist's rules keep the current track, nothing changes.
	 */
	private void skip(boolean forward) {
		if (playlist == null) {
			return;
		}
		// Compared after the move: when the rules leave the index where it was, or choose no track
		// (-1), the current player is left alone.
		int before = playlist.getCurrentIndex();
		if (forward) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		int index = playlist.getCurrentIndex();
		if (index != before && index != -1) {
			startTrack(index);
		}
	}

	/**
	 * A track ended or failed: the playlist's repeat and shuffle modes pick the next one, and after
	 * the last track without repeat the service stops.
	 */
	private void onTrackEnd() {
		if (playlist == null) {
			stop();
			return;
		}
		// The counter moves only in this mode, because && stops before ++ otherwise. Example: with
		// 5 tracks, the fifth ending makes it 5, so it resets to 0, the order is reshuffled and
		// the index is cleared, and the advance below picks the first track of the new order.
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
				&& ++playQueueIndex >= playlist.size()) {
			playQueueIndex = 0;
			playlist.shuffle();
			playlist.setCurrentIndex(-1);
		}
		// The playlist's rules for END_OF_TRACK choose the next index; -1 means playback is over.
		playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
		int index = playlist.getCurrentIndex();
		if (index == -1) {
			// Cleared so that getCurrentItem and isStreaming report no track after the last one.
			currentItem = null;
			stop();
		} else {
			startTrack(index);
		}
	}

	private void startTrack(int index) {
		// The old player is released first, so at most one player exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// A new track starts at 0 in the playlist; onPrepared may still seek to startPosition or
		// pendingPosition.
		playlist.currentPosition = 0;
		currentItem = playlist.getItem(index);
		pendingPosition = 0;
		// An untitled track is shown by its uri; this text also names the track in the error
		// message if it fails.
		nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
		// Broadcast before the player exists, so receivers learn of the new track even if
		// preparing fails at once.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlayerState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		player.setOnSeekCompleteListener(playerListener);
		try {
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist's folder; the descriptor may be closed
				// once setDataSource has returned.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparation runs asynchronously; onPrepared or onError continues on the thread that
			// created the player, here the main thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Failures while setting the source take the same path as a player error.
			fail();
		}
	}

	private void fail() {
		halt();
		// halt comes first, so the failed player is released and the state reads Stopped before
		// the error is broadcast.
		broadcastError(getString(R.string.audio_error_track, nowPlayingText));
		// Example: with 4 tracks, the first three failures in a row each skip onward and the
		// fourth stops the service; onPrepared resets the count.
		if (playlist != null && ++errorCount < playlist.size()) {
			onTrackEnd();
		} else {
			stop();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			// The playlist carries the state so that a screen sharing it can see the playback
			// state.
			playlist.playerState = state;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, matching receivers whose filters name that
		// category.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Receives the callbacks of every player that startTrack creates.
	 */
	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			errorCount = 0;
			// A seek made during preparation takes precedence over the saved start position. Both
			// are then cleared, so the next track starts at 0 unless one is set again.
			int position = pendingPosition > 0 ? pendingPosition : startPosition;
			pendingPosition = startPosition = 0;
			if (position > 0) {
				// The seek is issued before start; onSeekComplete reports where it landed with
				// POSITION_CHANGED.
				mp.seekTo(position);
			}
			resume();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onTrackEnd();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail();
			// Returning true marks the error as handled, so the player does not also call
			// onCompletion.
			return true;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
		}
	}

	// ---- What the screens call ----

	/**
	 * The playlist the service plays from, or null. A screen that adopts it shares its current
	 * index and player state with the service.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes a screen's playlist. The track the player holds plays on until a request starts
	 * another; a PLAY naming a track index then refers to this playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		// Does not reset playQueueIndex or errorCount; handOver does that for playlists the
		// service takes by itself.
		this.playlist = playlist;
	}

	/**
	 * The track the player holds, or held until it stopped; may be null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/**
	 * Nothing is playing, preparing or paused.
	 */
	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * A track is being prepared and does not sound yet.
	 */
	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/**
	 * The player is busy with a track: preparing or playing it, not paused or stopped.
	 */
	public boolean isActive() {
		return state == PlayerState.Preparing || state == PlayerState.Playing;
	}

	/**
	 * The player holds a network track (not an asset or a file), prepared or preparing.
	 */
	public boolean isStreaming() {
		return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
	}

	/**
	 * A prepared track is loaded: playing or paused, so its position and duration are known.
	 */
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * In milliseconds; -1 when unknown, that is without a prepared track.
	 */
	public int getPosition() {
		// Only a prepared player reaches Playing or Paused, so player is non-null whenever
		// hasTrack is true.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when unknown: without a prepared track, or for a live stream.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track; a seek while the track prepares is kept in pendingPosition. The
	 * player reports where it got to with POSITION_CHANGED.
	 */
	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		} else if (state == PlayerState.Preparing) {
			// A seek while stopped is dropped.
			pendingPosition = position;
		}
	}

	/**
	 * The title of the track the player holds (its location when it has none), as broadcast with
	 * NOW_PLAYING_TEXT_CHANGED; empty before the first track.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * The playlist's mode; OFF without a playlist.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Writes straight into the shared playlist, so the screen that owns it sees the change
			// too.
			playlist.repeatMode = mode;
		}
	}

	/**
	 * The playlist's mode; SEQUENTIAL without a playlist.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether the service may start a track by itself: a PLAY whose playlist is still loading turns
	 * it on and starts its track when the playlist arrives. Screens turn it off when they hand
	 * over their own playlist, so a waiting request no longer starts.
	 */
	public void setAutoStart(boolean autoStart) {
		// Only the flag changes: the receiver stays registered until the manager answers, and then
		// no track is started.
		this.autoStart = autoStart;
	}
}
