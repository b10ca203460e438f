/*
 * Checks the track info dialog for a bundled file, a remote file, a live stream and a stream whose
 * server can't be reached. A local HTTP server serves the stream's stats page at /7.html and
 * counts hits per path, which shows whether a lookup was made. Tags come from metadata registered
 * on the MediaMetadataRetriever shadow, keyed by the source the app opens, and each check reads
 * the info view's fields by reflection.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private Host.Server server;
    private Audio525647 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        // Stats page body: the test expects 2 listeners, 10 peak, 100 max, 7 unique and 128 kbps,
        // with everything after the sixth comma as the song title, its own comma kept.
        server = new Host.Server().page("/7.html", "text/html",
                "<html><body>2,1,10,100,7,128,Band - Song, live</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        // Rows: 0 bundled, 1 a remote file and 2 a live stream on the local server, 3 a stream on
        // port 1 that the test expects to fail.
        host.writePlaylist(Host.item("Tone A", "tone_a.wav", "FILE") + ","
                + Host.item("Remote", server.url("/song.mp3"), "FILE") + ","
                + Host.item("Radio", server.url("/stream"), "LIVE_STREAM") + ","
                + Host.item("Gone radio", "http://127.0.0.1:1/stream", "LIVE_STREAM"), 0);
        activity = host.launch().get();
    }

    @After
    public void stopServer() {
        server.http.stop(0);
    }

    /**
     * Returns a field's text, or null when the field is hidden, so null in a check means the
     * dialog left that field out.
     */
    private String info(int viewId) {
        View trackInfoView = ReflectionHelpers.getField(activity, "trackInfoView");
        TextView view = trackInfoView.findViewById(viewId);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private AlertDialog showInfo(int row) {
        // Robolectric prepares a managed dialog only when it makes it; Android does at each show
        activity.removeDialog(2);
        // Group 6 of the row's context menu opens track info; idling lets the lookup finish before
        // the dialog is read.
        Host.pick(activity, Host.contextMenu(activity, row), 6);
        host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // The asset is opened by file descriptor, so descriptors are mapped to asset@ plus offset
        // and the metadata is keyed by tone_a.wav's start offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        assertTrue(showInfo(0).isShowing());
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("Sine Band", info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertEquals("About Tone A", info(R.id.description_text));
    }

    @Test
    public void remoteFileShowsTagsReadFromItsUrl() {
        // Metadata is keyed by the remote URL the tags are read from.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far LP");

        assertTrue(showInfo(1).isShowing());
        assertEquals("Far LP", info(R.id.album_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsServerStatsAndFailingServerIsNotAskedAgain() {
        showInfo(2);
        // Row 2's title gets the song from the stats page after a blank line.
        assertEquals("Radio\n\nBand - Song, live", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 (7 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", info(R.id.shoutcast_text));

        showInfo(3);
        assertEquals("Gone radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // The failed lookup records the stream URL in lastBadHtml and hides the stats field.
        assertEquals("http://127.0.0.1:1/stream", activity.lastBadHtml);
        // Asked again: no request, the empty info at once
        activity.lastBadHtml = server.url("/stream");
        showInfo(2);
        // With lastBadHtml pointing at row 2's URL, no request is made: /7.html still counts only
        // its first hit and no stats show.
        assertEquals(Integer.valueOf(1), server.hits.get("/7.html"));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void backOnProgressCancelsTheLookup() {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the progress dialog can be cancelled before the
        // lookup starts; running them afterward must make no request and leave no pending task.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Host.pick(activity, Host.contextMenu(activity, 2), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        progress.cancel();
        host.idle();
        for (Runnable task : queued) {
            task.run();
        }
        host.idle();

        assertNull(activity.pendingLoadTask);
        assertFalse(activity.showingTrackInfo);
        assertNull(server.hits.get("/7.html"));
    }
}
