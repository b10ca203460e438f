/*
 * An intent service records a finished download in a named cache file. It takes the map registered
 * under that name, or loads the file, or starts from an empty map if the file does not exist. It
 * then marks the key cached with the download's file name and DOWNLOADED status, and saves the
 * file. Only the SET_DOWNLOADED action does any work, yet every intent ends in a broadcast that
 * carries back all of its extras.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as cached in a cache file other than the one in use, saves that
 * file, and broadcasts SAVED or ERROR with the download's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Uses the saver's notification, so both services show the same one while they run.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFilename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.Hi4MusicStudio.extra.KEY");
        String path = intent.getStringExtra("com.example.Hi4MusicStudio.extra.PATH");
        String result = "ERROR";
        if("com.example.Hi4MusicStudio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // A registered map is preferred, so the change also reaches clients that hold that
                // map in memory.
                AudioCacheMap map = AudioCacheService.getMap(cacheFilename);
                if(map == null) {
                    try {
                        map = AudioCacheLoader.load(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts an empty map; other read errors fall through
                        // to ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setCached(key, true);
                // Only the last path segment is stored, and getPath rebuilds the full path from
                // the map's folder; "/x/y/abc_song.mp3" stores "abc_song.mp3".
                map.setFileName(key, new File(path).getName());
                // A map loaded from file has no status listener, so this only notifies when the
                // map came from the registry with a listener attached.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, cacheFilename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.Hi4MusicStudio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
