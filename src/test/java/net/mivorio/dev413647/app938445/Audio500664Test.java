/*
 * Robolectric tests for the Audio500664 screen, run against its real services and playlist
 * manager. They cover the launcher entry, playback controls, seeking, shuffle and repeat, track
 * info for assets and the live stream, setting sounds, sharing, and reloading a saved playlist.
 * Most tests call open(), which waits for three rows; two build the screen themselves, so the row
 * count they wait for depends on whether a saved playlist exists. close() tears down the activity
 * and then the host after every test. Anything finished in the background is awaited with
 * pumpUntil.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first screen, driven as a user would, against the real services and playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio500664Test {
    /**
     * Set by open() or by the test itself. close() uses it without a null check, so every test
     * must create a screen.
     */
    private ScreenDriver<Audio500664> screen;

    /** Opens the screen and waits until its manager has loaded or expanded the playlist into rows. */
    private void open() {
        screen = new ScreenDriver<>(Audio500664.class);
        rows(3);
    }

    private void rows(int count) {
        // Polls until the row count matches. A count of 1 is used when a saved one-row playlist
        // loads.
        screen.host.pumpUntil(() -> screen.rowCount() == count);
    }

    /** Stops the screen and its services, so no manager thread outlives the test. */
    @After
    public void close() {
        // The activity goes through pause, stop and destroy in order before the host's services
        // are destroyed.
        screen.controller.pause().stop().destroy();
        screen.host.destroy();
    }

    @Test
    public void startsFromTheLauncherShowsItsRowsAndPlaysATappedTrackWithTitleAndTimes() {
        open();
        PackageManager packages = screen.activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(screen.activity.getPackageName());
        // Finds this activity among the package's launcher entries. get() fails the test if it is
        // not one.
        ResolveInfo entry = packages.queryIntentActivities(launcher, 0).stream()
                .filter(info -> info.activityInfo.name.equals(Audio500664.class.getName())).findFirst().get();
        assertEquals("Audio 500664", entry.loadLabel(packages).toString());
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("Live stream", screen.rowTitle(1));
        assertEquals("High tone", screen.rowTitle(2));
        assertEquals("No track", screen.text(R.id.track_title));

        screen.tapRow(2);
        // 1100 ms lets one whole second pass, so the current time reads "0:01".
        screen.advance(1100);

        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        assertEquals("0:03", screen.text(R.id.time_total));
        assertEquals("0:01", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        open();
        screen.click(R.id.play);
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("Low tone", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.audio().isPlaying());

        // The rows are low tone, live stream, high tone. next walks them in that order, and prev
        // goes from the high tone back to the stream.
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("Live stream", screen.text(R.id.track_title));
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("High tone", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Live stream", screen.audio().getCurrentItem().title);
        assertTrue(screen.audio().isPlaying());

        screen.menu(R.id.stop);
        // Stop leaves the service in Stopped and resets the elapsed time to "0:00".
        assertEquals(AudioService.PlayerState.Stopped, screen.audio().getState());
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        open();
        screen.tapRow(0);
        screen.advance(100);
        screen.drag(R.id.seekbar, 2000);

        assertEquals(2000, screen.audio().getPosition(), 50);
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndSubmenusOutlastARestart() {
        open();
        // One click turns shuffle on. Two clicks on repeat reach repeat-all, as the toast shows.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The menu picks then override the indicators: single-track repeat, and shuffle turned off
        // and then on again.
        screen.menu(R.id.repeat_mode_single);
        screen.menu(R.id.shuffle_mode_off);
        screen.menu(R.id.shuffle_mode_on);
        screen.tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());

        // Assigning the restarted driver to screen means close() tears down this one.
        screen = screen.restart();
        rows(3);

        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        ImageButton repeat = (ImageButton) screen.activity.findViewById(R.id.indicator_repeat);
        // The repeat indicator's drawable must match the stored single-track mode after the
        // restart.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getPlaylist().shuffleMode);
    }

    /** Opens the row's track info and waits for the dialog that shows it. */
    private void trackInfo(int row) {
        screen.contextItem(6, row);
        // The info is gathered in the background, so the test waits until the latest dialog is a
        // showing AlertDialog.
        screen.host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPage() throws Exception {
        open();
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio500664/tone_a.wav");
        // Robolectric's retriever shadow matches metadata by data source, so the asset is
        // described by its descriptor, offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(0);
        assertEquals("A440", screen.dialogText(R.id.title_text));
        assertEquals("Tone Band", screen.dialogText(R.id.artist_text));
        // No album was added, so the album view gives null.
        assertNull(screen.dialogText(R.id.album_text));
        assertEquals("2001", screen.dialogText(R.id.year_text));
        assertEquals("A two-second 440 Hz tone", screen.dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.activity.removeDialog(2);

        HttpServer server = HttpServer.create();
        // Retries the bind every 100 ms for up to 30 s, because an earlier test's server may still
        // hold port 8000. After the deadline, the BindException fails the test.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 8000), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        // The page body holds current 12, status 1, peak 40, maximum 100, unique 9, bitrate 128
        // and the song, in TrackInfo's constructor order.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The server stops in finally, so a failed wait does not leave the port bound for later
        // tests.
        try {
            trackInfo(1);
        } finally {
            server.stop(0);
        }
        assertEquals("Live stream\n\nBand - Song", screen.dialogText(R.id.title_text));
        assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                screen.dialogText(R.id.shoutcast_text));
        // The live stream's dialog gives null for the artist view.
        assertNull(screen.dialogText(R.id.artist_text));
    }

    @Test
    public void anAssetsTrackInfoPendingAcrossARotationStillShows() {
        open();
        // A paused executor holds the info task, so it is still pending when the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        screen.contextItem(6, 2);
        screen.controller.recreate();
        // Android shows the waiting dialog again while the new screen restores; Robolectric keeps no managed dialogs.
        screen.controller.get().showDialog(3);
        screen.host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The result of the task begun before recreate still shows in the new screen's dialog.
        assertEquals("High tone", screen.dialogText(R.id.title_text));
    }

    private Uri sound(int type) {
        // Returns the current default URI for a sound type, or null while none is set.
        return RingtoneManager.getActualDefaultRingtoneUri(screen.activity, type);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Mounted before open(), because setting sounds needs external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        screen.host.setCanWriteSettings(false);

        screen.contextItem(1, 0);
        screen.acceptWriteSettings();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        // After the settings step, the screen requests WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.host.pumpUntil(() -> sound(RingtoneManager.TYPE_RINGTONE) != null);
        // The asset is placed in a Ringtones folder under its own file name.
        assertTrue(sound(RingtoneManager.TYPE_RINGTONE).getPath().endsWith("/Ringtones/tone_a.wav"));

        // Declined storage access sets nothing; once it is granted, the sound is set at once.
        screen.contextItem(2, 2);
        request = shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, no request is made and the alarm is set straight away.
        screen.contextItem(3, 2);
        screen.host.pumpUntil(() -> sound(RingtoneManager.TYPE_ALARM) != null);
        assertTrue(sound(RingtoneManager.TYPE_ALARM).getPath().endsWith("/Alarms/tone_b.wav"));
        // The denied notification request left no notification sound behind.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        screen.contextItem(2, 0);
        screen.host.pumpUntil(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null);

        screen.contextItem(1, 1);
        // Item 1 on the live stream row is refused with a toast.
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowOrWhatIsPlaying() {
        open();
        screen.contextItem(4, 0);
        // A row share starts ACTION_SEND with plain text.
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.tapRow(1);
        screen.advance(100);
        screen.menu(R.id.share);
        // The stream's share text ends with its URL on port 8000.
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", screen.sharedText());
    }

    /** Saves a playlist of asset tones with these titles where the screen's manager keeps its playlist. */
    private static void savePlaylist(String... titles) throws Exception {
        // Three arrays of the same length as titles. Each index becomes one asset track playing
        // tone_b.wav.
        String[] files = new String[titles.length], descriptions = new String[titles.length], types = new String[titles.length];
        Arrays.fill(files, "tone_b.wav");
        Arrays.fill(descriptions, "");
        Arrays.fill(types, "asset");
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The same id and file name the screen's manager uses, so the screen finds this playlist
        // when it starts.
        expander.playlistId = "Audio500664/playlist_938445_413647_500664";
        new Playlist.PlaylistLoader(expander.expand(files, titles, descriptions, types).build()).save(context, "Audio500664_playlist.json");
    }

    @Test
    public void startsFromTheSavedPlaylistAndRefreshExpandsAndSavesItAgain() throws Exception {
        savePlaylist("Saved tone");

        screen = new ScreenDriver<>(Audio500664.class);
        rows(1);
        // A single row shows that the screen loaded the saved file instead of its three-row
        // arrays.
        assertEquals("Saved tone", screen.rowTitle(0));

        screen.menu(R.id.refresh);
        rows(3);
        assertEquals("Low tone", screen.rowTitle(0));
        File saved = new File(screen.activity.getFilesDir(), "Audio500664_playlist.json");
        // The refreshed list is written in the background. Once the status is SAVED, the file
        // holds the expanded titles.
        screen.host.pumpUntil(() -> Audio500664_PlaylistManager.getStatus(screen.activity) == PlaylistStatus.SAVED);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("High tone"));
    }

    @Test
    public void goToCurrentTrackAnswersWithItsToast() {
        screen = new ScreenDriver<>(Audio500664.class);
        rows(3);
        // Called before any track plays. The toast still reports that there is none.
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
