/*
 * Drives the cache through the playlist rows' context menus against a local HTTP server. Host
 * launches the app on a saved playlist of four items, and the tests check cache state, broadcasts,
 * the foreground and playback. Two tests seed saved cache files instead and check how launch
 * loads, merges and corrects them. Each launch builds a new Host, so services and statics start
 * fresh.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the cache service's local broadcast actions; DELETED and ERROR are appended to it.
     */
    private static final String CACHE = "com.example.Hi4MusicStudio.AudioCache.broadcast.";

    /**
     * The same 40000 zero bytes serve as both the song and the page body, so the two differ only
     * in their content type.
     */
    private final byte[] song = new byte[40000];
    private final Host.Server server;
    private Host host;

    public AudioCacheTest() throws Exception {
        server = new Host.Server().page("/song.mp3", "audio/mpeg", song).page("/page.html", "text/html", song);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges, so its port is freed
        // after each test.
        server.http.stop(0);
    }

    private Audio525647 launch() throws Exception {
        host = new Host();
        // Row order follows this list: row 0 is the tone, row 1 the song, row 2 the page, and row
        // 3 a path the server has no page for.
        host.writePlaylist(Host.item("Tone A", "tone_a.wav", "FILE") + ","
                + Host.item("Song", server.url("/song.mp3"), "FILE") + ","
                + Host.item("Page", server.url("/page.html"), "FILE") + ","
                + Host.item("Played", server.url("/played.mp3"), "FILE"), 0);
        return host.launch().get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysItFromTheCache() throws Exception {
        Audio525647 activity = launch();
        String url = server.url("/song.mp3");
        List<Intent> progress = host.listen("com.example.Hi4MusicStudio.FileDownloader.broadcast.PROGRESS");

        // Group 11 on the song's row; after idle the track is both cached and playing.
        Host.pick(activity, Host.contextMenu(activity, 1), 11);
        host.idle();

        assertTrue(cache().isCached(url));
        assertEquals(song.length, new File(cache().getPath(url)).length());
        // The download's progress showed in the foreground until it was done
        assertEquals(song.length, progress.get(progress.size() - 1)
                .getLongExtra("com.example.Hi4MusicStudio.extra.PROGRESS_BYTES", 0));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Song", player.getCurrentItem().title);
        // isStreaming is false even though the track's location is a URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayWithoutASavedPlaylistPlaysFromTheExpandedOne() throws Exception {
        Audio525647 activity = launch();
        assertTrue(host.app.getFileStreamPath("Audio525647_playlist.json").delete());

        Host.pick(activity, Host.contextMenu(activity, 1), 11);
        host.idle();

        // The saved playlist is gone: the shipped tracks are expanded, and the second of them plays
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Tone E", player.getCurrentItem().title);
        assertEquals("Tone E", Host.text(activity, R.id.track_title));
    }

    @Test
    public void downloadCancelDeleteAndRefusedPage() throws Exception {
        Audio525647 activity = launch();
        String url = server.url("/song.mp3");
        List<Intent> heard = host.listen(CACHE + "DELETED", CACHE + "ERROR");

        // A cancel stops the download it follows
        Host.pick(activity, Host.contextMenu(activity, 1), 12);
        // Both picks are made before idle, so the cancel (group 13) is queued right behind the
        // download (group 12) it stops.
        Host.pick(activity, Host.contextMenu(activity, 1), 13);
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(url).status);
        assertFalse(cache().isCached(url));

        Host.pick(activity, Host.contextMenu(activity, 1), 12);
        host.idle();
        assertTrue(cache().isCached(url));
        File file = new File(cache().getPath(url));
        assertTrue(file.exists());
        // Asking again for the cached file starts no download, so nothing holds the foreground
        assertTrue(cache().download(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        Host.pick(activity, Host.contextMenu(activity, 1), 19);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        // DELETED is the first of the two watched actions to be heard.
        assertEquals(CACHE + "DELETED", heard.get(0).getAction());

        Host.pick(activity, Host.contextMenu(activity, 2), 12);
        host.idle();
        // The HTML page is refused as a track: its item ends in ERROR, and the second broadcast
        // heard is ERROR.
        assertEquals(CacheItem.Status.ERROR, cache().getItem(server.url("/page.html")).status);
        assertEquals(CACHE + "ERROR", heard.get(1).getAction());
    }

    @Test
    public void cacheIsSavedLoadedAndOldFileMergedOnce() throws Exception {
        // A map saved under the old file name, holding one STOPPED item.
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setStatus("http://127.0.0.1:1/old.mp3", CacheItem.Status.STOPPED);
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "Audio525647_cache.dat", oldMap);

        launch();
        assertTrue(cache().hasItem("http://127.0.0.1:1/old.mp3"));
        // Launch merges the old file into the cache, deletes it and records it as not found, so a
        // later launch does not merge it again.
        assertFalse(host.app.getFileStreamPath("Audio525647_cache.dat").exists());
        assertTrue(AudioCacheService.hasNotFound(host.app, "Audio525647_cache.dat"));

        // An explicit SAVE_CACHE intent writes the cache under the new name audio_cache.dat.
        host.app.startService(new Intent("com.example.Hi4MusicStudio.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.idle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A new run of the app loads the saved cache
        host.shutDown();
        launch();
        assertTrue(cache().hasItem("http://127.0.0.1:1/old.mp3"));
    }

    @Test
    public void savedCacheStatesAreSyncedWithFilesAndPlaybackAtLaunch() throws Exception {
        // Three saved states that launch must square with the files and with playback: gone is
        // marked cached but has no file, here is DOWNLOADED with an empty file on disk, and played
        // is PLAYING while nothing plays.
        String gone = server.url("/song.mp3");
        String here = server.url("/page.html");
        String played = server.url("/played.mp3");
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(gone, "gone.mp3");
        saved.setCached(gone, true);
        saved.setFileName(here, "here.mp3");
        saved.setStatus(here, CacheItem.Status.DOWNLOADED);
        saved.setStatus(played, CacheItem.Status.PLAYING);
        File directory = new File(saved.getDirectory());
        directory.mkdirs();
        new FileOutputStream(new File(directory, "here.mp3")).close();
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "audio_cache.dat", saved);

        Audio525647 activity = launch();

        assertTrue(host.startedActions.contains("com.example.Hi4MusicStudio.AudioCache.action.START"));
        // Row 2 (here) offers group 19, the delete used above, since its file exists.
        assertNotNull(Host.pick(activity, Host.contextMenu(activity, 2), 19));
        // PLAYING becomes STOPPED, since nothing is playing.
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(played).status);
        // Row 1 (gone) offers group 12 again, since its file is missing.
        assertNotNull(Host.pick(activity, Host.contextMenu(activity, 1), 12));
    }
}
