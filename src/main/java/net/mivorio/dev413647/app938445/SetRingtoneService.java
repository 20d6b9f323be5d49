/*
 * Copies a track's audio into the public alarms, notifications or ringtones folder, picked by the
 * requested sound type. It then registers that file as the system default for the type. It runs on
 * the IntentService worker thread and reports every outcome as a local broadcast. Failures of any
 * kind, including a missing item, become an ERROR broadcast that carries the exception's message.
 */
package net.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a playlist item to shared storage (the ringtones, notifications or alarms folder) and
 * makes it the default sound of that type. Reports RINGTONE_SET or ERROR as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev413647.app938445.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // A live stream has no end to copy, so it is rejected together with a missing item or
            // location.
            if (item == null || item.uri == null || item.trackType.isLive())
                throw new IOException(getString(R.string.error_could_not_get_selected_item));

            // TYPE_ALARM picks the alarms folder and TYPE_NOTIFICATION the notifications folder;
            // any other value falls through to the ringtones folder.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Unable to create " + directory);

            // Names the copy after the last path segment of the item's location, so
            // "podcasts/b.mp3" becomes "b.mp3" and replaces any file of that name already there.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            }
            Uri sound = Uri.fromFile(file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type).setData(sound));
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Asset items are opened relative to the playlist folder; other items name a file or URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Example: with folder "music" and location "a.mp3", the asset "music/a.mp3" is opened.
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        if (item.isRemote())
            return new java.net.URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    private void broadcast(Intent intent) {
        // Adds the default category so that receivers whose filters list that category match the
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
