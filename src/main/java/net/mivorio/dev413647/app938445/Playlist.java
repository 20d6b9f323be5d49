/*
 * Models a playlist as a fixed track list plus the header state it inherits: the current index,
 * the modes and the descriptive fields. Navigation works in positions of a playing order, and
 * trackAt and positionOf convert between positions and track indexes. Under SEQUENTIAL they are
 * equal; under SHUFFLE the order array maps them. PlaylistExpander builds a playlist from resource
 * arrays by copying its own header fields into it. PlaylistLoader saves and reloads it as JSON
 * through toJson and fromJson, which keep the playing order, so a reloaded shuffled list plays in
 * the same order.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order for shuffling and its repeat and shuffle
 * modes. Its id and title never change.
 */
public class Playlist extends PlaylistHeader {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why the playlist moves to its next track: MANUAL when asked to, END_OF_TRACK when the
	 * current track has played to its end.
	 */
	public enum AdvanceReason {
		MANUAL, END_OF_TRACK
	}

	/**
	 * How the playlist came about: AUTOMATIC when a screen builds it from its track arrays.
	 */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Shared by all playlists; shuffle() locks on it so concurrent shuffles draw from it one at a
	 * time.
	 */
	private static final Random random = new Random();

	public final String id;
	public final String title;

	/**
	 * Declared here rather than in PlaylistHeader, so copyHeader, writeHeader and readHeader skip
	 * it, and every built or loaded playlist starts Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;

	/**
	 * The track indexes in playing order while shuffled. shuffle() permutes it; the items keep
	 * their places.
	 */
	private final int[] order;

	Playlist(String id, String title, List<AudioItem> items, PlaylistHeader header) {
		this.id = id;
		this.title = title;
		// Copies the caller's list before wrapping it, so later changes to that list never reach
		// the playlist, and the playlist's list cannot be changed through getters.
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
		// Starts as the identity order, so the playing order matches the track order until
		// shuffle() or fromJson replaces it.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Overwrites every header field, currentIndex included, with the header's values.
		copyHeader(header);
		// The header may describe a different track list, so an out-of-range index is dropped; for
		// example, index 5 on a 3-track list becomes -1.
		if (!isValidIndex(currentIndex)) {
			currentIndex = -1;
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * Null for an index that is not valid.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Null when there is no current track.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * -1 clears the current track. Any other index that is not valid is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// Excludes -1 so that, with no current track, asking about -1 gives false rather than
		// true.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The first index holding the same track, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first index of a track at this location, or -1.
	 */
	public int indexOf(String uri) {
		// A null uri matches nothing, because the loop condition stops before the first
		// comparison.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The location of the track at this index, which is also its key in the audio cache; null for
	 * an index that is not valid.
	 */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * Moves to the next track in playing order. A track that ended is played again under
	 * ONE_TRACK. Past the last track the list starts over under ALL_TRACKS; otherwise a manual
	 * step stays on the last track and an ended track leaves no current track. With no current
	 * track, the first one in playing order becomes current.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		// Example under SHUFFLE with order [2, 0, 1]: from track 0 (position 1) it moves to
		// position 2, which is track 1. From track 1 (position 2), position 3 is past the end, so
		// ALL_TRACKS goes to track 2, a manual step stays on track 1, and an ended track under OFF
		// clears the current track.
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
		} else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
			int position = positionOf(currentIndex) + 1;
			if (position < items.size()) {
				currentIndex = trackAt(position);
			} else if (repeatMode == RepeatMode.ALL_TRACKS) {
				currentIndex = trackAt(0);
			} else if (reason != AdvanceReason.MANUAL) {
				currentIndex = -1;
			}
		}
	}

	/**
	 * Moves to the previous track in playing order. Before the first track it goes to the last
	 * one under ALL_TRACKS and otherwise stays. With no current track, the first one in playing
	 * order becomes current.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
		} else {
			// Example under SHUFFLE with order [2, 0, 1]: from track 2 (position 0), position -1
			// is before the start, so ALL_TRACKS goes to position 2, which is track 1.
			int position = positionOf(currentIndex) - 1;
			if (position >= 0) {
				currentIndex = trackAt(position);
			} else if (repeatMode == RepeatMode.ALL_TRACKS) {
				currentIndex = trackAt(items.size() - 1);
			}
		}
	}

	/**
	 * Draws a new playing order for SHUFFLE. The tracks keep their indexes.
	 */
	public void shuffle() {
		synchronized (random) {
			// Fisher–Yates: each slot i swaps with a random slot from 0 to i, so every order is
			// equally likely. With zero or one track the loop does not run.
			for (int i = order.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int swap = order[i];
				order[i] = order[j];
				order[j] = swap;
			}
		}
	}

	private int trackAt(int position) {
		// Converts a position in the playing order to a track index.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * A linear search under SHUFFLE; under SEQUENTIAL, positions and indexes are equal. Because
	 * order is always a permutation, the search finds every valid index.
	 */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int position = 0; position < order.length; position++) {
				if (order[position] == index) {
					return position;
				}
			}
		}
		return index;
	}

	/**
	 * The same playlist, by id: a reloaded or expanded copy counts too, whatever its tracks or
	 * state. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id is never the same as another playlist, or even as itself;
		// isIdenticalTo catches the self case before calling this.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same content: the same tracks, current track and modes.
	 */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Does not compare the playing order, so two copies shuffled differently but on the same
		// current track still count as equal.
		return isSameAs(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex
				&& shuffleMode == playlist.shuffleMode && repeatMode == playlist.repeatMode;
	}

	/**
	 * The same object, or the same playlist with the same tracks in the same playing order, so
	 * shuffling one of them need not shuffle the other.
	 */
	public boolean isIdenticalTo(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSameAs(other) || !hasSameTracks(other)) {
			return false;
		}
		for (int i = 0; i < order.length; i++) {
			// Both arrays have the same length here, because hasSameTracks matched the item counts
			// and each order is as long as its items.
			if (order[i] != other.order[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean hasSameTracks(Playlist other) {
		if (other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A playlist with a network track (type "url" or "live") is expandable: a playlist manager
	 * keeps it in a saved file and expands it again from the track arrays on refresh. A playlist of
	 * assets and files only is built at once.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// The shorter array bounds the loop, and a remote type whose file is empty does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
			if (type != null && type.isRemote() && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	JSONObject toJson() throws JSONException {
		// Header fields go in under their own names beside id, title, items and order, none of
		// which is a header field name, so no key collides.
		JSONObject json = new JSONObject().put("id", id).put("title", title);
		writeHeader(json);
		JSONArray tracks = new JSONArray();
		JSONArray playingOrder = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			tracks.put(items.get(i).toJson());
			// Entry i of the order array is the track index played at position i, the layout
			// fromJson checks when it reads the file.
			playingOrder.put(order[i]);
		}
		return json.put("items", tracks).put("order", playingOrder);
	}

	/**
	 * Throws JSONException for anything that does not describe a playlist.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		// PlaylistHeader is abstract, so an expander serves as a plain holder for the header read
		// from the JSON. Reading it before construction means the constructor also validates the
		// loaded currentIndex.
		PlaylistExpander header = new PlaylistExpander(null, null);
		header.readHeader(json);
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items, header);
		JSONArray playingOrder = json.getJSONArray("order");
		// Checks the length first, then marks each index as it is placed, so an order must use
		// every track exactly once; [0, 0, 2] fails on the second 0.
		boolean[] placed = new boolean[items.size()];
		if (playingOrder.length() != items.size()) {
			throw new JSONException("The playing order does not match the tracks");
		}
		for (int i = 0; i < items.size(); i++) {
			int index = playingOrder.getInt(i);
			if (index < 0 || index >= items.size() || placed[index]) {
				throw new JSONException("The playing order is no order of the tracks");
			}
			placed[index] = true;
			// Replaces the identity order the constructor set, one position at a time.
			playlist.order[i] = index;
		}
		return playlist;
	}

	/**
	 * Reads a playlist from, or saves one to, a JSON file in the app's files directory. The file
	 * holds the time it was saved, which load reads into timestamp. A manager cancels a load by
	 * setting state to CANCELLED from another thread; the load then stops at its next step and
	 * keeps nothing.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, OPENING, READING, WRITING, DONE, FAILED, CANCELLED
		}

		private static final String KEY_SAVED_TIME = "savedTime";

		/**
		 * Volatile so a CANCELLED set from another thread is seen at the loader's next moveTo.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * Milliseconds since the epoch, as System.currentTimeMillis gives; load takes it from the
		 * file, save from the clock.
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		/**
		 * A loader that saves this playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and a read error
		 * IOException. A file that holds no playlist leaves the loader failed, with no exception.
		 */
		public void load(Context context, String filename) throws IOException {
			// Each step goes through moveTo, so a cancel made in between stops the load before it
			// opens, reads or keeps anything. cancel() works only while PENDING; once a load has
			// started, a manager cancels by setting state directly.
			if (!moveTo(LoaderState.OPENING)) {
				return;
			}
			String text;
			// The file is read from the app's files directory, the same place save writes to.
			try (InputStream in = context.openFileInput(filename)) {
				if (!moveTo(LoaderState.READING)) {
					return;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				// Decodes with UTF-8, the encoding save writes with.
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
			Playlist read;
			long time;
			try {
				JSONObject json = new JSONObject(text);
				// A file without the savedTime key counts as holding no playlist.
				time = json.getLong(KEY_SAVED_TIME);
				read = fromJson(json);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				return;
			}
			// Keeps the result only if no cancel arrived during parsing; otherwise the parsed
			// playlist is dropped.
			if (moveTo(LoaderState.DONE)) {
				playlist = read;
				setTimestamp(time);
			}
		}

		/**
		 * The playlist a finished load read, else null.
		 */
		public Playlist getPlaylist(Context context) {
			// After a successful save this also returns the saved playlist, since save ends DONE
			// with playlist set.
			return state == LoaderState.DONE ? playlist : null;
		}

		/**
		 * Writes the playlist with the current time to a temporary file and then renames it over
		 * the file, so a reader never sees half a playlist. A save is not cancelled.
		 */
		public void save(Context context, String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			// The result of moveTo is ignored, so a cancelled loader still writes; its state then
			// stays CANCELLED and never becomes DONE.
			moveTo(LoaderState.WRITING);
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				// savedTime goes into the same object as the header fields, at the top level,
				// where load reads it.
				bytes = playlist.toJson().put(KEY_SAVED_TIME, now).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
			File file = new File(context.getFilesDir(), filename);
			// The temporary file sits in the same directory as the target, so the rename happens
			// within one directory and readers see either the old file or the new one.
			File temporary = new File(context.getFilesDir(), filename + ".tmp");
			try (FileOutputStream out = new FileOutputStream(temporary)) {
				out.write(bytes);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
			if (!temporary.renameTo(file)) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Cannot rename " + temporary + " to " + file);
			}
			// The same value that was written as savedTime, so the timestamp matches what a later
			// load would read.
			setTimestamp(now);
			moveTo(LoaderState.DONE);
		}

		private void setTimestamp(long time) {
			timestamp = time;
		}

		/**
		 * A cancelled loader stays cancelled.
		 */
		private boolean moveTo(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/**
		 * Cancels a loader that has not started. Returns whether it did.
		 */
		public boolean cancel() {
			if (state != LoaderState.PENDING) {
				return false;
			}
			state = LoaderState.CANCELLED;
			return true;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * The file held no playlist.
		 */
		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isOpening() {
			return state == LoaderState.OPENING;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isLoading() {
			return isOpening() || isReading();
		}

		public boolean isRunning() {
			// False for PENDING and for the end states DONE, FAILED and CANCELLED.
			return isLoading() || isWriting();
		}

		public boolean isStarted() {
			return state != LoaderState.PENDING;
		}

		public boolean isDone() {
			return state == LoaderState.DONE;
		}
	}

	/**
	 * Builds a playlist from the parallel track arrays of a screen (files, titles, descriptions and
	 * track types). Managers create it with the id and title of the playlist being expanded and copy
	 * that playlist's fields onto it; screens create it with a context and set playlistId and the
	 * other fields themselves. Without tracks it builds an empty playlist. The folder defaults to
	 * the part of the id before its last '/'. Another thread may cancel it while it expands; a
	 * cancelled or failed expansion builds nothing.
	 */
	public static class PlaylistExpander extends PlaylistHeader {

		/**
		 * Tracks only the progress of expand(); cancellation is kept separately in cancelled, so a
		 * cancelled expander can still reach DONE.
		 */
		private enum Stage {
			PENDING, RUNNING, DONE
		}

		public String playlistId;
		public String title;

		/**
		 * Both are volatile because another thread reads stage and sets cancelled while expand
		 * runs.
		 */
		private volatile Stage stage = Stage.PENDING;
		private volatile boolean cancelled;
		/**
		 * Starts empty, so build() without expand() gives an empty playlist. Null marks a failed
		 * expansion.
		 */
		private List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/**
		 * Fails when the arrays differ in length or a track has no file or an unknown type.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			stage = Stage.RUNNING;
			List<AudioItem> expanded = new ArrayList<>();
			// Arrays that differ in length leave valid false, so the loop never runs and tracks
			// becomes null.
			boolean valid = files.length == titles.length && files.length == descriptions.length
					&& files.length == trackTypes.length;
			// A cancel stops the loop with valid still true, so tracks may hold a partial list.
			// build() refuses it by checking cancelled again.
			for (int i = 0; valid && !cancelled && i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
				// One bad track fails the whole expansion: types ["url", "bogus"] stop at the
				// second entry and leave tracks null.
				valid = type != null && !TextUtils.isEmpty(files[i]);
				if (valid) {
					expanded.add(new AudioItem(type, files[i], titles[i], descriptions[i], null, null, null));
				}
			}
			tracks = valid ? expanded : null;
			stage = Stage.DONE;
			return this;
		}

		/**
		 * Expands the string arrays with these resource ids.
		 */
		public PlaylistExpander expand(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Null when the expansion failed or was cancelled.
		 */
		public Playlist build() {
			// Reads the field once, so the null check and the construction use the same list.
			List<AudioItem> built = tracks;
			if (built == null || cancelled) {
				return null;
			}
			// Passes the expander itself as the header, so every header field set on it reaches
			// the playlist. playlistId and title are declared on the expander, not on
			// PlaylistHeader, so they are passed separately.
			Playlist playlist = new Playlist(playlistId, title, built, this);
			// For example, the id "music/rock/list" gives the folder "music/rock". An index
			// greater than 0 rules out ids with no slash and ids whose only slash is the first
			// character.
			if (playlist.folder == null && playlistId != null && playlistId.lastIndexOf('/') > 0) {
				playlist.folder = playlistId.substring(0, playlistId.lastIndexOf('/'));
			}
			// A new SHUFFLE playlist gets a fresh random order here; fromJson instead restores the
			// saved order.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Not expanding yet.
		 */
		public boolean isPending() {
			return stage == Stage.PENDING;
		}

		public boolean isRunning() {
			return stage == Stage.RUNNING;
		}

		public boolean isStarted() {
			return stage != Stage.PENDING;
		}

		public boolean isDone() {
			return stage == Stage.DONE;
		}
	}
}
