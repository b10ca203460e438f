/*
 * A single-method listener that takes a lookup's TrackTags result.
 */
package com.brabevio.Hi4MusicStudio;

interface TrackInfoCallback {
    void onTrackInfo(TrackTags result);
}
