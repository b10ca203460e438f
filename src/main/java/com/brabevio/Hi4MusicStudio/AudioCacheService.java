/*
 * Keeps a per-cache-file map of downloaded audio items keyed by URI. It hands downloading to
 * FileDownloader, reading to AudioCacheLoader, writing to AudioCacheSaver and updates of other
 * cache files to AudioCacheUpdater, and reports results through local broadcasts. startDownload
 * marks an item QUEUED, records its key as pending, raises activeDownloads, enters the foreground
 * and starts the downloader. The receivers registered in onCreate consume the workers' broadcasts,
 * update item status and lower the count; at zero the service saves if anything changed and leaves
 * the foreground. Shared state is the static cacheMaps registry, which workers reach by file name,
 * plus the lastChangeMillis/lastSaveMillis pair that decides whether a save is due. savingName and
 * loadingName stop a second saver or loader for the same file while one is running.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public accessors such as getItem, isCached and getPath delegate to the current audioCacheMap.
 * They fall back to an empty item, false or "" while that field is null, which is its state after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    // one hash for each AudioCacheFile, mapped by filename:
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Each of the four receivers is registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so repeated creation does not register it twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver refuses a
     * second save of the same name until the saver's SAVED, CANCELLED or ERROR broadcast clears
     * this.
     */
    private String savingName;
    /**
     * Name of the cache file being loaded, or "" when none is. startLoader skips a repeat request
     * for this name; the loader receiver clears it when that load ends.
     */
    private String loadingName;
    /**
     * Attached to every map this service adopts, so deletions the map performs surface as DELETED
     * broadcasts, or as ERROR broadcasts whose message embeds the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. The field is replaced by selectFile and by merge loads, and set to null in
     * onDestroy.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeMillis, which hasChangedSinceSave compares against the
     * last save. It then broadcasts STATUS_CHANGE with the enum name and the key, and finally
     * forwards the change to the optional listener. It relies on localBroadcast, which onCreate
     * assigns.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.Hi4MusicStudio.extra.STATUS", status.name());
            intent.putExtra("com.example.Hi4MusicStudio.extra.FILE", cacheKey);
            localBroadcast.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(cacheKey, status);
            }
        }
    };
    /**
     * Optional second receiver of status changes, called after the broadcast; null means there is
     * none.
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Cache file the current map belongs to. It is the default target of SAVE_CACHE and LOAD_CACHE
     * commands, and it is stamped into download intents so finish broadcasts can be matched to
     * this file or another one.
     */
    String currentFile;
    /**
     * Load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR; startLoader and the loader receiver reset it to "" once that name loads.
     */
    private String pendingLoad;
    /**
     * A save is due when lastChangeMillis > lastSaveMillis. On SAVED, lastSaveMillis takes
     * saveStartMillis rather than the finish time. Example: a save starts at 1000, a status
     * changes at 1200 and the save finishes at 1500; lastSaveMillis becomes 1000, so 1200 > 1000
     * and the change is saved again later.
     */
    private long lastSaveMillis;
    private long saveStartMillis;
    private long lastChangeMillis;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads whose finish broadcast should lower activeDownloads. The set is null
     * rather than empty when it holds no keys.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started and not yet reported finished, cancelled or failed. Every decrement clamps
     * the value at 0; on reaching 0 the service calls saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcast;

    /**
     * No cache file is selected and none is queued for loading until selectFile or a load sets
     * one.
     */
    public AudioCacheService()
    {
        this.currentFile = "";
        this.pendingLoad = "";
    }

    /**
     * Ignores a null or empty name. A non-null map is stored under the name, replacing any earlier
     * entry; a null map removes the entry. For example, registerMap("a", null) drops "a" so
     * getMap("a") returns null afterwards.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length()>0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(filename, map);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes into the private "AudioCacheService" preferences under
     * "notfound_" plus the name. It returns false for a name never marked. filename must not be
     * null; an empty name returns false without reading preferences.
     */
    static boolean hasNotFound(Context context, String filename)
    {
        boolean result = false;

        if(filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                result = settings.getBoolean("notfound_"+filename, false);
            }
        }
        return result;
    }

    /**
     * Saves currentFile with the current map only when a change is newer than the last save. It is
     * called when active downloads drain to zero and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, audioCacheMap);
        }
    }

    /**
     * The map is registered under the name first because the intent carries only the name, and the
     * saver fetches the map through getMap. A request for the name already being saved is dropped.
     * saveStartMillis is taken at dispatch so that a later SAVED can set lastSaveMillis to it.
     * ContextCompat starts the saver as a foreground service on API 26 and above.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length()>0 && map!=null && !filename.equals(savingName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.registerMap(filename, map);
            saveIntent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
            savingName = filename;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or before any map has
     * been registered at all.
     */
    public static AudioCacheMap getMap(String filename)
    {
        return (filename != null && filename.length()>0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Writes the flag that hasNotFound reads. apply() writes asynchronously, so a read made
     * immediately afterwards in the same process still sees the value from memory.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length()>0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so equal timestamps count as saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and reused for both the foreground notification and progress updates, so each
     * caller sets the text it needs before build(). The "audio_cache" channel it names is created
     * in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // suppress download ticker msg
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); // suppress timestamp msg
        }
        return notificationBuilder;
    }

    /**
     * Drops the key and sets the set back to null once it is empty, which is the state addPending
     * and isPending already handle. An unknown key leaves the set unchanged.
     */
    private void removePendingDownload(String cacheKey)
    {
        if(pendingDownloads != null) {
            pendingDownloads.remove(cacheKey);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Creates the set on first use. Adding a key that is already present has no effect, so a key
     * counts once however often it is added.
     */
    private void addPending(String cacheKey)
    {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(cacheKey);
    }

    /**
     * Generic failure broadcast with an empty FILE extra and no message. It is used when a
     * download error carries no text and when a load or save of the tracked file fails.
     */
    final void sendError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Always saves the current map, even when filename differs from currentFile, as can happen
     * through a SAVE_CACHE command that names a file.
     */
    final void save(String filename)
    {
        startSaver(filename, audioCacheMap);
    }

    public final void setItemValue(String key, int value)
    {
        if(audioCacheMap != null) {
            audioCacheMap.setItemValue(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if(audioCacheMap != null) {
            audioCacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Hi4MusicStudio.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * With no registered map for filename, a fresh map is created, registered and its load
     * started; the loader's LOADED broadcast later calls back here with merge set. Otherwise the
     * registered map is adopted and both listeners are reattached. With merge set, the items of
     * the map in memory are merged into the registered map before it becomes current. Both
     * branches set selected, so currentFile follows every call.
     */
    final void selectFile(String filename, boolean merge)
    {
        boolean selected = false;

        AudioCacheMap map = AudioCacheService.getMap(filename);

        if(map == null) {
            // In this branch the previous in-memory map is replaced without being merged.
            audioCacheMap = new AudioCacheMap(deleteListener);

            audioCacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, audioCacheMap);
            selected = true;
            startLoader(filename); // will broadcast audiocache loaded
        } else {
            selected = true;
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if(merge && audioCacheMap != null && map != audioCacheMap) {
                map.mergeFrom(audioCacheMap);
            }
            audioCacheMap = map;
        }
        if (selected) {
            currentFile = filename;
        }
    }

    /**
     * Returns true in three cases: the URI is already pending (nothing new starts), it is cached
     * and its file exists (status READY plus an ALREADY_IN_CACHE broadcast), or a download was
     * started. It returns false for a null map, an empty URI or unavailable storage. With
     * overwrite set, the cache check is skipped.
     */
    public final boolean startDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        if(isPending(uriString)) {
            return true;
        }
        // The notification is built before any check, with empty text; PROGRESS broadcasts fill in
        // the file name later.
        Notification notification = getNotificationBuilder().
                        setContentText("").
                                build();
        if(audioCacheMap != null && uriString != null && uriString.length()>0) {

            // A cached entry whose file is missing from disk falls through to a fresh download.
            if(!overwrite && audioCacheMap.isCached(uriString)) {
                String existingPath = audioCacheMap.getPath(uriString);
                File existingFile = new File(existingPath);
                if(existingFile.exists()) {
                    audioCacheMap.setStatus(uriString, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", uriString);
                    intent.putExtra("com.example.Hi4MusicStudio.extra.TO_PATH", existingPath);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }

            // When storage is not available the item's status is left unchanged and the method
            // returns false.
            if(StorageAccess.isAvailable()) {
                audioCacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
                new File(audioCacheMap.getDirectory()).mkdirs();

                // The new file name is stored before getPath is called, so TO_PATH below points at
                // that name.
                String fileName = audioCacheMap.makeFileName(uriString);
                audioCacheMap.setFileName(uriString, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", uriString);
                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.TO_PATH", audioCacheMap.getPath(uriString));
                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", autoplay);

                // Lets FileDownloaderReceiver tell downloads for the selected cache file from
                // downloads for another file, which it forwards to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.example.Hi4MusicStudio.extra.OVERWRITE", false);
                // reject HTML responses instead of audio
                ArrayList<String> badMimeTypes = new ArrayList<>();

                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.Hi4MusicStudio.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // Only a download that starts is counted and holds the foreground; its finish
                // broadcast removes the count again.
                activeDownloads++;
                // Every started download reuses the same notification id, so several downloads
                // share one foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                this.startService(downloadIntent);
                // From here on, repeat requests for this URI return true at the top without
                // starting again, until a finish broadcast removes the key.
                addPending(uriString);
                result = true;
            }
        }
        return result;
    }

    /**
     * Skips a null or empty name and the name already loading. loadingName stays set until the
     * loader receiver sees LOADED (outside merge mode), CANCELLED, FILE_NOT_FOUND or ERROR for it.
     */
    final void startLoader(String filename)
    {
        if(filename != null && filename.length()>0 && !filename.equals(loadingName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
            loadingName = filename;
            startService(loadIntent);
            if(filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Hi4MusicStudio.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setCached(String cacheKey, boolean exists)
    {
        if(audioCacheMap != null) {
            audioCacheMap.setCached(cacheKey, exists);
        }
    }

    /**
     * FILE carries whatever the caller passes: an item key for download and delete errors, or a
     * cache file name.
     */
    final void broadcastError(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * False for a null key and while no download is pending.
     */
    final boolean isPending(String cacheKey)
    {
        return pendingDownloads != null && cacheKey!=null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Same as startDownload without overwrite and without autoplay.
     */
    public final boolean download(String uriString)
    {
        return startDownload(uriString, false, false, null);
    }

    /**
     * Returns false when the item is not cached or storage is unavailable. Otherwise it returns
     * true even though the file is removed asynchronously; a failed removal is reported later as
     * an ERROR broadcast. If the file is already gone, the item is marked uncached and READY with
     * no broadcast. An empty path returns true and changes nothing.
     */
    public final boolean delete(final String filename)
    {
        boolean result = false;

        if(audioCacheMap != null && filename != null && filename.length() > 0 && StorageAccess.isAvailable() && audioCacheMap.isCached(filename)) {
            result = true;
            final String path = audioCacheMap.getPath(filename);
            if(path != null && path.length()>0) {
                File file = new File(path);
                if(file.exists()) {
                    // Runs when the task finishes and reads audioCacheMap at that time, so it acts
                    // on whichever map is current then, not necessarily the one the path came
                    // from.
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                        public final void onFinished(boolean success) {
                            if (success) {
                                AudioCacheService.this.audioCacheMap.setCached(filename, false);
                                AudioCacheService.this.audioCacheMap.setStatus(filename, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(filename, path);
                            } else {
                                AudioCacheService.this.broadcastError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    result = true;
                } else {
                    audioCacheMap.setCached(filename, false);
                    audioCacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String cacheKey) {
        // Callers get an empty item instead of null while no map is set.
        return audioCacheMap != null ? audioCacheMap.getItem(cacheKey) : CacheItem.empty();
    }

    public final boolean hasItem(String cacheKey) {
        return audioCacheMap != null ? audioCacheMap.hasItem(cacheKey) : false;
    }

    public final boolean isCached(String cacheKey)
    {
        return audioCacheMap != null ? audioCacheMap.isCached(cacheKey) : false;
    }

    public final String getPath(String cacheKey) {
        return audioCacheMap != null ? audioCacheMap.getPath(cacheKey) : "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcast is assigned first because statusListener and every broadcast helper use it.
     * The notification channel exists before any startForeground call.
     */
    public void onCreate() {
        super.onCreate();

        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel audioDownloadChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            audioDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioDownloadChannel.setShowBadge(false);
            audioDownloadChannel.enableLights(false);
            audioDownloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioDownloadChannel);
        }

        // The field initializer already built a map, so this replaces only a null map or the EMPTY
        // map, then attaches statusListener so status changes are broadcast.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(deleteListener);
        }
        audioCacheMap.statusListener = statusListener;

        // Listens for the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR
        // broadcasts, all in the default category the downloader's intents must carry.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Hi4MusicStudio.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.Hi4MusicStudio.FileDownloader.broadcast.DOWNLOADING"); // intermediate step to report start of download phase
            filter.addAction("com.example.Hi4MusicStudio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.Hi4MusicStudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.Hi4MusicStudio.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null keeps the first save and load from being
                // matched against a stale name.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker broadcast arrives during teardown.
     * saveIfChanged then starts the saver, which registers the map in the static cacheMaps where
     * the saver can still reach it after this field is nulled. The listeners are detached because
     * that registered map outlives the service and would otherwise call back into it.
     */
    public void onDestroy() {
        if(fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName="";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName="";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; an unrecognised action does nothing. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no name is given. START_NOT_STICKY means the system
     * does not recreate the service after killing it just to redeliver commands.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.START")) {
            // only starts the service
        } else if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");

            // If both names are empty, the save request reaches startSaver with an empty or null
            // name, and startSaver ignores it.
            if((filename == null || filename.length()==0) && currentFile != null && currentFile.length()>0) {
                filename = currentFile;
            }
            // optionally save only if changed
            if(!intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                save(filename);
            }
        } else if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");

            if((filename == null || filename.length()==0) && currentFile != null && currentFile.length()>0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; callers learn the outcome from the local broadcasts.
            startDownload(intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.example.Hi4MusicStudio.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * currentFile. SAVED runs any autoplay and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR
     * each lower the active count only for a key still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.KEY");
                if(key != null && key.length()>0) {
                    String path = intent.getStringExtra("com.example.Hi4MusicStudio.extra.PATH");
                    // Autoplay fires before the count is handled, so playback is not held back by
                    // the save that may follow.
                    if (intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", false)) {
                        // start the delayed autoplay now that the file is in place
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // When the current map also held this key, FileDownloaderReceiver already
                    // removed it from pending and lowered the count, so here it is only broadcast.
                    // This keeps one download from being counted down twice.
                    if(isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.KEY");
                if(key != null && key.length()>0) {
                    if(isPending(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.KEY");
                if(key != null && key.length()>0) {
                    if(isPending(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A broadcast belongs to this cache when its AUDIO_CACHE_FILENAME equals currentFile
     * (forAudioCache). Otherwise it is acted on only if the current map has the key. A DOWNLOADED
     * broadcast for another cache file is additionally forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Cleared only for a DOWNLOADED broadcast that is for another cache file and whose key
            // is not pending here, so such a download does not lower this service's count.
            boolean countIt = true;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.AUDIO_CACHE_FILENAME");
            boolean forAudioCache = false;

            if(audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
                forAudioCache = true;
            }
            // addPending also covers downloads this service did not start, so their finish
            // broadcasts count down too; the clamp at 0 below absorbs any surplus.
            if("com.example.Hi4MusicStudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI");
                if(key != null && key.length()>0) {
                    if(forAudioCache || audioCacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.example.Hi4MusicStudio.extra.TO_PATH");
                        audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.Hi4MusicStudio.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.example.Hi4MusicStudio.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Marks the item cached and DOWNLOADED, then fires autoplay if requested, before the
            // pending and count bookkeeping.
            if("com.example.Hi4MusicStudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI");
                if(key != null && key.length()>0) {
                    if(forAudioCache || audioCacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.example.Hi4MusicStudio.extra.TO_PATH");
                        audioCacheMap.setCached(key, true);
                        audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.Hi4MusicStudio.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Example: a broadcast for another cache file whose key the current map
                        // holds but which is not pending gives countIt false; the DOWNLOADED
                        // broadcast still goes out.
                        if(!forAudioCache && !isPending(key)) {
                            countIt = false;
                        }
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if(countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map had the key, so the other cache file is
                    // updated either way. It requires non-empty file name, key and path. All
                    // original extras, autoplay included, are copied before the three explicit
                    // ones are set.
                    if(!forAudioCache) {
                        String path = intent.getStringExtra("com.example.Hi4MusicStudio.extra.TO_PATH");
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty()
                           && key != null && !key.isEmpty()
                           && path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.example.Hi4MusicStudio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.Hi4MusicStudio.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.example.Hi4MusicStudio.extra.KEY", key);
                            updaterIntent.putExtra("com.example.Hi4MusicStudio.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.example.Hi4MusicStudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the file name and byte progress; it does
                // not touch item status.
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI");
                if(key != null && key.length()>0) {
                    if(forAudioCache || audioCacheMap.hasItem(key)) {
                        long progressBytes = intent.getLongExtra("com.example.Hi4MusicStudio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.Hi4MusicStudio.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.Hi4MusicStudio.extra.TO_PATH");
                        if(toPath == null) {
                            toPath = "";
                        } else {
                            // keep only the file name part of the path
                            int n = toPath.lastIndexOf('/');

                            // Falls back to a backslash separator when the path contains no slash.
                            if (n < 0) {
                                n = toPath.lastIndexOf('\\');
                            }
                            // Example: "/data/a/song.mp3" gives n = 12, then 13, and substring
                            // yields "song.mp3". With no separator, n goes from -1 to 0 and the
                            // whole string is kept.
                            n++;
                            if (n >= 0) {
                                toPath = toPath.substring(n);
                            }
                        }

                        // Determinate bar: max is totalBytes and the current value is
                        // progressBytes, both cast to int.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.example.Hi4MusicStudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets status CANCELLED, then lowers the count when the broadcast is for the
                // current file or the key is pending.
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI");
                if(key != null && key.length()>0) {
                    if(forAudioCache || audioCacheMap.hasItem(key)) {
                        audioCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if(forAudioCache || isPending(key)) {
                            removePendingDownload(key);
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.example.Hi4MusicStudio.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets status ERROR and broadcasts the downloader's message when one is given,
                // else the generic error, then does the same count bookkeeping as CANCELLED.
                String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FROM_URI");
                if(key != null && key.length()>0) {
                    if(forAudioCache || audioCacheMap.hasItem(key)) {
                        audioCacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra("com.example.Hi4MusicStudio.extra.ERROR_MESSAGE");
                        if(errorMsg != null && errorMsg.length()>0) {
                            broadcastError(key, errorMsg);
                        } else {
                            sendError();
                        }
                        if(forAudioCache || isPending(key)) {
                            removePendingDownload(key);
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds a map loaded from another file into the current one,
     * deletes that file and unregisters its map. LOADED without it adopts the loaded map only when
     * it is for currentFile. CANCELLED, FILE_NOT_FOUND and ERROR act only on the load this service
     * started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedName = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                if(loadedName != null && loadedName.length()>0) {
                    boolean ok = false;
                    boolean merge = intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE", false);
                    if(merge) {
                        // merge the loaded map into the current file and delete the loaded file
                        if(loadedName != null && loadedName.length() > 0 && !loadedName.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(loadedName);

                            if (map != null) {
                                ok = true;
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != audioCacheMap) {
                                    if (audioCacheMap != null) {
                                        // Items of the map in memory are merged into the loaded
                                        // map, which then becomes the current map.
                                        map.mergeFrom(audioCacheMap);
                                    }
                                    audioCacheMap = map;
                                }
                                // Re-registered under currentFile so the next save finds the
                                // merged map under the current name.
                                AudioCacheService.registerMap(currentFile, audioCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File oldFile = getFileStreamPath(loadedName);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onFinished(boolean success) {}
                                    });
                                    deleteTask.execute(oldFilePath);
                                }
                                // Records the flag hasNotFound reads, since the merged file is
                                // being deleted.
                                markNotFound(AudioCacheService.this, loadedName);
                                // drop the merged file's map
                                if (loadedName != null && loadedName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(loadedName);
                                }
                            }
                        }
                    } else if(loadedName.equals(currentFile)) {
                        selectFile(loadedName, true);
                        ok = true;
                        if(loadedName.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                    }
                    // Stamping lastChangeMillis makes the next saveIfChanged write the loaded or
                    // merged map. Outside merge mode the load also releases loadingName.
                    if(ok) {
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(loadedName);
                        if(!merge) {
                            loadingName = "";
                        }
                    }
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                if(filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                // In merge mode a missing file is only recorded through markNotFound; otherwise an
                // error is broadcast for the load this service started.
                if(intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingName)) {
                    sendError();
                    loadingName = "";
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                // Errors from merge-mode loads are dropped without any broadcast.
                if(!intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            }
        }
    }
    /**
     * Acts only on results for savingName, so results for other files are ignored. SAVED moves
     * lastSaveMillis to the save's start time and rebroadcasts as SAVED. All three outcomes clear
     * savingName, then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedName = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                if(savedName != null && savedName.equals(savingName)) {
                    // Changes made while the saver ran are newer than the save
                    lastSaveMillis = saveStartMillis;
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.example.Hi4MusicStudio.AudioCache.broadcast.SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", savedName);
                    localBroadcast.sendBroadcast(responseIntent);
                    savingName = "";
                    // A queued load begins once the save has ended, whatever the outcome;
                    // startLoader clears pendingLoad for the same name as well.
                    if(pendingLoad != null && pendingLoad.length()>0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedName = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                if(savedName != null && savedName.equals(savingName)) {
                    broadcastCancelled(savedName);
                    savingName = "";
                    if(pendingLoad != null && pendingLoad.length()>0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedName = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
                if(savedName != null && savedName.equals(savingName)) {
                    sendError();
                    savingName = "";
                    if(pendingLoad != null && pendingLoad.length()>0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
