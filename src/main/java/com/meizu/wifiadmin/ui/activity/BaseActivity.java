/*
 * Serves as the common parent of the app's screens: each lifecycle callback is logged with the
 * instance, and onStart/onStop bracket a usage-stats page and the update tracker. Subclasses get
 * helpers for the support action bar's blurred background, visibility and icon, a dialog-only
 * window style, and Up handling that goes straight back.
 */
package com.meizu.wifiadmin.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.alnovia.netadmin.common.reflect.BuildFlags;
import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.meizu.common.util.ResourceUtils;
import com.meizu.update.component.MzUpdateComponentTracker;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.DeviceUtil;
import com.meizu.wifiadmin.util.Logger2;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every instance; showBlurActionBar and hideBlurActionBar both read it, so
     * reassigning it changes the drawable used by all later calls from any screen.
     */
    public static int defaultBackgroundRes = R.drawable.wa_wifi_layout_default_color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("BaseActivity", "onCreate : " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.info("BaseActivity", "onStart : " + this);
        // The page name is "page_" plus the lowercased simple class name, e.g. DepthCheckActivity
        // gives "page_depthcheckactivity"; onStop builds the same string so start and stop pair
        // up. A fixed locale keeps the lowercasing from varying with the device locale. The whole
        // call is skipped when isCustomizeChinaMobile is true.
        if (!BuildFlags.isCustomizeChinaMobile()) {
            UsageStatsHelper.getUsageStats(this)
                    .onPageStart("page_" + getClass().getSimpleName().toLowerCase(Locale.CHINA));
        }
        MzUpdateComponentTracker.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info("BaseActivity", "onResume : " + this);
    }

    @Override
    protected void onPause() {
        Logger2.info("BaseActivity", "onPause : " + this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logger2.info("BaseActivity", "onBackPressed : " + this);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        Logger2.info("BaseActivity", "onStop : " + this);
        // Stats and tracker are stopped before super.onStop, mirroring onStart, where they ran
        // after super.onStart.
        if (!BuildFlags.isCustomizeChinaMobile()) {
            UsageStatsHelper.getUsageStats(this)
                    .onPageStop("page_" + getClass().getSimpleName().toLowerCase(Locale.CHINA));
        }
        MzUpdateComponentTracker.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger2.info("BaseActivity", "onDestroy : " + this);
        super.onDestroy();
    }

    protected void showBlurActionBar() {
        setActionBarBackground(true, defaultBackgroundRes);
    }

    protected void hideBlurActionBar() {
        setActionBarBackground(false, defaultBackgroundRes);
    }

    /**
     * The blurred drawable is built even when disabling and is then replaced by null. Either way
     * the bar is made visible afterwards, so hideBlurActionBar does not hide the bar. Nothing
     * happens when there is no support action bar.
     */
    private void setActionBarBackground(boolean enable, int resid) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable drawable = DeviceUtil.getDrawableCompat(this, resid);
            drawable = ResourceUtils.createBlurDrawable(drawable, 0.5f, 0);
            actionBar.a(enable ? drawable : null);
            setActionBarVisible(true);
        }
    }

    protected void setActionBarVisible(boolean state) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(state);
        }
    }

    /**
     * Style 1 is a dialog-only window: no action bar and a clear background, so only the
     * screen's dialog shows. Must run before the content is set.
     */
    protected void applyWindowStyle(int style) {
        if (style == 1) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected void setActionBarIcon(int resid) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(resid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up calls super.onBackPressed directly, so this class's onBackPressed logging and
                // any subclass override of onBackPressed are bypassed; the item is then reported
                // as handled.
                super.onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
