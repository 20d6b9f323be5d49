/*
 * Tests the Audio500671 screen, whose manager builds a three-row list of two assets and a network
 * track, saves it, and reloads it later. Every driver therefore goes through opened(), which waits
 * for the rows, the service's playlist and the SAVED status together. open() also refuses settings
 * writing by default, so sound-setting tests start at the settings step. Other tests cover
 * streaming, transport buttons, seeking, modes surviving a restart, asset tag display, sound
 * refusals and sharing. The last ones check that refresh hands a new playlist to the player and
 * that the saved file is reloaded when the activity comes back.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio500671: two assets and a network track, loaded, expanded and saved by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio500671Test {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The network row's address, compared against the playing item and the shared text; nothing in
     * these tests serves it.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/tone.wav";
    /**
     * Shared by the file reads, permission grants and service checks below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio500671> screen;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = opened(new ScreenDriver<>(Audio500671.class));
        screen.host.setCanWriteSettings(false);
    }

    /** The rows arrive once the manager has loaded or expanded the playlist. */
    private ScreenDriver<Audio500671> opened(ScreenDriver<Audio500671> driver) {
        // Waiting on rows alone is not enough, because the service's playlist and the stored SAVED
        // status arrive separately and later tests read all three.
        driver.host.pumpUntil(() -> driver.rowCount() == 3 && driver.audio().getPlaylist() != null && driver.audio().getPlaylist().size() == 3
                && Audio500671_PlaylistManager.getStoredStatus(driver.activity) == PlaylistStatus.SAVED);
        return driver;
    }

    /** The playlist file as the manager last wrote it. */
    private String saved() {
        try {
            // Reads the file from the app's files directory under the name the manager writes.
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "Audio500671_playlist.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An empty string when the file is missing or unreadable, so a polling caller keeps
            // waiting instead of failing.
            return "";
        }
    }

    @After
    public void close() {
        screen.host.destroy();
    }

    @Test
    public void showsTheTracksItsManagerExpandedAndOffersRefresh() {
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("High tone", screen.rowTitle(1));
        assertEquals("Remote track", screen.rowTitle(2));
        assertEquals(PlaylistStatus.SAVED, Audio500671_PlaylistManager.getStoredStatus(screen.activity));
        assertTrue(screen.optionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void tappingTheNetworkRowStreamsIt() {
        screen.tapRow(2);
        screen.advance(100);
        assertTrue(screen.audio().isStreaming());
        assertEquals(REMOTE, screen.audio().getCurrentItem().uri);
        assertEquals("Remote track", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportButtonsDriveTheService() {
        // Play with nothing selected starts at row 0.
        screen.click(R.id.play);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        // After prev the track is playing, so play is gone; stop then resets the time label to
        // 0:00.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.tapRow(0);
        screen.advance(100);
        // 2500 ms shows as 0:02, with the half second dropped.
        screen.drag(R.id.seekbar, 2500);
        assertEquals(2500, screen.audio().getPosition(), 50);
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatStayAfterARestart() {
        // One shuffle tap turns shuffle on, and two repeat taps reach repeat-all.
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // The new driver is waited on through opened() too, since the restarted manager loads
        // again; the service, not just the menu, regains both modes.
        ScreenDriver<Audio500671> again = opened(screen.restart());
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audio().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsTheTagsOfItsFile() throws Exception {
        AssetFileDescriptor file = app.getAssets().openFd("Audio500671/tone_b.wav");
        // The shadow retriever finds metadata by data source, so this one must be built from the
        // same descriptor, offset and length the screen opens for the asset, or the dialog shows
        // no tags.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        screen.contextItem(6, 1);
        screen.host.pumpUntil(() -> "High tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("Tone Band", screen.dialogText(R.id.artist_text));
        assertEquals("1999", screen.dialogText(R.id.year_text));
        // No album was registered, so that field reads null.
        assertNull(screen.dialogText(R.id.album_text));
        // The description comes from the playlist, not from the file tags.
        assertEquals("A two-second 660 Hz tone", screen.dialogText(R.id.description_text));
    }

    @Test
    public void setsANotificationSoundAfterTheSettingsAndStorageSteps() {
        screen.contextItem(2, 0);
        // Settings writing is refused in open(), so the settings dialog comes first, and accepting
        // it leads on to the storage request.
        screen.acceptWriteSettings();

        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        // The request code equals the context item number, 2, and is passed back unchanged.
        assertEquals(2, storage.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        screen.activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals("tone_a.wav", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
    }

    @Test
    public void refusalsSetNoSound() {
        screen.contextItem(1, 0);
        // Accepting opens the settings screen, and cancelling there must end the flow before the
        // storage request.
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        screen.host.setCanWriteSettings(true);
        // With settings allowed, the alarm request asks for storage directly, and a denial starts
        // no service.
        screen.contextItem(3, 1);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(3, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());

        // Removed storage refuses the ringtone with a toast even though the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(STORAGE);
        screen.contextItem(1, 1);
        assertEquals("Unable to set the ringtone without external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesTheNetworkRowWithItsAddress() {
        screen.contextItem(4, 2);
        // A network row's share text puts its address after the title, both from its row menu and
        // while it plays.
        assertEquals("Listening to Remote track " + REMOTE, screen.sharedText());
        screen.menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), screen.sharedText());
        screen.tapRow(2);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, screen.sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainAndHandsItToThePlayer() {
        Playlist before = screen.audio().getPlaylist();
        screen.menu(R.id.refresh);
        screen.host.pumpUntil(() -> screen.audio().getPlaylist() != before && screen.audio().getPlaylist().size() == 3);
        // The player's new playlist is the very object the manager holds, and the refresh action
        // view is collapsed again afterwards.
        assertSame(Audio500671_PlaylistManager.getCurrentPlaylist(), screen.audio().getPlaylist());
        assertFalse(screen.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, screen.rowCount());
    }

    @Test
    public void comingBackReloadsTheSavedList() {
        Playlist before = screen.audio().getPlaylist();
        String expanded = saved();
        // Pausing and stopping makes the manager rewrite the file, so the test waits until the
        // content differs from the expanded list and the status is SAVED again.
        screen.controller.pause().stop();
        screen.host.pumpUntil(() -> !saved().equals(expanded) && Audio500671_PlaylistManager.getStoredStatus(screen.activity) == PlaylistStatus.SAVED);
        screen.controller.restart();
        // On restart the screen starts the manager's service with its LOAD action, built from the
        // manager's action prefix.
        assertEquals(Audio500671_PlaylistManager.getActionPrefix() + "action.LOAD", shadowOf(app).peekNextStartedService().getAction());
        screen.controller.start().resume();
        screen.host.pumpUntil(() -> screen.audio().getPlaylist() != before && screen.rowCount() == 3);
        // The reloaded playlist is a new object with the same content as the one held before
        // stopping.
        assertTrue(before.isEqualTo(screen.audio().getPlaylist()));
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        screen.tapRow(1);
        // Even right after a row is tapped, the menu item only shows the no-current-track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
