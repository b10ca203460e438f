/*
 * Drives one MediaPlayer over a Playlist: start commands choose play, resume, pause, stop,
 * previous or next. Every state change is written into the playlist and broadcast locally. A play
 * request may carry a pending intent that loads its playlist first; the index and playlist id are
 * then parked until the playlist manager calls the static hooks, which reach the running instance
 * and hop to the main thread. For each track a cached download wins, then an asset under the
 * playlist's folder, then the location itself, and onPrepared starts playback after asynchronous
 * preparation.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer, and tells its clients what it does through local
 * broadcasts. Bound by the playlist screen, and started with the play, pause, stop, previous and
 * next actions.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "com.brabevio.Hi4MusicStudio.";
    /**
     * Set in onCreate and cleared in onDestroy only if it is still this instance; volatile because
     * the playlist hooks read it from another thread.
     */
    private static volatile AudioService runningService;

    /** Where the next prepared track starts, in milliseconds; used once. */
    int resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * These three fields describe a play request waiting for its playlist; -1 and null mean
     * nothing is pending.
     */
    private boolean autoStart;
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;
    private String nowPlayingText = "";
    /**
     * Bound to the main looper, so pending starts posted from the loader's thread run on the same
     * thread as the other player calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager, on its own thread, when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        // Read once into a local so the posted task uses the same instance; with no running
        // service, or a null playlist, the delivery is dropped.
        final AudioService service = runningService;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startPendingTrack(playlist);
                }
            });
        }
    }

    /**
     * A track asked for before its playlist was loaded plays now, unless a client took back the
     * automatic start meanwhile.
     */
    private void startPendingTrack(Playlist loadedPlaylist) {
        // Playback starts only for the playlist id that was parked, so a playlist loaded for
        // another request leaves the pending one alone.
        if (autoStart && (pendingTrackIndex >= 0) && ObjectUtils.equal(pendingPlaylistId, loadedPlaylist.id)) {
            setPlaylist(loadedPlaylist);
            play(pendingTrackIndex);
        }
        // Pending state for the matching id is cleared whether or not playback started; after
        // setAutoStart(false) the track is forgotten, not played later.
        if (ObjectUtils.equal(pendingPlaylistId, loadedPlaylist.id)) {
            pendingTrackIndex = -1;
            pendingPlaylistId = null;
            autoStart = false;
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes the current state at once instead of waiting for the next
            // state change.
            playlist.playerState = state;
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track plays from the network rather than from a file.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    int getCurrentPosition() {
        // Returns -1 until prepared, including while Preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int position) {
        if (prepared) {
            // Seeks only once prepared; otherwise the request is dropped and no broadcast goes
            // out.
            player.seekTo(position);
            Intent broadcast = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(broadcast);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                // Play once the playlist manager has loaded the playlist this track belongs to
                pendingTrackIndex = trackIndex;
                pendingPlaylistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if ((state == PlaybackState.Paused)
                    && ((trackIndex < 0) || ((playlist != null) && playlist.isCurrent(trackIndex)))) {
                // Paused and either no index given or the current track's index: the same track
                // continues from where it paused instead of reloading.
                resume();
            } else {
                // Any other case, including Paused with a different track, loads the track from
                // its start.
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A false result means the playlist did not move, and nothing is played.
            if ((playlist != null) && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist; -1 plays the current track, or the first. A downloaded copy
     * in the audio cache plays instead of the remote file.
     */
    private void play(int trackIndex) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // Example: index -1 with current index -1, as after stop, plays track 0; with current
        // index 3 it plays track 3 again.
        if (trackIndex < 0) {
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.get(trackIndex);
        if (item == null) {
            return;
        }
        // Compared before setCurrentIndex, so TRACK_CHANGED goes out only when the index really
        // moves.
        boolean trackChanged = trackIndex != playlist.getCurrentIndex();
        playlist.setCurrentIndex(trackIndex);
        // The old player is released before a new one is built, so at most one MediaPlayer exists
        // and prepared stays false until onPrepared.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A null or empty title falls back to the location.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.location;
        // Preparing is broadcast before loading starts; if loading then fails, a Stopped state and
        // an error follow.
        setState(PlaybackState.Preparing);
        if (trackChanged) {
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        Intent textBroadcast = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        textBroadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        send(textBroadcast);
        try {
            // A null map, when no map is registered under this name, just skips the cache.
            AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
            streaming = false;
            // Both the cached flag and the file's presence are checked, so a download whose file
            // is gone falls back to the source.
            if ((cacheMap != null) && cacheMap.isCached(item.location)
                    && new File(cacheMap.getPath(item.location)).exists()) {
                player.setDataSource(cacheMap.getPath(item.location));
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tracks" and location "a.mp3" open the asset "tracks/a.mp3";
                // with no folder it opens "a.mp3".
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.location : item.location;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // streaming is true only for http or https locations; other locations, such as
                // absolute file paths, are passed to the player as they are.
                streaming = item.isRemote();
                player.setDataSource(item.location);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure the player is dropped and the state set to Stopped; the error carries the
            // exception's message, or its text when the message is null or empty.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Pause and resume both need a prepared player, so a request during Preparing is ignored.
        if (prepared && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared && (state == PlaybackState.Paused)) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        if (playlist != null) {
            // Stop also clears the playlist's current index, so a later play with -1 starts from
            // track 0.
            playlist.setCurrentIndex(-1);
        }
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A positive resumePosition is used once and reset, so only the next prepared track starts
        // there.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the next track plays in shuffle order as the repeat mode allows; past the
     * last one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED, unlike MANUAL, lets the playlist apply its repeat rules; a false result goes
        // through stop, which also clears the current index.
        if ((playlist != null) && playlist.moveToNext(Playlist.MoveReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("Playback error " + what + " (" + extra + ")");
        return true;
    }

    private void releasePlayer() {
        // prepared is cleared first, so position and duration read -1 from here on, even when no
        // player exists.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
        send(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(PREFIX + "broadcast.ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // Each broadcast gets the default category and goes through the local manager, so only
        // receivers inside this app get it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }
}
