/*
 * Exercises the Audio500676 screen under Robolectric through a ScreenDriver, checking its fixed
 * three-row list, the transport buttons, seeking, autoplay from an intent, menu-chosen shuffle and
 * repeat modes, track info, ringtone and alarm setting, sharing and the current-track menu item.
 * Each test gets a fresh driver from open, with external storage mounted and the host unable to
 * write system settings. close destroys that host afterwards. Steps that start playback are
 * followed by advancing the driver's clock, or by pumping the host until a condition holds, before
 * anything is asserted.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio500676: three assets, built at once from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio500676Test {
    /**
     * The storage permission behind the ringtone and alarm steps; refusalsSetNoSound sets its
     * rationale flag and later grants it.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio500676> screen;

    @Before
    public void open() {
        // Storage must read as mounted before the screen is built; refusalsSetNoSound unmounts it
        // later to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = new ScreenDriver<>(Audio500676.class);
        // With settings writes refused, the ringtone path first asks to write settings, which
        // setsARingtoneAfterTheSettingsAndStorageSteps accepts and refusalsSetNoSound declines.
        screen.host.setCanWriteSettings(false);
    }

    @After
    public void close() {
        screen.host.destroy();
    }

    @Test
    public void showsItsThreeTracksWithoutRefresh() {
        // The three rows exist without any refresh, and the options menu has no refresh item at
        // all.
        assertEquals(3, screen.rowCount());
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("Middle tone", screen.rowTitle(1));
        assertEquals("High tone", screen.rowTitle(2));
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 2 is the third row, High tone; the 100 ms advance lets playback start before the
        // service is queried.
        screen.tapRow(2);
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        // "0:03" is how the total time of the playing track is shown.
        assertEquals("0:03", screen.text(R.id.time_total));
    }

    @Test
    public void transportButtonsDriveTheService() {
        // Play with no row chosen starts the first row, Low tone.
        screen.click(R.id.play);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("Middle tone", screen.audio().getCurrentItem().title);
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        // After a pause, the play button is visible again.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        // Stop comes from the options menu rather than a button, and it empties the title text.
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.tapRow(1);
        screen.advance(100);
        // The seek bar is dragged to 1500 ms; the 50 ms delta allows for the player moving on, and
        // 1500 ms is shown as "0:01".
        screen.drag(R.id.seekbar, 1500);
        assertEquals(1500, screen.audio().getPosition(), 50);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void anAutoplayTrackPlaysOnceAndARotationLeavesThePausedTrack() {
        // A second driver on the same host, opened by an intent whose AutoPlayTrack extra is 1, so
        // Middle tone starts without a tap.
        ScreenDriver<Audio500676> opened = new ScreenDriver<>(Audio500676.class, screen.host,
                new Intent(app, Audio500676.class).putExtra("AutoPlayTrack", 1));
        opened.advance(100);
        assertEquals("Middle tone", opened.audio().getCurrentItem().title);
        opened.tapRow(2);
        opened.advance(1000);
        opened.click(R.id.pause);
        // After recreating the activity, the track chosen later (High tone) is still current and
        // paused, so the autoplay extra does not start track 1 again.
        opened.controller.recreate();
        opened.advance(100);
        assertEquals("High tone", opened.audio().getCurrentItem().title);
        assertTrue(opened.audio().isPaused());
    }

    @Test
    public void shuffleAndRepeatChosenFromTheMenuStayAfterARestart() {
        // Repeat all, then shuffle on, then repeat off; the two taps on the repeat indicator end
        // on repeat all, as the last toast shows.
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_off);
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // The restarted driver must show both choices as checked in its menu and in the service
        // after a tap.
        ScreenDriver<Audio500676> again = screen.restart();
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audio().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        // Context item 6 on row 2 opens track info; the dialog text fills in later, so the host is
        // pumped until the title appears.
        screen.contextItem(6, 2);
        screen.host.pumpUntil(() -> "High tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("A two-second 880 Hz tone", screen.dialogText(R.id.description_text));
        // An asset has no shoutcast text, so that view is absent from the dialog.
        assertNull(screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStorageSteps() {
        // Context item 1 on row 1 needs two steps, in order: accept the settings write, then grant
        // storage; the ringtone is then the row's file, tone_b.wav.
        screen.contextItem(1, 1);
        screen.acceptWriteSettings();
        screen.grantStorage();
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("tone_b.wav", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
    }

    @Test
    public void refusalsSetNoSound() {
        // Declining the settings dialog starts no activity for a result.
        screen.contextItem(3, 0);
        screen.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());

        // With settings writable and a rationale due, item 2 first shows the storage rationale
        // dialog; declining it requests nothing.
        screen.host.setCanWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.contextItem(2, 0);
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), screen.dialogText(android.R.id.message));
        screen.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());
        screen.contextItem(2, 0);
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog requests storage with request code 2; a denied answer to that code
        // starts no service.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        screen.activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());

        // With storage granted and no phone radio, the row menu has four items, the second in
        // group 2; item 1 then only toasts that it cannot set a ringtone on wifi.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = screen.rowMenu(0);
        assertEquals(4, menu.size());
        assertEquals(2, menu.getItem(1).getGroupId());
        screen.contextItem(1, 0);
        assertEquals(screen.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage unmounted, item 3 toasts that the alarm sound needs external storage, and
        // neither case starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.contextItem(3, 0);
        assertEquals("Unable to set the alarm sound without external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        // Context item 4 shares the row's title; the menu share names the app while nothing plays,
        // and the playing track once one does.
        screen.contextItem(4, 0);
        assertEquals("Listening to Low tone", screen.sharedText());
        screen.menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), screen.sharedText());
        screen.tapRow(1);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Middle tone", screen.sharedText());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        // There is no clock advance after the tap, and the menu item only toasts that there is no
        // current track.
        screen.tapRow(0);
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
