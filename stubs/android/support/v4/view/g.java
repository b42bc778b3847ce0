/*
 * Stand-in for the support library's menu item helper (shrunk to the name "g"), which no served
 * package has. It hands on to the framework's MenuItem action view calls: the refresh item's action
 * layout holds an indeterminate ProgressBar, so expanding it shows the spinner.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Hides the spinner. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Shows the spinner. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
