/*
 * Opens the launcher and checks both its list and its taps. Each row's text must equal the
 * screen's title string, and tapping that row must start the activity class of the same name.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher lists the eleven screens by title and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The order must match the launcher's rows, since position i is checked against SCREENS[i].
     */
    private static final String[] SCREENS = {"Audio628058", "Audio628059", "Audio628061", "Audio628062",
            "Audio628063", "Audio628065", "Audio628067", "Audio628068", "Audio628070", "Audio628071", "Audio628072"};

    @Test
    public void listsTheElevenScreensAndOpensTheOneTapped() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            // Each title is found by resource name, e.g. "Audio628058_activity_title"; a missing
            // name gives id 0 and getString then fails.
            int title = dashboard.getResources().getIdentifier(SCREENS[i] + "_activity_title", "string",
                    dashboard.getPackageName());
            assertEquals(dashboard.getString(title), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // Each tap starts exactly one activity, so the next started one belongs to row i.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals("com.callelor.music." + SCREENS[i], started.getComponent().getClassName());
        }
    }
}
