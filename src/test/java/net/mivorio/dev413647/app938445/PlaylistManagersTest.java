/*
 * Runs every playlist manager service through the same script. It saves a playlist, then loads
 * fresh, stale, missing, corrupt and unnamed files. It expands a playlist from resource arrays and
 * saves it afterwards, expands with no current playlist, and cancels a blocked load that has an
 * expansion queued behind it. walk builds each service with a Robolectric controller and sends
 * action intents through send, with start ids that keep rising. It checks every outcome with
 * expect, which takes broadcasts in arrival order from the queue that listen fills. The Manager
 * table gives each manager's differently named static accessors one shape, so the script stays the
 * same for all of them.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Walks each playlist manager through its jobs, started by intents the way the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix shared by the action, broadcast and extra names built below.
     */
    private static final String P = "net.mivorio.dev413647.app938445.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Screen parts of resource-array names; walks reuse them in turn through i % SCREENS.length,
     * so the eighth manager, Audio500666, gets 585 and the ninth gets 661.
     */
    private static final String[] SCREENS = {"585", "661", "664", "666", "670", "671", "676"};

    /**
     * Pairs one manager's service class with method references to its static status, loading,
     * current-playlist getter and current-playlist setter, so walk can call them without knowing
     * their names.
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loading;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.status = status;
            this.loading = loading;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio500579_PlaylistManager.class, Audio500579_PlaylistManager::readStatus, Audio500579_PlaylistManager::isLoadingOrExpanding, Audio500579_PlaylistManager::getCurrentPlaylist, Audio500579_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500585_PlaylistManager.class, Audio500585_PlaylistManager::readStatus, Audio500585_PlaylistManager::isLoadingOrExpanding, Audio500585_PlaylistManager::getCurrentPlaylist, Audio500585_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500589_PlaylistManager.class, Audio500589_PlaylistManager::readStatus, Audio500589_PlaylistManager::isLoadingOrExpanding, Audio500589_PlaylistManager::getCurrentPlaylist, Audio500589_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500660_PlaylistManager.class, Audio500660_PlaylistManager::getStatus, Audio500660_PlaylistManager::isLoading, Audio500660_PlaylistManager::getCurrentPlaylist, Audio500660_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500661_PlaylistManager.class, Audio500661_PlaylistManager::readStatus, Audio500661_PlaylistManager::isLoadingOrExpanding, Audio500661_PlaylistManager::getCurrentPlaylist, Audio500661_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500662_PlaylistManager.class, Audio500662_PlaylistManager::readStatus, Audio500662_PlaylistManager::isLoading, Audio500662_PlaylistManager::getCurrentPlaylist, Audio500662_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500664_PlaylistManager.class, Audio500664_PlaylistManager::getStatus, Audio500664_PlaylistManager::isLoadingOrExpanding, Audio500664_PlaylistManager::getCurrentPlaylist, Audio500664_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500666_PlaylistManager.class, Audio500666_PlaylistManager::getStatus, Audio500666_PlaylistManager::isLoading, Audio500666_PlaylistManager::getCurrentPlaylist, Audio500666_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500668_PlaylistManager.class, Audio500668_PlaylistManager::readStatus, Audio500668_PlaylistManager::isLoading, Audio500668_PlaylistManager::getCurrentPlaylist, Audio500668_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500670_PlaylistManager.class, Audio500670_PlaylistManager::getStoredStatus, Audio500670_PlaylistManager::isLoading, Audio500670_PlaylistManager::getCurrentPlaylist, Audio500670_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500671_PlaylistManager.class, Audio500671_PlaylistManager::getStoredStatus, Audio500671_PlaylistManager::isLoadingOrExpanding, Audio500671_PlaylistManager::getCurrentPlaylist, Audio500671_PlaylistManager::setCurrentPlaylist),
        new Manager(Audio500676_PlaylistManager.class, Audio500676_PlaylistManager::readStatus, Audio500676_PlaylistManager::isLoading, Audio500676_PlaylistManager::getLastPlaylist, Audio500676_PlaylistManager::setLastPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final Deque<Intent> broadcasts = new ArrayDeque<>();
    /**
     * controller and prefix are replaced at the start of every walk, while startId keeps counting
     * across all walks.
     */
    private ServiceController<? extends Service> controller;
    private String prefix;
    private int startId;

    @Test
    public void everyManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (int i = 0; i < MANAGERS.length; i++) {
            walk(MANAGERS[i], SCREENS[i % SCREENS.length]);
        }
    }

    private void walk(Manager m, String screen) throws Exception {
        String name = m.type.getSimpleName();
        // Takes the class name up to the first underscore, so Audio500579_PlaylistManager gives
        // the prefix net.mivorio.dev413647.app938445.Audio500579.PlaylistManager.
        prefix = P + name.substring(0, name.indexOf('_')) + ".PlaylistManager.";
        // Must follow the prefix assignment because the filter is built from it; receivers from
        // earlier walks match only their own prefixes.
        listen();
        controller = Robolectric.buildService(m.type).create();
        // For screen 585 this gives Audio500585/playlist_938445_413647_500585.
        String id = "Audio500" + screen + "/playlist_938445_413647_500" + screen;
        String saved = name + ".json";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = id;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Builds a playlist from the screen's four arrays with shuffle and repeat set and a
        // current index of 1, then hands it to the manager as its current playlist to save.
        Playlist playlist = expander.expand(context, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types")).build();
        playlist.setCurrentIndex(1);

        m.setCurrent.accept(playlist);
        start("SAVE", saved, null);
        expect("PLAYLIST_SAVED", null);
        assertTrue(new File(context.getFilesDir(), saved).isFile());

        // The current playlist is cleared first, so the following assertions show that the load
        // itself installed the playlist and registered it with AudioService.
        m.setCurrent.accept(null);
        // A max age of 86400000 ms is one day, so the file just written counts as fresh.
        start("LOAD", saved, 86400000L);
        expect("PLAYLIST_LOADED", null);
        assertTrue(name, playlist.isEqualTo(m.current.get()));
        assertSame(m.current.get(), AudioService.getRegisteredPlaylist(id));
        assertEquals(PlaylistStatus.FRESH, m.status.apply((ContextWrapper) context));

        // Sleeping 20 ms makes the file older than the 10 ms max age of the next load, which
        // therefore has to report STALE.
        Thread.sleep(20);
        start("LOAD", saved, 10L);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        start("LOAD", "missing.json", 0L);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        Files.write(new File(context.getFilesDir(), "corrupt.json").toPath(), "{".getBytes());
        start("LOAD", "corrupt.json", 0L);
        expect("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // Without a file name, the manager answers with the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        start("LOAD", null, 0L);
        expect("ERROR", PlaylistStatus.ERROR_LOADING);

        // The screens hand over a playlist without tracks and expand it from their arrays.
        m.setCurrent.accept(new Playlist.PlaylistExpander(id, null).build());
        // One intent is used twice. Its four *_RES_ID extras name the arrays, and
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        Intent expand = intent("EXPAND", "expanded.json", null).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each extra name maps to an array suffix, so TITLES maps to titles, except
            // TRACK_TYPES, whose arrays end in types.
            String suffix = array.equals("TRACK_TYPES") ? "types" : array.toLowerCase();
            expand.putExtra(EXTRA + array + "_RES_ID", array(screen, suffix));
        }
        send(expand);
        expect("PLAYLIST_EXPANDED", null);
        expect("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, m.status.apply((ContextWrapper) context));
        Playlist expanded = m.current.get();
        // Expanding the same arrays here gives the expected playlist to compare with the one the
        // service produced.
        assertTrue(name, new Playlist.PlaylistExpander(id, null).expand(context, array(screen, "files"),
                array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build().isEqualTo(expanded));
        assertEquals("Audio500" + screen, expanded.folder);
        assertSame(expanded, AudioService.getRegisteredPlaylist(id));
        assertTrue(new File(context.getFilesDir(), "expanded.json").isFile());

        // With no current playlist, the same expand intent fails with ERROR_EXPANDING.
        m.setCurrent.accept(null);
        send(expand);
        expect("ERROR", PlaylistStatus.ERROR_EXPANDING);

        // A load that blocks opening a pipe is cancelled; the expansion queued behind it is too.
        File pipe = new File(context.getFilesDir(), "pipe.json");
        pipe.delete();
        // mkfifo makes a named pipe, so opening it for reading blocks until a writer opens the
        // other end; the assertion requires the command to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The saved file's bytes are read now so the writer can later feed a valid playlist into
        // the pipe.
        byte[] content = Files.readAllBytes(new File(context.getFilesDir(), saved).toPath());
        m.setCurrent.accept(playlist);
        start("LOAD", pipe.getName(), 0L);
        send(expand);
        // Waits until the manager reports that it is loading, so CANCEL arrives while the load is
        // stuck on the pipe.
        waitFor(() -> m.loading.test((ContextWrapper) context));
        send(intent("CANCEL", null, null));
        // The writer opens the pipe's other end, which releases the loader's blocked open. It is a
        // daemon so that a write that never completes cannot keep the JVM running.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(content);
            } catch (Exception e) {
                // The cancelled loader may close the pipe unread.
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Both cancellations are reported in order, the load's first and then the queued
        // expansion's.
        expect("ERROR", PlaylistStatus.CANCELLED_LOADING);
        expect("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply((ContextWrapper) context));
        // The cancelled load leaves in place the playlist that was set before it.
        assertSame(playlist, m.current.get());
        // The cancelled expansion is reported once: the next broadcast is the save's.
        start("SAVE", saved, null);
        expect("PLAYLIST_SAVED", null);
        // Ends this manager's service before the next walk builds another.
        controller.destroy();
    }

    /**
     * Looks up an array resource by name, such as Audio500585_track_files, and asserts that it
     * exists, because getIdentifier returns 0 for unknown names.
     */
    private int array(String screen, String suffix) {
        int id = context.getResources().getIdentifier("Audio500" + screen + "_track_" + suffix, "array", context.getPackageName());
        assertTrue(id != 0);
        return id;
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches only if the filter holds each of its categories, so adding DEFAULT
        // also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Kept in arrival order for expect to take one at a time.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename, Long maxAge) {
        Intent intent = new Intent(prefix + "action." + action);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        if (maxAge != null) {
            // The cast unboxes the value, so the extra is stored as a primitive long and not as a
            // Serializable Long.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        }
        return intent;
    }

    private void start(String action, String filename, Long maxAge) {
        send(intent(action, filename, maxAge));
    }

    private void send(Intent intent) {
        // Each command gets a new start id, counted across all walks.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void expect(String broadcast, PlaylistStatus status) throws InterruptedException {
        // Broadcasts may be sent from service worker threads, so this polls and idles the main
        // looper between checks.
        waitFor(() -> !broadcasts.isEmpty());
        Intent intent = broadcasts.poll();
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, checks, and then sleeps 5 ms; it fails once ten
        // seconds pass without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
        }
    }
}
