/*
 * Hosts WifiSettingFragment as the whole content of the screen, treats the action-bar home button
 * as back, and finishes itself when a result with request code 0 comes back as RESULT_OK.
 */
package com.meizu.wifiadmin.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.wifiadmin.ui.fragment.WifiSettingFragment;

/**
 * The wifi setting activity.
 */
public class WifiSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBlurActionBar();
        Fragment fragment = new WifiSettingFragment();
        // The fragment replaces whatever sits in the system content container, and this activity
        // sets no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like the back key and consumes the event; every other item goes to
                // the superclass.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 together with RESULT_OK closes the screen. Any other result, a
        // cancel included, is ignored and not passed to super.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
