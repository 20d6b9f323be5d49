/*
 * Drives the Audio500666 screen through ScreenDriver under Robolectric. The screen's playlist
 * manager expands, saves and reloads a three-row list, and the tests check that list along with
 * the playback controls, seek bar, shuffle and repeat, track info, sound setting and sharing. Each
 * test opens the screen itself through open(), which waits until three rows exist, because the
 * manager fills the list after the activity starts. Tests that need a saved playlist or a
 * live-stream server set them up before open(). stopServer tears down both the server and the
 * screen after every test, so no port or activity outlives it.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio500666: an expandable playlist (two assets and a live stream) kept by its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio500666Test {
    /**
     * The storage permission that the sound-setting tests grant through the Robolectric
     * application shadow.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Set by open(); it stays null in a test that never opens the screen, which is why stopServer
     * checks it.
     */
    private ScreenDriver<Audio500666> screen;
    /**
     * Only the track-info test starts a server, so this is null in every other test.
     */
    private HttpServer server;

    @Before
    public void mountStorage() {
        // Runs before each test so the screen sees mounted external storage; the sound-setting
        // path refuses without it, as the Audio500671 test shows by removing it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges; both guards skip whatever
        // this test never created.
        if (server != null) server.stop(0);
        if (screen != null) screen.host.destroy();
    }

    /** Opens the screen and waits for the playlist its manager loads or expands. */
    private ScreenDriver<Audio500666> open() {
        screen = new ScreenDriver<>(Audio500666.class);
        // Three rows means two assets plus the stream, and the row count is the only sign here
        // that the manager's load or expansion finished.
        screen.host.pumpUntil(() -> screen.rowCount() == 3);
        return screen;
    }

    /** A playlist saved earlier under the screen's file name, with its own live stream. */
    private static void savePlaylist(String streamUrl) throws IOException {
        // Builds a list with the screen's asset files but its own titles and a caller-chosen
        // stream URL, so a test can tell the saved list from a freshly expanded one by row 2's
        // title.
        Playlist saved = new Playlist.PlaylistExpander("Audio500666/playlist_938445_413647_500666", null)
                .expand(new String[] {"tone_a.wav", "tone_b.wav", streamUrl}, new String[] {"Low tone", "High tone", "Test stream"},
                        new String[] {"A two-second 440 Hz tone", "A two-second 660 Hz tone", "Served by the test"}, new String[] {"asset", "asset", "live"}).build();
        // Writes under the file name the screen's manager reads, so open() shows this list instead
        // of expanding the arrays.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio500666_playlist.json");
    }

    @Test
    public void showsTheTracksItsManagerExpandedAndSaved() {
        open();
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("Live stream", screen.rowTitle(2));
        // Before any row is tapped, the title view holds the idle text rather than an empty
        // string.
        assertEquals("No track", screen.text(R.id.track_title));
        // Saving finishes after the rows appear, so the test waits for the SAVED status instead of
        // asserting it straight away.
        screen.host.pumpUntil(() -> Audio500666_PlaylistManager.getStatus(screen.activity) == PlaylistStatus.SAVED);
    }

    @Test
    public void tappingARowPlaysIt() {
        open().tapRow(1);
        // The tap's playback is checked only after advance(100); the same step follows each track
        // change below.
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        // While a track plays, the pause button is the visible one.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        open().tapRow(0);
        screen.advance(100);
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        // Pausing swaps the buttons so play shows again.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.audio().isPlaying());
        // next from row 0 moves to row 1, "High tone", and prev then returns to row 0.
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("High tone", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("Low tone", screen.audio().getCurrentItem().title);
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        // Stopping leaves an empty title, unlike the "No track" text shown before anything played.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open().tapRow(0);
        screen.advance(100);
        // Dragging to 2000 ms leaves the position within 50 ms of it, and the label shows minutes
        // and seconds, 2000 ms giving 0:02.
        screen.drag(R.id.seekbar, 2000);
        assertEquals(2000, screen.audio().getPosition(), 50);
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatStayAfterARestart() {
        // Turning shuffle on by its indicator shows a confirming toast.
        open().click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps of the repeat indicator are needed to reach repeat-all from the starting mode,
        // as the toast after the second tap confirms.
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // restart() gives a new driver on a fresh activity, which has to wait for its rows again;
        // its checked menu items prove both modes were stored and read back.
        ScreenDriver<Audio500666> again = screen.restart();
        again.host.pumpUntil(() -> again.rowCount() == 3);
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetAndTheLiveStreamStatus() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back when the stream
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The expected info text can only come from this handler, so the screen's stream status
        // lookup must request /7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            // Seven comma-separated fields; per the assertion below, 12 becomes the listener
            // count, 9 the unique count, 40 the peak, 100 the maximum, 128 the bitrate, and the
            // last field is appended to the track title.
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The saved playlist, not the expanded one, carries this server's address, so its row 2 is
        // titled "Test stream".
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // Row 0 is an asset, so its dialog shows a title and description and no stream status.
        open().contextItem(6, 0);
        screen.host.pumpUntil(() -> "Low tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("A two-second 440 Hz tone", screen.dialogText(R.id.description_text));
        assertNull(screen.dialogText(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next info.
        ScreenDriver<Audio500666> again = screen.restart();
        again.host.pumpUntil(() -> again.rowCount() == 3);
        // Row 2 of the reloaded list is the saved live stream served by the local server.
        again.contextItem(6, 2);
        again.host.pumpUntil(() -> "Test stream\n\nBand - Song".equals(again.dialogText(R.id.title_text)));
        assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                again.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStorageSteps() {
        // With settings writing refused, the first sound request must show the write-settings
        // dialog before anything else.
        open().host.setCanWriteSettings(false);
        screen.contextItem(1, 0);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), screen.dialogText(android.R.id.message));
        // The storage grant follows the settings step, and only then does the default ringtone
        // change, to row 0's file.
        screen.acceptWriteSettings();
        screen.grantStorage();
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("tone_a.wav", RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

        // With both steps already done, a second request for row 1 needs no dialog, and the test
        // only checks that the notification sound gets a value.
        screen.contextItem(2, 1);
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusesASoundWithoutPermissionOrForTheLiveStream() {
        open().host.setCanWriteSettings(false);
        // On row 0 with settings refused, the positive button leads to the settings screen, and
        // cancelling there must stop before any storage request.
        screen.contextItem(3, 0);
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        // With settings now writable, the same request goes straight to the storage permission,
        // and denying it must start no service.
        screen.host.setCanWriteSettings(true);
        screen.contextItem(3, 0);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Even with storage granted, the live stream row is refused with a toast and no service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        screen.contextItem(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        open().contextItem(4, 2);
        // Sharing the expanded live row appends the stream_base_url string after its title.
        assertEquals("Listening to Live stream " + screen.activity.getString(R.string.stream_base_url), screen.sharedText());
        screen.menu(R.id.share);
        // With nothing playing, the menu share falls back to the app's name; after row 0 plays it
        // names that track.
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.tapRow(0);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Low tone", screen.sharedText());
    }

    @Test
    public void reloadsItsSavedPlaylistAndRefreshExpandsTheArraysAgain() throws IOException {
        // Only the saved stream's title matters here; this test never plays its address.
        savePlaylist("http://127.0.0.1:9/");
        open();
        assertEquals("Test stream", screen.rowTitle(2));
        // Refresh ignores the saved file and expands the arrays again, replacing "Test stream"
        // with "Live stream"; the restart then shows that the refreshed list was saved over the
        // old one.
        screen.menu(R.id.refresh);
        screen.host.pumpUntil(() -> "Live stream".equals(screen.rowTitle(2)));

        ScreenDriver<Audio500666> again = screen.restart();
        again.host.pumpUntil(() -> again.rowCount() == 3);
        assertEquals("Live stream", again.rowTitle(2));
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        open().tapRow(1);
        screen.advance(100);
        // Even while row 1 plays, this menu item only shows the no-current-track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
