/*
 * Describes one playlist track: its kind, location and display tags. It converts to and from the
 * JSON objects of a playlist file and passes between components as a Parcelable. Both forms carry
 * the same seven fields, but JSON uses the type's lower-case name while the parcel uses its enum
 * name. AudioService uses isSameTrack to decide whether a request names the track it already
 * holds.
 */
package net.mivorio.dev413647.app938445;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It is immutable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track, named in the playlists' track type arrays as "asset", "file", "url" and
	 * "live". An asset is opened from the app's assets, relative to the playlist folder; a file is
	 * a path on the device; a url is downloaded or streamed over the network and may be cached; a
	 * live stream is played over the network as it is broadcast and never cached.
	 */
	public enum TrackType {
		ASSET("asset"), FILE("file"), URL("url"), LIVE("live");

		/**
		 * The name used in JSON; parcels use the constant's enum name instead, so the two must not
		 * be mixed up.
		 */
		final String typeName;

		TrackType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Package-private; code outside the package asks the item through AudioItem.isRemote.
		 */
		boolean isRemote() {
			return this == URL || this == LIVE;
		}

		/**
		 * The type named in a track type array, or null for a name that is none of them.
		 */
		static TrackType fromName(String typeName) {
			// The match is exact and case-sensitive, so "URL" finds nothing and gives null.
			for (TrackType type : values()) {
				if (type.typeName.equals(typeName)) {
					return type;
				}
			}
			return null;
		}
	}

	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final String uri;
	public final TrackType trackType;

	/**
	 * Has no location, so it is the same track as no other item, not even another empty one.
	 */
	private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, null, null, null, null, null);

	/**
	 * Any field except trackType may be null, as EMPTY and fromJson's optString defaults show.
	 */
	AudioItem(TrackType trackType, String uri, String title, String description, String artist,
			String album, String year) {
		this.trackType = trackType;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * A network track, so its location means something to whoever the track is shared with.
	 */
	public boolean isRemote() {
		return trackType.isRemote();
	}

	/**
	 * Only network tracks can be copied into the cache. Live streams are network tracks too; the
	 * callers leave them out themselves.
	 */
	public boolean isCacheable() {
		return isRemote();
	}

	/**
	 * Same kind, location and title. An item without a location is the same as none.
	 */
	public boolean isSameTrack(AudioItem other) {
		// Example: two URL items with the same uri and title but different artists are the same
		// track, while a FILE item and a URL item with the same uri are not. A null uri makes this
		// false even when an item is compared with itself.
		return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType
				&& TextUtils.equals(title, other.title);
	}

	/**
	 * The first item may be null, for example an item looked up at an index that was not valid.
	 */
	static boolean areSameTrack(AudioItem first, AudioItem second) {
		// Only the first item needs a check here, because isSameTrack already returns false for a
		// null other.
		return first != null && first.isSameTrack(second);
	}

	JSONObject toJson() throws JSONException {
		// JSONObject.put with a null value removes the key, so null fields are left out of the
		// object.
		return new JSONObject().put("type", trackType.typeName).put("url", uri).put("title", title)
				.put("description", description).put("artist", artist).put("album", album)
				.put("year", year);
	}

	/**
	 * Throws JSONException for an entry without a known type.
	 */
	static AudioItem fromJson(JSONObject json) throws JSONException {
		TrackType type = TrackType.fromName(json.getString("type"));
		if (type == null) {
			throw new JSONException("Unknown track type " + json.getString("type"));
		}
		// Missing fields come back as null through optString's fallback, which matches how toJson
		// leaves nulls out; the JSON key is "url" although the field is uri.
		return new AudioItem(type, json.optString("url", null), json.optString("title", null),
				json.optString("description", null), json.optString("artist", null),
				json.optString("album", null), json.optString("year", null));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel must read the values back in exactly this order; the type is written by
		// enum name so valueOf can restore it.
		dest.writeString(trackType.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments from left to right, so the reads follow the write order:
			// type, uri, title, description, artist, album, year.
			return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
