package com.brabevio.Hi4MusicStudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, then closes its descriptor.
 */
final class AssetTrackTagsTask extends TrackTagsTask<AssetFileDescriptor> {

    AssetTrackTagsTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length select the track inside the packaged asset. The descriptor is
            // closed even if this throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
