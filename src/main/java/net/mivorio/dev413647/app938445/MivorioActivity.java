/*
 * Fixes the order of screen setup. onCreate calls the setContentView() hook and then configures
 * the toolbar field. onPostCreate, after the subclass's onCreate, reads that field's colour.
 * onResume logs the screen and schedules the one-time ad hook, which onPause cancels. Up
 * navigation always asks the shared ParentChecker, both for showing the arrow and for acting on
 * it.
 */
package net.mivorio.dev413647.app938445;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and makes
 * the layout's R.id.toolbar the action bar. Once the subclass has built its views, the toolbar's
 * colour is handed to onToolbarSwatchReady. The toolbar's Up arrow leads to the first parent class
 * from getParentClassNamesArray that the app declares, and onDelayedAdLoad runs a while after the
 * screen first comes to the front.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    /** How long a screen stays in front before onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MS = 3000;
    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * activity, the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Set only by onDelayedAdLoad. Once true, onResume stops scheduling the hook.
     */
    private boolean delayedAdLoaded;
    /**
     * Null when the layout lacks R.id.toolbar or the screen disables it. onPostCreate skips the
     * swatch in that case.
     */
    private Toolbar toolbar;

    /**
     * Answers whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /** The style whose screens go up through the toolbar's Up arrow. */
        public static final String STYLE_MATERIAL = "material";

        /**
         * True when the app declares one of the activity's parent classes as an activity. In the
         * "material" style the way up is the toolbar's Up arrow, so that style also needs the
         * toolbar.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Any other style string skips the toolbar test and rests on findParent alone.
            if (STYLE_MATERIAL.equals(style) && !activity.isToolbarEnabled()) {
                return false;
            }
            return findParent(activity) != null;
        }

        /**
         * The first class name of getParentClassNamesArray that this app declares as an activity,
         * or null.
         */
        public String findParent(MivorioActivity activity) {
            // The base returns an empty array, so a screen that does not override
            // getParentClassNamesArray never finds a parent.
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Null and blank entries are skipped. Names are trimmed both for the lookup and in
                // the returned value.
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, and the catch moves on to the next name. The returned info
                    // itself is unused.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name.trim()), 0);
                    return name.trim();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; the next name is tried.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            else {
                toolbar.setVisibility(View.GONE);
                // Clearing the field makes onPostCreate report swatch -1 for a hidden toolbar.
                toolbar = null;
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its controls exist when onToolbarSwatchReady gets the
     * toolbar's background colour (-1 without a toolbar or a plain colour background). The text
     * colour argument is -1, which asks the screen for the toolbar theme's text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int swatch = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatch = ((ColorDrawable) background).getColor();
            }
        }

        // A screen that handles its own window colour gets a status bar a shade darker than the
        // swatch.
        if (swatch != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            // Each channel is scaled by 4/5 with integer division and the result is opaque. Swatch
            // (63, 81, 181) gives (50, 64, 144). setStatusBarColor needs API 21, hence the version
            // check.
            getWindow().setStatusBarColor(Color.rgb(Color.red(swatch) * 4 / 5,
                    Color.green(swatch) * 4 / 5, Color.blue(swatch) * 4 / 5));
        }

        // Called even without a toolbar, so every screen gets exactly one call per onPostCreate.
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "Screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());

        // Each resume posts a fresh delay, so the hook fires only after the screen stays in front
        // AD_LOAD_DELAY_MS without pausing. Leaving after 2 s and returning restarts the full 3 s.
        if (!delayedAdLoaded) {
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        // Cancelling here keeps the hook from firing while the screen is in the background.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu), once the screen has inflated its items. The
     * screens always pass false; no item of the base depends on it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItem) {
        // inflater and addParentItem are ignored. The result is whatever the framework's
        // onCreateOptionsMenu returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Same check as onCreate, so the home item is consumed only when the Up arrow was offered.
        if (id == android.R.id.home && isParentReachable()) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen goes back to the screen that opened it. Any other screen starts its parent,
     * reusing an instance already on the back stack, and finishes.
     */
    protected void navigateToParent() {
        String parent = parentChecker.findParent(this);
        // A detail screen, or one without a declared parent, only finishes and reveals whatever
        // lies below it on the back stack.
        if (!isDetailActivity() && parent != null) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            // CLEAR_TOP finishes the screens above an existing parent instance, and SINGLE_TOP
            // delivers the intent to that instance's onNewIntent instead of recreating it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Sets the title shown in the toolbar.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Sets the screen's content view. onCreate calls it first and then looks up R.id.toolbar in
     * that content.
     */
    protected abstract void setContentView();

    /**
     * Called once from onPostCreate. swatch is the toolbar's colour, -1 for none; textColor is the
     * colour for text and controls on it, -1 for the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    /**
     * Called once per screen, AD_LOAD_DELAY_MS after it first comes to the front. Screens load
     * their ads here after calling super.
     */
    public void onDelayedAdLoad() {
        // Overrides must call super, or the flag stays false and onResume posts the hook again on
        // every return.
        delayedAdLoaded = true;
    }

    /** False hides the layout's toolbar and keeps the screen without an action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours its window: the status bar then follows the toolbar swatch. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen's Up arrow returns to the screen it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the toolbar offers a way up; onCreate shows the Up arrow when it does. */
    protected boolean isParentReachable() {
        // Uses the material style, so a screen with its toolbar disabled neither shows nor acts on
        // the Up arrow.
        return parentChecker.isReachable(this, ParentChecker.STYLE_MATERIAL);
    }

    /** Class names of the screens this one may go up to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen's name in the log line written each time it comes to the front. */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /** The kind of screen in that log line. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
