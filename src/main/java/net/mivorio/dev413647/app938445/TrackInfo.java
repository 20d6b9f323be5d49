/*
 * Holds one snapshot of a stream's status. All of it is set once in the constructor and never
 * changed. The counters are public final fields, while the song title goes through a getter, and
 * the constructor turns a null title into "" so callers never see null.
 */
package net.mivorio.dev413647.app938445;

/**
 * The status of a Shoutcast stream as its /7.html page reports it: listeners, stream status,
 * bitrate and the song now playing. Immutable; empty() is the shared "no info" instance, which
 * callers compare by reference.
 */
public class TrackInfo {
    /**
     * Every counter is zero and the title is empty. Because callers compare by reference, a new
     * TrackInfo built with the same values does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source feeds the stream, 0 when it is down. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public TrackInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
