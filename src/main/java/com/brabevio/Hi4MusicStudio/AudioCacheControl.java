/*
 * Declares what a client may ask of the audio cache: start a download or delete a file, ask
 * whether a key is cached and where its file lies, and hear about status changes.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.PendingIntent;

/**
 * What clients may do with the audio cache.
 */
public interface AudioCacheControl
{
    interface StatusListener
    {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    boolean startDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uriString);

    boolean delete(String filename);

    boolean isCached(String cacheKey);

    String getPath(String cacheKey);
}
