package flyme.support.v7.app;

import android.app.Activity;

/** Stand-in for the vendor's support activity, outside code not available here: the platform Activity with its action bar. */
public class AppCompatActivity extends Activity {
    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mSupportActionBar == null) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }
}
