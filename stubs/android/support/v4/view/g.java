package android.support.v4.view;

import android.view.MenuItem;

import com.prilato.KatyPerry.bestsong.R;

/**
 * Stand-in for the obfuscated support-library class android.support.v4.view.g that the screens call
 * to show and hide the refresh progress on a menu item: the served support library 28.0.0 has no
 * class under this name. A MenuItem gives no Context, so the progress view comes from the app's
 * layout R.layout.refresh_progress (an indeterminate ProgressBar).
 */
public class g {

    /** Shows an indeterminate progress bar in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Shows the item itself again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
