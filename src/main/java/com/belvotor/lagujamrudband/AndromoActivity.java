/*
 * Screens subclass this and supply their layout, titles, parent names and flags through the
 * abstract methods. onCreate calls setContentView() first, then wires the up arrow and toolbar
 * colours, then schedules onDelayedAdLoad one second later. onStart logs a view event, onDestroy
 * cancels the pending ad call, and the up arrow goes to the first parent class that can be loaded.
 */
package com.belvotor.lagujamrudband;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the action bar with its title and the
 * way up to the parent screen, colours the controls from the toolbar theme, and loads the ad a
 * moment after start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Cancelled in onDestroy; the isFinishing check also skips the ad when the screen is closing
     * but not yet destroyed.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether a look is available on this device; "material" needs Android 5.0.
     */
    public static class MaterialChecker {
        /**
         * For example, "material" on API 21 or higher gives true; any other look always gives
         * false.
         */
        public boolean check(Context context, String look) {
            return "material".equals(look) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The arrow shows for detail screens, or when a parent is reachable and
                // parentClass finds a loadable class other than this one.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || (isParentReachable() && parentClass() != null));
            }
            // The swatch is ready once the screen is built.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // Passes colorPrimary as the background and ThemeUtils' contrast colour for it
                    // as the text colour.
                    int background = ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary);
                    onToolbarSwatchReady(background, ThemeUtils.getContrastColor(background));
                }
            });
        }
        // setStatusBarColor exists only from API 21, hence the version check; the colour comes
        // from colorPrimaryDark.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen logs another view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removes the delayed ad call so it cannot run after the screen is destroyed.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The first of the parent screens that is not this one, or null.
     */
    private Class<?> parentClass() {
        // Names are relative to the app package, so "MainActivity" becomes the package name plus
        // ".MainActivity". The current class is skipped and names that fail to load are passed
        // over, so the first loadable other class wins.
        for (String name : getParentClassNamesArray()) {
            String className = getPackageName() + "." + name;
            if (!className.equals(getClass().getName())) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
        }
        return null;
    }

    /**
     * True only when the inherited menu creation returns true and showMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass();
            if (parent != null) {
                // CLEAR_TOP reuses a running parent and closes the screens above it instead of
                // stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen closes even when no parent class is found.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
