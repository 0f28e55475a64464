/*
 * Tests the rules behind the screens directly, on one Device per test, in five groups. These are
 * saving and loading the playlist file through the Audio628058 playlist manager service, and
 * reading podcast feeds through the playlist builder. The others are play order through the audio
 * service's commands, the stream statistics page through MetadataLoadTask, and the sound copy
 * through SetRingtoneService. Feeds and pages come from a local HttpServer that serve starts on
 * first use and stop shuts down after each test.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import com.callelor.music.stubs.ContentServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens' jobs rest on, through the manager, builder, service and task that apply them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The file name passed to the manager for both save and load.
     */
    private static final String FILE = "Audio628058_playlist.json";

    private Device device;
    /**
     * Null until serve first runs, and set back to null when a test stops it early.
     */
    private HttpServer pages;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    @After
    public void stop() {
        if (pages != null) {
            pages.stop(0);
        }
        device.close();
    }

    /** A page server of the test's own on a free port: path, content type, status, body. */
    private String serve(String path, String type, int status, String body) throws Exception {
        if (pages == null) {
            // Port 0 picks a free port. The server is created once per test, and each later call
            // only adds another path.
            pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            pages.start();
        }
        pages.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sends the exact body length, so each response has a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://localhost:" + pages.getAddress().getPort() + path;
    }

    // The saved playlist: JSON round trip and age check, through the screen's playlist manager.

    private Playlist playlist(String... feeds) {
        // Builds a playlist of a packaged tone, any feeds, then a live stream, owned by
        // Audio628058 with repeat all and shuffle.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio628058/playlist_1074575_794668_628058",
                "Saved");
        builder.ownerClassName = Audio628058.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> files = new ArrayList<>(List.of("tone_1.ogg", "http://localhost/live"));
        List<String> types = new ArrayList<>(List.of("asset", "live"));
        for (String feed : feeds) {
            // Each feed is inserted at index 1, so feeds a and b give tone, b, a, live; the types
            // list is kept in step.
            files.add(1, feed);
            types.add(1, "podcast");
        }
        String[] texts = new String[files.size()];
        for (int i = 0; i < texts.length; i++) {
            // Titles and descriptions share the same "Entry i" texts.
            texts[i] = "Entry " + i;
        }
        // Each podcast entry is replaced by its episodes, so the built size can differ from the
        // number of files passed in.
        return builder.expand(files.toArray(new String[0]), texts, texts, types.toArray(new String[0])).build();
    }

    private void manager(String action, long maxAge) {
        // The action is the manager's prefix plus SAVE or LOAD, with FILENAME and
        // MAX_AGE_MILLISECS as extras. settle lets the service finish before its status is read.
        Intent intent = new Intent("com.callelor.music.Audio628058.PlaylistManager.action." + action, null, device.app,
                Audio628058_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", FILE);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        device.app.startService(intent);
        device.settle();
    }

    private void setSavedAt(long savedAt) throws Exception {
        // Rewrites only savedAt in the saved JSON and leaves the rest for the loader.
        java.io.File file = device.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", savedAt);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedPlaylistLoadsBackAsItWas() {
        Playlist saved = playlist();
        saved.setCurrentIndex(1);
        Audio628058_PlaylistManager.setSharedPlaylist(saved);
        manager("SAVE", 0);
        assertEquals(PlaylistStatus.SAVED, Audio628058_PlaylistManager.readStatus(device.app));

        // Clearing the shared playlist makes sure the loaded one comes from the file.
        Audio628058_PlaylistManager.setSharedPlaylist(null);
        manager("LOAD", 86400000L);
        Playlist loaded = Audio628058_PlaylistManager.getSharedPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio628058_PlaylistManager.readStatus(device.app));
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            // assertSame: the loaded types must be the same enum constants.
            assertSame(saved.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void theAgeCheckRefusesOldAndFutureSavesUnlessDisabled() throws Exception {
        Audio628058_PlaylistManager.setSharedPlaylist(playlist());
        manager("SAVE", 0);
        Audio628058_PlaylistManager.setSharedPlaylist(null);

        // Saved 5 s ago: a 60 s limit accepts it as FRESH, a 1 s limit marks it STALE.
        setSavedAt(System.currentTimeMillis() - 5000);
        manager("LOAD", 60000);
        assertEquals(PlaylistStatus.FRESH, Audio628058_PlaylistManager.readStatus(device.app));
        manager("LOAD", 1000);
        assertEquals(PlaylistStatus.STALE, Audio628058_PlaylistManager.readStatus(device.app));
        // A savedAt 60 s in the future is STALE even under a one-day limit.
        setSavedAt(System.currentTimeMillis() + 60000);
        manager("LOAD", 86400000L);
        assertEquals(PlaylistStatus.STALE, Audio628058_PlaylistManager.readStatus(device.app));
        Audio628058_PlaylistManager.setSharedPlaylist(null);
        // Max age 0 turns the check off, so the same future file loads as FRESH with its two
        // entries.
        manager("LOAD", 0);
        assertEquals(PlaylistStatus.FRESH, Audio628058_PlaylistManager.readStatus(device.app));
        assertEquals(2, Audio628058_PlaylistManager.getSharedPlaylist().size());
    }

    @Test
    public void aMissingOrDamagedFileIsNotLoaded() throws Exception {
        manager("LOAD", 0);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio628058_PlaylistManager.readStatus(device.app));
        try (OutputStream out = device.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A truncated JSON body gives ERROR_LOADING, while no file at all gave NOT_FOUND.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        manager("LOAD", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio628058_PlaylistManager.readStatus(device.app));
    }

    // Feed parsing, through the builder the managers expand with.

    @Test
    public void aFeedGivesOneTrackPerEpisodeWithAnEnclosure() throws Exception {
        // Of the three items, the one without an enclosure is skipped, and the last has its
        // enclosure before its title. The entity and the CDATA come out as plain text.
        String feed = serve("/feed.xml", "application/rss+xml", 200, "<?xml version=\"1.0\"?><rss><channel>"
                + "<title>Channel title</title><description>Channel text</description>"
                + "<item><title>First &amp; best</title><description><![CDATA[<b>One</b>]]></description>"
                + "<enclosure url=\"http://localhost/one.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>No audio</title><description>Skipped</description></item>"
                + "<item><enclosure url=\"http://localhost/two.ogg\" type=\"audio/ogg\"/><title>Second</title></item>"
                + "</channel></rss>");
        Playlist list = playlist(feed);
        // Tone, two episodes, live stream: four rows, with the episodes at indexes 1 and 2.
        assertEquals(4, list.size());
        assertEquals("First & best", list.getItem(1).title);
        assertEquals("<b>One</b>", list.getItem(1).description);
        assertEquals("http://localhost/one.ogg", list.getItem(1).uri);
        assertSame(AudioItem.TrackType.URL, list.getItem(1).type);
        assertTrue(list.getItem(1).isRemote());
        assertEquals("Second", list.getItem(2).title);
        assertSame(AudioItem.TrackType.LIVE, list.getItem(3).type);
    }

    @Test
    public void aFeedThatCannotBeFetchedOrReadAddsNoTracks() throws Exception {
        // A 404 page, a cut-off XML body, and a port nothing listens on.
        String missing = serve("/missing.xml", "text/html", 404, "<html>Not here</html>");
        String broken = serve("/broken.xml", "application/rss+xml", 200, "<rss><channel><item><title>Cut");
        String closed;
        // Opening and then closing the socket leaves a port with no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/feed.xml";
        }
        Playlist list = playlist(missing, broken, closed);
        // None of the three feeds adds a row, leaving only the tone and the live stream.
        assertEquals(2, list.size());
        assertEquals("tone_1.ogg", list.getItem(0).uri);
        assertSame(AudioItem.TrackType.LIVE, list.getItem(1).type);
    }

    // Play order and repeat, through the service's commands.

    private Playlist sequence(int count) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio628058/playlist_1074575_794668_628058",
                "Order");
        // count remote items whose title, description and URI are all the same URL.
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".ogg";
            types[i] = "url";
        }
        return builder.expand(files, files, files, types).build();
    }

    private void command(String action, int index) {
        // Sends the action straight to onStartCommand with the index as TRACK_INDEX; the NEXT and
        // PREVIOUS calls pass 0.
        device.audio.onStartCommand(new Intent("com.callelor.music.audio.action." + action)
                .putExtra("com.callelor.music.extra.TRACK_INDEX", index), 0, 1);
        device.settle();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist list = sequence(3);
        device.audio.setPlaylist(list);
        command("PLAY", 2);
        // Without repeat, NEXT on the last row and PREVIOUS on the first leave the index where it
        // was.
        command("NEXT", 0);
        assertEquals(2, list.getCurrentIndex());
        command("PLAY", 0);
        command("PREVIOUS", 0);
        assertEquals(0, list.getCurrentIndex());

        device.audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat all, PREVIOUS from 0 wraps to 2 and NEXT from 2 wraps back to 0, still
        // playing.
        command("PREVIOUS", 0);
        assertEquals(2, list.getCurrentIndex());
        command("NEXT", 0);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(device.audio.isPlaying());
    }

    @Test
    public void theLastTrackEndsPlaybackWithoutRepeatAndOneTrackRepeatsOnlyAtItsEnd() {
        Playlist list = sequence(2);
        device.audio.setPlaylist(list);
        device.audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 0);
        // With one-track repeat, running past the end restarts row 0, but NEXT still moves on to
        // row 1.
        device.play(Device.TRACK_MILLIS + 100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(device.audio.isPlaying());
        command("NEXT", 0);
        assertEquals(1, list.getCurrentIndex());

        device.audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last row stops playback, clears the current item and
        // sets the now-playing text to no_track.
        device.play(Device.TRACK_MILLIS + 100);
        assertTrue(device.audio.isStopped());
        assertNull(device.audio.getCurrentItem());
        assertEquals(device.app.getString(R.string.no_track), device.audio.getNowPlayingText());
    }

    @Test
    public void aShuffledOrderVisitsEveryRowOnceAndKeepsTheRows() {
        Playlist list = sequence(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles the play order only: the loop at the end shows every row keeps its index and
        // URI.
        list.shuffle();
        device.audio.setPlaylist(list);
        device.audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 3);
        List<Integer> order = new ArrayList<>(List.of(3));
        for (int i = 0; i < 7; i++) {
            // Seven NEXT steps from row 3 with repeat all must visit all eight rows once. PREVIOUS
            // then returns to the index visited just before the last step.
            command("NEXT", 0);
            order.add(list.getCurrentIndex());
        }
        command("PREVIOUS", 0);
        assertEquals(order.get(6), Integer.valueOf(list.getCurrentIndex()));
        assertEquals(8, new java.util.HashSet<>(order).size());
        for (int i = 0; i < 8; i++) {
            assertEquals("http://localhost/" + i + ".ogg", list.getItem(i).uri);
        }
    }

    // The stream server's statistics page, through the task the screens' track-info lookup starts.

    private final List<String> results = new ArrayList<>();

    private void statistics(String streamUrl) {
        new MetadataLoadTask(new MetadataLoadTask.PlaylistListener() {
            @Override
            public void onResult(DownloadResult result) {
                // An empty result is recorded as "empty", a filled one as its fields joined by
                // slashes, and an error as its code, a space and the text passed with it.
                results.add(result == DownloadResult.empty() ? "empty" : result.currentListeners + "/"
                        + result.streamStatus + "/" + result.peakListeners + "/" + result.maxListeners + "/"
                        + result.uniqueListeners + "/" + result.bitrate + "/" + result.getSongTitle());
            }

            @Override
            public void onError(String html, int code) {
                results.add(code + " " + html);
            }
        }).execute(streamUrl);
        // Waits until the last record is "empty" or is anything other than an error shaped like
        // "-3 text". An error on its own therefore does not end the wait.
        device.await(() -> results.size() > 0 && results.get(results.size() - 1).startsWith("empty")
                || results.size() > 0 && !results.get(results.size() - 1).matches("-\\d .*"));
    }

    @Test
    public void theStatisticsPageIsParsedWithCommasInTheSongTitle() throws Exception {
        String stream = serve("/7.html", "text/html", 200,
                "<html><body>3,1,7,100,5,128,Artist - Song, with commas</body></html>").replace("/7.html", "/live");
        statistics(stream);
        assertEquals(List.of("3/1/7/100/5/128/Artist - Song, with commas"), results);
    }

    @Test
    public void aBadStatisticsPageGivesItsErrorCodeThenAnEmptyResult() throws Exception {
        String notFound = serve("/a/7.html", "text/html", 404, "gone");
        // A non-numeric third field gives error -3 with the stream URL, followed by an empty
        // result.
        String other = serve("/7.html", "text/html", 200, "<html><body>3,1,x,100,5,128,Song</body></html>");
        statistics(other.replace("/7.html", "/live"));
        assertEquals(List.of("-3 " + other.replace("/7.html", "/live"), "empty"), results);

        results.clear();
        // With the server stopped the fetch cannot connect, giving error -2 and then an empty
        // result.
        pages.stop(0);
        pages = null;
        statistics(other.replace("/7.html", "/live"));
        assertEquals(List.of("-2 " + other.replace("/7.html", "/live"), "empty"), results);
        assertFalse(notFound.isEmpty());
    }

    // The ringtone copy, through the service the screens start.

    private void setAsAlarm(AudioItem item, String folder) {
        // Installs a fresh LegacyMediaStore so the service has a MediaStore to insert into.
        Robolectric.setupContentProvider(LegacyMediaStore.class, android.provider.MediaStore.AUTHORITY);
        // Item, folder and TYPE_ALARM go as extras; settle lets the service copy the file and set
        // the sound.
        device.app.startService(new Intent(device.app, SetRingtoneService.class)
                .putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        device.settle();
    }

    @Test
    public void anEpisodeIsFetchedAndCopiedAsTheSound() throws Exception {
        // The episode comes from the stub content server, and the copy in Alarms must have the
        // stub file's size.
        String url = "http://localhost:" + ContentServer.port() + "/episodes/episode1.ogg";
        setAsAlarm(new AudioItem("Episode 1", "", url, AudioItem.TrackType.URL), "Audio628058");
        java.io.File copy = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "episode1.ogg");
        assertEquals(Files.size(java.nio.file.Paths.get("stubs/audio/episode1.ogg")), copy.length());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aTrackThatCannotBeCopiedSetsNothingAndSaysSo() {
        // An asset that does not exist sets no alarm and shows the unable_to_set_sound toast for
        // the alarm sound.
        setAsAlarm(new AudioItem("Gone", "", "missing.ogg", AudioItem.TrackType.ASSET), "Audio628058");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
        assertEquals(device.app.getString(R.string.unable_to_set_sound, device.app.getString(R.string.alarm_sound)),
                Device.latestToast());
    }
}
