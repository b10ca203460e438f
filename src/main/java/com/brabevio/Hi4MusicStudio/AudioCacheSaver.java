/*
 * An intent service writes the map registered under a cache file's name into that file among the
 * app's private files, then reports SAVED or ERROR by local broadcast. While alive it runs in the
 * foreground with a notification. Its two static helpers are shared with the updater: save writes
 * a map to a file, and startInForeground posts the notification.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file of the app's files, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the file's contents, so the file holds exactly the map's current
        // entries. The stream is closed in finally even if the write fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Services started in the foreground show that they run, in the audio cache's channel.
     */
    static void startInForeground(Service service)
    {
        // Every service started this way uses the same notification id, so they share one
        // notification slot.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Called from onCreate, so the service is in the foreground before any intent is handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result stays ERROR both when no map is registered under the name and when writing
        // throws.
        String result = "ERROR";
        if(map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.Hi4MusicStudio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
