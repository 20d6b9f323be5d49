/*
 * Drives AudioService through start intents and its bound API under Robolectric's media player
 * shadow, where every source is reported as 2000 ms long. A local receiver turns each broadcast
 * into a short string, and each step's list is compared with the expected one. send and run clear
 * the list, act, let the main looper run and return a copy, so each assertion sees only the events
 * of its own step. Playlists are built from WAV assets whose titles are their file names.
 */
package net.mivorio.dev413647.app938445;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  static final String X = "net.mivorio.dev413647.app938445.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> events = new ArrayList<>();
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The state extra wins over the now-playing text, and the text wins over an error message; a
      // seek position overrides all three, as in "POSITION_CHANGED 500".
      String extra = intent.getStringExtra(X + "extra.STATE");
      if (extra == null) extra = intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
      if (extra == null) extra = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
      if (intent.hasExtra(X + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(X + "extra.SEEK_POSITION", 0);
      // X.length() + 10 also strips the 10 characters of "broadcast.", leaving e.g. "STATE_CHANGED
      // Paused".
      events.add(intent.getAction().substring(X.length() + 10) + (extra == null ? "" : " " + extra));
    }
  };
  ServiceController<AudioService> controller;
  AudioService service;

  @Before
  public void bind() {
    // Asset file descriptors become data sources named "fd@" plus their offset, so the shadow
    // player can take them as sources.
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    // Every source gets a 2000 ms duration and no preparation delay, so a track ends after exactly
    // 2000 ms of looper time.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    IntentFilter filter = new IntentFilter();
    for (String a : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" "))
      filter.addAction(X + "broadcast." + a);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, start).create();
    // Tests call the service through the instance its binder's serviceRef holds, while controller
    // delivers the start intents.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
  }

  @After
  public void unbind() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
  }

  /** Tracks are assets of AudioServiceTest/ titled by their file name without ".wav". */
  Playlist playlist(String... files) {
    String[] titles = new String[files.length], types = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      // The title array is passed twice to expand, and every track has the type "asset".
      titles[i] = files[i].replace(".wav", "");
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("AudioServiceTest/list", "List").expand(files, titles, titles, types).build();
  }

  List<String> send(String action, int index) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // An index of -1 sends no TRACK_INDEX extra.
    if (index >= 0) intent.putExtra(X + "extra.TRACK_INDEX", index);
    events.clear();
    controller.withIntent(intent).startCommand(0, 1);
    // Idling delivers the broadcasts posted on the main looper before the events are copied.
    shadowOf(Looper.getMainLooper()).idle();
    return new ArrayList<>(events);
  }

  /** Lets the main looper, and with it the media player's clock, run for ms. */
  List<String> run(long ms) {
    events.clear();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    return new ArrayList<>(events);
  }

  static List<String> track(String title) {
    // The four broadcasts that starting any track sends, in order.
    return asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
  }

  @Test
  public void playsPausesResumesMovesSeeksAndStops() {
    service.setPlaylist(playlist("one.wav", "two.wav"));
    assertEquals(track("one"), send(service.getPlayAction(), 0));
    assertEquals(2000, service.getDuration());
    // Pausing and then resuming change only the state; next and previous each start a whole track.
    assertEquals(asList("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
    assertEquals(asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
    assertEquals(track("two"), send(service.getNextAction(), -1));
    assertEquals(track("one"), send(service.getPrevAction(), -1));
    service.seekTo(500);
    // A seek is only reported once the looper runs, even for 0 ms.
    assertEquals(asList("POSITION_CHANGED 500"), run(0));
    assertEquals(asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
    // After stop, the position reads -1.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void aTrackEndFollowsTheRepeatMode() {
    service.setPlaylist(playlist("one.wav", "two.wav"));
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1);
    // Each 2000 ms run covers exactly one track: ONE_TRACK replays two, ALL_TRACKS wraps to one,
    // OFF moves on to two, and then everything stops with no current item.
    assertEquals(track("two"), run(2000));
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    assertEquals(track("one"), run(2000));
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    assertEquals(track("two"), run(2000));
    assertEquals(asList("STATE_CHANGED Stopped"), run(2000));
    assertNull(service.getCurrentItem());
  }

  @Test
  public void aMissingAssetGivesErrorAndIsSkippedUntilEveryTrackFailed() {
    service.setPlaylist(playlist("gone.wav", "one.wav"));
    List<String> events = send(service.getPlayAction(), 0);
    // A missing asset goes from Preparing to Stopped with an error, and playback then moves on to
    // the next track in the same step.
    assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED gone", "STATE_CHANGED Preparing",
        "STATE_CHANGED Stopped", "ERROR Cannot play gone"), events.subList(0, 5));
    assertEquals(track("one"), events.subList(5, events.size()));

    Playlist missing = playlist("gone.wav", "lost.wav");
    // When every track is missing, even under ALL_TRACKS, the step ends with lost's error and a
    // stopped service instead of looping.
    missing.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    service.setPlaylist(missing);
    events = send(service.getPlayAction(), 0);
    assertEquals("ERROR Cannot play lost", events.get(events.size() - 1));
    assertTrue(service.isStopped());
  }

  @Test
  public void aPlayForAnotherPlaylistPlaysOnceItsManagerLoadedIt() throws Exception {
    Playlist saved = playlist("one.wav", "two.wav");
    new Playlist.PlaylistLoader(saved).save(app, "AudioServiceTest.json");
    Intent load = Audio500670_PlaylistManager.createLoadIntent(app, "AudioServiceTest.json");
    // The play intent names a playlist the service lacks, along with the manager's prefix and a
    // pending intent that loads it.
    Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
        .putExtra(X + "extra.TRACK_INDEX", 1)
        .putExtra(X + "extra.PLAYLIST_ID", saved.id)
        .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio500670_PlaylistManager.getPrefix())
        .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    controller.withIntent(play).startCommand(0, 1);
    // Until the manager loads it, the service has no playlist and only fires the load intent.
    assertNull(service.getPlaylist());
    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals(load.getAction(), sent.getAction());
    Robolectric.buildService(Audio500670_PlaylistManager.class, sent).create().startCommand(0, 1);
    // Loading runs off the main thread, so the test polls for up to five seconds, idling the
    // looper, until playback starts at index 1, track two.
    for (long end = System.currentTimeMillis() + 5000; !service.isPlaying() && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(service.isPlaying());
    assertEquals("two", service.getNowPlayingText());
    assertTrue(saved.isSameAs(service.getPlaylist()));
  }
}
