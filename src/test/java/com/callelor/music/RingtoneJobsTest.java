/*
 * Checks setting a track as a system sound from the context menu on each screen. Before the screen
 * opens, external storage is mounted, the write-settings app op is denied and a LegacyMediaStore
 * is installed under the MediaStore authority. The first test walks the prompts in order: a
 * confirmation dialog, the system write-settings screen, then the storage permission. It then
 * checks the copied file, the media row and the default ringtone. The other tests grant both
 * permissions up front, so the context-menu choice acts at once.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 11 of every screen: set a track as ringtone, notification or alarm sound from the context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Device.screens();
    }

    private final String screen;
    private Device device;
    private LegacyMediaStore mediaStore;

    public RingtoneJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        device = new Device();
        // Storage must read as mounted for the public sound directories to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        // Kept so the tests can inspect the rows the app inserts.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        device.open(screen);
    }

    /** The system's "modify system settings" toggle for the app. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the toggle being off; the op is keyed by this process's uid and
        // the app's package.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @After
    public void stop() {
        device.close();
    }

    /** Answers the prompts: the write-settings confirmation, the system toggle, the storage permission. */
    private void grantThroughThePrompts(int requestCode) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The first prompt must be a showing AlertDialog; accepting it should start the
        // write-settings screen for a result.
        assertTrue(confirm instanceof AlertDialog && confirm.isShowing());
        ((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent settings = shadowOf(device.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Turns the toggle on before returning RESULT_OK, so the activity finds it allowed when it
        // checks again.
        allowWriteSettings(true);
        shadowOf(device.activity()).receiveResult(settings, Activity.RESULT_OK, null);
        device.settle();

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(device.activity()).getLastRequestedPermission().requestedPermissions[0]);
        // Grants in the shadow first, then delivers the result with the caller's request code, as
        // the system does after the user accepts.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.activity().onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        device.settle();
    }

    @Test
    public void setAsRingtoneThroughThePermissionPrompts() {
        // Context item 1 on row 1 sets the ringtone; the permission result below is sent with
        // request code 1.
        device.chooseInContextMenu(1, 1);
        grantThroughThePrompts(1);

        String title = device.array(screen, "_track_titles")[1];
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
        // The copy keeps the track's file name inside the public Ringtones directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                device.array(screen, "_track_files")[1]);
        assertTrue(copy.getPath(), copy.length() > 0);
        // Exactly one media row was inserted, and it is flagged IS_RINGTONE.
        assertEquals(1, mediaStore.rows.size());
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(Device.latestToast().contains(title));
    }

    @Test
    public void setAsNotificationAndAlarmSound() {
        allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 2 sets only the notification sound; the alarm stays unset until item 3 is chosen.
        device.chooseInContextMenu(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
        device.chooseInContextMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefused() {
        allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream. Choosing the alarm there gives the refusal toast, starts no
        // service and sets no alarm.
        device.chooseInContextMenu(4, 3);
        assertEquals(device.app.getString(R.string.unable_to_set_live_stream, device.app.getString(R.string.alarm_sound)),
                Device.latestToast());
        assertNull(shadowOf(device.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
