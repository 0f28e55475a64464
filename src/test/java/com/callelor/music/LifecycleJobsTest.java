/*
 * Runs the same lifecycle checks once for each screen name that Device.screens() supplies, each
 * test on a fresh Device built before it and closed after it. The tests drive a screen through
 * Device by launching or opening it, leaving and reopening, rotating, or starting it from an
 * intent. They then compare the visible rows with the screen's packaged track titles, with or
 * without two feed episodes. Feed availability is switched off on the device's server to tell a
 * playlist loaded from the saved file from one expanded anew.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 14, 15 and 17 of every screen: opening, the saved playlist, recreation, the notification and auto-play. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LifecycleJobsTest {
    /**
     * The name pattern labels each parameterized run with the screen name it receives.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Device.screens();
    }

    private final String screen;
    private Device device;

    public LifecycleJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    @After
    public void stop() {
        device.close();
    }

    /**
     * The playlist file a screen saves in the app's private files, named after the screen.
     */
    private File savedPlaylist() {
        return device.app.getFileStreamPath(screen + "_playlist.json");
    }

    /**
     * Expected rows when the feed was read: the first two packaged titles, the two feed episodes,
     * then the packaged title at index 3. The title at index 2 is not among the rows.
     */
    private List<String> withEpisodes() {
        String[] titles = device.array(screen, "_track_titles");
        return Arrays.asList(titles[0], titles[1], "Episode 1", "Episode 2", titles[3]);
    }

    @Test
    public void opensFromTheDashboardWithTracksEpisodesAndLiveStreamShowingProgressMeanwhile() {
        device.launch(screen);
        // Steps the device at most ten times and stops as soon as the EXPAND service intent has
        // been started, so the refresh action view is checked while expansion is still pending.
        for (int i = 0; i < 10 && !isExpand(shadowOf(device.app).peekNextStartedService()); i++) {
            device.step();
        }
        MenuItem refresh = device.menu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // After settling, expansion has finished: the rows include the episodes and the refresh
        // progress view is collapsed.
        device.settle();
        assertEquals(withEpisodes(), device.rows());
        assertFalse(device.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    private static boolean isExpand(Intent intent) {
        // Compared by suffix because the action carries a screen-specific prefix.
        return intent != null && intent.getAction().endsWith(".PlaylistManager.action.EXPAND");
    }

    @Test
    public void leavingSavesAndANewStartLoadsItWithoutTheFeed() {
        device.open(screen);
        device.leave();
        // Leaving the screen must have written a non-empty playlist file.
        assertTrue(savedPlaylist().length() > 0);

        // With the feed off, the episodes can only come from the saved file, which shows it was
        // loaded instead of expanded again.
        device.server.setFeedAvailable(false);
        device.open(screen);
        assertEquals(withEpisodes(), device.rows());
    }

    @Test
    public void aStalePlaylistFileIsExpandedAgain() throws Exception {
        device.open(screen);
        device.leave();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8));
        // Moves savedAt back 25 hours, so the reopened screen does not take the saved rows. With
        // the feed off, its new expansion yields only the three packaged tracks.
        saved.put("savedAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(savedPlaylist().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        device.server.setFeedAvailable(false);
        device.open(screen);
        String[] titles = device.array(screen, "_track_titles");
        assertEquals(Arrays.asList(titles[0], titles[1], titles[3]), device.rows());
    }

    @Test
    public void aFeedThatCannotBeFetchedStillShowsThePackagedTracks() {
        device.server.setFeedAvailable(false);
        device.open(screen);
        String[] titles = device.array(screen, "_track_titles");
        assertEquals(Arrays.asList(titles[0], titles[1], titles[3]), device.rows());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheListPosition() {
        device.open(screen);
        // Opens track info for row 4 and waits until the dialog's title view exists before reading
        // it.
        device.chooseInContextMenu(4, TrackInfoJobsTest.TRACK_INFO);
        device.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        String title = TrackInfoJobsTest.text(ShadowDialog.getLatestDialog(), R.id.title_text);
        ((LinearLayoutManager) device.list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // Lays out the list so the scroll to row 2 is applied before rotation.
        device.list().layout(0, 0, 480, 100);

        device.rotate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, TrackInfoJobsTest.text(dialog, R.id.title_text));
        // The recreated list must be measured and laid out before findFirstVisibleItemPosition can
        // report row 2.
        device.list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        device.list().layout(0, 0, 480, 100);
        assertEquals(2, ((LinearLayoutManager) device.list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void recreationKeepsARunningLookup() {
        device.open(screen);
        // Calls onContextItemSelected directly and does not settle, so the lookup is still running
        // and its ProgressDialog is showing when the screen rotates.
        device.activity().onContextItemSelected(device.contextMenuItem(4, TrackInfoJobsTest.TRACK_INFO));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        device.rotate();
        device.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The dialog that appears after rotation carries the lookup's result, whose title ends
        // with "Live tone".
        assertTrue(TrackInfoJobsTest.text(ShadowDialog.getLatestDialog(), R.id.title_text).endsWith("Live tone"));
    }

    @Test
    public void recreationDuringAPackagedTrackLookupKeepsTheScreen() {
        device.open(screen);
        // Row 0 is a packaged track. Only the rows are checked, to show that rotating during that
        // lookup leaves them intact.
        device.activity().onContextItemSelected(device.contextMenuItem(0, TrackInfoJobsTest.TRACK_INFO));
        device.rotate();
        assertEquals(withEpisodes(), device.rows());
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() {
        device.open(screen);
        device.tapRow(1);
        // Destroys the activity so the notification is the only way back to the screen.
        device.controller.pause().stop().destroy();

        Notification notification = shadowOf(device.audio).getLastForegroundNotification();
        // The notification's content intent must carry fromNotification. When started, it must
        // recreate this screen's class showing track 1 with pause visible.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        device.start(reopen);
        assertEquals("com.callelor.music." + screen, device.activity().getClass().getName());
        assertEquals(device.array(screen, "_track_titles")[1], device.text(R.id.track_title));
        assertTrue(device.visible(R.id.pause));
    }

    @Test
    public void anAutoPlayTrackExtraPlaysThatTrackOnOpen() {
        // Targets the screen's class by name, "com.callelor.music." plus the screen.
        Intent intent = new Intent().setClassName(device.app, "com.callelor.music." + screen);
        // AutoPlayTrack 1 should start track index 1 as soon as the screen opens, which hides the
        // play button.
        device.start(intent.putExtra("AutoPlayTrack", 1));
        assertTrue(device.audio.isPlaying());
        assertEquals(device.array(screen, "_track_titles")[1], device.audio.getCurrentItem().title);
        assertFalse(device.visible(R.id.play));
    }
}
