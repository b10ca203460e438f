/*
 * Drives the player screen end to end: each test launches Audio525647 through a fresh Host, acts
 * on it by tapping list rows, buttons, menu items and row context menus, then compares
 * AudioService's state with what the screen shows. The tapRow and click helpers idle the host
 * after each click, so work the click posts has run before any assertion. Where playback time must
 * pass, the tests call host.play with a count of milliseconds and then check timer text, track
 * changes or the paused blink. Rows follow the shipped order Tone A, Tone E, Tone C unless a test
 * writes its own playlist first.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    /**
     * Set only by launch(); tapRow and click read it, so each test must launch before using them.
     */
    private Audio525647 activity;
    /**
     * Taken from the host right after launch; tests compare its state with what the screen shows.
     */
    private AudioService service;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Keeps both the activity and the host's AudioService, and returns the controller so a test
     * can drive lifecycle steps such as pause, stop and restart.
     */
    private ActivityController<Audio525647> launch() {
        ActivityController<Audio525647> controller = host.launch();
        activity = controller.get();
        service = host.service(AudioService.class);
        return controller;
    }

    /**
     * Clicks the row at the given index, then idles so whatever the tap posts has run before the
     * next check.
     */
    private void tapRow(int index) {
        Host.row(activity, index).performClick();
        host.idle();
    }

    /**
     * Same as tapRow for any view by id: click, then idle so the click's effects are settled
     * before asserting.
     */
    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.idle();
    }

    @Test
    public void tappedTrackPlaysFollowedByTheNextUntilTheEnd() {
        launch();
        tapRow(1);
        // Row 1 is Tone E in the shipped order; tapping it plays it, swaps play for pause and
        // marks only row 1's state icon.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone E", Host.text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, Host.row(activity, 1).findViewById(R.id.item_state).getVisibility());
        assertEquals(View.INVISIBLE, Host.row(activity, 0).findViewById(R.id.item_state).getVisibility());
        // The seek bar's max is the track length in milliseconds, and the total time shows that
        // length as whole seconds, 0:02.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", Host.text(activity, R.id.time_total));

        // After 1100 ms the current time reads 0:01; another 1000 ms, 2100 in all, passes Tone E's
        // two-second end and the next row, Tone C, starts.
        host.play(1100);
        assertEquals("0:01", Host.text(activity, R.id.time_current));
        host.play(1000);
        assertEquals("Tone C", Host.text(activity, R.id.track_title));
        // Tone C is the last row, so once it ends playback stops and the title is cleared rather
        // than going back to the first row.
        host.play(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", Host.text(activity, R.id.track_title));
    }

    @Test
    public void pauseBlinksTheTimeWhileShownAndPlayResumes() {
        ActivityController<Audio525647> controller = launch();
        tapRow(0);
        // Row 0, Tone A, plays for a second before the pause.
        host.play(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // 600 ms into the pause the current time is hidden, one phase of the blink.
        host.play(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Leaving the screen stops the blink; coming back starts it again
        controller.pause().stop();
        host.play(1100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        controller.restart();
        host.play(1100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Play resumes the paused track, Tone A, and the time is left visible once the blink ends.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrTheList() {
        launch();
        tapRow(0);
        // While a track plays, next and prev go through the service: Tone A to Tone E and back.
        click(R.id.next);
        assertEquals("Tone E", Host.text(activity, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", Host.text(activity, R.id.track_title));

        // The stop menu item stops the service and clears the title.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", Host.text(activity, R.id.track_title));
        // Another playlist plays: the buttons move in this one
        service.setPlaylist(new Playlist.PlaylistExpander("other", "other").build());
        // Once the service holds another playlist, next moves the activity's own playlist, read
        // here by reflection: its index goes 0 then 1 while the service stays Stopped, so nothing
        // starts playing.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        click(R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void seekBarMovesThePlayingTrack() {
        launch();
        tapRow(2);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 1500 ms
        // shows as 0:01, so the time text drops the half second rather than rounding up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", Host.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreShownKeptAndFollowed() {
        launch();
        tapRow(1);
        // One click on each indicator changes the mode from its default to SHUFFLE and ONE_TRACK,
        // each announced by a toast; the repeat mode is also stored under REPEAT_MODE in the
        // screen's preferences file.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", host.app.getSharedPreferences("com.brabevio.Hi4MusicStudio.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // With ONE_TRACK on, Tone E ending after 2100 ms starts Tone E again, even though shuffle
        // is on.
        host.play(2100);
        assertEquals("Tone E", Host.text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // These checks run without idling, so the menu items set the service's modes during the
        // click; the shuffle mode is stored under PLAYLIST_MODE.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", host.app.getSharedPreferences("com.brabevio.Hi4MusicStudio.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatPlaysOrTheRowsTrack() {
        launch();
        tapRow(1);
        // Share from the options menu names the playing track, Tone E.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone E", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of row 0's context menu shares that row's track, Tone A, not the one playing.
        Host.pick(activity, Host.contextMenu(activity, 0), 4);
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoViewAndAnEmptyLocationShowsAnError() throws Exception {
        // The first row has an empty location and 23 more follow; age 0 makes launch load this
        // list, and 24 rows push row 22 below the visible part of the list.
        StringBuilder items = new StringBuilder(Host.item("Nowhere", "", "FILE"));
        for (int index = 1; index < 24; index++) {
            items.append(',').append(Host.item("Song " + index, "tone_a.wav", "FILE"));
        }
        host.writePlaylist(items.toString(), 0);
        launch();
        // Before any track has played, go to current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Playing the empty location fails, and the exception text takes the track title's place.
        tapRow(0);
        assertTrue(Host.text(activity, R.id.track_title).startsWith("java.io.FileNotFoundException"));

        // Row 22 starts below the recycler's visible window; after going to the current track, its
        // top and bottom both lie inside it.
        tapRow(22);
        View recycler = activity.findViewById(R.id.recycler);
        View row = Host.row(activity, 22);
        assertTrue(row.getTop() > recycler.getScrollY() + recycler.getHeight());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.idle();
        assertTrue(row.getTop() >= recycler.getScrollY());
        assertTrue(row.getBottom() <= recycler.getScrollY() + recycler.getHeight());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRewinds() {
        launch();
        // Context menu groups on row 2, as this test uses them: 14 plays, 18 rewinds, 16 pauses,
        // 15 plays again and 17 stops.
        Host.pick(activity, Host.contextMenu(activity, 2), 14);
        host.idle();
        assertEquals("Tone C", Host.text(activity, R.id.track_title));
        host.play(1000);
        Host.pick(activity, Host.contextMenu(activity, 2), 18);
        host.idle();
        // The rewind check allows up to 100 ms instead of requiring exactly 0.
        assertTrue(service.getCurrentPosition() < 100);
        Host.pick(activity, Host.contextMenu(activity, 2), 16);
        host.idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        Host.pick(activity, Host.contextMenu(activity, 2), 15);
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Host.pick(activity, Host.contextMenu(activity, 2), 17);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
