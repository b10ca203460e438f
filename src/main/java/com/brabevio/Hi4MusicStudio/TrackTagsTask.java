package com.brabevio.Hi4MusicStudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags in the background and hands them to the callback; null when they cannot
 * be read.
 */
abstract class TrackTagsTask<Source> extends TrackInfoTask<Source, TrackTags> {

    interface Callback {
        void onTrackTags(TrackTags tags);
    }

    private final Callback callback;

    TrackTagsTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    /**
     * SafeVarargs is allowed here only because the method is final, and the array is only read.
     */
    @Override
    @SafeVarargs
    protected final TrackTags doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            // The tags are read while the retriever still holds the source. It is released only
            // afterwards, in finally.
            return TrackTags.read(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The callback gets null for any failure, including a bad source.
            return null;
        } finally {
            try {
                // Release runs on every path. Its own IOException is logged so that it does not
                // hide the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTrackTags(tags);
    }
}
