/*
 * Checks Playlist against the screens' resource arrays, named by the pattern
 * Audio500<screen>_track_<suffix>. One test checks which screens' track lists isExpandable
 * accepts. The other checks how advance and previous move the current index under each repeat and
 * shuffle mode.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void screensWithNetworkTracksAreExpandable() {
        String expandable = "";
        for (String screen : new String[] {"585", "661", "664", "666", "670", "671", "676"}) {
            if (Playlist.isExpandable(context, array(screen, "types"), array(screen, "files"))) {
                expandable += screen + " ";
            }
        }
        // Screens are appended in loop order, each with a trailing space, so the expected string
        // lists exactly the screens that are reported expandable.
        assertEquals("585 664 666 671 ", expandable);
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = new Playlist.PlaylistExpander(context).expand(context, array("676", "files"),
                array("676", "titles"), array("676", "descriptions"), array("676", "types")).build();
        // The indexes show three tracks. A new playlist's manual advance lands on 0, a manual
        // advance from the last index 2 stays there, and END_OF_TRACK without repeat gives -1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays track 1 on END_OF_TRACK, but a MANUAL advance still moves from 1 to 2.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 at the end of a track, and previous wraps back from 0 to 2.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // After shuffle, three end-of-track advances visit three different indexes, and previous
        // followed by a manual advance comes back to the same one.
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        int last = playlist.getCurrentIndex();
        playlist.previous();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
    }

    private int array(String screen, String suffix) {
        return context.getResources().getIdentifier("Audio500" + screen + "_track_" + suffix, "array", context.getPackageName());
    }
}
