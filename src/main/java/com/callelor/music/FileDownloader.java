/*
 * An IntentService that downloads one URI per queued intent into a file or directory and reports
 * each stage through LocalBroadcastManager: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED,
 * each broadcast carrying the requesting intent's extras. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the running download through volatile fields and
 * records per-URI cancel times so queued requests for that URI can be skipped. onHandleIntent runs
 * the queued intents one at a time on the worker thread, and calls downloadFile, which holds a
 * Wi-Fi lock around DownloadUtils.download and a progress listener that reports cancellation back.
 * broadcastManager is only set in onCreate, which must run before any broadcast.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Describe the download now on the worker thread; volatile because onStartCommand reads them
     * from the main thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, cleared at the start of each handled intent, and
     * read after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /** Cancel timestamps by URI, for downloads still queued when their cancel came. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and kept in a field so the main thread can silence the current
     * one at once.
     */
    DownloadProgressListener progressListener;

    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from onStartCommand or onDestroy; once true, progress broadcasts stop and onProgress
         * returns true.
         */
        boolean cancelled;

        @Override
        public final int getProgressInterval() {
            // Larger of 5% of the total and 2 MiB: a 100 MB file gives 5,242,880 bytes, while a 10
            // MB file gives 524,288, so 2,097,152 is used; before setTotalBytes the total is 0, so
            // 2 MiB applies.
            return Math.max((int)(totalBytes * 0.05), 2097152); // 5%
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callelor.music.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.callelor.music.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.callelor.music.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage may be null, since it comes from an exception message.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callelor.music.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the FROM_URI and message written after them win
        // over any key of the same name.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.callelor.music.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callelor.music.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
if (action != null) {
            if (action.equals("com.callelor.music.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                final long intentTimestamp = intent.getLongExtra("com.callelor.music.extra.TIMESTAMP", 0);
                // A zero on either side always matches; otherwise the cancel must be no older than
                // the running request, so with a download stamped 1000, a cancel stamped 999 is
                // ignored and one stamped 1000 matches.
                boolean matchesTimestamp = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // check this cancel message is for the file we are downloading now:
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && matchesTimestamp) {
                    cancelled = true; // signal to thread
                    if (progressListener != null) {
                        progressListener.cancelled = true; // cancel progress broadcasts immediately
                    }
                    sendCancelledBroadcast(sourceUri, intent);
                }
                // The entry stays until the next request for this URI is handled, which it then
                // skips only under the same timestamp rule.
                if (fromUri != null) {
                    cancelRequests.put(fromUri, intentTimestamp); // a queued download of it is skipped when its turn comes
                }
            }
}
        }
        // The superclass queues every intent, cancels included; onHandleIntent returns at once for
        // those.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.callelor.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // Cleared so a cancel aimed at the previous download does not end this one.
        cancelled = false;
        // parse parameters:
        sourceUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.callelor.music.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.callelor.music.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.callelor.music.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.callelor.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.callelor.music.extra.OVERWRITE", true);
        // Removing the entry means a stored cancel skips at most one request for this URI.
        Long cancelTimestamp = (sourceUri != null) ? cancelRequests.remove(sourceUri) : null;

        if (sourceUri == null || destinationPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else if ((cancelTimestamp != null) && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            // cancelled while queued
            sendCancelledBroadcast(sourceUri, intent);
        } else {
            File destinationFile = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the file result because downloadFile still returns the file when the
            // transfer ends early without an IOException; a null result needs nothing here, as
            // downloadFile has already sent the error.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri, intent);
            } else if (destinationFile != null) {
                sendDownloadedBroadcast(sourceUri, destinationFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the target file after a download, or an existing file left in place when overwrite
     * is false, or null when an argument is null or an IOException occurs; a directory target gets
     * a name guessed from the URI, and an IllegalArgumentException from that step is not caught
     * here.
     */
    private File downloadFile(String fromUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri != null && destinationPath != null) {
            File destinationFile = new File(destinationPath);
            if (destinationFile.isDirectory()) {
                // With no content-disposition or MIME type given, the name comes from the URI
                // alone.
                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                destinationFile = new File(destinationFile, fileName);
            }

            if (overwrite || !destinationFile.exists()) {
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                // A full-mode Wi-Fi lock keeps the Wi-Fi radio active for the length of the
                // transfer.
                WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (lock != null) {
                        try {
                            // Not reference-counted, so the single release in the finally block
                            // undoes the acquire.
                            lock.setReferenceCounted(false);
                            lock.acquire();

                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Resolved absolute path of the actual target, reported in the DOWNLOADING
                    // broadcast.
                    destinationPath = destinationFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.callelor.music.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
                    intent.putExtra("com.callelor.music.extra.TO_PATH", destinationPath);
                    broadcastManager.sendBroadcast(intent);

                    // Built with a copy of the request intent and stored before the download
                    // starts, so a cancel arriving mid-transfer reaches this listener.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    DownloadUtils.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Only reached if download returned without an IOException.
                    result = destinationFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);

                } finally {
                    // Checked because acquire may have failed, leaving nothing held.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                // The existing file is reported as downloaded, with no transfer and no DOWNLOADING
                // broadcast.
                result = destinationFile;
            }
        }

        return result;
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callelor.music.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.callelor.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
