package com.brabevio.Hi4MusicStudio;

/**
 * A Shoutcast server's stats, as its /7.html page gives them in one line:
 * current listeners, stream status, peak, max and unique listeners, bitrate, song title.
 */
final class ShoutcastInfo {

    /**
     * Every failed parse returns this one instance, so its numbers stay 0 and its title stays "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no info".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the stats line inside the page's markup; the song title may hold commas. A page that
     * is not a stats line gives the empty info.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas in the title
        // inside the last field. For example, "<body>3,1,10,100,2,128,Artist, Song</body>" gives
        // the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not a stats line.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
