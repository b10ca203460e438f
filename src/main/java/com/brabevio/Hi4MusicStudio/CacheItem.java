package com.brabevio.Hi4MusicStudio;

/**
 * What the audio cache knows of one source: its downloaded file and what happens to it.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance: every caller of empty() gets this same object, so nothing should change
     * its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    Status status = Status.NONE;
    String filename = "";
    /** A value kept for the item, such as the playback position to resume at. */
    int value;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
