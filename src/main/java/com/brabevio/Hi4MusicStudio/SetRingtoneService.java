/*
 * Handles one request at a time on the IntentService worker thread. It reads the track's bytes
 * through openSource, copies them into the public folder for the chosen sound type, registers the
 * copy in the media store with flags for that type, and makes it the system default. Each request
 * ends in one local broadcast, RINGTONE_SET or ERROR, and both carry the requested type.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the media store and makes it the default sound of
 * the given type; broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.brabevio.Hi4MusicStudio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // Alarm and notification types get their own folders; every other type value, ringtone
            // included, uses the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String location = item.location;
            // The file keeps the last segment of the location: "tracks/song.mp3" becomes song.mp3,
            // and a location without a slash is used whole.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                    location.substring(location.lastIndexOf('/') + 1));
            file.getParentFile().mkdirs();
            copy(openSource(item, folder), file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // Only a location ending in lowercase .wav is typed audio/x-wav; anything else is
            // stored as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, location.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // At most one of the three flags is true, matching the ringtone, notification or alarm
            // type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed, and throwing turns it into the ERROR broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + file.getName());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a missing message into the text "null" instead of leaving the
            // extra out.
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the track: a bundled asset in the playlist's folder, its downloaded copy in the audio
     * cache, a remote file, or a file.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder given, for example folder tones and location a.mp3, the asset opened
            // is tones/a.mp3.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.location : item.location);
        }
        AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
        // The cache is used only when it lists the location and the cached file still exists, so a
        // deleted download falls through to the URL or path.
        if ((cacheMap != null) && cacheMap.isCached(item.location) && new File(cacheMap.getPath(item.location)).exists()) {
            return new FileInputStream(cacheMap.getPath(item.location));
        }
        if (item.isRemote()) {
            return new URL(item.location).openStream();
        }
        return new FileInputStream(item.location);
    }

    /**
     * Streams the input into the file; the finally block closes both streams.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
