/*
 * Checks the options-menu and context-menu actions of each screen that Device.screens() supplies,
 * on a Device opened to that screen before each test and closed after it. Mode changes are checked
 * in three places: the toast shown, the strings stored in the "com.callelor.music.AudioActivity"
 * shared preferences, and the modes the audio service reports. Share and Up are checked through
 * the intents the activity starts, and refresh through the service intent it sends.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 6, 7, 9, 12, 13 and 16 of every screen: shuffle, repeat, share, refresh, go to current track, Up. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Device.screens();
    }

    private final String screen;
    private Device device;

    public MenuJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        device = new Device();
        device.open(screen);
    }

    @After
    public void stop() {
        device.close();
    }

    /**
     * The preferences where PLAYLIST_MODE and REPEAT_MODE are read back as strings such as
     * "SHUFFLE", "SEQUENTIAL", "ONE_TRACK" or "OFF".
     */
    private SharedPreferences modes() {
        return device.app.getSharedPreferences("com.callelor.music.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void shuffleFromTheIndicatorAndFromTheMenu() {
        device.click(R.id.indicator_shuffle);
        assertEquals(device.app.getString(R.string.audio_shuffle_is_on), Device.latestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // Repeat all lets next wrap past the last row, so five clicks can reach all five rows.
        device.choose(R.id.repeat_mode_all);
        device.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getShuffleMode());
        // A shuffled play order, wrapping with repeat all, visits every row once in five tracks.
        java.util.Set<String> played = new java.util.HashSet<>();
        for (int i = 0; i < 5; i++) {
            played.add(device.audio.getCurrentItem().uri);
            device.click(R.id.next);
        }
        assertEquals(5, played.size());

        // The indicator turns shuffle off again. The menu then turns it on and marks its item
        // checked, and the off item stores SEQUENTIAL in both the preferences and the service.
        device.click(R.id.indicator_shuffle);
        assertEquals(device.app.getString(R.string.audio_shuffle_is_off), Device.latestToast());
        device.choose(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(device.menu().findItem(R.id.shuffle_mode_on).isChecked());
        device.choose(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audio.getShuffleMode());
    }

    @Test
    public void repeatFromTheIndicatorAndFromTheMenu() {
        String[] titles = device.array(screen, "_track_titles");
        device.tapRow(0);
        device.click(R.id.indicator_repeat);
        assertEquals(device.app.getString(R.string.repeating_current_song), Device.latestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        // With one-track repeat, running just past the track's length restarts the same track,
        // which keeps playing instead of moving on.
        device.play(Device.TRACK_MILLIS + 500);
        assertEquals(titles[0], device.audio.getCurrentItem().title);
        assertTrue(device.audio.isPlaying());

        // Each indicator tap moves one step through one track, all tracks and off, with a toast
        // for each.
        device.click(R.id.indicator_repeat);
        assertEquals(device.app.getString(R.string.repeating_all_songs), Device.latestToast());
        device.click(R.id.indicator_repeat);
        assertEquals(device.app.getString(R.string.repeat_is_off), Device.latestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        device.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
        assertTrue(device.menu().findItem(R.id.repeat_mode_all).isChecked());
        // All tracks: the last row wraps to the first at its end.
        device.tapRow(4);
        // Row 4 is the last row, so running past its end lands on row 0.
        device.play(Device.TRACK_MILLIS + 500);
        assertEquals(titles[0], device.audio.getCurrentItem().title);
        // The menu's single item stores the same value as the indicator's first state.
        device.choose(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shareFromTheMenuAndFromTheContextMenu() {
        String[] titles = device.array(screen, "_track_titles");
        device.tapRow(0);
        // The menu share sends ACTION_SEND whose text is listening_to filled in with the current
        // track's title.
        device.choose(R.id.share);
        Intent shared = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(device.app.getString(R.string.listening_to, titles[0]),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Context item 4 on row 1 shares that row; only that its title appears in the text is
        // checked.
        device.chooseInContextMenu(1, 4);
        shared = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        MenuItem refresh = device.menu().findItem(R.id.refresh);
        // Triggers refresh directly and checks that an EXPAND service intent was started. After
        // settling there are five rows, with the second episode at index 3.
        device.activity().onOptionsItemSelected(refresh);
        Intent expand = shadowOf(device.app).peekNextStartedService();
        assertTrue(expand.getAction(), expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        device.settle();
        assertEquals(5, device.rows().size());
        assertEquals("Episode 2", device.rows().get(3));
    }

    @Test
    public void goToCurrentTrackShowsItsMessage() {
        // Nothing has been played yet, so the no_current_track message is shown.
        device.choose(R.id.goto_current_track);
        assertEquals(device.app.getString(R.string.no_current_track), Device.latestToast());
    }

    @Test
    public void upReturnsToTheDashboard() {
        // android.R.id.home is the Up button, which must start Dashboard and finish the screen.
        device.activity().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        assertTrue(device.activity().isFinishing());
    }
}
