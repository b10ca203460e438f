/*
 * Declares the listener told of a playlist lookup's result or failure.
 */
package com.brabevio.Hi4MusicStudio;

/**
 * Listeners of playlist lookups.
 */
final class Callbacks {

    interface Listener {
        void onLoaded(ShoutcastInfo result);

        void onFailed(String html, int code);
    }
}
