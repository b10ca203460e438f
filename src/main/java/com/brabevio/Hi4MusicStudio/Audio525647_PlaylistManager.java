/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is mirrored as a status name in shared
 * preferences so other components can poll it through readStatus and its helpers. A load reads a
 * Playlist.PlaylistFile, rejects it if it is older than the requested max age, and publishes it as
 * the static current playlist. An expand builds a new playlist from four string-array resources
 * using the current playlist's settings and may save it afterwards; a save writes the current
 * playlist to a private file. Cancel requests act in onStartCommand on the main thread, marking
 * the in-flight file or expander so the worker stops and reports a cancel error.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio525647_PlaylistManager extends IntentService
{
	/**
	 * Static so the accessors below can reach it without a service instance; a successful load or
	 * expand sets it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and mark these objects on the main thread
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later requests handled by the same service
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio525647_PlaylistManager()
	{
		super("Audio525647_PlaylistManager");
	}
	
	/**
	 * Get the current {@link Playlist} of {@link AudioItem}s.
	 * 
	 * @return
	 * 		the current {@link Playlist} of {@link AudioItem}s; or null if a {@link Playlist} is not loaded
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.example.Hi4MusicStudio.Audio525647.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = 
					PlaylistStatus.valueOf(prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading here, so callers waiting on a load also wait for an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.LOAD", null, context, Audio525647_PlaylistManager.class);
		intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check; without this extra, onHandleIntent defaults to
		// one day.
		intent.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// no max age
		return intent;
	}
	
	/**
	 * Load a {@link Playlist} file.
	 * 
	 * @param filename
	 * 		the file to load the {@link Playlist} from
	 * @param maxAge
	 * 		the maximum age of the file in milliseconds; 0 or less for no limit
	 * @return
	 * 		the loaded {@link Playlist}; or null if it was not loaded
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		// try to load Playlist file
		Playlist playlist = null;

		// Each load replaces the field, so cancel and onDestroy act on the most recent file.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// get now
				long now = System.currentTimeMillis();
				
                // load file
				playlistFile.load(this, filename);

				// stop if cancelled or failed
				if (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Only the error case changes the status; on a cancel the status stays LOADING
				// until onHandleIntent replaces it with CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)
					return playlist;
				
				// check file age
				long age = now - playlistFile.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with a
				// one-day max age, a file saved 25 hours ago yields STALE and null.
				if (maxAge > 0 && (age < 0l || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// create the playlist from the file
				playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// A missing file returns null with NOT_FOUND and no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a null playlist skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				DataOutputStream out = null;

				try
				{
					// open the output stream
					playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
					// MODE_PRIVATE replaces any existing file of this name in the app's private
					// storage.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(out);
					playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
				}
				catch (IOException e)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
					// Rethrown so the outer catch skips the SAVED broadcast and falls through to
					// ERROR_SAVING.
					throw e;
				}
				finally
				{
					// close the file
					if (out != null)
					{
						try
						{
							// Nested try/finally makes close run even if flush throws.
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or any IOException; the error broadcast carries the
		// filename but no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// cache status for broadcast error
		this.status = status;
		
		// store status in the preferences
		SharedPreferences prefs = this.getSharedPreferences("com.example.Hi4MusicStudio.Audio525647.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the cached status field, so callers must call setStatus before broadcasting an
		// error.
		broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return "com.example.Hi4MusicStudio.Audio525647.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save that is under way is left to finish; a load or save whose file is still LOADING
		// or SAVING is marked cancelled otherwise.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
		{		
			// cancel the playlist file load/save
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED
				|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
		{
			// cancel playlist expander
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic.
	 * 
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.LOAD".equals(action))
			{
				// check intent and playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// attempt to load the Playlist
				Playlist playlist = loadPlaylistFile(filename, maxAge);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. An expander left cancelled by
				// an earlier request also triggers this.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null)
				{
					// could not load from file
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason set by loadPlaylistFile, for example
					// NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				currentPlaylist = playlist;
				Intent broadcast = new Intent();
				broadcast.setAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			else if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.EXPAND".equals(action))
			{
				// check current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// check intent
				int filesResId = intent.getIntExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionResId = intent.getIntExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResId = intent.getIntExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check, so saveAfterExpanding can be true with
				// no filename; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// attempt to expand the Playlist
				Playlist expandedPlaylist = null;
				// A cancel received before this point broadcasts the error and ends the request.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] types = resources.getStringArray(trackTypeResId);

							// copy the playlist's settings to the expander
							playlistExpander.minSize = playlist.minSize;
							// The expander takes its size limits, track-info limit and shuffle
							// setting from the current playlist.
							playlistExpander.maxTrackInfo = playlist.maxTrackInfo;
							playlistExpander.shuffle = playlist.shuffle;
							playlistExpander.maxSize = playlist.maxSize;

							// The expander's result is read back through getPlaylist; a null there
							// leads to ERROR_EXPANDING below.
							expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, types).getPlaylist();
						}
					}
				}

				// cancelled?
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// A cancel that arrives during expand is caught here; playlistId was captured
					// before the expand started.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The service gets the expanded playlist, as the current playlist becomes.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					currentPlaylist = expandedPlaylist;
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);

					// Without a save, control falls out of the branch and the status stays
					// EXPANDED.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.Hi4MusicStudio.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ("com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy; the queued CANCEL intent itself does nothing in
		// onHandleIntent.
		if (intent != null && "com.example.Hi4MusicStudio.Audio525647.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf with no start id stops the service, which also runs onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, startFlags, startId);
	}
}
