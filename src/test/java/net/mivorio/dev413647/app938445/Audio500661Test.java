/*
 * Robolectric tests for the Audio500661 screen, whose two-row playlist is there as soon as setup
 * builds the screen, so no test waits for rows. Each test drives the screen through ScreenDriver
 * and checks the audio service, views, toasts, dialogs and default sound URIs. Storage is mounted
 * before the screen is created.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio500661: a playlist of two assets, built at once from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio500661Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio500661> screen;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No wait follows creation, because the rows are expected at once, as the first test
        // asserts.
        screen = new ScreenDriver<>(Audio500661.class);
    }

    @Test
    public void showsItsTracksAtOnceAndOffersNoRefresh() {
        assertEquals(2, screen.rowCount());
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("High tone", screen.rowTitle(1));
        assertEquals("No track", screen.text(R.id.track_title));
        // Unlike Audio500585, this menu has no refresh item.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        screen.tapRow(1);
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseSkipAndStopDriveTheService() {
        // Play with nothing chosen starts the first row, "Low tone".
        screen.click(R.id.play);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.audio().isPlaying());
        // With only two rows, next from row 0 reaches the high tone, and prev then returns to the
        // low tone.
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("High tone", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Low tone", screen.audio().getCurrentItem().title);
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        // Stop resets the elapsed time to "0:00" and clears the title to "".
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.tapRow(0);
        screen.advance(100);
        screen.drag(R.id.seekbar, 2000);
        // The 50 ms tolerance allows for playback moving on after the seek. 2000 ms formats as
        // "0:02".
        assertEquals(2000, screen.audio().getPosition(), 50);
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatStayAfterARestart() {
        // One click on the shuffle indicator turns shuffle on, and one click on repeat selects
        // single-track repeat, as the two toasts confirm.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // No row wait follows: a restarted screen also has its rows at once, and its menu and
        // service must show the stored modes.
        ScreenDriver<Audio500661> again = screen.restart();
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        again.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, again.audio().getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() {
        // Item 6 on row 1 opens the high tone's info. The dialog fills in asynchronously, so the
        // title is polled.
        screen.contextItem(6, 1);
        screen.host.pumpUntil(() -> "High tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("A two-second 660 Hz tone", screen.dialogText(R.id.description_text));
        assertNull(screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsAnAlarmAfterTheSettingsAndStorageSteps() {
        screen.host.setCanWriteSettings(false);
        screen.contextItem(3, 1);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), screen.dialogText(android.R.id.message));
        // acceptWriteSettings returns the settings intent. Its data names this package, so the
        // system screen opens for this app.
        assertEquals(Uri.parse("package:" + app.getPackageName()), screen.acceptWriteSettings().getData());
        // Storage is not granted yet, so grantStorage completes the second step before the alarm
        // can be set.
        screen.grantStorage();
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertEquals("tone_b.wav", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).getLastPathSegment());
    }

    @Test
    public void refusedStepsSetNoSound() {
        screen.host.setCanWriteSettings(false);
        screen.contextItem(1, 0);
        // Declining the settings dialog opens no settings screen.
        screen.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());

        screen.contextItem(2, 0);
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        // RESULT_OK while writing settings is still refused asks for no storage permission.
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        screen.host.setCanWriteSettings(true);
        screen.contextItem(2, 0);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        // Denying storage in the result starts no service, so no sound is set.
        screen.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        screen.contextItem(4, 1);
        // A row's share text is "Listening to" plus its title. The menu share names the app until
        // a row plays.
        assertEquals("Listening to High tone", screen.sharedText());
        screen.menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.tapRow(0);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Low tone", screen.sharedText());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        screen.tapRow(1);
        screen.advance(100);
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
