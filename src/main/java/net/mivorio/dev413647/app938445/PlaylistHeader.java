/*
 * Holds the state a playlist carries besides its tracks and serves as the shared base of Playlist
 * and PlaylistExpander. Copying, writing and reading all go through fields(), which finds the
 * instance fields declared here by reflection. A field added to this class is therefore copied
 * between playlists and stored in saved JSON under its own name without further code. A renamed
 * field no longer matches the key in files saved earlier, so it keeps its default when they are
 * read.
 */
package net.mivorio.dev413647.app938445;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The fields a playlist carries besides its id, title and tracks: its place, its modes and the
 * descriptive fields the playlist managers copy from one playlist to the next. A
 * Playlist.PlaylistExpander has the same fields, so whatever is set on it reaches the playlist it
 * builds. Every instance field here is copied and saved under its own name.
 */
abstract class PlaylistHeader {

	/**
	 * The current track, -1 for none.
	 */
	public int currentIndex = -1;

	/**
	 * Where in the current track playback was, in milliseconds.
	 */
	public int currentPosition;

	/**
	 * The defaults here are also what readHeader leaves in place when a key is missing.
	 */
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/**
	 * Null by default, so it is written to JSON only when set.
	 */
	public Playlist.PlaylistSource source;

	/**
	 * The class name of the screen the playlist belongs to.
	 */
	public String ownerClass;

	/**
	 * The assets folder the asset tracks are named relative to, for example "music" with a track
	 * "a.mp3" opens "music/a.mp3".
	 */
	public String folder;

	public String description;
	public String album;
	public String artist;
	public String author;
	public String creator;
	public String genre;
	public String info;
	public String annotation;
	public String subtitle;
	public String type;
	public String path;
	public String image;
	public String imageUrl;
	public String artwork;
	public String artworkUrl;
	public String baseUrl;
	public String photosBaseUrl;
	public String discName;
	public int minElements;
	public String defaultArtist;
	public String defaultAlbum;
	public String defaultImage;
	public String defaultDescription;

	/**
	 * The names of the resource arrays the tracks came from.
	 */
	public String fileNames;
	public String titleNames;
	public String descriptionNames;
	public String trackTypeNames;

	void copyHeader(PlaylistHeader from) {
		try {
			for (Field field : fields()) {
				// The fields are public, so get and set work without setAccessible. currentIndex
				// is copied too, and the Playlist constructor checks it afterwards.
				field.set(this, field.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void writeHeader(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				Object value = field.get(this);
				// Enums are stored by name(). A null value makes org.json's put remove the key, so
				// null fields are left out of the JSON and keep their defaults on reading.
				json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fields missing from the JSON keep their defaults. An enum name that is no constant throws
	 * JSONException.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void readHeader(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				String name = field.getName();
				if (!json.has(name)) {
					continue;
				}
				Class<?> type = field.getType();
				// Only int, enum and String fields are handled. getString turns a stored number
				// into text, so a string field reads back even if a number was saved.
				if (type == int.class) {
					field.setInt(this, json.getInt(name));
				} else if (type.isEnum()) {
					// Enum.valueOf throws IllegalArgumentException for an unknown name, which the
					// catch below turns into a JSONException.
					field.set(this, Enum.valueOf((Class<Enum>) type, json.getString(name)));
				} else {
					field.set(this, json.getString(name));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new JSONException(e.getMessage());
		}
	}

	private static Field[] fields() {
		// getDeclaredFields covers only this class, so subclass fields such as Playlist.id or
		// PlaylistExpander.playlistId are never copied or saved here.
		Field[] declared = PlaylistHeader.class.getDeclaredFields();
		int count = 0;
		for (Field field : declared) {
			// Compacts the matching fields to the front of the same array and then trims it to
			// count, skipping static and synthetic fields.
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				declared[count++] = field;
			}
		}
		Field[] fields = new Field[count];
		System.arraycopy(declared, 0, fields, 0, count);
		return fields;
	}
}
