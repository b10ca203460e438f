/*
 * Holds a playlist's tracks, its current track and the order the tracks play in, and converts the
 * playlist to and from JSON. currentIndex is an index into items, or -1 for none, and not a
 * play-order position. In SHUFFLE mode shuffleOrder maps positions to item indexes, and moveToNext
 * and moveToPrevious translate between the two through getOrderPosition and getOrderIndex.
 * PlaylistFile reads or writes the JSON form and can be cancelled between reads. PlaylistExpander
 * builds a playlist from parallel track arrays and discards the result if it is cancelled during
 * the build.
 */
package com.brabevio.Hi4MusicStudio;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of a playlist screen, the current track, and the order they play in.
 */
public class Playlist {

    enum PlayMode {
        AUTOMATIC
    }

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the current track moves: the user asked, or the track came to its end.
     */
    enum MoveReason {
        MANUAL, COMPLETED
    }

    String source = "";
    String id;
    String name;
    String folder = "";
    String description = "";
    int version = 1;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, one per item; getOrderPosition rebuilds it whenever its
     * length no longer matches items.
     */
    ArrayList<Integer> shuffleOrder = new ArrayList<>();
    PlayMode playMode = PlayMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to choose the play or pause mark of the current row.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String activityClassName;
    /** Expansion settings: fewest and most tracks (0: no limit), tracks whose tags are read. */
    int minSize;
    int maxSize;
    int maxTrackInfo;
    boolean shuffle;
    /**
     * -1 means no current track; a move from -1 starts at the first track in play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist a loaded playlist file holds.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            source = json.optString("source", "");
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", "");
            description = json.optString("description", "");
            version = json.optInt("version", 1);
            activityClassName = json.optString("activityClassName", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException, which is reported
            // below as a bad playlist file.
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // items and each item's type are required, and a missing one throws JSONException; the
            // other fields fall back to defaults.
            JSONArray jsonItems = json.getJSONArray("items");
            for (int index = 0; index < jsonItems.length(); index++) {
                JSONObject jsonItem = jsonItems.getJSONObject(index);
                AudioItem item = new AudioItem(jsonItem.optString("title", null),
                        jsonItem.optString("description", null), jsonItem.optString("location", null),
                        AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.album = jsonItem.optString("album", null);
                item.artist = jsonItem.optString("artist", null);
                item.year = jsonItem.optString("year", null);
                items.add(item);
            }
            JSONArray jsonOrder = json.optJSONArray("shuffleOrder");
            for (int index = 0; (jsonOrder != null) && (index < jsonOrder.length()); index++) {
                shuffleOrder.add(jsonOrder.getInt(index));
            }
            // A missing or stale saved order, for example three entries for four items, is
            // replaced by a fresh shuffle.
            if (shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            // A saved index outside the items, such as 5 for a three-track list, is reset to -1.
            currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex", -1) : -1;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * The saved playlist is used when this resource is true; otherwise the screen builds it from
     * its track arrays each time.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are handed between the screen and the service on the main thread only.
     */
    static void checkState() {
        // Throws when called off the main thread, so callers can assert the thread before touching
        // shared playlists.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread");
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem get(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getLocation(int index) {
        return isValidIndex(index) ? items.get(index).location : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    boolean isCurrent(int index) {
        // The -1 check keeps "no current track" from matching index -1.
        return (index != -1) && (index == currentIndex);
    }

    boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so two playlists with null ids count as the same.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random play order of all tracks.
     */
    void reshuffle() {
        // A new list is assigned rather than the old one cleared, so a reference taken to the
        // previous order keeps its contents.
        shuffleOrder = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            shuffleOrder.add(index);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. At a track's end a single repeated track stays;
     * past the last track only repeating all tracks starts again, else it returns false.
     */
    boolean moveToNext(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK; a manual skip moves on as usual, and
        // with no current track the move also goes ahead.
        if ((reason != MoveReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential with three tracks: current 1 gives position 2 and index 2. Current 2 gives
        // position 3, which wraps to 0 under ALL_TRACKS and otherwise returns false with the index
        // unchanged. No current track (-1) gives position 0.
        int position = getOrderPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = getOrderIndex(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only repeating all tracks
     * goes on to the last.
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track, position -2 is below 0, so the move fails unless ALL_TRACKS,
        // where it goes to the last position.
        int position = getOrderPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = getOrderIndex(position);
        return true;
    }

    private int getOrderPosition(int index) {
        // Outside SHUFFLE the play order is the item order, so position equals index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Guards against items that changed since the last shuffle, which would leave indexes
        // missing from the order.
        if (shuffleOrder.size() != items.size()) {
            reshuffle();
        }
        // indexOf gives -1 for an index absent from the order, such as -1 for no current track, so
        // the next move starts at position 0.
        return shuffleOrder.indexOf(index);
    }

    private int getOrderIndex(int position) {
        // The position must lie within 0..size-1; both callers wrap or reject it before calling.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Writes each field the file constructor reads back; minSize, maxSize, maxTrackInfo, shuffle
     * and playMode are not stored.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("description", description);
        json.put("version", version);
        json.put("activityClassName", activityClassName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        // shuffleOrder is stored even in SEQUENTIAL mode, and on load it is kept whenever its
        // length matches the items.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("location", item.location);
            jsonItem.put("album", item.album);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            jsonItem.put("type", item.type.name());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        return json;
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved.
     */
    static class PlaylistFile {

        enum FileState {
            NONE, LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        /**
         * volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        volatile FileState state = FileState.NONE;
        long timestamp;
        /**
         * null until it is built from a playlist or loaded; write refuses to run without it.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                // A conversion failure leaves json null and the state ERROR, so a later write
                // throws.
                state = FileState.ERROR;
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file; stops with the state CANCELLED if it is cancelled meanwhile.
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returning here leaves the state CANCELLED with json and timestamp unchanged;
                    // the finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The saved timestamp is required; a file without it fails as a bad playlist file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
            // A cancel that arrives after the last read still wins over DONE.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        void write(DataOutputStream out) throws IOException {
            if (json == null) {
                throw new IOException("No playlist to write");
            }
            try {
                // The save time is stored inside the JSON itself, and load reads it back into
                // timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the track arrays: files, titles, descriptions and types.
     */
    static class PlaylistExpander {

        enum ExpanderState {
            STARTED, EXPANDING, EXPANDED, CANCELLED
        }

        /**
         * volatile so a cancel from another thread is seen by the check in expand.
         */
        volatile ExpanderState state = ExpanderState.STARTED;
        String playlistId;
        String playlistName;
        PlayMode playMode = PlayMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        int minSize;
        int maxSize;
        int maxTrackInfo;
        boolean shuffle;
        /**
         * Empty defaults let build run with no tracks set, giving an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private Playlist playlist;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Playlist getPlaylist() {
            return playlist;
        }

        /**
         * Makes the playlist from the tracks as they are set, in their order.
         */
        Playlist build() {
            Playlist built = new Playlist();
            built.id = playlistId;
            built.name = playlistName;
            built.playMode = playMode;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            built.activityClassName = activityClassName;
            built.minSize = minSize;
            built.maxSize = maxSize;
            built.maxTrackInfo = maxTrackInfo;
            built.shuffle = shuffle;
            // The files array sets the track count; a shorter or null title, description or type
            // array gives empty strings for the missing entries, through at.
            for (int index = 0; index < files.length; index++) {
                built.items.add(new AudioItem(at(titles, index), at(descriptions, index), files[index],
                        AudioItem.Type.fromName(at(types, index))));
            }
            // Always shuffled, even in SEQUENTIAL mode, so shuffleOrder matches items from the
            // start.
            built.reshuffle();
            return built;
        }

        /**
         * Makes the playlist from the arrays, in their order. A cancel leaves no playlist.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            Playlist expanded = build();
            // Cancel is checked only after the whole build, so a cancelled expansion still does
            // the work but keeps no playlist and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            playlist = expanded;
            state = ExpanderState.EXPANDED;
            return this;
        }

        private static String at(String[] values, int index) {
            // For example, index 3 of a two-element array gives an empty string.
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }
    }
}
