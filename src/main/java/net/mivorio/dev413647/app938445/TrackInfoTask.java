/*
 * Holds the two listener interfaces and the tag helpers shared by the info tasks, which differ
 * only in their Params and Result types. readTags needs a retriever whose data source is already
 * set. noTags gives the same four-slot shape with every tag empty, for a file that cannot be read.
 * release closes the retriever without letting its errors escape.
 */
package net.mivorio.dev413647.app938445;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the lookups behind the track info dialog: ItemDialog reads a live stream's status,
 * AssetInfoTask and MetadataLoader read a file's tags. Each runs in the background and calls its
 * listener on the main thread; a cancelled task calls nobody.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Receives a stream's status: null when it could not be read. */
    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);
    }

    /** Receives a file's tags; a tag the file lacks, or a file that cannot be read, gives "". */
    public interface MetadataListener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order is title, artist, album, year, matching the MetadataListener parameters. Every
        // slot is non-null.
        return new String[]{
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static String[] noTags() {
        return new String[]{"", "", "", ""};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch means release never throws an IOException or RuntimeException, so it can
            // run from a finally block without hiding an earlier result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to clean up.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing key comes back null and becomes "". Other values are trimmed, so " A440 "
        // gives "A440".
        return value != null ? value.trim() : "";
    }
}
