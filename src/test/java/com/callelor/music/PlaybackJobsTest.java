/*
 * Drives each screen's playback controls on a Device opened before every test. It checks the
 * outcome both in the audio service's state and current item, and in the screen's views: title,
 * time texts, play and pause visibility, and which row is activated. Time is moved with
 * device.play, with Device.TRACK_MILLIS standing for a track's full length.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Jobs 2-5 and 8 of every screen: play a row, pause and play, next and previous, seek, stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Device.screens();
    }

    private final String screen;
    private Device device;

    public PlaybackJobsTest(String screen) {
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

    @Test
    public void tappingARowPlaysItAndShowsIt() {
        device.tapRow(1);
        String title = device.array(screen, "_track_titles")[1];
        assertTrue(device.audio.isPlaying());
        assertEquals(title, device.audio.getCurrentItem().title);
        assertEquals(title, device.text(R.id.track_title));
        assertFalse(device.visible(R.id.play));
        assertTrue(device.visible(R.id.pause));
        // The played track's total time is shown as 0:30.
        assertEquals("0:30", device.text(R.id.time_total));
        // Only the playing row is activated.
        assertTrue(device.row(1).isActivated());
        assertFalse(device.row(0).isActivated());

        // After 2500 ms the current-time text shows whole seconds, 0:02, and the seek bar has
        // reached at least 2000.
        device.play(2500);
        assertEquals("0:02", device.text(R.id.time_current));
        assertTrue(((SeekBar) device.activity().findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void pauseAndPlayButtonsAndTheTimeBlinksWhilePaused() {
        device.tapRow(0);
        device.click(R.id.pause);
        assertTrue(device.audio.isPaused());
        assertTrue(device.visible(R.id.play));
        assertFalse(device.visible(R.id.pause));

        View time = device.activity().findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused the time view blinks, so after 600 ms its visibility differs from before.
        device.play(600);
        assertNotEquals(before, time.getVisibility());

        device.click(R.id.play);
        assertTrue(device.audio.isPlaying());
        // Playing again must leave the time view visible, not caught in a hidden blink phase.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(device.visible(R.id.pause));
    }

    @Test
    public void nextAndPreviousButtonsAndTheNextTrackAtTheEnd() {
        String[] titles = device.array(screen, "_track_titles");
        device.tapRow(0);
        device.click(R.id.next);
        assertEquals(titles[1], device.audio.getCurrentItem().title);
        assertTrue(device.row(1).isActivated());
        device.click(R.id.prev);
        assertEquals(titles[0], device.audio.getCurrentItem().title);

        // Letting track 0 run past its end moves on to track 1, which keeps playing.
        device.play(Device.TRACK_MILLIS + 500);
        assertEquals(titles[1], device.audio.getCurrentItem().title);
        assertTrue(device.audio.isPlaying());
    }

    @Test
    public void seekingWithTheSeekBar() {
        device.tapRow(0);
        SeekBar seekBar = (SeekBar) device.activity().findViewById(R.id.seekbar);
        // Calls the listener by hand in the order a user drag produces: start tracking, a user
        // progress change, stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(12000);
        listener.onProgressChanged(seekBar, 12000, true);
        listener.onStopTrackingTouch(seekBar);
        device.settle();
        // Once the seek settles, the position must be within 100 ms of 12000 and shown as 0:12.
        assertEquals(12000, device.audio.getCurrentPosition(), 100);
        assertEquals("0:12", device.text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        device.tapRow(0);
        // Stop from the menu leaves the service stopped and shows play instead of pause.
        device.choose(R.id.stop);
        assertTrue(device.audio.isStopped());
        assertTrue(device.visible(R.id.play));
        assertFalse(device.visible(R.id.pause));
    }
}
