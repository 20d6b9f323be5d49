/*
 * doInBackground chooses how to hand the source to a MediaMetadataRetriever by its prefix and
 * reads the tags. Any RuntimeException yields noTags() instead. onPostExecute passes the first
 * four array entries to the listener.
 */
package net.mivorio.dev413647.app938445;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by an http(s) URL, a file: URI or a file path.
 */
public class MetadataLoader extends TrackInfoTask<String, String[]> {
    private final MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources go through the overload that takes request headers, here an empty
            // map.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            else if (source.startsWith("file:")) {
                // A file: URI is reduced to its path for the single-argument call, which takes a
                // path.
                retriever.setDataSource(Uri.parse(source).getPath());
            }
            else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return noTags();
        } finally {
            // Runs in finally, so the retriever is handed to release on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Reads indexes 0 to 3, so both readTags and noTags must return at least four entries.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
