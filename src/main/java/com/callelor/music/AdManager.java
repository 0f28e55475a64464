package com.callelor.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for an ad service: it loads and shows no ads, and its methods do nothing. The screens
 * call it where ads would be loaded into their contentAdLayout container.
 */
public class AdManager {

    /** Would load an ad into the container. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen is restarted. */
    public static void refresh() {
    }
}
