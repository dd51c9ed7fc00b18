/*
 * Holds the items and two views of them: currentIndex is always an item index, while next and
 * previous step through play positions. In SEQUENTIAL mode a position is the item index itself; in
 * SHUFFLE mode it maps through the order array. PlaylistBuilder collects tracks, and build expands
 * PLAYLIST entries by reading M3U or PLS text from assets or over HTTP. PlaylistFile writes the
 * fields to JSON and reads them back into a new Playlist, making a fresh shuffle on load. Volatile
 * state flags on both helpers let another thread poll or cancel them.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, shuffle and repeat modes and a play order
 * for shuffle play (list positions stay item indexes). PlaylistBuilder makes one from the
 * resource arrays, expanding M3U/PLS entries; PlaylistFile saves and loads one as JSON.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why next() is called: MANUAL by the user, AUTOMATIC when the track ended by itself. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** AUTOMATIC: the playlist manager expands the "playlist" entries when it refreshes. */
    public enum ExpandMode { AUTOMATIC }

    private static final String TAG = "Playlist";

    /** Stable: the same playlist built or loaded again has the same id. */
    public String id, name, assetFolder, ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistFile, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the passed list itself and sizes order from it once, so the list must
     * not change size afterwards or order would fall out of step.
     */
    private final List<AudioItem> items;
    /** Item indexes in the order shuffle play visits them. */
    private int[] order;
    /**
     * From -1, next goes to position 0 and previous goes to the last position.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Identity order, so switching to SHUFFLE without calling shuffle() walks the items in
        // list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /** The item at index i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked: an out-of-range value makes getCurrentItem return null and makes next
     * start again from position 0.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves the current index back in play order, wrapping to the end; returns the new index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = positionOf(currentIndex);
        // Ignores repeat mode and always wraps. Example: SEQUENTIAL with 4 items and current 0
        // wraps to 3; SHUFFLE with order {2,0,3,1} and current 0 is at position 1 and steps back
        // to item 2.
        currentIndex = indexAt(position <= 0 ? items.size() - 1 : position - 1);
        return currentIndex;
    }

    /**
     * Moves the current index on in play order and returns it. AUTOMATIC with ONE_TRACK keeps the
     * same index; at the end ALL_TRACKS and MANUAL wrap, while AUTOMATIC otherwise returns -1
     * (playback should stop) and leaves the index as it was.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        boolean automatic = reason == AdvanceReason.AUTOMATIC;
        // Needs a valid current index: from -1, even ONE_TRACK advances to the first position.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: SHUFFLE, order {2,0,3,1}, current 3 is at position 2, so next gives item 1.
        // From item 1 the position reaches 4, the size, so AUTOMATIC with OFF returns -1 while
        // MANUAL wraps to item 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Makes a new random play order that starts with the current item. */
    public void shuffle() {
        int[] shuffled = new int[items.size()];
        Random random = new Random();
        for (int i = 0; i < shuffled.length; i++) {
            // Inside-out Fisher–Yates: each i takes a random slot j ≤ i and the value there moves
            // to slot i, which builds a uniform permutation of 0..n-1.
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        // Swaps the current item to position 0 so shuffle play starts from it. The loop starts at
        // 1 because position 0 needs no move, and nothing moves when currentIndex is -1.
        for (int position = 1; position < shuffled.length; position++) {
            if (shuffled[position] == currentIndex) {
                shuffled[position] = shuffled[0];
                shuffled[0] = currentIndex;
                break;
            }
        }
        // Only positionOf and indexAt read order, and only in SHUFFLE mode; SEQUENTIAL ignores it.
        order = shuffled;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (sameUri(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Same playlist by id, whichever object or load it came from; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // False when this id is null, so two playlists without ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same playlist holding the same item uris in the same order, at the same current index. */
    public boolean hasSameContents(Playlist other) {
        // Item order and current index both matter here; modes, titles and play order are not
        // compared.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!sameUri(getItemUri(i), other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both follow the same play order sequence. */
    public boolean sharesOrderWith(Playlist other) {
        // Compared whatever the shuffle mode is; two playlists of equal size that were never
        // shuffled always match, since both hold 0..n-1.
        return other != null && Arrays.equals(order, other.order);
    }

    /** True when the types array holds a "playlist" entry, which the manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            // Exact, case-sensitive match against each type string.
            if ("playlist".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Diagnostic hook called before a playlist hand-over; this build has nothing to check. */
    public static void validateState() {
    }

    private static boolean sameUri(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Position of item index i in the play order in use, or -1. */
    private int positionOf(int i) {
        // In SEQUENTIAL mode a position equals the item index, so no search is needed.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(i) ? i : -1;
        }
        // Linear search; order holds each index exactly once, so the first match is the only one.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == i) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; previous and next wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private static boolean isHttp(String uri) {
        // Locale.US keeps the lowercasing independent of the device locale, so a Turkish locale
        // cannot turn "HTTP" into a dotless-i form.
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            // Drops a UTF-8 byte order mark, which would otherwise defeat the [playlist] check,
            // the first M3U line and JSON parsing.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } finally {
            in.close();
        }
    }

    /**
     * Builds a Playlist from track arrays. Activities use PlaylistBuilder(Context), set the fields
     * and add the resource arrays; the managers use PlaylistBuilder(id, name) to expand a playlist.
     * build() replaces each PLAYLIST entry by the tracks its M3U or PLS list names.
     */
    public static class PlaylistBuilder {
        private static final String[] AUDIO_EXTENSIONS =
                {".mp3", ".ogg", ".m4a", ".aac", ".wav", ".opus", ".flac"};
        /**
         * The managers build without a Context: asset lists are read through the application
         * context that an activity's builder left here.
         */
        private static Context appContext;

        /** The asset folder of the built playlist, e.g. "Audio581512/playlist_0". */
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so another thread polling isPending, isRunning or isCancelled, or calling
         * cancel, sees the changes without locking.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set only while download runs, so cancel can break off exactly that one request.
         */
        private volatile HttpURLConnection connection;

        /** The playlist id is derived from ownerClassName and name at build(). */
        public PlaylistBuilder(Context context) {
            this(null, null);
            // Static and overwritten by every context builder; an id-only builder can expand an
            // asset list only after some context builder has run.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends one track per entry of the four string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Appends one track per index; types are "asset", "file", "stream" or "playlist". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            started = true;
            // The arrays are read in step, so titles, descriptions and types must be at least as
            // long as files. A cancel stops adding at the next entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.parse(types[i], files[i])));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when cancelled or when a listed M3U/PLS file cannot be
         * read (the managers then report ERROR_EXPANDING).
         */
        public Playlist build() {
            // Set here too, for builders that reach build without addTracks.
            started = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (track.type == AudioItem.Type.PLAYLIST) {
                        // Expanded tracks take the entry's place, so they keep its position among
                        // the other tracks.
                        items.addAll(expand(track));
                    } else {
                        items.add(track);
                    }
                }
                // Example: ownerClassName "Owner" and name "folder" give the id "Owner:folder";
                // when both are unset, string concatenation gives "null:null".
                Playlist playlist = new Playlist(id != null ? id : ownerClassName + ":" + name, name, items);
                // The builder's name doubles as the asset folder that expand opens local lists
                // from.
                playlist.assetFolder = name;
                playlist.ownerClassName = ownerClassName;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Shuffled while currentIndex is still -1, so no item is pinned to position 0.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException e) {
                // Any unreadable list fails the whole build; a cancelled HTTP read also ends here
                // and likewise yields null.
                Log.w(TAG, "Playlist entry not readable", e);
                return null;
            } finally {
                // Runs on every exit, including the cancel return and failures, so isRunning turns
                // false.
                finished = true;
            }
        }

        /** Callable from another thread; an http read in progress is broken off. */
        public void cancel() {
            // The flag comes first because the loops check it; the disconnect below only covers a
            // read already running in download.
            cancelled = true;
            // Read once into a local because download clears the field from the building thread.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        /** Adding tracks or building. */
        public boolean isRunning() {
            return started && !finished;
        }

        /** The tracks that the list of this PLAYLIST entry names. */
        private List<AudioItem> expand(AudioItem list) throws IOException {
            // Remote lists are fetched by URL; local ones are opened as assets under the builder's
            // name folder.
            boolean remote = isHttp(list.uri);
            String text = remote ? download(list.uri)
                    : readText(appContext.getAssets().open(name + "/" + list.uri));
            // Each entry is {location, title}.
            List<String[]> entries = new ArrayList<>();
            // Handles every line-ending style; "\r\n" is tried first so it counts as one break,
            // not two.
            String[] lines = text.split("\r\n|\r|\n");
            // PLS is recognised by its [playlist] header in any case; anything else is parsed as
            // M3U.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // PLS: FileN= and TitleN= lines, paired by N.
                Map<String, String[]> numbered = new LinkedHashMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Lines without '=' get an empty key and are skipped; keys are lowercased so
                    // "File1" and "file1" match.
                    String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field >= 0) {
                        // Example: "Title2=Song" gives the key "title2" and the number "2", and
                        // fills slot 1 of entry "2". NumberOfEntries and Version lines start with
                        // neither "file" nor "title" and are ignored.
                        String number = key.substring(field == 0 ? 4 : 5);
                        String[] entry = numbered.get(number);
                        if (entry == null) {
                            entry = new String[2];
                            numbered.put(number, entry);
                        }
                        entry[field] = line.substring(equals + 1).trim();
                    }
                }
                // LinkedHashMap keeps the order in which numbers first appear, not numeric order.
                // An entry with a title but no File line keeps a null location and is skipped
                // below.
                entries.addAll(numbered.values());
            } else {
                // M3U: an optional "#EXTINF:seconds,title" line before each location.
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // A title applies only to the next location line; an #EXTINF without a
                        // comma clears it.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Other lines starting with #, such as #EXTM3U, are skipped.
                        entries.add(new String[]{line, title});
                        title = null;
                    }
                }
            }
            List<AudioItem> items = new ArrayList<>();
            // The folder part of the list's own path with its trailing slash, or "" when there is
            // none; e.g. "lists/a.m3u" gives "lists/".
            String listFolder = list.uri.substring(0, list.uri.lastIndexOf('/') + 1);
            for (String[] entry : entries) {
                if (entry[0] == null || entry[0].length() == 0) {
                    continue;
                }
                String uri = entry[0];
                // A remote list resolves the entry by URL rules against its own URL, so "b.mp3"
                // ends up beside it; a local list "lists/a.m3u" with "b.mp3" gives "lists/b.mp3".
                if (!isHttp(uri)) {
                    // Relative locations are relative to the list itself.
                    uri = remote ? new URL(new URL(list.uri), uri).toString() : listFolder + uri;
                }
                // Example: an HTTP "song.MP3?x=1" counts as REMOTE_FILE, while an HTTP location
                // with no audio extension counts as LIVE_STREAM.
                AudioItem.Type type = !isHttp(uri) ? AudioItem.Type.ASSET
                        : isAudioFile(uri) ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LIVE_STREAM;
                // Entries without a title fall back to the list entry's own title, and all of them
                // take the list's description.
                String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : list.title;
                items.add(new AudioItem(uri, title, list.description, type));
            }
            return items;
        }

        private static boolean isAudioFile(String uri) {
            // Query and fragment are cut off first and the path is lowercased, so "a.MP3?x=1"
            // counts as an audio file.
            String path = uri.split("[?#]", 2)[0].toLowerCase(Locale.US);
            for (String extension : AUDIO_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        private String download(String url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check, so cancel() either sets the flag before the check
            // or finds this connection to disconnect.
            connection = http;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                // 15-second connect and read timeouts make a dead server fail the build instead of
                // blocking it.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return readText(http.getInputStream());
            } catch (RuntimeException e) {
                // A disconnect from cancel() can break the JDK's connection with an unchecked exception.
                if (!cancelled) {
                    throw e;
                }
                throw new IOException("Cancelled", e);
            } finally {
                // Cleared before the disconnect, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }
    }

    /**
     * A playlist saved as a JSON file in the app's files dir: id, name, assetFolder,
     * ownerClassName, the modes, currentIndex, timestamp (save time in ms) and the items.
     * A new instance serves one load or one save; state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum StorageState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Another thread may set CANCELLED here; finish and fail never overwrite it.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one that load produced; null on a load instance until a
         * load succeeds.
         */
        private Playlist playlist;

        /** For load. */
        public PlaylistFile() {
        }

        /** For save. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        /** Writes the playlist. */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.SAVING;
            try {
                // The same value is written to the file and kept in timestamp, so the two always
                // match.
                long now = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject json = new JSONObject();
                    json.put("uri", item.uri);
                    json.put("title", item.title);
                    json.put("description", item.description);
                    json.put("artist", item.artist);
                    json.put("album", item.album);
                    json.put("year", item.year);
                    // Stored as the enum name and read back with valueOf, so renaming a Type
                    // constant makes existing files fail to load.
                    json.put("type", item.type.name());
                    array.put(json);
                }
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("assetFolder", playlist.assetFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                // A null value removes the key from the JSONObject, which load detects with has().
                json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Only the index is saved, not the shuffle order; load makes a new shuffle.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", now);
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file with that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the bytes are written and the stream is closed.
                timestamp = now;
                finish();
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers handle only IOException.
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Reads the file. FileNotFoundException when it does not exist, IOException when it
         * cannot be read or is not a saved playlist. A cancel during the read drops the result.
         */
        public void load(Context context, String filename) throws IOException {
            state = StorageState.LOADING;
            try {
                String text = readText(context.openFileInput(filename));
                // A cancel during the read returns without parsing; state stays CANCELLED and
                // playlist is left as it was.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // uri and type are required and throw when missing, and an unknown type name
                    // throws IllegalArgumentException; the other fields fall back to null.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored before shuffle() so the new shuffle starts at the saved current item.
                loaded.currentIndex = json.getInt("currentIndex");
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                timestamp = json.getLong("timestamp");
                // Set only after every field has parsed, so a failed load leaves playlist null.
                playlist = loaded;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON and unknown enum names both end as FAILED plus an IOException, so
                // a corrupt file reports like an unreadable one.
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The playlist that load read, with its saved current index. */
        public Playlist createPlaylist(Context context) {
            // Null before a successful load; on a save instance it returns the playlist that was
            // given.
            return playlist;
        }

        private void finish() {
            // A cancel is final: a load or save that completes afterwards keeps CANCELLED.
            if (state != StorageState.CANCELLED) {
                state = StorageState.DONE;
            }
        }

        private void fail() {
            if (state != StorageState.CANCELLED) {
                state = StorageState.FAILED;
            }
        }
    }
}
