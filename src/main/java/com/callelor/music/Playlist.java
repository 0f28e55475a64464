package com.callelor.music;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index and the shuffle and repeat modes. The items
 * and their row indices never change; shuffling makes a new play order that next and previous
 * follow while the shuffle mode is SHUFFLE. A list is made by a {@link PlaylistBuilder} (from
 * the resource arrays, or on a playlist manager's worker thread) or read back by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Carried along from the builder; AUTOMATIC is the only mode. */
    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the list advances: a user's next (MANUAL), or a finished track (AUTOMATIC). */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** The "Audio6280xx/playlist_…" identity of the list. */
    public final String id;
    /** The assets folder of the packaged tracks: the id. */
    public final String folder;
    /** The class name of the activity that owns the list. */
    public final String ownerClassName;
    public final String name;
    public final LoadMode loadMode;
    public volatile ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Kept equal to the audio service's state while the service plays this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata the playlist managers copy from the old list to the expanded one.
    public final String description;
    public final String artist;
    public final String thumbnail;
    public final String author;
    public final String url;
    public final String artwork;
    public final String category;
    public final String imageUrl;
    public final String playlistUrl;
    public final String form;
    public final String userAgent;
    public final String matcherText;
    public final String currentTrack;
    public final String shuffle;
    public final String position;
    public final String repeat;
    public final String version;
    public final String language;
    public final String created;
    public final String source;
    public final String modified;
    public final String rootPath;
    public final String format;
    public final String createdAt;
    public final String prefix;
    public final String suffix;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Row indices in shuffled play order. */
    private int[] order;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.id;
        if (builder.ownerClassName != null) {
            ownerClassName = builder.ownerClassName;
        } else if (id != null && id.indexOf('/') > 0) {
            ownerClassName = "com.callelor.music." + id.substring(0, id.indexOf('/'));
        } else {
            ownerClassName = null;
        }
        name = builder.name;
        loadMode = builder.loadMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        description = builder.description;
        artist = builder.artist;
        thumbnail = builder.thumbnail;
        author = builder.author;
        url = builder.url;
        artwork = builder.artwork;
        category = builder.category;
        imageUrl = builder.imageUrl;
        playlistUrl = builder.playlistUrl;
        form = builder.form;
        userAgent = builder.userAgent;
        matcherText = builder.matcherText;
        currentTrack = builder.currentTrack;
        shuffle = builder.shuffle;
        position = builder.position;
        repeat = builder.repeat;
        version = builder.version;
        language = builder.language;
        created = builder.created;
        source = builder.source;
        modified = builder.modified;
        rootPath = builder.rootPath;
        format = builder.format;
        createdAt = builder.createdAt;
        prefix = builder.prefix;
        suffix = builder.suffix;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        shuffle();
    }

    /**
     * True when the resource arrays name a podcast feed, which a playlist manager has to expand.
     * Reads the arrays only.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
            if (type != null && type.isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** @return the item at a row index, or null for an invalid index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the current row index, or -1 for none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the uri of the item at a row index, or null for an invalid index */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the first row holding the same track ({@link AudioItem#areSame}), or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the first row with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            final String itemUri = items.get(i).uri;
            if (itemUri != null && itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: an equal id, also for another instance. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (this == other || (id != null && id.equals(other.id)));
    }

    /** The same object. */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Makes a new random play order. Row indices, and so the current index, stay as they are.
     */
    public void shuffle() {
        final List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        Collections.shuffle(rows);
        final int[] newOrder = new int[rows.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = rows.get(i);
        }
        order = newOrder;
    }

    /**
     * Moves the current index to the next row in play order. Without a current row it goes to the
     * first. A finished track (AUTOMATIC) with ONE_TRACK keeps the index, so it plays again.
     * At the end ALL_TRACKS wraps to the start; otherwise the index stays.
     * @return false when the index did not move on (the end without ALL_TRACKS, or no items)
     */
    public boolean next(AdvanceReason reason) {
        final int count = items.size();
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (count == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = rowAt(0, shuffled);
            return true;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int step = positionOf(currentIndex, shuffled) + 1;
        if (step >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = rowAt(step, shuffled);
        return true;
    }

    /**
     * Moves the current index to the previous row in play order. Without a current row it goes
     * to the first. At the start ALL_TRACKS wraps to the end; otherwise the index stays.
     * @return false when the index did not move (the start without ALL_TRACKS, or no items)
     */
    public boolean previous() {
        final int count = items.size();
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (count == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = rowAt(0, shuffled);
            return true;
        }
        int step = positionOf(currentIndex, shuffled) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = count - 1;
        }
        currentIndex = rowAt(step, shuffled);
        return true;
    }

    private int rowAt(int step, boolean shuffled) {
        return shuffled ? order[step] : step;
    }

    private int positionOf(int row, boolean shuffled) {
        if (shuffled) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == row) {
                    return i;
                }
            }
        }
        return row;
    }

    /**
     * Builds a Playlist: on the main thread from the resource arrays ({@link #withResources}),
     * or on a playlist manager's worker thread from the arrays' entries ({@link #expand}), where
     * each podcast feed is fetched and becomes one item per episode.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String ownerClassName;
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String artist;
        public String thumbnail;
        public String author;
        public String url;
        public String artwork;
        public String category;
        public String imageUrl;
        public String playlistUrl;
        public String form;
        public String userAgent;
        public String matcherText;
        public String currentTrack;
        public String shuffle;
        public String position;
        public String repeat;
        public String version;
        public String language;
        public String created;
        public String source;
        public String modified;
        public String rootPath;
        public String format;
        public String createdAt;
        public String prefix;
        public String suffix;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** A builder owned by an activity: the owner class defaults to the context's class. */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the resource arrays, as they are (no network). */
        public PlaylistBuilder withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesId);
            final String[] titles = resources.getStringArray(titlesId);
            final String[] descriptions = resources.getStringArray(descriptionsId);
            final String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each podcast feed over HTTP into one URL item per episode;
         * a feed that cannot be fetched adds nothing. Any other entry is one item. Stops when
         * cancelled. Runs on a worker thread.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type != null && type.isExpandable()) {
                    items.addAll(readFeed(files[i]));
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            return this;
        }

        /** @return the list, also when it has no items */
        public Playlist build() {
            started = true;
            final Playlist playlist = new Playlist(this);
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return true before expand or build started */
        public boolean isPending() {
            return !started;
        }

        /** @return true while expanding or building */
        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * Reads an RSS feed: each item with an enclosure gives a URL item with the item's title
         * and description.
         * @return the episodes, or none if the feed could not be fetched or read
         */
        private List<AudioItem> readFeed(String feedUrl) {
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                final InputStream in = connection.getInputStream();
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = null;
                    String text = null;
                    String enclosure = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                        if (event == XmlPullParser.START_TAG) {
                            final String tag = parser.getName();
                            if ("item".equals(tag)) {
                                inItem = true;
                                title = null;
                                text = null;
                                enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                title = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                text = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if (enclosure != null) {
                                episodes.add(new AudioItem(title, text, enclosure,
                                        AudioItem.TrackType.URL));
                            }
                            inItem = false;
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                episodes.clear();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                episodes.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return episodes;
        }
    }

    /**
     * Reads a saved playlist from, or writes one to, a JSON file in the app's files folder. A
     * playlist manager keeps it in a field, so the main thread can cancel it through
     * {@link #state}.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read or written was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject data;

        /** A loader that reads a saved list: {@link #open}, then {@link #readPlaylist}. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the list: {@link #write}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved-at time. An empty file or one without items fails (state
         * FAILED) without an exception. Does nothing once cancelled.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void open(Context context, String file) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                final String text;
                final InputStream in = context.openFileInput(file);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                if (text.trim().length() == 0) {
                    finish(LoaderState.FAILED);
                    return;
                }
                final JSONObject json = new JSONObject(text);
                if (!json.has("items")) {
                    finish(LoaderState.FAILED);
                    return;
                }
                timestamp = json.getLong("savedAt");
                data = json;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.COMPLETE);
        }

        /** @return the list read by {@link #open} */
        public Playlist readPlaylist(Context context) throws IOException {
            if (data == null) {
                throw new IOException("No playlist was read");
            }
            try {
                final PlaylistBuilder builder = new PlaylistBuilder(string(data, "id"),
                        string(data, "name"));
                builder.ownerClassName = string(data, "ownerClassName");
                builder.loadMode = LoadMode.valueOf(data.getString("loadMode"));
                builder.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                final JSONObject meta = data.optJSONObject("meta");
                if (meta != null) {
                    readMeta(meta, builder);
                }
                final JSONArray entries = data.getJSONArray("items");
                for (int i = 0; i < entries.length(); i++) {
                    final JSONObject entry = entries.getJSONObject(i);
                    builder.items.add(new AudioItem(string(entry, "title"),
                            string(entry, "description"), string(entry, "uri"),
                            AudioItem.TrackType.valueOf(entry.getString("type")),
                            string(entry, "artist"), string(entry, "album"),
                            string(entry, "year")));
                }
                final Playlist result = builder.build();
                final int current = data.optInt("currentIndex", -1);
                if (result.isValidIndex(current)) {
                    result.setCurrentIndex(current);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Saves the list, with the current time as its saved-at time. */
        public void write(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("savedAt", now);
                json.put("id", value(playlist.id));
                json.put("name", value(playlist.name));
                json.put("ownerClassName", value(playlist.ownerClassName));
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("meta", writeMeta(playlist));
                final JSONArray entries = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    final AudioItem item = playlist.getItem(i);
                    final JSONObject entry = new JSONObject();
                    entry.put("title", value(item.title));
                    entry.put("description", value(item.description));
                    entry.put("uri", value(item.uri));
                    entry.put("type", item.type.name());
                    entry.put("artist", value(item.artist));
                    entry.put("album", value(item.album));
                    entry.put("year", value(item.year));
                    entries.put(entry);
                }
                json.put("items", entries);
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.COMPLETE);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Ends in the given state unless the loader was cancelled meanwhile. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static String readText(InputStream in) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        private static Object value(String text) {
            return text != null ? text : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static JSONObject writeMeta(Playlist p) throws JSONException {
            final JSONObject meta = new JSONObject();
            meta.put("description", p.description);
            meta.put("artist", p.artist);
            meta.put("thumbnail", p.thumbnail);
            meta.put("author", p.author);
            meta.put("url", p.url);
            meta.put("artwork", p.artwork);
            meta.put("category", p.category);
            meta.put("imageUrl", p.imageUrl);
            meta.put("playlistUrl", p.playlistUrl);
            meta.put("form", p.form);
            meta.put("userAgent", p.userAgent);
            meta.put("matcherText", p.matcherText);
            meta.put("currentTrack", p.currentTrack);
            meta.put("shuffle", p.shuffle);
            meta.put("position", p.position);
            meta.put("repeat", p.repeat);
            meta.put("version", p.version);
            meta.put("language", p.language);
            meta.put("created", p.created);
            meta.put("source", p.source);
            meta.put("modified", p.modified);
            meta.put("rootPath", p.rootPath);
            meta.put("format", p.format);
            meta.put("createdAt", p.createdAt);
            meta.put("prefix", p.prefix);
            meta.put("suffix", p.suffix);
            return meta;
        }

        private static void readMeta(JSONObject meta, PlaylistBuilder b) throws JSONException {
            b.description = string(meta, "description");
            b.artist = string(meta, "artist");
            b.thumbnail = string(meta, "thumbnail");
            b.author = string(meta, "author");
            b.url = string(meta, "url");
            b.artwork = string(meta, "artwork");
            b.category = string(meta, "category");
            b.imageUrl = string(meta, "imageUrl");
            b.playlistUrl = string(meta, "playlistUrl");
            b.form = string(meta, "form");
            b.userAgent = string(meta, "userAgent");
            b.matcherText = string(meta, "matcherText");
            b.currentTrack = string(meta, "currentTrack");
            b.shuffle = string(meta, "shuffle");
            b.position = string(meta, "position");
            b.repeat = string(meta, "repeat");
            b.version = string(meta, "version");
            b.language = string(meta, "language");
            b.created = string(meta, "created");
            b.source = string(meta, "source");
            b.modified = string(meta, "modified");
            b.rootPath = string(meta, "rootPath");
            b.format = string(meta, "format");
            b.createdAt = string(meta, "createdAt");
            b.prefix = string(meta, "prefix");
            b.suffix = string(meta, "suffix");
        }
    }
}
