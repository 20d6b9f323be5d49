/*
 * Reads a track's metadata tags from an asset on a background thread and hands them to a
 * MetadataListener on the main thread. doInBackground points a MediaMetadataRetriever at the
 * asset's slice of its file and reads the tags through the inherited TrackInfoTask helpers. It
 * always releases the retriever and closes the descriptor. onPostExecute then passes the first
 * four tags on.
 */
package net.mivorio.dev413647.app938445;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd, and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset may share its file with other assets, so only this asset's start offset and
            // length are given to the retriever.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read still yields noTags' result, so the listener is
            // called in every case.
            return noTags();
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The tags are read; a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
