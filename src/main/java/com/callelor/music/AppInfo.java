package com.callelor.music;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's name, used in share texts when nothing is playing. */
public class AppInfo {

    /** The resource id of the application label; 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId, or the application label when resId is not a resource. */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
