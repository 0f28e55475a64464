/*
 * Runs the track info action from each screen's context menu and checks what the info dialog
 * shows, once per screen name that Device.screens() supplies. Each test opens a fresh Device on
 * its screen. It gives MediaMetadataRetriever tags under a source key, opens track info on a row
 * and reads the dialog's text views. The setup turns packaged file descriptors into
 * "asset@<offset>" keys, so tags added under that key reach the right file, and the teardown
 * resets that transform before closing the device. Streamed rows depend on ContentServer's feed,
 * episodes and statistics page.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.callelor.music.stubs.ContentServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 10 of every screen: track info from the context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest {
    static final int TRACK_INFO = 6;

    /**
     * The screen string also names each run of the test.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Device.screens();
    }

    private final String screen;
    private Device device;

    public TrackInfoJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        device = new Device();
        device.open(screen);
        // What the device's decoder would read from the files' tags: packaged files are told apart by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stop() {
        DataSource.reset();
        device.close();
    }

    /** Opens track info for a row and waits for the info dialog. */
    Dialog trackInfo(int row) {
        // The await accepts the latest dialog only when it has a title_text view and is showing,
        // so the progress dialog shown during the lookup never satisfies it.
        device.forgetHiddenDialogs();
        device.chooseInContextMenu(row, TRACK_INFO);
        device.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void packagedTrackShowsItsTags() throws Exception {
        // substring(5) keeps the screen name from its sixth character on, and the album tag below
        // uses the same suffix.
        String folder = screen + "/playlist_1074575_794668_" + screen.substring(5);
        AssetFileDescriptor afd = device.app.getAssets().openFd(folder + "/" + device.array(screen, "_track_files")[0]);
        // The key must be built the way the transform in start() builds it, from the asset's start
        // offset, or the retriever finds no tags for the track.
        String source = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Callelor Music");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio " + screen.substring(5));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        Dialog dialog = trackInfo(0);
        // No title tag is added, so the expected title is the screen's _track_titles entry.
        assertEquals(device.array(screen, "_track_titles")[0], text(dialog, R.id.title_text));
        assertEquals("Callelor Music", text(dialog, R.id.artist_text));
        assertEquals("Audio " + screen.substring(5), text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void episodeShowsItsTagsReadOverHttp() throws Exception {
        // The port is the one ContentServer reads from the content arrays, so the key matches the
        // URL the app requests.
        String episode = "http://localhost:" + ContentServer.port() + "/episodes/episode2.ogg";
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in podcast");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");

        Dialog dialog = trackInfo(3);
        assertEquals("Episode 2", text(dialog, R.id.title_text));
        assertEquals("Stand-in podcast", text(dialog, R.id.artist_text));
        assertEquals("Episodes", text(dialog, R.id.album_text));
        // No year tag is added, so the year row is hidden.
        assertFalse(shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsServersStatistics() {
        Dialog dialog = trackInfo(4);
        String title = device.array(screen, "_track_titles")[3];
        assertTrue(text(dialog, R.id.title_text).startsWith(title));
        // "Live tone" is expected at the end, after the track's own title. ContentServer's /7.html
        // reports the stream's title as its last field.
        assertTrue(text(dialog, R.id.title_text).endsWith("Live tone"));
        String statistics = text(dialog, R.id.shoutcast_text);
        // 32 is ContentServer's MAX_LISTENERS. The bitrate there is bytes times 8 over
        // milliseconds, in kilobits per second, so 16 means about 2,000 bytes per second. Passing
        // statistics as the message prints the whole text on failure.
        assertTrue(statistics, statistics.contains(device.app.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(statistics, statistics.contains(device.app.getString(R.string.metadata_bitrate, 16)));
    }

    @Test
    public void aBadStatisticsPageIsRememberedAndNotAskedAgain() {
        device.server.setStatsPageValid(false);
        Dialog dialog = trackInfo(4);
        assertEquals(device.array(screen, "_track_titles")[3], text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The page is good again, but the stream is not asked again.
        device.server.setStatsPageValid(true);
        Dialog again = trackInfo(4);
        // The page is valid again, yet the stats row stays hidden on the second lookup of the same
        // stream.
        assertFalse(shown(again, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // Calls the activity directly rather than through chooseInContextMenu, so nothing waits
        // and the latest dialog is still the progress dialog.
        device.activity().onContextItemSelected(device.contextMenuItem(4, TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Back on the progress dialog, before the lookup's answer is handled on the main thread.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        progress.dismiss();
        // The sleep lets the background lookup finish, and settle then runs its main-thread
        // result. If the latest dialog is still the progress dialog, no info dialog was opened.
        Thread.sleep(500);
        device.settle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
