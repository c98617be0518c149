package com.r.n.b.musik.hip.hop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every player screen. onCreate sets the screen's layout through the no-argument
 * setContentView() hook and sets up the toolbar; the toolbar's up button goes back to the parent
 * that getParentClassNamesArray() names (the launcher).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be reached, that is whether one of the classes its
     * getParentClassNamesArray() names is an activity of this app.
     */
    public static class ParentChecker {
        /** The parent activity class name that activity can go up to, or null. */
        String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                for (int i = 0; names != null && i < names.length; i++) {
                    Intent intent = new Intent().setClassName(activity, names[i]);
                    if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                        return names[i];
                    }
                }
            }
            return null;
        }

        /** style is the screen's navigation style ("material"); every style has the up button. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    private final ParentChecker parentChecker = new ParentChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Ads load once the screen has shown its content.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their options menu themselves and then return this. addCommonItems asks
     * for the items every screen shares; there are none beyond the screen's own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = parentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with the toolbar's colours when a colour swatch for it is known. */
    protected void onToolbarSwatchReady(int swatchColor, int actionBarTextColor) {
    }

    /** Called once the screen has shown, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Class names of the activities this screen may go up to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
