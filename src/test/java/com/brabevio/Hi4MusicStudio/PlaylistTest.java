/*
 * Checks how the playlist is built, saved and reloaded: launch expands and saves the shipped
 * tracks unless a recent saved file exists, and leaving the screen saves again. The playlist
 * manager service is also driven directly through its action intents, with its error broadcasts
 * captured to check the status each failure or cancel reports. The last two tests cover a row's
 * context menu and the order in which Playlist moves under each shuffle and repeat mode.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of the manager's action and broadcast names; without its trailing dot it is also the
     * name of the manager's preferences file, which holds STATUS.
     */
    private static final String MANAGER = "com.example.Hi4MusicStudio.Audio525647.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, read from its error broadcasts and set on the expand
     * intent.
     */
    private static final String EXTRA = "com.example.Hi4MusicStudio.PlaylistManager.extra.";
    /**
     * Row titles expected, in list order, whenever the shipped tracks are expanded.
     */
    private static final List<String> SHIPPED = Arrays.asList("Tone A", "Tone E", "Tone C");

    /**
     * Writes a one-row playlist, Saved song, whose age in milliseconds decides whether launch
     * loads it.
     */
    private static void writeSavedPlaylist(Host host, long ageMillis) throws Exception {
        host.writePlaylist(Host.item("Saved song", "tone_c.wav", "FILE"), ageMillis);
    }

    @Test
    public void shippedTracksAreExpandedListedAndSaved() {
        Host host = new Host();
        Audio525647 activity = host.launch().get();

        // With nothing saved, launch expands the shipped tracks, writes Audio525647_playlist.json
        // and records the SAVED status.
        assertEquals(SHIPPED, Host.rowTitles(activity));
        assertTrue(host.app.getFileStreamPath("Audio525647_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio525647_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void savedPlaylistIsLoadedUnlessOlderThanOneDay() throws Exception {
        Host host = new Host();
        // A file one hour old is loaded; one 25 hours old is older than a day, so the shipped
        // tracks are expanded instead.
        writeSavedPlaylist(host, 60 * 60 * 1000L);
        assertEquals(Collections.singletonList("Saved song"), Host.rowTitles(host.launch().get()));

        host = new Host();
        writeSavedPlaylist(host, 25 * 60 * 60 * 1000L);
        assertEquals(SHIPPED, Host.rowTitles(host.launch().get()));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone() {
        Host host = new Host();
        Audio525647 activity = host.launch().get();
        // Registered before the refresh so the single PLAYLIST_EXPANDED broadcast is caught.
        List<Intent> expanded = host.listen(MANAGER + "broadcast.PLAYLIST_EXPANDED");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Before idling, the refresh item carries an action view while expansion runs; once idle
        // the view is gone and exactly one expansion has been broadcast.
        assertNotNull(refresh.getActionView());
        host.idle();

        assertEquals(1, expanded.size());
        assertNull(refresh.getActionView());
        assertEquals(SHIPPED, Host.rowTitles(activity));
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrExpandsByStatus() throws Exception {
        Host host = new Host();
        ActivityController<Audio525647> controller = host.launch();
        File saved = host.app.getFileStreamPath("Audio525647_playlist.json");
        // The file launch saved is deleted, so only the stop below can make it exist again.
        assertTrue(saved.delete());

        controller.pause().stop();
        host.idle();
        assertTrue(saved.exists());

        // Saved: the saved file is loaded again
        writeSavedPlaylist(host, 0);
        // A zero-age file written while the screen is stopped is what restart shows.
        controller.restart();
        host.idle();
        assertEquals(Collections.singletonList("Saved song"), Host.rowTitles(controller.get()));

        // Expanded but not saved: the tracks are expanded again
        controller.pause().stop();
        host.idle();
        // Written after the stop and its idle, so restart reads EXPANDED; commit makes the write
        // land before restart, and the rows return to the shipped tracks even though a saved file
        // exists.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart();
        host.idle();
        assertEquals(SHIPPED, Host.rowTitles(controller.get()));
    }

    @Test
    public void managerCancelsLoadAndReportsMissingNames() throws Exception {
        Host host = new Host();
        writeSavedPlaylist(host, 0);
        List<Intent> errors = host.listen(MANAGER + "broadcast.ERROR");

        // LOAD and SAVE without the file name that createLoadIntent supplies each fail, giving
        // ERROR_LOADING and then ERROR_SAVING in start order.
        host.app.startService(new Intent(MANAGER + "action.LOAD", null, host.app, Audio525647_PlaylistManager.class));
        host.app.startService(new Intent(MANAGER + "action.SAVE", null, host.app, Audio525647_PlaylistManager.class));
        host.idle();
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), errors.get(1).getStringExtra(EXTRA + "STATUS"));

        // CANCEL is started before a proper load, and that load ends as CANCELLED_LOADING with no
        // current playlist set.
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio525647_PlaylistManager.class));
        host.app.startService(Audio525647_PlaylistManager.createLoadIntent(host.app, "Audio525647_playlist.json"));
        host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(2).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio525647_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void managerCancelStopsExpansion() {
        Host host = new Host();
        // A current playlist is set first; the expand sent after CANCEL carries the shipped files
        // array and still ends as CANCELLED_EXPANDING.
        Audio525647_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        List<Intent> errors = host.listen(MANAGER + "broadcast.ERROR");

        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio525647_PlaylistManager.class));
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, host.app, Audio525647_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio525647_track_files);
        host.app.startService(expand);
        host.idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void longPressOnRowOffersItsActions() {
        Audio525647 activity = new Host().launch().get();

        ContextMenu menu = Host.contextMenu(activity, 1);

        // Item 0 must be Track info with id 1; each listed group must appear on at least one item,
        // found by OR-ing a match over all items.
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        assertEquals(1, menu.getItem(0).getItemId());
        for (int group : new int[]{1, 2, 3, 4, 14, 18}) {
            boolean found = false;
            for (int index = 0; index < menu.size(); index++) {
                found |= menu.getItem(index).getGroupId() == group;
            }
            assertTrue("group " + group, found);
        }
    }

    @Test
    public void playOrderFollowsShuffleAndRepeat() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.setTracks(new String[]{"a", "b", "c"}, new String[0], new String[0], new String[0]);
        Playlist playlist = expander.build();
        // The shuffle order is fixed to 2, 0, 1 by setting the fields directly, so each move is
        // predictable.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));

        // Trace: the first MANUAL move goes to index 2, the head of the order, then to 0.
        // ONE_TRACK keeps index 0 on COMPLETED, but a MANUAL move still advances to 1. At 1, the
        // end of the order, COMPLETED under OFF returns false; under ALL_TRACKS it wraps to 2, and
        // moveToPrevious from 2 wraps back to 1.
        assertTrue(playlist.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.MoveReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.moveToNext(Playlist.MoveReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.MoveReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
