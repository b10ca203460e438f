package com.brabevio.Hi4MusicStudio;

final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
     */
    static String formatMillis(int millis) {
        // Negative times show as "0:00". Minutes never roll into hours, so 3661000 ms gives
        // "61:01".
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60) < 10 ? "0" : "") + (seconds % 60);
    }
}
