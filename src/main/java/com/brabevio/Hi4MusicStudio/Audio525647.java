/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and a seek bar. A bound AudioService does the playback, and a bound
 * AudioCacheService keeps track of offline copies. The playlist is built at once from resource
 * arrays, or, when Playlist.isExpandable says so, loaded, expanded and saved in the background by
 * Audio525647_PlaylistManager, whose results arrive as local broadcasts on
 * PlaylistManagerReceiver. onStart binds both services and registers the local receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters; the binder callbacks reconcile this
 * activity's playlist with the service's. Per-track context menus set sounds through a two-step
 * permission flow, share, show a track info dialog filled by background metadata tasks, and queue,
 * cancel or delete downloads, while shuffle and repeat modes persist in a named preferences file.
 */
package com.brabevio.Hi4MusicStudio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One object handles button taps, playlist row taps and row context menus, so the adapter is given
 * this activity three times, as its context, its click listener and its context-menu listener.
 */
public class Audio525647 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Each of the four receiver fields is created and registered in onStart, then unregistered and
     * set back to null in onStop; a non-null field therefore means "registered", which is what
     * keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Position of this class name in the activity_000_classes array, looked up once in onCreate;
     * it stays -1 when the class isn't listed, and is passed to ActivityTitles.get to build the
     * fallback share text.
     */
    int activityIndex = -1;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; binding completes
     * asynchronously, so nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; context-menu download actions fall back to sending
     * Intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheHelper;
    /**
     * The most recent background cache reconciliation, replaced by each startCacheSync call and
     * cancelled in onStop so it doesn't run against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState and onCreate carry it across recreation together with the
     * scroll offset in trackInfoScrollY.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Whether the Refresh menu item is kept; onCreate sets it only for expandable playlists, since
     * only those can be re-expanded by the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was asked for before the options menu existed; onCreateOptionsMenu checks
     * it and starts the spinner once refreshMenuItem can be found.
     */
    private boolean refreshProgressPending;
    private boolean startPlaybackPending;
    /**
     * These two fields remember which sound type was asked for (1 ringtone, 2 notification, 3
     * alarm) and which track, while a permission dialog or the system settings screen is open; -1
     * in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Texts shown by track info dialog 2; showTrackInfo and the tag callback fill them,
     * onPrepareDialog copies them into the views, and they are saved so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) so that onPrepareDialog knows
     * which item to load, and saved as a Parcelable so a recreated activity knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog and onDestroy can
     * call cancel(true) on it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Location of the last live stream whose metadata came back null or empty; isNewHtml compares
     * against it so the same page isn't requested again. Declared volatile so a write from
     * whatever thread runs the metadata callback is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private player_type playerType = player_type.STREAM;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect, while
     * serviceBindRequested covers the gap after bindService is called, so onStart doesn't issue a
     * second bind before the first connects; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    /**
     * Last text given to setTrackTitle; it is saved and restored, and comparing it with the
     * no_track string tells later code whether a real title is on screen.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Defaults until applyColorTheme runs: normalColor tints the transport buttons and texts,
     * activeColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * Feature switches: the first three gate the ringtone, notification and alarm context-menu
     * items and their handlers, shareEnabled gates the per-track share item, and shareMenuEnabled
     * decides whether the toolbar share action is shown or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * True when the playlist manager service builds and stores the playlist (load, expand, save);
     * false when onCreate builds it from resource arrays and nothing is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the metadata callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the Refresh item was removed;
     * startRefreshAnimation and stopRefreshAnimation check it.
     */
    private MenuItem refreshMenuItem;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from the launching Intent's AutoPlayTrack extra in onCreate; whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and the service uses
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1; // -1 means "don't automatically play"
    private TextView trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Bound in onStart, and in playTrack if not yet bound; on connect it refreshes the controls,
     * adopts or seeds the service's playlist, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Called when connection to service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service, so the service object is taken
            // from serviceReference.get().
            LocalBinder binderBridge = (LocalBinder) service;
            audioService = (AudioService) binderBridge.serviceReference.get();
            serviceBound = true;
            // Update button state and elapsed vs. total time played
            refreshPlaybackUi();
            // A service paused on this same playlist resumes the blinking time display, since
            // onStop stopped it.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }
            // Reconciliation needs both sides: without a local playlist (an expandable one still
            // loading) the service is left alone and PlaylistManagerReceiver hands over the
            // playlist later.
            if ((playlist != null) && (audioService != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist != null) && (playingPlaylist.size() != 0)) {
                    // Use the service's playlist if it's the same one
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        // Same resets that every hand-off in this class applies before touching
                        // the service's playlist.
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given ours, with
                    // autoStart off so nothing starts playing by itself.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching Intent takes priority over
                // startPlaybackPending; both are consumed here so the auto-play cannot fire a
                // second time from refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when connection to service is lost
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared cache file, merges this activity's own
     * cache file into it in the background, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // If the service has a map for some other file, that file is saved and its map
            // unregistered before switching, so entries aren't lost; with no file selected yet it
            // selects with true, and with no map at all it selects with false.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (audioCacheService.audioCacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFile)) {
                        if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0)) {
                            audioCacheService.selectFile(cacheFilename, true);
                        } else {
                            audioCacheService.save(audioCacheService.currentFile);
                            AudioCacheService.registerMap(audioCacheService.currentFile, null);
                            audioCacheService.selectFile(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.selectFile(cacheFilename, false);
                }
            }
            // Merge this activity's old cache file into the shared one
            String activityCacheFilename = "Audio525647_cache.dat";
            // The merge runs only when the service hasn't recorded this file as not found and it
            // isn't already the selected file; AudioCacheLoader is started through the cache
            // service's context with MERGE_AND_DELETE set.
            if ((activityCacheFilename.length() > 0)
                    && (!AudioCacheService.hasNotFound(audioCacheService, activityCacheFilename))
                    && (!activityCacheFilename.equals(audioCacheService.currentFile))) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Bring the items' cache states in line with files and playback
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart start and bind the cache service again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time text; startBlink schedules it while
     * playback is paused and stopBlink removes it, leaving the text visible.
     */
    private RepeatingTimer blinkTimer =
            new RepeatingTimer(new Runnable() {
                @Override
                public void run() {
                    // Blink current track time
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /**
     * Keeps the seek bar and elapsed time in step while playing: each run posts the next run one
     * second (1000 ms) later on the seek bar, and the chain ends once the service isn't playing or
     * the service or seek bar field is null. onStop nulls seekBar, which ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service can't report one; the time text then
                    // shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeUtils.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for a track: the title, then the non-empty album, artist and year
     * inside parentheses, joined by ", " in that order, then the location when the item is remote.
     * Title "Intro" with no album, artist "Kay", year "2001" gives "Intro (Kay, 2001)". Without a
     * title the location alone is used, or "" when that is missing too; the result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = null, trackAlbum = null;
        String trackArtist = null, trackYear = null;
        if (track != null) {
            nowPlayingText = track.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                trackAlbum = track.album;
                trackArtist = track.artist;
                trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                            if (hasYear) {
                                nowPlayingText += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their location appended after a space so the shared text points
                // at the source; local files and assets get nothing added.
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.location;
                }
            } else {
                nowPlayingText = track.location;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Request codes 1, 2 and 3 are the sound-type codes setSoundWithPermission passed to
     * requestPermissions; a grant starts SetRingtoneService for pendingTrackIndex with the
     * matching RingtoneManager type. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is granted, start SetRingtoneService
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is granted, start SetRingtoneService
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is granted, start SetRingtoneService
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, granted, denied or unknown, so a later result cannot reuse
        // a stale track index.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, then shows or removes the share action and the Refresh item
     * according to the flags onCreate settled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS puts share in the toolbar instead of the overflow, with an
                // icon set to match.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is looked up here because startRefreshAnimation needs it; a spinner
            // requested earlier (refreshProgressPending) starts only now that it exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Wires the music controls and list, finds this activity's index, restores dialog and menu
     * state, then either asks the playlist manager for the playlist or builds it from resources,
     * and finally sets the volume stream, content ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create local broadcast manager for sending non-system broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set toolbar title
        setToolbarTitle(R.string.Audio525647_activity_title);
        // Reference music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub, so they are inflated before any findViewById for play,
        // pause, prev or next; a null inflation result hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so the R.id lookups into
            // music_controls keep working.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Kept in fields because setPlayPauseVisible toggles them often; it also looks them up
        // when they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Set up playback control buttons
        ImageButton currentView = (ImageButton) findViewById(R.id.prev);
        if (currentView != null) {
            currentView.setOnClickListener(this);
        }
        currentView = (ImageButton) findViewById(R.id.next);
        if (currentView != null) {
            currentView.setOnClickListener(this);
        }
        // Set up indicator buttons
        currentView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (currentView != null) {
            currentView.setOnClickListener(this);
        }
        currentView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (currentView != null) {
            currentView.setOnClickListener(this);
        }
        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row contents change but the list's own size does not depend on them, which lets
        // RecyclerView skip re-measuring itself on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get this activity's index
        if (activityIndex == -1) {
            String[] activityClasses =
                    getResources().getStringArray(R.array.activity_000_classes);
            activityIndex = -1;
            String activityClass = getClass().getName();
            String packagePlusDot = getPackageName() + ".";
            for (int index = 0, length = activityClasses.length;
                 index < length; index++) {
                if (activityClass.equals(packagePlusDot +
                        activityClasses[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }
        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState, including the odd
        // "LastBad7Html" key; restoringTrackInfo becomes true when the dialog was showing or a
        // metadata fetch was still pending.
        if (savedInstanceState != null) {
            // Restore track info dialog variables and text views
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view exists after the stub inflation above, so the saved title can be
                // put back at once.
                setTrackTitle(statusText);
            }
            // Start refresh menu item animation after onCreateOptionsMenu() if necessary
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restore Refresh button state
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restore whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Check for Intent extras from notification
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning nothing is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;
        // Initialize playlist
        if (!Audio525647_PlaylistManager.isLoading(this)) {
            // Playlist not loaded yet
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist arrives asynchronously: the list stays empty until
            // PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes it
            // call expandPlaylist.
            if (playlistExpandable) {
                // Show refresh menu item
                needRefreshAction = true;
                // The saved playlist is accepted only if it is at most one day old. While track
                // info is being restored, a max age of 0 is passed instead.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                // A fixed playlist is built on the spot from four resource arrays (files, titles,
                // descriptions, types), already marked EXPANDED, using the shuffle and repeat
                // modes saved in preferences, and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio525647/playlist_966567_821325_525647";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio525647_track_files),
                        resources.getStringArray(R.array.Audio525647_track_titles),
                        resources.getStringArray(R.array.Audio525647_track_descriptions),
                        resources.getStringArray(R.array.Audio525647_track_types));
                expander.playMode = Playlist.PlayMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the saved values
            // from the branch above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Change Refresh button to spinner if playlist manager is expanding playlist
            if (Audio525647_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show content ad
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded at creation time; getDefaultDisplay may give null, which leaves -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set default color theme
        applyColorTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sends the LOAD action with the playlist file name and maximum age; the manager answers with
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast rather than a return value.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist if it's not older than maxAgeMillisecs
        Intent intent = new Intent("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.LOAD",
                null, this, Audio525647_PlaylistManager.class);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", "Audio525647_playlist.json");
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist from the four track resource arrays. A skeleton
     * playlist carrying the id, play mode, modes from preferences and activity class is handed
     * over through setCurrentPlaylist before the service starts, while the array resource ids,
     * file name and save-after-expanding flag travel in the Intent. The result comes back as
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio525647/playlist_966567_821325_525647";
        expander.playMode = Playlist.PlayMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio525647_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525647_track_files);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525647_track_titles);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525647_track_descriptions);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525647_track_types);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", "Audio525647_playlist.json");
        // With this flag set, the manager writes the expanded playlist to the same file
        // loadPlaylist reads, so no separate savePlaylist call follows the expansion.
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * data afterwards, scrolls back to the row savePlaybackState stored, and then runs any pending
     * auto-play. Returns at once while the RecyclerView doesn't exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on another playlist; a service paused on this playlist keeps its place, and one
                // playing anything is left alone. The auto-play index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a request to start playback there is nothing more to do, and the flag is
                // left as it was.
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible, which the layout manager
     * reports as -1), plus the playlist's player state name and current index, in this activity's
     * own preferences. commit writes synchronously so the values exist before a refresh or the
     * next creation reads them.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A toolbar color of -1 means no color was found, so the control panel keeps its background;
     * the text color is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlPanel =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    /**
     * For expandable playlists, coming back to the screen re-reads the playlist manager's last
     * recorded status: EXPANDED triggers a new expansion, SAVED a reload accepting files up to one
     * day (86,400,000 ms) old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio525647_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs this screen shows: 2 is the track info sheet, 3 the
     * indeterminate progress shown while metadata is fetched. Both are used through showDialog and
     * removeDialog, and onPrepareDialog fills them each time they are shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // Inflate track info layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dialog is now hidden
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog is now hidden
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels the running fetch and removes dialog 3, so
                // no info dialog follows; with no task running, nothing is done here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled dialog by pressing Back button
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                // Let parent class handle this dialog
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata fetch that is still running and drops the item and service references;
     * unbinding and unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; repeat items with no playlist, both shuffle items and
     * unknown items leave ret false and are then offered to the base class too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // -1 means playback was stopped or no track was picked, so there is nothing to
                // scroll to.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // Refresh button
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            // Share text prefers the service's own now-playing text when a track is prepared,
            // skipping it when it is just the no_track placeholder, plus the location for remote
            // items; without a prepared track it is built from this playlist's current item, and
            // the activity title is the last fallback.
            case R.id.share:
                // We handle this menu item ourselves
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String sourceTitle = audioService.getNowPlayingText();
                    if ((sourceTitle != null) && (sourceTitle.length() > 0) &&
                            (!sourceTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText += getString(R.string.listening_to, sourceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.location;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // We have a playlist and we haven't stopped playback
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing to put in text, provide generic "Listening to..." message
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                // Stop button
                if (audioService != null) {
                    // Stop goes to the service as an Intent action through startService instead of
                    // a direct call, like the other transport commands.
                    intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                // Use default processing from parent class
                ret = false;
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Fills the dialogs just before showDialog displays them: 2 gets its text from the trackInfo
     * fields, 3 starts the metadata fetch for pendingItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Set dialog's views
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }
                // Each section (artist, album, year, stream metadata, description) has a heading,
                // a divider line and a text view, all shown when the value is non-empty and set to
                // GONE otherwise; only the title always stays and falls back to
                // track_has_no_title.
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position of track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // ScrollView limits scrollTo to the content height, so scrolling
                            // before layout would end at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks the fetch by item type: live streams use ShoutcastInfoTask unless that
            // location failed before, assets use AssetTrackTagsTask on an asset file descriptor,
            // and everything else uses UrlTrackTagsTask. Each path stores its task in
            // pendingLoadTask so Back can cancel it.
            case 3:
                final AudioItem thisItem = pendingItem;
                if (thisItem != null) {
                    if (thisItem.type.isLiveStream()) {
                        if (isNewHtml(thisItem.location)) { // Haven't had an error with this page before
                            // Get Shoutcast metadata
                            pendingItem = thisItem;
                            ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // Null or the shared empty info both count as failure; the
                                    // location is remembered, yet the dialog is still shown with
                                    // whatever the item itself holds.
                                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                                        // Remember the page that failed so it isn't requested again
                                        lastBadHtml = thisItem.location;
                                    }
                                    showTrackInfo(thisItem, info);
                                }
                            };
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
                            pendingLoadTask = infoTask;
                            infoTask.execute(thisItem.location);
                            return;
                        }
                        // This page resulted in an error before
                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = thisItem;
                    // Clears the pending state right away, then on the UI thread swaps the
                    // progress dialog for the info dialog; null tags leave artist, album and year
                    // empty, and the stream metadata section is always blank for file tracks.
                    TrackTagsTask.Callback tagsCallback = new TrackTagsTask.Callback() {
                        @Override
                        public void onTrackTags(final TrackTags tags) {
                            pendingLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = thisItem.title;
                                        trackInfoArtist = (tags != null) ? tags.artist : "";
                                        trackInfoAlbum = (tags != null) ? tags.album : "";
                                        trackInfoYear = (tags != null) ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = thisItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (thisItem.isAsset()) {
                        AssetTrackTagsTask callbackTask = new AssetTrackTagsTask(tagsCallback);
                        pendingLoadTask = callbackTask;
                        try {
                            // Open file as asset file descriptor & get metadata
                            String filepath = thisItem.location;
                            String folderPath = playlist.folder;
                            // Playlist assets may live in a subfolder of assets: folder "music"
                            // with location "a.mp3" opens "music/a.mp3"; a null or empty folder
                            // opens the location as is.
                            if (folderPath != null &&
                                    (!"".equals(folderPath))) {
                                // These files are in the folder /assets/folderPath/
                                filepath = folderPath + "/" + thisItem.location;
                            }
                            // openFd throws an IOException when the asset can't be opened, for
                            // instance when it is stored compressed; the catch then shows the
                            // dialog with no tags instead of leaving the progress dialog up.
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            callbackTask.execute(afd);
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Get metadata via Internet
                    UrlTrackTagsTask urlTask = new UrlTrackTagsTask(tagsCallback);
                    pendingLoadTask = urlTask;
                    urlTask.execute(thisItem.location);
                    return;
                }
                // With no item to fetch, the progress dialog is just removed, posted so it happens
                // after showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes, read from preferences, each time
     * the menu opens, so the check marks follow taps on the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int shuffleModeItem = R.id.shuffle_mode_on;
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMenuItem =
                        submenu.findItem(shuffleModeItem);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int repeatMenuItem = R.id.repeat_mode_off;
                // An unexpected mode falls back to checking Off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem shuffleMenuItem = submenu.findItem(repeatMenuItem);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position and current track survive even if the process
        // is killed while in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the dialog state, refresh-menu state, playlist flag and title text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialog variables
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is visible; otherwise no offset is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Dialog text views
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh menu item
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Main UI
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service, starts and binds the cache service, registers the four local
     * receivers and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind Intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it isn't running.
        if (!serviceBound && !serviceBindRequested) { // Don't bind if bound or request is pending
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.brabevio.Hi4MusicStudio.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so that it outlives the screen while it downloads
            startService(new Intent("com.example.Hi4MusicStudio.AudioCache.action.START", null, this,
                    AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up receiver for cache service broadcasts
        if (audioCacheServiceReceiver == null) {
            // Adding the default category to the filter lets broadcasts that carry that category
            // still match, since every category on an Intent must be present in the filter.
            IntentFilter filter = new IntentFilter("com.example.Hi4MusicStudio.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Set up receiver for playback broadcasts
        if (audioServiceReceiver == null) {
            // Playback broadcasts cover state, now-playing text, seek position, track change and
            // errors; AudioServiceReceiver ignores them all unless this playlist is the one
            // playing.
            IntentFilter intentFilter =
                    new IntentFilter("com.brabevio.Hi4MusicStudio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brabevio.Hi4MusicStudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brabevio.Hi4MusicStudio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brabevio.Hi4MusicStudio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brabevio.Hi4MusicStudio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Set up receiver for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevio.Hi4MusicStudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brabevio.Hi4MusicStudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Set up receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // Playlist manager results; PLAYLIST_NOT_LOADED leads to an expansion and ERROR may
            // stop the spinner.
            IntentFilter intentFilter = new IntentFilter
                    ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Update UI with playback values
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers, drops cached views and stops
     * the spinner and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist if it's expandable
        if (playlistExpandable) {
            // Skipped while the manager is busy so this save doesn't overlap the manager's own
            // save or expansion of the same file.
            if (!Audio525647_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from services
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unregister receiver for playback broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister receiver for ringtone broadcasts
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister receiver for playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Both views are looked up again later by setTrackTitle and refreshPlaybackUi; with
        // seekBar null, a pending progressUpdater run does nothing and stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        // Stop rotating Refresh button
        stopRefreshAnimation();
        // Stop blinking the time; it starts again when the playback service connects
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = "???";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so this is true
     * there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int viewId = v.getId();
        // Play hands our playlist to the service and starts the PLAY action at the playlist's
        // current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.brabevio.Hi4MusicStudio.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));
                intent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If this playlist is playing, let the service handle it; otherwise, move in the playlist
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // If this playlist is playing, let the service handle it; otherwise, move in the playlist
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.MoveReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            String toastText;
            // Toggles between sequential and shuffle, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                toastText = getString
                        (R.string.audio_shuffle_is_on);

                setShuffleMode
                        (Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                toastText = getString
                        (R.string.audio_shuffle_is_off);

                setShuffleMode
                        (Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // These are the modes we rotate between when Repeat button is tapped
            // OFF, ONE_TRACK, ALL_TRACKS
            String toastText;
            // The current mode comes from preferences, so the cycle continues from the last saved
            // choice even before a playlist exists.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);

                    setRepeatMode(Playlist.RepeatMode.OFF,
                            toastText);
                    break;
                case OFF:
                    toastText = getString(R.string.repeating_current_song);

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            toastText);
                    break;
            }
        }
    }

    /**
     * Used by the live-stream paths to show the info dialog. It clears the pending fetch state,
     * then on the UI thread removes the progress dialog and fills the fields: the title gets the
     * stream's current song after a blank line, and the metadata text lists online or offline
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are cleared, since streams carry none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog (if any)
                    removeDialog(3);
                    // Build Shoutcast metadata text
                    String shoutcastInfo;
                    String eol = System.getProperty("line.separator");
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus counts as online.
                        shoutcastInfo = getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;
                        shoutcastInfo +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + eol;
                        shoutcastInfo +=
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + eol;
                        shoutcastInfo +=
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + eol;
                        shoutcastInfo +=
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    void hideTrackInfoLoading() {
        pendingLoadTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks, each of which shows a toast and stops
     * when it fails: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a device that has phone service. The item, playlist folder and sound type
     * travel in the Intent.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        // If no external storage, can't use SetRingtoneService
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clickedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    clickedItem = playlist.get(trackIndex);
                }
                if (clickedItem != null) {
                    // Can't set live stream as sound
                    if (clickedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString
                                        (R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                    // Add sound's data to Intent
                    setRingtoneIntent.putExtra("com.brabevio.Hi4MusicStudio.SetRingtoneService.AUDIO_ITEM",
                            clickedItem);
                    // Add folder path, in case this is an asset file
                    setRingtoneIntent.putExtra("com.brabevio.Hi4MusicStudio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.brabevio.Hi4MusicStudio.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString
                            (R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the long-press menu for one row. The menu item id is the track index and the group id
     * encodes the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 14 play, 15
     * resume, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel download,
     * 19 delete. onContextItemSelected decodes these same numbers.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int item) {
        if ((playlist != null) && (playlist.isValidIndex(item))) {
            AudioItem selectedItem = playlist.get(item);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                // Add "Track info" menu item
                contextMenu.add(6, item,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && ((hasPhoneService()))) {
                contextMenu.add(1, item,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, item,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, item,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, item,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
            // Playback of this track
            boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(item);
            if (current && audioService.isPaused()) {
                contextMenu.add(15, item,
                        Menu.NONE, R.string.audio_context_menu_resume);
            } else if (!current || audioService.isStopped()) {
                contextMenu.add(14, item,
                        Menu.NONE, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPlaying()) {
                contextMenu.add(16, item,
                        Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                contextMenu.add(17, item,
                        Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                contextMenu.add(18, item,
                        Menu.NONE, R.string.audio_context_menu_rewind);
            }
            // Download for offline use
            if ((selectedItem != null) && selectedItem.isCacheable()) {
                CacheItem.Status status = (audioCacheService != null)
                        ? audioCacheService.getItem(selectedItem.location).status : CacheItem.Status.NONE;
                if ((audioCacheService != null) && audioCacheService.isCached(selectedItem.location)) {
                    contextMenu.add(19, item,
                            Menu.NONE, R.string.audio_context_menu_delete);
                } else if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    contextMenu.add(13, item,
                            Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, item,
                            Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, item,
                            Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Decodes the group and item ids written by onCreateItemContextMenu; item id -1 belongs to no
     * track row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem clickedAudioItem;
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled before the switch: the item is stored in pendingItem and dialog 3
        // shown, and onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.get(which);
                if (audioItem != null) {
                    // Set member variable for use by progress dialog preparer code,
                    // then show dialog
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // When system settings are already writable, the storage-permission step runs
                    // next; otherwise the user is first sent to the settings screen and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, which);
                        return true;
                    }
                    // Ask the user to allow writing system settings first
                    setSoundWithSettingsPermission(1, which);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, which);
                        return true;
                    }
                    setSoundWithSettingsPermission(2, which);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, which);
                        return true;
                    }
                    setSoundWithSettingsPermission(3, which);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        clickedAudioItem = playlist.get(which);
                        if (clickedAudioItem != null) {
                            // Builds the same text as the toolbar share action, but from the
                            // tapped item instead of the playing one.
                            String nowPlayingText = buildNowPlayingText(clickedAudioItem);
                            // If nothing to put in text, provide generic "Listening to..." message
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play: a PLAY Intent for the service (track index, player type, playlist
            // id, playlist manager action prefix, title) is wrapped in a PendingIntent and handed
            // to the cache service with autoplay on. A second PendingIntent that reloads the saved
            // playlist file travels inside it.
            case 11: {
                // Download track and play it when it's cached
                if (playlist != null) {
                    clickedAudioItem = playlist.get(which);
                    if ((clickedAudioItem != null) && (clickedAudioItem.isCacheable())
                            && (!clickedAudioItem.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code because PendingIntents
                        // whose Intents differ only in extras would otherwise be treated as the
                        // same one, and a second download's track index would be lost.
                        int pendingIntentCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = clickedAudioItem.title;
                        Intent playIntent = new Intent("com.brabevio.Hi4MusicStudio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525647_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.TITLE", title);
                        }
                        // Reload the saved playlist before playback starts
                        Intent loadIntent =
                                Audio525647_PlaylistManager.createLoadIntent(this, "Audio525647_playlist.json");
                        playIntent.putExtra("com.brabevio.Hi4MusicStudio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, pendingIntentCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound service takes the call directly; otherwise a DOWNLOAD
                            // Intent with the same autoplay data starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(clickedAudioItem.location,
                                        false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.example.Hi4MusicStudio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI",
                                        clickedAudioItem.location);
                                intent.putExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a plain download, directly when the cache service is bound and through a
            // DOWNLOAD Intent with autoplay off when it isn't.
            case 12:
                // Queue download of audio file from item's source
                if (playlist != null) {
                    clickedAudioItem = playlist.get(which);
                    if ((clickedAudioItem != null) && (clickedAudioItem.isCacheable())
                            && (!clickedAudioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(clickedAudioItem.location);
                            return true;
                        }
                        intent = new Intent("com.example.Hi4MusicStudio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI",
                                clickedAudioItem.location);
                        intent.putExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancels only entries that are queued or downloading; the CANCEL Intent for
            // FileDownloader carries the source, the current time and the current cache file name,
            // and goes through the cache service's context.
            case 13:
                // Cancel download of audio file from item's source
                if ((playlist != null) && (audioCacheService != null)) {
                    clickedAudioItem = playlist.get(which);
                    if (clickedAudioItem != null) {
                        String fromUri = clickedAudioItem.location;
                        if (audioCacheService.audioCacheMap != null &&
                                fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status =
                                    audioCacheService.audioCacheMap.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED ||
                                    status == CacheItem.Status.DOWNLOADING) {
                                intent = new Intent("com.example.Hi4MusicStudio.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", fromUri);
                                intent.putExtra("com.example.Hi4MusicStudio.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.example.Hi4MusicStudio.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Play and resume both go through playTrack, which sets the index and sends PLAY to
            // the service.
            case 14:
            case 15:
                playTrack(which);
                return true;
            case 16:
                // Pause the track if it's the current one in the playing playlist
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(which)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop the track if it's the current one in the playing playlist
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(which)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewind on the playing track seeks the service to 0 and resets the cache entry's
            // stored value; on any other track only the stored value is reset, when the cache
            // service is bound. The list is redrawn afterwards.
            case 18:
                // Rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(which)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getLocation(which), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getLocation(which), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound and otherwise through a DELETE Intent.
            case 19:
                // Delete cached file of item's source
                if (playlist != null) {
                    clickedAudioItem = playlist.get(which);
                    if (clickedAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(clickedAudioItem.location);
                            return true;
                        }
                        intent = new Intent("com.example.Hi4MusicStudio.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI",
                                clickedAudioItem.location);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Null counts as not new, so a stream without a location goes straight to the dialog with
     * empty metadata.
     */
    private boolean isNewHtml(String stringUrl) {
        return (stringUrl != null) && (!stringUrl.equals(lastBadHtml));
    }

    /**
     * Negative indices from the adapter are ignored; any other row tap plays that track.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Stores the pending sound type and track, then starts SetRingtoneService at once if storage
     * writing is already granted. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first showing an
     * explanation when Android advises one, with the sound-type code (1 to 3) doubling as the
     * request code that onRequestPermissionsResult maps back.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // Check for necessary permission, set sound if we already have it
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean explain =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explain) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("SwitchIntDef")
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK and Cancel share this listener, so only the positive button
                                // requests the permission; any other button clears the pending
                                // state.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio525647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                case 1:
                    startSetRingtoneService
                            (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService
                            (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService
                            (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for the package URI given,
     * with request code 50; onActivityResult continues from there. Declining or cancelling clears
     * the pending state.
     */
    private void setSoundWithSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("SwitchIntDef")
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow writing system settings; result arrives in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brabevio.Hi4MusicStudio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * sound is still pending, the flow moves on to the storage-permission step; otherwise the
     * pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check permission again when user returns from ACTION_MANAGE_WRITE_SETTINGS
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the button argument;
     * dismissing by Back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // Cancel button uses the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                // Reuse a single toast so messages replace each other
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist holder, not the Intent;
     * only the file name is an extra.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.SAVE",
                        null, this, Audio525647_PlaylistManager.class);
        intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", "Audio525647_playlist.json");
        Audio525647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A value of -1 means: take normalColor from the toolbar theme's primary text color, keeping
     * the previous color when the theme attribute can't be resolved (id 0). activeColor is the
     * theme's secondary text color with normalColor as the fallback argument. Transport buttons
     * and time texts get normalColor, the two indicators activeColor.
     */
    private void applyColorTheme(int textColorPrimary) {
        // Get theme colors
        if (textColorPrimary == -1) {
            int baseToolbarThemeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseToolbarThemeId != 0) {
                textColorPrimary = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getTheme(this, baseToolbarThemeId));
                normalColor = textColorPrimary;
            }
        } else {
            normalColor = textColorPrimary;
        }
        activeColor = normalColor;
        int toolbarThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getTheme(this, toolbarThemeId), normalColor);
        }
        // Play, pause buttons
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        // Playback position
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        // Prev, next buttons
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Play duration
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Stores the text even when the view can't be found yet, so onSaveInstanceState still keeps
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when the cache service is bound and the named file exists in the cache map's
     * directory; a null or empty name counts as missing.
     */
    private boolean cacheFileExists(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.audioCacheMap.getDirectory(), filename).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                Playlist currentPlaylist = playlist;
                boolean useOldPlaylist = true;
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with the new one.
                if (currentPlaylist != oldPlaylist) {
                    if (currentPlaylist != null) {
                        if (!ObjectUtils.equal(oldPlaylist.source, currentPlaylist.source)
                                || !ObjectUtils.equal(oldPlaylist.id, currentPlaylist.id)
                                || !ObjectUtils.equal(oldPlaylist.name, currentPlaylist.name)
                                || !ObjectUtils.equal(oldPlaylist.folder, currentPlaylist.folder)
                                || !ObjectUtils.equal(oldPlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !ObjectUtils.equal(oldPlaylist.description, currentPlaylist.description)
                                || !ObjectUtils.equal(oldPlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !ObjectUtils.equal(oldPlaylist.version, currentPlaylist.version)
                                || !ObjectUtils.equal(oldPlaylist.items, currentPlaylist.items)
                                || !ObjectUtils.equal(oldPlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            useOldPlaylist = false;
                        }
                    } else {
                        useOldPlaylist = false;
                    }
                }
                if (!useOldPlaylist) {
                    // A different playlist altogether is playing, so nothing is handed over and
                    // the service keeps its own.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the item the service is
                    // playing; otherwise it is searched for again.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.isSame(oldPlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentAudioItem != null) {
                            // First, look for the same item in the new playlist
                            if ((newPlaylist.items != null) && (currentAudioItem != null)) {
                                int itemCount = newPlaylist.items.size();
                                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                                    if (currentAudioItem.equals(newPlaylist.items.get(itemIndex))) {
                                        currentIndex = itemIndex;
                                        break;
                                    }
                                }
                            }
                            // Next, try to match just the location
                            if (currentIndex == -1) {
                                String uri = currentAudioItem.location;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int itemCount = newPlaylist.items.size();
                                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(itemIndex).location)) {
                                            currentIndex = itemIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item that can't be found leaves -1, which is not a valid index, so the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows playing or
                // paused rows correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded playlist replaces ours and is saved again,
     * a missing file triggers an expansion, an expanded playlist replaces ours and stops the
     * spinner, and errors may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = true;
            // Whether this screen's playlist was playing is worked out before the replacement,
            // because afterwards the comparison would involve the new object; a service without
            // any playlist counts as playing it.
            if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentPlaylist = false;
                }
                // Save current mode so our reload will use it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace our playlist with what playlist manager just loaded
                Playlist savedPlaylist = Audio525647_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The saved cache may have come in before this playlist
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save newly-loaded playlist
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        // If we were playing before reloading playlist, continue with the new one
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand new playlist file
                expandPlaylist();
                return;
            }
            // Same hand-over as a load, without cache sync or save, since the expansion was
            // started with SAVE_AFTER_EXPANDING.
            if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingCurrentPlaylist = false;
                }
                // Save current mode so our reload will use it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace our playlist with what playlist manager just expanded
                Playlist savedPlaylist = Audio525647_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Expanding has finished
                stopRefreshAnimation();
                return;
            }
            // The status extra must name a PlaylistStatus constant; only an expansion error
            // matters here, ending the spinner, while save and load errors change nothing on
            // screen.
            if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Respond to audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brabevio.Hi4MusicStudio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brabevio.Hi4MusicStudio.extra.STATE");
                // The state extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress to zero before the track starts.
                    case Preparing:
                        // Show current track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and time and shows play; the title is blanked unless
                    // it already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Update playlist items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brabevio.Hi4MusicStudio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brabevio.Hi4MusicStudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatMillis(position));
                }
                return;
            }
            if ("com.brabevio.Hi4MusicStudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.brabevio.Hi4MusicStudio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; while stopped with a real title
                // on screen, the title is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.brabevio.Hi4MusicStudio.broadcast.ERROR".equals(action)) {
                // Some error occurred while preparing or playing sound
                String errorMessage = intent.getStringExtra("com.brabevio.Hi4MusicStudio.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings cache states of the playlist's items in line with files and playback
    final class CacheSyncTask extends AsyncTask {
        Audio525647 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdating = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage is enough, since this pass only checks whether cached files
                // exist.
                boolean externalAvailable = (Environment.MEDIA_MOUNTED.equals(storageState)) ||
                        (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                // Queued downloads are started only while the network is connected.
                boolean downloadsAllowed = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String fromUri = item.location;
                            // Locations are normalized and compared ignoring case, so two
                            // spellings of the same source count as the playing item.
                            boolean sameAudioItem = (currentAudioItem != null) && (item.location != null) &&
                                    (currentAudioItem.location != null) &&
                                    AudioItem.normalizeLocation(item.location).equalsIgnoreCase(
                                            AudioItem.normalizeLocation(currentAudioItem.location));
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fromUri);
                                // An entry flagged as downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag; an entry with DOWNLOADED
                                // status but no flag gets the flag when its file exists and is
                                // reset to NONE when it doesn't.
                                if (cacheItem.downloaded) {
                                    // Marked downloaded, but the file is gone
                                    if (!(externalAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        needsUpdating = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.Status.NONE);
                                    }
                                    needsUpdating = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if ((downloadsAllowed) && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.location);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        ((!playingCurrentPlaylist) || (!sameAudioItem))) {
                                    // Not the item being played anymore
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.Status.STOPPED);
                                    needsUpdating = true;
                                }
                            }
                            // The playing item's entry takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // state leaves the entry untouched.
                            if (playingCurrentPlaylist && sameAudioItem) {
                                // Update play state from AudioService
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fromUri, playStatus);
                                needsUpdating = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; an entry changes only
                    // when its flag disagrees with the file.
                    int length = activity.playlist.size();
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String fromUri = item.location;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (externalAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                needsUpdating = true;
                            }
                        }
                    }
                }
            }
            return needsUpdating;
        }

        /**
         * Redraws only when the pass finished without being cancelled, changed something, and the
         * list still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Refresh play state for all items in adapter
            Boolean doRefresh = (Boolean) result;
            if ((!isCancelled()) && doRefresh &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The cache service broadcasts LOADED once its saved map is read, and the states are
     * reconciled against it then.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache is in: bring its states in line with files and playback
            startCacheSync();
        }
    }

    /**
     * A new task is created for each run, since an AsyncTask can execute only once; the activity
     * is assigned before execute because doInBackground reads it at once.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Swaps the Refresh item for the progress layout, or marks the spinner as pending when the
     * menu doesn't exist yet: onCreate calling this before the menu sets the pending flag, and
     * onCreateOptionsMenu calling it again sets the view and clears the flag.
     */
    private void startRefreshAnimation() {
        boolean delayStartAnimation;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            delayStartAnimation = false;
        } else {
            // Menu item doesn't exist yet; start when onCreateOptionsMenu() runs
            delayStartAnimation = true;
        }
        refreshProgressPending = delayStartAnimation;
    }

    /**
     * Also clears the pending flag, so a menu created later doesn't start a spinner for an
     * expansion that already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Marks the track as current in our playlist, then, when both the row's item and the service
     * exist, hands our playlist to the service and sends PLAY with the index. If the service isn't
     * bound yet, the same Intent is also used to bind, and onServiceConnected refreshes the
     * controls later.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.get(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brabevio.Hi4MusicStudio.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle call.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * True only when the service is bound and plays a playlist that isSamePlaylist matches with
     * ours; most UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager, assume the device can act as a phone
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Off shows the plain repeat icon in activeColor, one-track the repeat-one icon in
     * normalColor, and all-tracks the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawColor;
            switch (newMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    drawColor = activeColor;
                    break;
                case ONE_TRACK:
                    // Display icon with "1" indicating one track repeating
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    drawColor = normalColor;
                    break;
                case ALL_TRACKS:
                    // Display icon without number indicating all tracks repeating
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    drawColor = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(drawColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to our playlist, updates the indicator and saves it
     * under REPEAT_MODE, then shows the toast when text is given; the menu passes null, so menu
     * changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // Update mode indicator
        updateRepeatIndicator(newMode);
        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Tell user, using appropriate message
        if ((text != null) && (!text.isEmpty())) {
            showToast(text);
        }
    }

    /**
     * A named file instead of getPreferences, which savePlaybackState uses for the per-activity
     * list position; shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences
                ("com.brabevio.Hi4MusicStudio.AudioActivity",
                        Context.MODE_PRIVATE);
    }

    /**
     * A missing preference gives OFF; a saved string must name a RepeatMode constant. The playlist
     * and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedString =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode =
                    Playlist.RepeatMode.valueOf(savedString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode =
                        Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, stored under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedString =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(savedString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sequential restores the plain shuffle icon in activeColor, while shuffle keeps the current
     * icon and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int drawColor;
            switch (newMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    drawColor = activeColor;
                    break;
                case SHUFFLE:
                    drawColor = normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(drawColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates our playlist, reshuffling it when turning shuffle on, then the service's playlist:
     * it takes a copy of our shuffle order when the sizes match or it has no items, otherwise it
     * reshuffles itself. With our order of 5 entries and 5 playing items the order is copied; with
     * 4 items it reshuffles. The mode is then shown, saved and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                // Use our shuffle order for the playing playlist when the sizes match
                boolean copiedOrder = false;
                if ((playlist != null) && (playlist.shuffleOrder != null) && (playingPlaylist.items == null ||
                        playingPlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == playingPlaylist.items.size())) {
                    playingPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    playingPlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Tell user, using appropriate message
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Looks up the seek bar again on each call. When this playlist is playing and prepared, it
     * sets the maximum to the duration in milliseconds, fills the title if it is missing or the
     * placeholder, shows position and total, starts progressUpdater while playing, and installs a
     * seek listener. Otherwise it disables the bar, zeroes the times, shows the no-track title and
     * stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)
                findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Value supplied by audio service is in milliseconds
                    seekBar.setMax(audioService.getDuration());
                    // Set title if it's missing/no track
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeUtils.formatMillis(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeUtils.formatMillis(total) : "0:00");
                    // Only a playing service needs the one-second updates; a paused position
                    // doesn't change.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this listener, and
                        // fromUser keeps it from seeking back.
                        if (fromUser && (audioService != null)) {
                            // Only seek if this playlist is the one being played
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Always update time text
                            setCurrentTimeText(TimeUtils.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            // Music is not playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looked up once and cached, like the current-time view.
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause button is visible only while this playlist is playing
        isPlaying = (isPlaying) && (isPlayingCurrentPlaylist());
        // Exactly one of play and pause is visible at a time.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running flag keeps a second call from posting a second tick, which would make the blink
     * uneven.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText; after removing
     * the tick it leaves the time visible, whichever half of the blink it stopped in.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.tick);
            timer.running = false;
            // Ensure text is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
