package com.garnevia.lagubtsoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen gives its layout through setContentView(), and the base
 * sets the layout's toolbar (R.id.toolbar) as the action bar, shows the Up arrow when a parent can
 * be reached, logs the screen's opening, loads the ad a little after the screen shows, and hands
 * the toolbar's colours to onToolbarSwatchReady once the content is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Milliseconds between onCreate and onDelayedAdLoad, so the ad does not hold up the screen.
     */
    private static final long AD_LOAD_DELAY = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    public static class ParentHelper {
        /**
         * Whether the activity has a parent screen to go Up to (getSupportParentActivityIntent).
         * The style is the app's navigation style; every style reaches the parent the same way.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AppCompatActivity
                    && ((AppCompatActivity) activity).getSupportParentActivityIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // Posted so it runs after the first layout, when the subclass's onCreate has built
            // the rest of the content.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    int backgroundColor = -1;
                    if (toolbar.getBackground() instanceof ColorDrawable) {
                        backgroundColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                    }
                    if (getHandleCustomWindowColor() && backgroundColor != -1
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(backgroundColor);
                    }
                    onToolbarSwatchReady(backgroundColor, ThemeUtils.getForegroundColor(toolbar.getContext()));
                }
            });
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up closes a detail screen, which goes back to the screen that opened it; any other screen
     * goes to its parent.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (isDetailActivity()) {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * The parent Up goes to: the first screen of getParentClassNamesArray() (class names
     * relative to the package) that is not this one; null when there is none.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        String packagePrefix = getPackageName() + ".";
        for (String className : getParentClassNamesArray()) {
            if (!getClass().getName().equals(packagePrefix + className)) {
                return new Intent().setClassName(this, packagePrefix + className)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        return null;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() { return false; }

    /**
     * True when the base gives the status bar the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isParentReachable() { return false; }

    protected boolean isDetailActivity() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    protected abstract void setContentView();

    /**
     * Called once, a little after the screen shows.
     */
    public void onDelayedAdLoad() { }

    /**
     * Called once the toolbar is laid out, with its background colour (-1 when it has none) and
     * the colour its text and icons take.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundOrAccentColor) { }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The base's part of building the options menu. With tintIcons, the items' icons take the
     * foreground colour of the action bar's theme, so they show on the bar.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            ActionBar actionBar = getSupportActionBar();
            int color = ThemeUtils.getForegroundColor(actionBar != null ? actionBar.getThemedContext() : this);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
