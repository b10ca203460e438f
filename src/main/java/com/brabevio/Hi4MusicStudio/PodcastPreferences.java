package com.brabevio.Hi4MusicStudio;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed by AudioService, the only player this app has.
     */
    static player_type getPlayerType(Context context) {
        // The context is not read; the result is always STREAM.
        return player_type.STREAM;
    }
}
