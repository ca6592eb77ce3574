/*
 * Models a playlist and the two ways one is produced. Storage turns a Playlist into JSON on
 * construction and writes it with a fresh timestamp, or reads such a file and hands the parsed
 * JSON to the Playlist(Storage, Context) constructor. Expander collects tracks from parallel
 * string arrays and builds a Playlist that takes its four value maps as they are. Both helpers
 * expose a volatile state another thread may set to CANCELLED, checked between steps rather than
 * interrupting I/O.
 */
package com.gallerex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, name, four maps of values and its tracks. Storage saves and loads one as a
 * JSON file of the app's files dir, and Expander builds one from string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The four maps are mutable and may be shared: an expanded playlist holds the same map objects
     * as the one it was built from.
     */
    public Map<String, String> properties;
    public Map<String, String> settings;
    public Map<String, String> attributes;
    public Map<String, String> extras;
    /**
     * Always a list owned by this playlist, since both constructors build a new ArrayList.
     */
    public final List<Track> tracks;

    /// one track of a playlist
    public static class Track {
        public final String file, title, description, trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /// makes the playlist that the loader read
    public Playlist(Storage loader, Context context) {
        // Needs a Storage whose load finished; before that its json is null.
        final JSONObject json = loader.json;
        // optString gives "" for a missing id or name and toMap an empty map for a missing
        // section, so a sparse file still gives a complete playlist.
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.properties = toMap(json.optJSONObject("properties"));
        this.settings = toMap(json.optJSONObject("settings"));
        this.attributes = toMap(json.optJSONObject("attributes"));
        this.extras = toMap(json.optJSONObject("extras"));
        this.tracks = new ArrayList<>();
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array gives no tracks, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType")));
            }
        }
    }

    private Playlist(Expander expander) {
        this.id = expander.id;
        this.name = expander.name;
        this.properties = expander.properties;
        this.settings = expander.settings;
        this.attributes = expander.attributes;
        this.extras = expander.extras;
        // Tracks are copied so later changes to the expander leave the playlist alone, while the
        // maps are taken by reference.
        this.tracks = new ArrayList<>(expander.tracks);
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is kept as text, so a number such as 3 becomes "3".
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    /**
     * Saves a playlist into, or loads one from, a JSON file of the app's files dir. A load stops
     * early once another thread sets the state to CANCELLED.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because PlaylistManager sets it to CANCELLED from the main thread while load
         * runs on the worker thread.
         */
        public volatile State state = State.PENDING;
        public long timestamp; ///< when the playlist was saved, in milliseconds
        /**
         * Set by the Storage(Playlist) constructor or by load once the text parses.
         */
        private JSONObject json; ///< the playlist as read or to be written

        public Storage() {
        }

        public Storage(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // The whole playlist is turned into JSON here, so changes made to it after
                // construction do not reach save.
                this.json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("properties", new JSONObject(playlist.properties))
                        .put("settings", new JSONObject(playlist.settings))
                        .put("attributes", new JSONObject(playlist.attributes))
                        .put("extras", new JSONObject(playlist.extras))
                        .put("tracks", tracks);
            } catch (JSONException e) {
                // Rethrown unchecked so the constructor needs no throws clause.
                throw new IllegalArgumentException(e);
            }
        }

        /// reads the file; a missing one throws FileNotFoundException
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException from here, leaving the state at RUNNING.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    // Checked after each chunk so a cancel stops reading early, returning with the
                    // state CANCELLED and json unchanged.
                    if (isCancelled()) return;
                    text.append(buffer, 0, n);
                }
            }
            // Catches a cancel that came during the last read, before any parsing.
            if (isCancelled()) return;
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp also ends FAILED even when the rest is valid
                // JSON.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                // A parse failure returns normally; callers must look at state, since no exception
                // reports it.
                state = State.FAILED;
            }
        }

        /// writes the playlist, stamped with the current time
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Needs the Storage(Playlist) constructor, as the no-argument one leaves json
                // null; the field and the file get the same timestamp.
                json.put("timestamp", timestamp = System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // An I/O error while writing leaves the state at RUNNING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from string arrays of track values. Once cancelled, it builds none.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * Volatile so cancel from the main thread is seen by addTracks and build on the worker
         * thread.
         */
        public volatile State state = State.PENDING;
        /**
         * Public and replaceable, so a caller can put in another playlist's maps, which build
         * passes on unchanged.
         */
        public Map<String, String> properties = new HashMap<>();
        public Map<String, String> settings = new HashMap<>();
        public Map<String, String> attributes = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();
        private final String id, name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /// adds one track for each file; a missing title, description or type is ""
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED; any other state becomes RUNNING.
            if (!isCancelled()) state = State.RUNNING;
            // The length of files sets the track count, so extra titles, descriptions or types are
            // ignored; a cancel stops the loop keeping the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // For example, three files with two titles gives the third track the title "", and a
            // null array gives "" for every track.
            return (values != null && index < values.length) ? values[index] : "";
        }

        /// returns the playlist, or null once cancelled
        public Playlist build() {
            // Checked again so a cancel after addTracks still yields null.
            if (isCancelled()) return null;
            state = State.FINISHED;
            return new Playlist(this);
        }

        public void cancel() {
            // Nothing else is reset; tracks already added remain, but build no longer returns a
            // playlist.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
