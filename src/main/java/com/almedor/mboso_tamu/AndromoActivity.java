/*
 * Gives every screen one setup order: onCreate sets the subclass's content view, then
 * onPostCreate, once the subclass has built its views, enables the up button and colours the
 * action bar from the toolbar theme. The resulting colours go to onToolbarSwatchReady. Both the up
 * button and its handling in onOptionsItemSelected depend on the subclass's isParentReachable.
 * ThemeHelper gives subclasses a reflection check over getParentClassNamesArray to answer that
 * question.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's content view, the action bar coloured from the
 * toolbar theme, and the up button when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether an activity has a parent screen to go up to. */
    public static class ThemeHelper {
        /**
         * True when one of the activity's parent class names (getParentClassNamesArray) is a class
         * of this app. Every theme navigates up the same way, so the theme name does not matter.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName loads the class by name, so one loadable name is enough for
                    // true; an empty array gives false.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Sets up the action bar once the subclass's onCreate has built its views, since
     * onToolbarSwatchReady works on them. Colours are -1 when the toolbar theme does not resolve.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        // Both checks are needed: a screen may turn the toolbar off, and getSupportActionBar
        // returns null when the theme has no action bar. In either case onToolbarSwatchReady is
        // not called.
        if (isToolbarEnabled() && bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
            int background = -1;
            int textColor = -1;
            int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the attribute is absent: the bar keeps its theme background and the callback
            // gets -1 for both colours.
            if (themeRes != 0) {
                Context toolbarTheme = ThemeAttrs.wrapTheme(this, themeRes);
                background = ThemeAttrs.getPrimaryColor(toolbarTheme);
                textColor = ThemeAttrs.resolveColor(toolbarTheme, android.R.attr.textColorPrimary);
                bar.setBackgroundDrawable(new ColorDrawable(background));
            }
            // Reached whether or not the theme resolved, so a subclass hears the colours once per
            // creation whenever the bar exists.
            onToolbarSwatchReady(background, textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever lies beneath it on the back stack, rather
        // than starting the parent anew; without a reachable parent the event goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Completes onCreateOptionsMenu(Menu) after the subclass inflated its items. The base has no
     * items of its own, so addBaseItems adds nothing; true shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /** Called when an ad loads late. AdManager (a stand-in) loads none, so nothing is to do here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and text colours, -1 for none. */
    protected void onToolbarSwatchReady(int background, int textColor) {
    }

    /** Sets the subclass's layout; called by onCreate before anything looks up views. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one goes up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
