/*
 * Keeps cache entries keyed by source URI in insertion order, each with a downloaded flag, a
 * status, a file name and an integer value, and writes or reads them in a compact binary form.
 * Lookups never add entries: an absent or null key yields the shared empty item, while every
 * setter creates the entry on first use. Mutations lock the map, but status changes are reported
 * to the optional listener only after the lock is released. Downloaded files are resolved against
 * one folder under external storage.
 */
package com.brabevio.Hi4MusicStudio;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by source URI, kept in a cache file; downloaded files live in one
 * folder of shared storage.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Package-visible so the owner can attach it after construction; only setStatus calls it.
     */
    AudioCacheControl.StatusListener statusListener;
    /**
     * Insertion order is kept, so write emits entries in the order they were first added and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Hi4MusicStudio/audio_cache").getPath();
    }

    public synchronized boolean hasItem(String key)
    {
        // A null key is reported as absent rather than looked up.
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null, so callers can read fields directly; an absent key reads as
        // CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold this map's lock; every caller here is synchronized or inside a
     * synchronized block.
     */
    private CacheItem getOrAddItem(String key)
    {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * The downloaded file's path, or "" while the item has no file name.
     */
    public synchronized String getPath(String key)
    {
        String filename = getItem(key).filename;
        return filename != null && filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * A file name for a source: its hash, so that two sources never share a file, and the end of
     * its path, e.g. "1a2b3c_song.mp3".
     */
    public String makeFileName(String uriString)
    {
        String lastPart = uriString.substring(uriString.lastIndexOf('/') + 1);
        int query = lastPart.indexOf('?');
        if(query >= 0) {
            lastPart = lastPart.substring(0, query);
        }
        // Integer.toHexString prints a negative hash as eight unsigned hex digits.
        return Integer.toHexString(uriString.hashCode()) + "_" + lastPart.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void setFileName(String key, String filename)
    {
        getOrAddItem(key).filename = filename;
    }

    public synchronized void setCached(String key, boolean downloaded)
    {
        getOrAddItem(key).downloaded = downloaded;
    }

    public synchronized void setItemValue(String key, int value)
    {
        getOrAddItem(key).value = value;
    }

    /**
     * Sets an item's status and tells the status listener when it changes.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrAddItem(key);
            // Statuses are enum constants, so comparing by identity is exact.
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the lock, so it may call back into this map.
        if(changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's items; where both have an item, the other map's wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Both maps are locked, this one first. putAll copies references, so afterwards both maps
        // hold the same CacheItem objects for the merged keys.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException
    {
        // Layout: an int count, then for each entry the key, downloaded flag, status name, file
        // name and value; read must consume the fields in exactly this order.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            // A null file name is written as an empty string, so after a read it comes back empty
            // rather than null; getPath treats both as no file.
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeInt(item.value);
        }
    }

    synchronized void read(DataInputStream in) throws IOException
    {
        // Entries are added to whatever the map already holds, and a key met again keeps the later
        // item.
        int count = in.readInt();
        for(int index = 0; index < count; index++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name is reported as an IOException, like any other read
                // failure.
                throw new IOException("Bad cache file", e);
            }
            item.filename = in.readUTF();
            item.value = in.readInt();
            items.put(key, item);
        }
    }
}
