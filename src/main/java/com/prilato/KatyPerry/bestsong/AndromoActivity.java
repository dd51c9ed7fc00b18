/*
 * Gives the playlist screens one onCreate that runs in a fixed order: NetworkChecker.init with the
 * application context, then the subclass's setContentView, then, only when the toolbar is enabled,
 * the Up arrow and a colour callback. Subclasses supply the abstract hooks, and screens such as
 * Audio581704 answer isParentReachable through ParentChecker, which probes the package manager for
 * each candidate class name. The colour callback always gets -1 for both colours from here, so
 * subclasses keep their theme colours unless they call it themselves. The options-menu helper and
 * onDelayedAdLoad are pass-through hooks with no work of their own.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens: sets the content view, then the action bar (the theme's framework
 * action bar is the toolbar), and declares the hooks each screen implements.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a parent screen of an activity can be reached: true when one of the class names
     * from getParentClassNamesArray(), other than the activity's own, is an activity declared in
     * this app's manifest. The names are fully qualified class names.
     */
    public static class ParentChecker {

        /** The style name ("material") does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // getParentClassNamesArray is called again on every check; an empty array skips the
            // loop and gives false.
            for (String name : activity.getParentClassNamesArray()) {
                // The activity's own class is skipped, so a screen that lists itself among its
                // parents does not count as reachable through itself.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The ComponentName takes the package from the activity, so only this app's
                    // manifest is searched; the lookup throws NameNotFoundException for an
                    // undeclared class, so reaching the next line proves the activity exists.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    // The first declared name ends the search; later names are not checked.
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed, which outlives this activity.
        NetworkChecker.init(getApplicationContext());
        setContentView();
        // When isToolbarEnabled returns false, the screen gets neither the Up arrow nor the colour
        // callback.
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            // getActionBar returns null when the theme has no framework action bar, and then only
            // the colour callback runs.
            if (actionBar != null) {
                // Up goes to the manifest's parentActivityName (Activity.onNavigateUp).
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            // No swatch colours are extracted from an image, so the screens keep their theme colours.
            onToolbarSwatchReady(-1, -1);
        }
    }

    /** Sets the title of the action bar and of the activity. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their items into menu;
     * showMenu is the result, i.e. whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // No menu work happens here; the flag comes back unchanged, so passing false hides the
        // menu.
        return showMenu;
    }

    /** Hook for loading an ad later; the screens reload theirs. No effect here. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called with the toolbar's background and foreground colours; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Sets the screen's layout; onCreate calls it before anything looks up views. */
    protected abstract void setContentView();
}
