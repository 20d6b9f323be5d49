/*
 * Robolectric tests that drive the Audio500585 screen through ScreenDriver the way a user would,
 * then check the audio service, views, dialogs, toasts and the default sound URIs. Most tests
 * first call open(), which blocks until the playlist shows three rows, because the screen's
 * manager loads or expands it asynchronously. Background work is awaited with pumpUntil instead of
 * fixed delays. External storage is mounted before every test. A local HTTP server, started by
 * only one test, is stopped after each test.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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

/** Audio500585: two assets and the live stream of stream_base_url, expanded and kept by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio500585Test {
    /**
     * The storage permission whose rationale and grant the sound-setting tests switch on and off.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio500585> screen;
    /**
     * Set only by the live stream test and null otherwise, which is why stopServer checks it.
     */
    private HttpServer server;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges, which frees port 8000 for the
        // next test.
        if (server != null) server.stop(0);
    }

    /** Opens the screen and waits for the playlist its manager loads or expands. */
    private ScreenDriver<Audio500585> open() {
        screen = new ScreenDriver<>(Audio500585.class);
        // Two assets plus the live stream make three rows. The count is polled because the rows
        // appear only after the manager finishes.
        screen.host.pumpUntil(() -> screen.rowCount() == 3);
        return screen;
    }

    @Test
    public void showsTheTracksItsManagerExpandedAndSaved() {
        open();
        assertEquals("Low tone", screen.rowTitle(0));
        assertEquals("High tone", screen.rowTitle(1));
        assertEquals("Live stream", screen.rowTitle(2));
        // Before any tap, the title view shows "No track" rather than being empty.
        assertEquals("No track", screen.text(R.id.track_title));
        assertNotNull(screen.optionsMenu().findItem(R.id.refresh));
        // The manager saves the expanded playlist in the background, so its status is polled until
        // SAVED instead of being asserted once.
        screen.host.pumpUntil(() -> Audio500585_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED);
    }

    @Test
    public void tappingARowPlaysIt() {
        open().tapRow(1);
        // advance(100) gives the service time to start the track before its state is read.
        screen.advance(100);
        assertTrue(screen.audio().isPlaying());
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        assertEquals("High tone", screen.text(R.id.track_title));
        assertEquals("0:03", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseSkipAndStopDriveTheService() {
        open().tapRow(0);
        screen.advance(100);
        screen.click(R.id.pause);
        assertTrue(screen.audio().isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(screen.audio().isPlaying());
        // Two nexts from row 0 land on row 2, the live stream. prev then goes back to row 1, the
        // high tone.
        screen.click(R.id.next);
        screen.click(R.id.next);
        screen.advance(100);
        assertEquals("Live stream", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.advance(100);
        assertEquals("High tone", screen.audio().getCurrentItem().title);
        screen.menu(R.id.stop);
        assertTrue(screen.audio().isStopped());
        // After stop, the title is "" and not "No track" as before the first play.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open().tapRow(0);
        screen.advance(100);
        screen.drag(R.id.seekbar, 1500);
        // The 50 ms tolerance allows for playback moving on after the seek. 1500 ms truncates to
        // "0:01".
        assertEquals(1500, screen.audio().getPosition(), 50);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuStayAfterARestart() {
        open().menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_all);

        // restart gives a fresh screen on the same application, so the checked modes can only come
        // from stored state.
        ScreenDriver<Audio500585> again = screen.restart();
        again.host.pumpUntil(() -> again.rowCount() == 3);
        Menu menu = again.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The service's modes are read after a row is tapped, once it is playing this screen's
        // playlist.
        again.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audio().getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() {
        // Context item 6 on row 0 opens the low tone's info. The dialog fills in asynchronously,
        // so the test polls for the title.
        open().contextItem(6, 0);
        screen.host.pumpUntil(() -> "Low tone".equals(screen.dialogText(R.id.title_text)));
        assertEquals("A two-second 440 Hz tone", screen.dialogText(R.id.description_text));
        // For an asset, dialogText gives null for the stream status view.
        assertNull(screen.dialogText(R.id.shoutcast_text));
    }

    /** The stream of stream_base_url is served here; its status page is /7.html at the root. */
    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws IOException {
        // Binds port 8000 on loopback, where the stream's status page is requested. An IOException
        // here, such as a port still in use, fails the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            // The fields fill TrackInfo in constructor order: 12 current listeners, status 1
            // (online), peak 40, maximum 100, 9 unique, 128 kbit/s, then the song. The asserted
            // text below is built from them.
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        open().contextItem(6, 2);
        // The title view joins the row title and the song with a blank line between them.
        screen.host.pumpUntil(() -> "Live stream\n\nBand - Song".equals(screen.dialogText(R.id.title_text)));
        assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                screen.dialogText(R.id.shoutcast_text));
        assertEquals("The Shoutcast stream set by stream_base_url", screen.dialogText(R.id.description_text));
    }

    @Test
    public void setsARingtoneAfterTheSettingsStepAndTheStorageRationale() {
        open().host.setCanWriteSettings(false);
        // Context item 1 on row 0 leads to the low tone becoming the ringtone, as the final
        // assertions check.
        screen.contextItem(1, 0);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), screen.dialogText(android.R.id.message));
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        screen.host.setCanWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Even a cancelled result moves on, because writing settings is now allowed. Since a
        // rationale is required, the storage explanation dialog shows next.
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        assertEquals(screen.activity.getString(R.string.file_save_permission_request), screen.dialogText(android.R.id.message));
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.grantStorage();
        // The sound is set in the background, so the URI is polled until it is no longer null.
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("tone_a.wav", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

        // Item 2 on row 1 sets the high tone as the notification sound. Storage is already
        // granted, so no dialog is answered first.
        screen.contextItem(2, 1);
        screen.host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals("tone_b.wav", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
    }

    @Test
    public void refusesASoundWithoutPermissionForTheLiveStreamOrWithoutAPhone() {
        open().host.setCanWriteSettings(false);
        screen.contextItem(3, 0);
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        // RESULT_OK while writing settings is still refused requests no storage permission, so the
        // sound request stops there.
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        screen.host.setCanWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.contextItem(3, 0);
        // Declining the storage rationale requests nothing and starts no service.
        screen.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(STORAGE);
        // Item 3 on the live stream row is refused with a toast, before any permission step.
        screen.contextItem(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With no phone type, setting a ringtone is refused even for an asset, and no service
        // starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.contextItem(1, 0);
        assertEquals(screen.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        // Item 4 shares a row. For the stream row, the text adds its URL from stream_base_url.
        open().contextItem(4, 2);
        assertEquals("Listening to Live stream " + app.getString(R.string.stream_base_url), screen.sharedText());
        screen.menu(R.id.share);
        // With nothing playing, the menu share names the app itself.
        assertEquals("Listening to Mivorio Audio", screen.sharedText());
        screen.tapRow(2);
        screen.advance(100);
        screen.menu(R.id.share);
        assertEquals("Listening to Live stream " + app.getString(R.string.stream_base_url), screen.sharedText());
    }

    @Test
    public void reloadsItsSavedPlaylistAndRefreshExpandsTheArraysAgain() throws IOException {
        // The third title differs from the resource arrays, so seeing "Saved stream" proves that
        // open() loaded this file instead of expanding the arrays.
        Playlist saved = new Playlist.PlaylistExpander("Audio500585/playlist_938445_413647_500585", null)
                .expand(new String[] {"tone_a.wav", "tone_b.wav", "http://127.0.0.1:9/"}, new String[] {"Low tone", "High tone", "Saved stream"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "live"}).build();
        // Written under the name the screen's manager reads, and before the screen opens.
        new Playlist.PlaylistLoader(saved).save(app, "Audio500585_playlist.json");
        open();
        assertEquals("Saved stream", screen.rowTitle(2));
        // Refresh expands the arrays again. The restart below shows the refreshed list was also
        // saved.
        screen.menu(R.id.refresh);
        screen.host.pumpUntil(() -> "Live stream".equals(screen.rowTitle(2)));

        ScreenDriver<Audio500585> again = screen.restart();
        again.host.pumpUntil(() -> again.rowCount() == 3);
        assertEquals("Live stream", again.rowTitle(2));
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        open().tapRow(1);
        screen.advance(100);
        // Even with a track playing, this item only reports that there is none.
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
