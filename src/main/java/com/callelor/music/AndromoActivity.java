package com.callelor.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the music screens. onCreate loads the screen's layout through the no-arg setContentView()
 * hook; the theme's action bar shows the title and, when a parent screen is reachable, the Up arrow.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the parent screens, the first loadable one being the target of Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Adds the app-wide menu items (none); true shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean useIconMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the toolbar colours are known (-1 = none). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Hook for loading ads after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    /** The first class named by getParentClassNamesArray() that loads and is not the activity's own. */
    private static Class<?> findParentClass(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(className);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this app; try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go up to; computed once per checker. */
    public static class ParentReachabilityChecker {
        private Boolean reachable;

        public ParentReachabilityChecker() {
        }

        /** The tag is not used. */
        public boolean isReachable(AndromoActivity activity, String tag) {
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
            }
            return reachable;
        }
    }
}
