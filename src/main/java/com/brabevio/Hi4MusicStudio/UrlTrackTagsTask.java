package com.brabevio.Hi4MusicStudio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
final class UrlTrackTagsTask extends TrackTagsTask<String> {

    UrlTrackTagsTask(Callback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty map means the request carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
