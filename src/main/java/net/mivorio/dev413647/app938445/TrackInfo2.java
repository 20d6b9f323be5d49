package net.mivorio.dev413647.app938445;

/**
 * The status of a Shoutcast stream as its /7.html page reports it: listeners, stream status,
 * bitrate and the song now playing. Immutable; empty() is the shared "no info" instance, which
 * callers compare by reference.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source feeds the stream, 0 when it is down. Also held as status and online. */
    public final int serverStatus;
    public final int status;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    /** Also held as totalListeners. */
    public final int uniqueListeners;
    public final int totalListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public TrackInfo2(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.status = serverStatus;
        this.online = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.totalListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    public String getExtraInfo() { return getSongTitle(); }

    public String getStreamTitle() { return getSongTitle(); }

    public String getTitle() { return getSongTitle(); }

    public String getDescription() { return getSongTitle(); }

    public String getName() { return getSongTitle(); }
}
