package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.callelor.music.stubs.ContentServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * The app as a user runs it, with Robolectric standing in for the device: the launcher, the screens, the
 * services they start (run when started, as the system would) and the stand-in content server.
 */
final class Device implements AutoCloseable {
    /** The screens joined to the build; -Dscreens=Audio628058,... runs a subset. */
    static final String[] JOINED = {"Audio628058", "Audio628059", "Audio628061", "Audio628062", "Audio628063", "Audio628065", "Audio628067", "Audio628068", "Audio628070", "Audio628071", "Audio628072"};

    static final int TRACK_MILLIS = 30000;

    static List<Object[]> screens() {
        String only = System.getProperty("screens", "");
        List<Object[]> list = new ArrayList<>();
        for (String screen : JOINED) {
            if (only.isEmpty() || Arrays.asList(only.split(",")).contains(screen)) {
                list.add(new Object[] {screen});
            }
        }
        return list;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ContentServer server;
    final AudioService audio;
    ActivityController<? extends AndromoActivity> controller;
    private int startId;

    Device() throws Exception {
        // The support library's singleton outlives Robolectric's per-test application: start afresh, as a new
        // process would.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** The server's one port is shared by every test run on this machine: wait for a turn. */
    private static ContentServer startServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return ContentServer.start();
            } catch (java.net.BindException e) {
                if (attempt == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Taps the screen's title in the launcher, opens it and runs what it starts. */
    AndromoActivity open(String screen) {
        launch(screen);
        settle();
        return activity();
    }

    /** Taps the screen's title in the launcher and opens it; what it starts waits for {@link #step}. */
    AndromoActivity launch(String screen) {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        shadowOf(list).performItemClick(Arrays.asList(classes).indexOf("com.callelor.music." + screen));
        return create(shadowOf(dashboard).getNextStartedActivity());
    }

    AndromoActivity start(Intent intent) {
        create(intent);
        settle();
        return activity();
    }

    @SuppressWarnings("unchecked")
    private AndromoActivity create(Intent intent) {
        try {
            Class<? extends AndromoActivity> type =
                    (Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return controller.get();
    }

    AndromoActivity activity() {
        return controller.get();
    }

    /**
     * Rotates the screen. The platform saves the managed dialogs that are showing and shows them again in the new
     * activity (Robolectric's showDialog keeps them out of that), so this does it.
     */
    void rotate() {
        List<Integer> showing = managedDialogs(true);
        for (int id : showing) {
            shadowOf(activity()).getDialogById(id).dismiss();
        }
        controller.recreate();
        for (int id : showing) {
            activity().showDialog(id);
        }
        settle();
    }

    /**
     * A device prepares a managed dialog on every showDialog; Robolectric's showDialog prepares it only when it makes
     * it. Removing the managed dialogs that are not showing, with the activity's own removeDialog, makes the next
     * showDialog prepare them afresh, as on a device.
     */
    void forgetHiddenDialogs() {
        settle();
        for (int id : managedDialogs(false)) {
            activity().removeDialog(id);
        }
    }

    /** The ids of the screen's managed dialogs that are showing, or that are made but not showing. */
    private List<Integer> managedDialogs(boolean showing) {
        List<Integer> ids = new ArrayList<>();
        for (int id = 0; id < 100; id++) {
            android.app.Dialog dialog = shadowOf(activity()).getDialogById(id);
            if (dialog != null && dialog.isShowing() == showing) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Leaves the screen (Home), running what it starts on the way out. */
    void leave() {
        controller.pause().stop();
        settle();
    }

    /** Runs the main looper and every service started meanwhile until nothing is left to do. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            if (step() == null) {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    /** Runs the main looper, then the next service started, if any; returns its intent. */
    Intent step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            run(next);
        }
        return next;
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            Class<?> type = Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> service = (Class<? extends IntentService>) type;
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) type;
                Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for work on other threads (lookups, downloads) while running the main looper. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /** Lets playback time pass on the device's clock. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void click(int id) {
        View view = activity().findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        settle();
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    /** Rows as the list shows them: each row's first text. */
    List<String> rows() {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        rows();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the action bar shows it, made and prepared again as when the user opens it. */
    Menu menu() {
        activity().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void choose(int menuItemId) {
        activity().onOptionsItemSelected(menu().findItem(menuItemId));
        settle();
    }

    /** Long-presses a row and returns its context menu. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

    /** A row's context-menu entry of the given group (the action). */
    MenuItem contextMenuItem(int position, int group) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    void chooseInContextMenu(int position, int group) {
        activity().onContextItemSelected(contextMenuItem(position, group));
        settle();
    }

    String string(String screen, String suffix) {
        return app.getString(app.getResources().getIdentifier(screen + suffix, "string", app.getPackageName()));
    }

    String[] array(String screen, String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
