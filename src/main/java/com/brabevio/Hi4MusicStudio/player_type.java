package com.brabevio.Hi4MusicStudio;

/**
 * How the audio screens play their tracks.
 */
enum player_type {
    /**
     * This is the only value, so every screen gets this mode.
     */
    STREAM
}
