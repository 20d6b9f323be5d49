/*
 * Checks the Audio500670 screen, whose two-asset list exists as soon as the activity opens.
 * Because of that, no test waits for a manager, and the options menu has no refresh item. open()
 * mounts external storage and builds the screen before every test, and close() destroys it
 * afterwards. The tests cover playback and its buttons, seeking, shuffle and repeat surviving a
 * restart, the track-info dialog, setting an alarm or refusing a sound, sharing, and the
 * go-to-current-track toast.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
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

/** Audio500670: a playlist of two assets, built at once from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio500670Test {
    /**
     * Granted through the application shadow and used to set up the rationale dialog.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private ScreenDriver<Audio500670> screen;

    @Before
    public void open() {
        // Must come before building the screen so the activity starts with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = new ScreenDriver<>(Audio500670.class);
    }

    @After
    public void close() {
        screen.host.destroy();
    }

    @Test
    public void showsItsTracksAtOnceWithoutRefresh() {
        // Read straight after construction, with no pump, since the rows come from the arrays at
        // once.
        assertEquals(2, screen.rowCount());
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("High tone", screen.rowTitle(1));
        // findItem returns null because this screen's menu has no refresh entry at all.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        screen.tapRow(1);
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        // While playing, the play button is gone rather than merely hidden.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextStartsTheListAndTheControlsFollow() {
        // With nothing selected, next starts the list at row 0; a second next moves to row 1 and
        // prev goes back to row 0.
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("Low tone", screen.text(R.id.track_title));
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Low tone", screen.audio().getCurrentItem().title);
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        screen.click(R.id.play);
        assertTrue(screen.audio().isPlaying());
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        // After stop, the play button is visible again.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.tapRow(0);
        screen.advance(100);
        // 1500 ms shows as 0:01, so the label drops the part-second instead of rounding; the
        // position check allows 50 ms either way.
        screen.drag(R.id.seekbar, 1500);
        assertEquals(1500, screen.audio().getPosition(), 50);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuStayAfterARestart() {
        // Modes are chosen through the menu items here, not the indicators, and the repeat choice
        // reaches the service as ONE_TRACK at once.
        screen.menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());

        // The restarted screen gets both modes back: its menu shows them checked and its service
        // shuffles again.
        ScreenDriver<Audio500670> again = screen.restart();
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() {
        // The dialog is filled after it opens, so the test waits for row 1's title before reading
        // the description; assets have no stream status text.
        screen.contextItem(6, 1);
        screen.host.pumpUntil(() -> "High tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("A two-second 660 Hz tone", screen.dialogText(R.id.description_text));
        assertNull(screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsAnAlarmAfterExplainingTheStorageRequest() {
        // Telling the shadow to show a rationale makes the screen explain the storage request in a
        // dialog before asking.
        shadowOf(screen.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.contextItem(3, 1);
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), screen.dialogText(android.R.id.message));
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        // The request code matches the context item number used, 3, and the same code is passed
        // back with the grant.
        assertEquals(3, storage.requestCode);
        // The grant goes to the application shadow as well as into the result, so both the result
        // and any later permission check see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        screen.activity.onRequestPermissionsResult(3, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM) != null);
        // The alarm now points at row 1's file.
        assertEquals("tone_b.wav", RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM).getLastPathSegment());
    }

    @Test
    public void refusesASoundWhenTheUserSaysNoOrWithoutAPhone() {
        shadowOf(screen.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.contextItem(2, 0);
        // Declining the rationale dialog must stop before any permission request.
        screen.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With storage granted but no phone, the ringtone request ends in a toast, and no service
        // is started.
        shadowOf((TelephonyManager) screen.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.contextItem(1, 0);
        assertEquals("This device has no phone, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        // Row 1 is an asset, so its share text is just the title.
        screen.contextItem(4, 1);
        assertEquals("Listening to High tone", screen.sharedText());
        screen.menu(R.id.share);
        // With nothing playing, the menu share uses the app name; after row 0 plays it names that
        // track.
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.tapRow(0);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Low tone", screen.sharedText());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        // With nothing played, the menu item shows the no-current-track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
