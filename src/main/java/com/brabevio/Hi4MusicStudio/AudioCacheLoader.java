/*
 * An intent service reads one cache file from the app's private files into a fresh map and
 * registers that map with the cache service under the file's name. It then reports the outcome by
 * local broadcast. The MERGE_AND_DELETE flag is only passed through for the receiver. A missing
 * file gets its own result, apart from other read failures.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file of the app's files into a map registered under its name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * The map is built without a delete listener. The stream is closed in finally, so a failed
     * read does not leave it open; the updater also calls this to load a map that is not
     * registered.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.Hi4MusicStudio.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only after the whole file was read, so a failed read registers
            // nothing and leaves any earlier map under that name in place.
            AudioCacheService.registerMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.Hi4MusicStudio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.Hi4MusicStudio.extra.FILENAME", filename);
        // The flag defaults to false when the starting intent did not carry it.
        broadcast.putExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.Hi4MusicStudio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
