/*
 * Shows the introduction list and a join button whose state follows Wi-Fi and supplicant events.
 * initManagers registers for Wi-Fi events and for state 256, and then refreshJoinButton checks
 * connectivity. When the button is enabled, it reads the connected network's key type and starts a
 * background captive-portal check. A join tap is answered from those results or queued until the
 * check ends, and a successful authentication result closes this screen with RESULT_OK.
 */
package com.meizu.wifiadmin.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.CodeCallback;
import com.meizu.wifiadmin.callback.StateObserver;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.receiver.WifiConnectedReceiver;
import com.meizu.wifiadmin.state.StateController;
import com.meizu.wifiadmin.ui.widget.CompleteToast;
import com.meizu.wifiadmin.util.DeviceUtil;
import com.meizu.wifiadmin.util.Logger2;

/**
 * Introduction screen. The join button is enabled only while Wi-Fi is connected and the supplicant
 * result is 0 or 1. A tap opens authentication only for non-enterprise networks that the check has
 * found not to be captive portals.
 */
public class IntroduceActivity extends BaseActivity implements StateObserver, CodeCallback {
    private Button mJoinButton;
    private LinearLayout mLayout;

    /**
     * Rewritten on each successful refresh; mHasAuth is derived from this key type of the
     * connected network.
     */
    private int mWifiType;
    private boolean mHasAuth;
    /**
     * Volatile because the check thread writes these fields and the UI thread reads them.
     */
    private volatile boolean mIsCaptivePortal;
    private volatile boolean mPortalChecked;
    /**
     * Set and cleared only on the UI thread; at most one pending tap is remembered.
     */
    private boolean mJoinPending;

    private WifiConnectedReceiver mWifiReceiver;
    private CompleteToast mTipDialog;
    private Context mAppContext;
    private StateController mWifiAuthManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("IntroduceActivity", "onCreate");
        setContentView(R.layout.wa_activity_introduce);
        initViews();
        initManagers();
    }

    private void initViews() {
        showBlurActionBar();
        final String[] texts = getResources().getStringArray(R.array.wa_introduce_item);
        final int[] images = new int[]{
                R.drawable.wa_introduce_increase_exposure_ic,
                R.drawable.wa_introduce_top_display_ic,
                R.drawable.wa_introduce_quick_connect_ic,
                R.drawable.wa_introduce_one_key_ic,
        };
        mLayout = (LinearLayout) findViewById(R.id.introduce_item_layout);
        final LayoutInflater inflater = getLayoutInflater();
        // One row per string in wa_introduce_item, paired by index with the icon array.
        for (int i = 0; i < texts.length; i++) {
            final RelativeLayout relativeLayout = (RelativeLayout)
                    inflater.inflate(R.layout.wa_introduce_item_list, null);
            final ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.introduce_item_image);
            final TextView textView = (TextView) relativeLayout.findViewById(R.id.introduce_item_text);
            imageView.setImageResource(images[i]);
            textView.setText(texts[i]);
            mLayout.addView(relativeLayout);
        }
        mJoinButton = (Button) findViewById(R.id.join_button);
        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoinClicked();
            }
        });
    }

    private void initManagers() {
        mAppContext = getApplicationContext();
        // Registration happens here and is undone in onDestroy, both with the application context.
        mWifiReceiver = new WifiConnectedReceiver(mAppContext, this);
        mWifiAuthManager = StateController.getInstance(mAppContext);
        mWifiAuthManager.registerObserver(this, 256);
        refreshJoinButton();
    }

    private void refreshJoinButton() {
        // Disabled first so that any failing condition leaves the button off; each successful
        // refresh also restarts the portal check.
        mJoinButton.setEnabled(false);
        if (isWifiConnected() && isInitDataReady()) {
            mJoinButton.setEnabled(true);
            checkNetworkInfo();
        }
    }

    private boolean isWifiConnected() {
        final NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only CONNECTED counts; connecting or any other state leaves the button disabled.
        NetworkInfo.State state = info.getState();
        Logger2.debug("IntroduceActivity", "NetworkInfo.State : " + state);
        return state == NetworkInfo.State.CONNECTED;
    }

    private boolean isInitDataReady() {
        int ret = mWifiAuthManager.getSupplicantError();
        Logger2.debug("IntroduceActivity", "initData result \uff1a " + ret);
        return ret != -2
                && (ret == 0
                    || ret == 1);
    }

    private void onJoinClicked() {
        // A tap before the captive-portal check is done is answered once it is.
        if (!mPortalChecked) {
            mJoinPending = true;
            return;
        }
        if (mHasAuth && !mIsCaptivePortal) {
            startAuthenticateActivity();
        } else {
            showUnsupportedToast();
        }
    }

    private void startAuthenticateActivity() {
        final Intent authIntent = new Intent("com.meizu.wifiadmin.action.AUTHENTICATE_ACTIVITY");
        // Request code 0 is the code that onActivityResult matches.
        startActivityForResult(authIntent, 0);
    }

    private void showUnsupportedToast() {
        final Drawable icon = DeviceUtil.getDrawableCompat(mAppContext, R.drawable.wa_toast_fail);
        final String message = getString(R.string.wa_authenticate_not_supported);
        // The previous toast is cancelled so repeated taps show one toast at a time.
        if (mTipDialog != null) {
            mTipDialog.cancel();
        }
        mTipDialog = CompleteToast.makeToast(mAppContext, message, icon, 0);
        mTipDialog.show();
    }

    private void checkNetworkInfo() {
        // The key type comes from the currently connected configuration.
        mWifiType = CommonUtils.getWifiKeyType(CommonUtils.getConnectedWifiConfiguration(mAppContext));
        mHasAuth = AccessPoint2.isNonEnterpriseType(mWifiType);
        // Cleared before the thread starts, so a tap in between is queued rather than answered
        // from the previous network's result.
        mPortalChecked = false;
        checkCaptivePortal();
    }

    private void checkCaptivePortal() {
        Logger2.debug("IntroduceActivity", "check captive portal");
        // The result is written straight to the field from this thread; only a tap waiting for it
        // is posted back to the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mIsCaptivePortal = CommonUtils.isCaptivePortal();
                // Set after the result, so a UI-thread reader that sees true also sees the new
                // mIsCaptivePortal.
                mPortalChecked = true;
                Logger2.debug("IntroduceActivity", "mIsCaptivePortal : " + mIsCaptivePortal);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mJoinPending) {
                            mJoinPending = false;
                            // Re-runs the tap now that mPortalChecked is true, so it goes to
                            // authentication or to the toast.
                            onJoinClicked();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCode(int event) {
        Logger2.debug("IntroduceActivity", "onWifiStatusChange : " + event);
        // 1 re-evaluates the button and 2 disables it; other events are ignored.
        if (event == 1) {
            refreshJoinButton();
        } else if (event == 2) {
            mJoinButton.setEnabled(false);
        }
    }

    @Override
    public void onStateChanged(final int stateEvent) {
        Logger2.debug("IntroduceActivity", "stateEvent : " + stateEvent);
        if (stateEvent == 256) {
            // Posted to the UI thread because refreshJoinButton changes the button. Only event
            // 256, the one registered for, is handled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshJoinButton();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (mWifiReceiver != null) {
            mWifiReceiver.unregister(mAppContext);
        }
        // Unregistered so the shared StateController stops notifying a destroyed screen.
        mWifiAuthManager.unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Only an OK from the authentication request finishes this screen, passing RESULT_OK
            // on; a cancel leaves it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
