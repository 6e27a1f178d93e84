package com.ixsalin.sholawat.swan.puanissa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the audio screens: the content-view hook, the toolbar (the action bar of the app's
 * theme) with its title and "up" to the parent screen, and the toolbar colours handed to the
 * screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screen that "up" leads to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's content view; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    /** The toolbar's colours: background and text, -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** Runs after the subclass's onCreate, so the views that take the toolbar's colours exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's text colour is left to the screen, which reads it from R.attr.toolbar_theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens with the menu that they inflated. The base adds no entries of its own,
     * so the flag (false in every screen) changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** "Up" (the toolbar's home button) leads to the parent screen. */
    @Override
    public Intent getSupportParentActivityIntent() {
        return new Intent().setClassName(this, getParentClassNamesArray()[0]);
    }

    /** Whether an activity's parent screen is an activity of this app, so that "up" can reach it. */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String themeName) {
            Intent up = ((AndromoActivity) activity).getSupportParentActivityIntent();
            return up.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
