package com.callelor.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm sound, one request at
 * a time on a worker thread. The activities check storage, permissions and the item beforehand.
 * The item is copied to the public Ringtones, Notifications or Alarms folder, registered in
 * MediaStore with the matching flag and made the default for its RingtoneManager type. The result
 * goes out as a local RINGTONE_SET or ERROR broadcast, and the user sees a toast either way.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.callelor.music.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.callelor.music.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.callelor.music.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.callelor.music.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.callelor.music.SetRingtoneService.ERROR";

    /** The activities' cache file: a remote item downloaded there is copied instead of fetched. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** Toasts are shown from the main thread. */
    private Handler handler;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String soundTypeName = getString(getSoundTypeNameId(type));
        String title = null;

        if ((item != null) && (item.uri != null)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(getSoundDirectory(type)), getFileName(item));

            title = ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName();
            try {
                copy(item, folder, file);
                if (!register(file, title, type)) {
                    title = null;
                }
            }
            catch (IOException e) {
                title = null;
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction((title != null) ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        showToast((title != null) ? getString(R.string.sound_set, title, soundTypeName) : getString(R.string.unable_to_set_sound, soundTypeName));
    }

    /**
     * A packaged track keeps its asset name; a remote one takes the name its URL suggests.
     */
    private static String getFileName(AudioItem item)
    {
        if (item.isAsset()) {
            return new File(item.uri).getName();
        }
        return URLUtil.guessFileName(item.uri, null, null);
    }

    /**
     * From the assets (under folder when it is set), from the audio cache when the item was
     * downloaded there, or else over HTTP.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException
    {
        file.getParentFile().mkdirs();

        if (item.isAsset()) {
            String name = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(name), file);
            return;
        }

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if ((cacheMap != null) && cacheMap.isCached(item.uri)) {
            File cached = new File(cacheMap.getFilePath(item.uri));
            if (cached.isFile()) {
                copy(new FileInputStream(cached), file);
                return;
            }
        }

        DownloadUtils.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), new DownloadUtils.ProgressListener()
        {
            @Override
            public int getProgressInterval()
            {
                return 64 * 1024;
            }

            @Override
            public void setTotalBytes(long totalBytes)
            {
            }

            @Override
            public boolean onProgress(long progress)
            {
                return false;
            }
        });
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Replaces any MediaStore row for the file with one flagged for the sound type, and makes it
     * the default for that type. False when MediaStore did not take the row.
     */
    private boolean register(File file, String title, int type)
    {
        String path = file.getAbsolutePath();
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    private static String getSoundDirectory(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getSoundTypeNameId(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;

            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;

            default:
                return R.string.ringtone;
        }
    }

    private void showToast(final String text)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
