/*
 * Tests AudioCacheService by binding it under Robolectric, sending it start commands and bound
 * calls, and running by hand the helper services it starts, since Robolectric only records started
 * services. A receiver on LocalBroadcastManager stores each cache broadcast as its action, without
 * the package prefix, plus its status extra. await consumes the first stored entry with a matching
 * prefix, idling the main looper while it waits. A local HttpServer answers every path with the
 * same 3000-byte body. stop unregisters the receiver, destroys every service these tests built and
 * stops the server.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Package prefix of every action and extra name; the receiver strips it from actions.
   */
  static final String X = "net.mivorio.dev413647.app938445.";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Entries look like "AudioCache.broadcast.STATUS_CHANGE QUEUED"; a broadcast without a status
   * gives "... null".
   */
  final List<String> actions = new CopyOnWriteArrayList<>();
  final List<Service> services = new ArrayList<>();
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      actions.add(intent.getAction().substring(X.length()) + " " + intent.getStringExtra(X + "extra.STATUS"));
    }
  };
  HttpServer server;

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    // Six AudioCache broadcasts plus the loader's LOADED and FILE_NOT_FOUND; the default category
    // is added so broadcasts carrying it still match.
    for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"})
      filter.addAction(X + "AudioCache.broadcast." + a);
    filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
    filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /** The broadcast manager outlives a test, so no receiver may stay registered with it. */
  @After
  public void stop() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (Service service : services) service.onDestroy();
    if (server != null) server.stop(0);
  }

  String serve() throws Exception {
    // Port 0 takes any free port; every path returns 200 with 3000 zero bytes as audio/mpeg, so
    // downloaded files are always 3000 bytes long.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, 3000);
      ex.getResponseBody().write(new byte[3000]);
      ex.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
  }

  AudioCacheService bind() {
    // The service is created, kept for teardown, and then used through the instance its binder's
    // serviceRef holds.
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    services.add(service);
    return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
  }

  void start(AudioCacheService service, String action, String extra, String value) {
    // Actions are named X + "AudioCache.action." + action; onStartCommand is called directly with
    // start id 1, so nothing is queued through the system.
    Intent intent = new Intent(X + "AudioCache.action." + action);
    if (extra != null) intent.putExtra(X + "extra." + extra, value);
    service.onStartCommand(intent, 0, 1);
  }

  /** Runs the next started service of cls, as the system would; other started ones are dropped. */
  void run(Class<? extends Service> cls) throws InterruptedException {
    // A one-element array, because the lambda cannot assign a local variable.
    Intent[] found = new Intent[1];
    waitFor(cls.getSimpleName() + " started", () -> {
      // The scan stops at the first match, so services started after it stay queued for a later
      // run.
      for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
        if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
      return found[0] != null;
    });
    // The matching intent is delivered through create and startCommand, and the service is kept
    // for teardown.
    services.add(Robolectric.buildService(cls, found[0]).create().startCommand(0, 1).get());
  }

  void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds of a 10 ms sleep plus a main-looper idle, about ten seconds, before
    // failing with the given message.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue(what, i < 1000);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  void await(String action) throws InterruptedException {
    // removeIf both checks and removes, so a second await on the same action needs a second
    // broadcast; the prefix match accepts any status.
    waitFor(action, () -> actions.removeIf(a -> a.startsWith(action)));
  }

  @Test
  public void downloadsOnceOverwritesDeletesAndQueuesNothingOffline() throws Exception {
    String url = serve();
    AudioCacheService service = bind();
    // The first request for an uncached URL starts a FileDownloader, whose completion makes the
    // service broadcast DOWNLOADED.
    start(service, "DOWNLOAD", "FROM_URI", url);
    run(FileDownloader.class);
    await("AudioCache.broadcast.DOWNLOADED");
    File file = new File(service.getCachePath(url));
    assertTrue(service.isCached(url));
    assertEquals(3000, file.length());

    // A second request for the same cached URL only broadcasts ALREADY_IN_CACHE; no downloader is
    // run.
    start(service, "DOWNLOAD", "FROM_URI", url);
    await("AudioCache.broadcast.ALREADY_IN_CACHE");

    // An overwriting download goes to a new file, and the old one is deleted.
    service.startDownload(url, true, false, null);
    run(FileDownloader.class);
    await("AudioCache.broadcast.DELETED");
    await("AudioCache.broadcast.DOWNLOADED");
    // The cached file's request started nothing, so this completion is the last one.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertFalse(file.exists());
    file = new File(service.getCachePath(url));
    assertEquals(3000, file.length());

    start(service, "DELETE", "FROM_URI", url);
    await("AudioCache.broadcast.DELETED");
    assertFalse(file.exists());
    assertFalse(service.isCached(url));

    // With no active network, neither the URL nor an empty string starts a service, and the item
    // stays READY.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    start(service, "DOWNLOAD", "FROM_URI", url);
    start(service, "DOWNLOAD", "FROM_URI", "");
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadFinishedAfterSwitchIsRecordedInItsFile() throws Exception {
    String url = serve();
    AudioCacheService service = bind();
    // The download is requested while first.dat is selected and finishes after second.dat is
    // selected; running AudioCacheUpdater records it in first.dat, not in the current file.
    service.selectFile("first.dat");
    service.downloadFile(url);
    service.selectFile("second.dat");
    run(FileDownloader.class);
    run(AudioCacheUpdater.class);
    await("AudioCache.broadcast.DOWNLOADED");
    assertFalse(service.isTracked(url));
    service.selectFile("first.dat");
    assertTrue(service.isCached(url));
    assertTrue(new File(service.getCachePath(url)).exists());
  }

  @Test
  public void savesLoadsSelectsAndMergesCacheFiles() throws Exception {
    String a = "http://127.0.0.1/a.mp3", b = "http://127.0.0.1/b.mp3";
    AudioCacheService first = bind();
    // The first service marks b cached and saves to other.dat; the second later saves a with state
    // DOWNLOADED and progress 42 to main.dat.
    first.setCached(b, true);
    start(first, "SAVE_CACHE", "FILENAME", "other.dat");
    run(AudioCacheSaver.class);
    await("AudioCache.broadcast.SAVED");
    first.onDestroy();
    AudioCacheService.register("other.dat", null);

    AudioCacheService second = bind();
    second.setItemStatus(a, CacheItem.CacheState.DOWNLOADED);
    second.setProgress(a, 42);
    start(second, "SAVE_CACHE", "FILENAME", "main.dat");
    run(AudioCacheSaver.class);
    await("AudioCache.broadcast.SAVED");
    File saved = app.getFileStreamPath("main.dat");
    // The saved file is JSON keyed by URL, with the progress stored under "progress".
    assertEquals(42, new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getJSONObject(a).getInt("progress"));
    second.onDestroy();
    AudioCacheService.register("main.dat", null);

    AudioCacheService service = bind();
    // Loading main.dat answers with the loader's LOADED; selecting it afterwards shows a as
    // DOWNLOADED.
    start(service, "LOAD_CACHE", "FILENAME", "main.dat");
    run(AudioCacheLoader.class);
    await("AudioCacheLoader.broadcast.LOADED");
    service.selectFile("main.dat");
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);

    // Selecting other.dat starts a loader; after it, only b is known and a is not tracked.
    service.selectFile("other.dat");
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    assertTrue(service.isCached(b) && !service.isTracked(a));

    service.selectFile("main.dat");
    // Merging other.dat into the selected main.dat keeps both URLs; the merged file is deleted
    // later, so the test polls for its absence.
    service.mergeAndDelete("other.dat");
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    assertTrue(service.isCached(b) && service.isTracked(a));
    waitFor("other.dat deleted", () -> !app.getFileStreamPath("other.dat").exists());

    // A missing file makes the loader broadcast FILE_NOT_FOUND; merging it again, or merging the
    // already deleted other.dat, starts no service.
    service.mergeAndDelete("missing.dat");
    run(AudioCacheLoader.class);
    await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    service.mergeAndDelete("missing.dat");
    service.mergeAndDelete("other.dat");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void boundApiTracksItemsAndCancelsOnlyRunningDownloads() throws Exception {
    String url = "http://127.0.0.1/c.mp3";
    AudioCacheService service = bind();
    assertFalse(service.isTracked(url));
    // Setting a status broadcasts STATUS_CHANGE with that status; marking the item cached
    // afterwards keeps its QUEUED state.
    service.setItemStatus(url, CacheItem.CacheState.QUEUED);
    await("AudioCache.broadcast.STATUS_CHANGE QUEUED");
    service.setCached(url, true);
    CacheItem item = service.getItem(url);
    assertTrue(service.isTracked(url) && service.isCached(url) && item.cached);
    assertEquals(CacheItem.CacheState.QUEUED, item.state);
    // An item that was never downloaded has an empty cache path, even when it is marked cached.
    assertEquals("", service.getCachePath(url));

    // A QUEUED item's cancel sends FileDownloader's CANCEL action; once the item is STOPPED, a
    // cancel starts nothing.
    service.cancelDownload(url);
    assertEquals(X + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
    service.setItemStatus(url, CacheItem.CacheState.STOPPED);
    service.cancelDownload(url);
    assertNull(shadowOf(app).getNextStartedService());
  }
}
