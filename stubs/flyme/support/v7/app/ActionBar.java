package flyme.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the vendor's support action bar, outside code not available here: its short-named
 * members on the platform action bar.
 */
public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    /** Sets the bar's background. */
    public void a(Drawable background) {
        mBar.setBackgroundDrawable(background);
    }

    /** Shows or hides the bar. */
    public void a(boolean visible) {
        if (visible) {
            mBar.show();
        } else {
            mBar.hide();
        }
    }

    /** Sets the home-as-up indicator icon. */
    public void a(int resId) {
        mBar.setHomeAsUpIndicator(resId);
    }
}
