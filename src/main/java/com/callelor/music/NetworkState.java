package com.callelor.music;

import android.os.Environment;

/** Whether the external storage that holds cached downloads is usable. */
public class NetworkState {

    /** True when external storage is mounted read-write, so cached files can be read, written and deleted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
