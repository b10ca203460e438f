package com.brabevio.Hi4MusicStudio;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year, as its file's tags give them.
 */
final class TrackTags {

    String artist;
    String album;
    String year;

    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        // extractMetadata gives null for a tag the file lacks, so each field may be null.
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
