package com.brabevio.Hi4MusicStudio;

import android.os.Environment;

final class StorageAccess
{
    private StorageAccess()
    {
    }

    /**
     * Whether shared storage, where cached files are kept, can be written.
     */
    static boolean isAvailable()
    {
        // Only the plain mounted state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
