/*
 * Runs a network depth check on screen: it binds DepthCheckService, registers itself as the
 * ResultCallback, starts the check, and then drives the UI from the service's onMessage codes.
 * Check-item messages move spinners through diagnose, secure detect and speed test, while status
 * and error callbacks advance a counted progress ring through advanceProgress. Reaching 100
 * switches to the result view, which animates the header, score and tip and colors the background
 * by score. Connection-loss and restore messages toggle a disconnected view and restart the check,
 * guarded by mPause, mDetectDone and mIsShowResult.
 */
package com.meizu.wifiadmin.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.reflect.StatusBarUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.adapter.CheckListAdapter;
import com.meizu.wifiadmin.callback.ResultCallback;
import com.meizu.wifiadmin.model.CheckInfo;
import com.meizu.wifiadmin.service.DepthCheckService;
import com.meizu.wifiadmin.ui.widget.CycleProgressView;
import com.meizu.wifiadmin.util.Logger2;

import flyme.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class DepthCheckActivity extends BaseActivity implements ResultCallback {
    /**
     * Null until onServiceConnected. Every use is guarded, so callbacks and lifecycle steps that
     * run before binding do nothing to the service.
     */
    private DepthCheckService mService;
    private ServiceConnection mConnection;
    private ListView mListView;
    private Button mFinishButton;
    private ImageView mSecureDetectImage;
    private ImageView mDiagnoseImage;
    private ImageView mSpeedTestImage;
    private TextView mTipText;
    private TextView mMarksText;
    private TextView mSSIDText;
    private TextView mDiagnoseText;
    private TextView mSecureDetectText;
    private TextView mSpeedTestText;
    private TextView mProgressText;
    private ImageView mProgressLoadingView;
    private CycleProgressView mCycleProgressView;
    private RelativeLayout mRootLayout;
    private RelativeLayout mConnectedLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProgressLayout;
    private RelativeLayout mFinishLayout;
    private RelativeLayout mMarksLayout;
    private LinearLayout mCheckItemLayout;
    private CheckListAdapter mAdapter;
    private Toolbar mToolbar;

    /**
     * The final score, set only from onError's code. animateMarks counts up to it and
     * updateBackground compares it with 60.
     */
    private int mScore;
    /**
     * mProgress is the value currently shown (0 to 100) and is moved only by the animator.
     * mTargetProgress is where the next animation ends; it only grows, capped at 100, until
     * resetView zeroes both.
     */
    private int mProgress;
    private int mTargetProgress;
    /**
     * The arg1 values of status messages already counted in this run, so each distinct status
     * advances progress once. The list is cleared whenever a check starts.
     */
    private List<Integer> mStatusList = new ArrayList<>();
    private ValueAnimator mProgressAnimator;
    /**
     * mPause follows onPause/onResume so resetView waits until the screen is visible. mDetectDone,
     * set by the disconnect message, blocks showResultView. mIsShowResult blocks the disconnected
     * view once results are showing.
     */
    private boolean mPause;
    private boolean mDetectDone;
    private boolean mIsShowResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("DepthCheckActivity", "onCreate");
        setContentView(R.layout.wa_activity_depth_check);
        initViews();
        // Binding is asynchronous; the check itself only starts in onServiceConnected.
        bindDepthCheckService();
    }

    private void initViews() {
        initToolbar();
        initProgressViews();
        initCheckItems();
        initResultViews();
    }

    private void initToolbar() {
        hideBlurActionBar();
        setActionBarIcon(R.drawable.mz_titlebar_ic_back_dark);
        mToolbar = (Toolbar) findViewById(R.id.action_bar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.wa_black));
    }

    private void initProgressViews() {
        mRootLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mConnectedLayout = (RelativeLayout) findViewById(R.id.connected_layout);
        mDisconnectedLayout = (RelativeLayout) findViewById(R.id.disconnected_layout);
        mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mSSIDText = (TextView) findViewById(R.id.ssid_main_text);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mProgressLoadingView = (ImageView) findViewById(R.id.progress_loading_view);
        mCycleProgressView = (CycleProgressView) findViewById(R.id.cycle_progress_image);

        final Animation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // A repeat count of -1 repeats forever; this loader spins until showResultView clears it.
        rotate.setRepeatCount(-1);
        rotate.setInterpolator(new LinearInterpolator());
        mProgressLoadingView.startAnimation(rotate);
    }

    private void initCheckItems() {
        mCheckItemLayout = (LinearLayout) findViewById(R.id.check_item_layout);

        RelativeLayout detectLayout = (RelativeLayout) findViewById(R.id.diagnose_layout);
        RelativeLayout secureLayout = (RelativeLayout) findViewById(R.id.secure_detect_layout);
        RelativeLayout speedTestLayout = (RelativeLayout) findViewById(R.id.speed_test_layout);

        mDiagnoseImage = (ImageView) detectLayout.findViewById(R.id.check_item_image);
        mSecureDetectImage = (ImageView) secureLayout.findViewById(R.id.check_item_image);
        mSpeedTestImage = (ImageView) speedTestLayout.findViewById(R.id.check_item_image);

        mDiagnoseText = (TextView) detectLayout.findViewById(R.id.check_item_text);
        mSecureDetectText = (TextView) secureLayout.findViewById(R.id.check_item_text);
        mSpeedTestText = (TextView) speedTestLayout.findViewById(R.id.check_item_text);

        mDiagnoseText.setText(getString(R.string.wa_doing_diagnose));
        mSecureDetectText.setText(getString(R.string.wa_doing_secure_detect));
        mSpeedTestText.setText(getString(R.string.wa_doing_speed_test));
    }

    private void initResultViews() {
        mFinishLayout = (RelativeLayout) findViewById(R.id.finish_button_layout);
        mMarksLayout = (RelativeLayout) findViewById(R.id.marks_text_layout);
        mMarksText = (TextView) findViewById(R.id.marks_text);
        mTipText = (TextView) findViewById(R.id.tip_text);
        mListView = (ListView) findViewById(R.id.depth_check_list);
        mFinishButton = (Button) findViewById(R.id.finish_button);
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new CheckListAdapter(getApplicationContext(), this);
        mListView.setAdapter(mAdapter);
        mListView.setClickable(false);
        mListView.setDivider(null);
    }

    private void bindDepthCheckService() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on the bind returning DepthCheckService.LocalBinder.
                DepthCheckService.LocalBinder binder = (DepthCheckService.LocalBinder) service;
                mService = binder.getService();
                Logger2.debug("DepthCheckActivity", "DepthCheckService is got");
                // The callback is attached before startDepthCheck, and mStatusList is emptied so
                // status counting starts over for this run.
                mService.setCallback(DepthCheckActivity.this);
                mService.startDepthCheck();
                mStatusList.clear();
            }
        };

        final Intent intent = new Intent(this, DepthCheckService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void resetView() {
        Logger2.debug("DepthCheckActivity", "resetView");
        // Only restores after a disconnect: it returns unless the disconnected view is showing and
        // the activity is resumed. If a restore message arrives while paused, the call from
        // onResume performs the reset later.
        if (mPause || mDisconnectedLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        mScore = 0;
        mProgress = 0;
        mTargetProgress = 0;
        // The running animator is cancelled so a late update cannot write an old value over the
        // zeroed progress.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
        mProgressText.setText(String.valueOf(mProgress));
        mCycleProgressView.setProgress(mProgress);
        mDiagnoseText.setTextColor(getResources().getColor(R.color.wa_black_30));
        mSecureDetectText.setTextColor(getResources().getColor(R.color.wa_black_30));
        mSpeedTestText.setTextColor(getResources().getColor(R.color.wa_black_30));
        mDiagnoseText.setText(getString(R.string.wa_doing_diagnose));
        mSecureDetectText.setText(getString(R.string.wa_doing_secure_detect));
        mSpeedTestText.setText(getString(R.string.wa_doing_speed_test));
        mDisconnectedLayout.setVisibility(View.GONE);
        mRootLayout.setVisibility(View.VISIBLE);
        // Restarts the check in the bound service and clears the counted statuses for the new run.
        if (mService != null) {
            mService.startDepthCheck();
            mStatusList.clear();
        }
    }

    private void setDisconnectView() {
        Logger2.debug("DepthCheckActivity", "setDisconnectView");
        // Ignored once results are showing or when the connected layout is not visible, so a lost
        // connection never hides a finished result.
        if (mIsShowResult || mConnectedLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        mRootLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        stopAnimation(mDiagnoseImage);
        stopAnimation(mSecureDetectImage);
        stopAnimation(mSpeedTestImage);

        if (mService != null) {
            // The service's removeMessages is called here and in onError, the two points where a
            // run stops.
            mService.removeMessages();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPause = false;
        // Each resume tries resetView, which acts only if the disconnected view was left showing.
        resetView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared before unbinding, and mConnection is nulled so the unbind
        // happens at most once.
        if (mService != null) {
            mService.clearCallback();
        }
        if (mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResult(String result) {
        mSSIDText.setText(result);
    }

    @Override
    public void onError(int code, String info) {
        // The error path ends the run: code becomes the score, the tip shows info, and the target
        // is set to exactly 100 at 50 ms per point. For example, from 70 shown this takes 1500 ms,
        // and reaching 100 opens the result view.
        mTipText.setText(info);
        mScore = code;
        mAdapter.notifyDataSetChanged();
        if (mService != null) {
            mService.removeMessages();
        }
        advanceProgress(100 - mTargetProgress, 50);
    }

    @Override
    public void onListReady(List<CheckInfo> infos) {
        mAdapter.setItems(infos);
    }

    @Override
    public void onFinish() {
        // Only when bound: the service's ArpCacheEntry list is handed to OnlineDevicesActivity
        // under the "ArpCachesInfo" key.
        if (mService != null) {
            ArrayList<ArpCacheEntry> results = mService.getSecureResults();
            Intent intent = new Intent();
            intent.setClass(DepthCheckActivity.this, OnlineDevicesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("ArpCachesInfo", results);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onMessage(Message msg) {
        Logger2.debug("DepthCheckActivity", "msg : " + msg + ", mProgress : " + mProgress
                + " , mTargetProgress : " + mTargetProgress);
        // Check items run in order. 0 starts the diagnose spinner, 8 finishes diagnose and starts
        // secure detect, 26 finishes that and starts speed test, and 27 finishes speed test. Each
        // step switches the next item's text to black from the dimmed color that resetView also
        // uses.
        switch (msg.what) {
            case 0:
                mDiagnoseText.setTextColor(getResources().getColor(R.color.wa_black));
                mDiagnoseImage.setImageResource(R.drawable.wa_check_item_image_loading);
                startRotate(mDiagnoseImage);
                break;
            case 8:
                mDiagnoseText.setText(getString(R.string.wa_done_diagnose));
                mSecureDetectText.setTextColor(getResources().getColor(R.color.wa_black));
                mSecureDetectImage.setImageResource(R.drawable.wa_check_item_image_loading);
                startRotate(mSecureDetectImage);
                stopAnimation(mDiagnoseImage);
                break;
            case 26:
                mSecureDetectText.setText(getString(R.string.wa_done_secure_detect));
                mSpeedTestText.setTextColor(getResources().getColor(R.color.wa_black));
                mSpeedTestImage.setImageResource(R.drawable.wa_check_item_image_loading);
                startRotate(mSpeedTestImage);
                stopAnimation(mSecureDetectImage);
                break;
            case 27:
                mSpeedTestText.setText(getString(R.string.wa_done_speed_test));
                // Sets the target to 99, not 100, at 100 ms per point, so finishing the speed test
                // alone never opens the result view. For example, with 60 shown and a target of
                // 70, this animates 39 points over 3900 ms. Only onError's step or a further
                // status step, capped at 100, can reach 100.
                advanceProgress(99 - mTargetProgress, 100);
                stopAnimation(mSpeedTestImage);
                break;
            case 37:
                // Each new arg1 adds 10 points at 80 ms per point; repeats of an arg1 already
                // counted in this run are ignored.
                if (addStatus(msg.arg1)) {
                    advanceProgress(10, 80);
                }
                break;
            case 39:
                // 39 restores the connection: results are allowed again and resetView restarts the
                // check. 40 marks the run interrupted, which also suppresses showResultView until
                // 39 arrives.
                mDetectDone = false;
                resetView();
                break;
            case 40:
                mDetectDone = true;
                setDisconnectView();
                break;
            case 16:
                Logger2.debug("DepthCheckActivity", "DETECT_DONE result : " + msg.arg2);
                // Stores arg2 as the activity result under "depth_result". The screen stays open,
                // and the caller receives the result when it finishes.
                final Intent intent = new Intent();
                intent.putExtra("depth_result", msg.arg2);
                setResult(RESULT_OK, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Adds step to the target, capped at 100, and animates the shown number and ring from the
     * current value to it, taking delay ms per point. For example, with 25 shown, a target of 30,
     * step 10 and delay 80, the target becomes 40 and 15 points run over 1200 ms. Any running
     * animation is cancelled first, so the new one starts from the value actually shown.
     */
    private void advanceProgress(int step, int delay) {
        mTargetProgress += step;
        if (mTargetProgress > 100) {
            mTargetProgress = 100;
        }
        if (mTargetProgress >= mProgress) {
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
            }
            mProgressAnimator = ValueAnimator.ofInt(mProgress, mTargetProgress);
            mProgressAnimator.setDuration((mTargetProgress - mProgress) * delay);
            mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (Integer) animation.getAnimatedValue();
                    mProgressText.setText(String.valueOf(mProgress));
                    // The ring takes a fraction, so 45 is drawn as 0.45.
                    mCycleProgressView.setProgress(mProgress / 100f);
                }
            });
            mProgressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cancelling also ends an animation, so this runs whenever advanceProgress
                    // replaces an animator. The check on the shown value limits the result view to
                    // counts that really reached 100.
                    if (mProgress == 100) {
                        mProgressAnimator.cancel();
                        showResultView();
                    }
                }
            });
            mProgressAnimator.start();
        }
    }

    private void showResultView() {
        // Skipped while a disconnect is pending; otherwise the result is marked as shown, which
        // stops later disconnect messages from hiding it.
        if (mDetectDone) {
            return;
        }
        mIsShowResult = true;
        mProgressLoadingView.clearAnimation();
        mListView.setVisibility(View.VISIBLE);

        // The SSID, title, back icon and status bar switch to their light variants for the result
        // background.
        final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
        mSSIDText.setTypeface(normal);
        mSSIDText.setTextColor(getResources().getColor(R.color.white));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        StatusBarUtils.setStatusBarLightMode(this, false);
        setActionBarIcon(R.drawable.mz_titlebar_ic_back_light);
        fadeOut(mProgressLayout);
        fadeOut(mCheckItemLayout);
        animateHeader();
        animateMarks();
        animateTipText();
        updateBackground();
    }

    /**
     * Shrinks the root layout from the full window height to the result background height plus the
     * tip text, over 384 ms. For example, with a window of 2000, a background of 800 and a tip of
     * 60, the delta is 1140, so the height is 1430 at halfway and 860 at the end. Meanwhile the
     * finish bar slides up from its own height to 0, and the SSID moves from its start top margin
     * to its end top margin while shrinking to about two thirds (1 - 0.333).
     */
    private void animateHeader() {
        final int tipHeight = mTipText.getHeight();
        final int mainHeight = getResources().getDimensionPixelOffset(R.dimen.wa_check_result_background_height);
        final int finishLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.wa_check_finish_layout_height);
        final int baseHeight = getWindow().getDecorView().getHeight();
        final int heightDelta = baseHeight - mainHeight - tipHeight;
        final int marginTopEnd = getResources().getDimensionPixelOffset(R.dimen.wa_check_ssid_text_margin_top_end);
        final int marginDelta = getResources().getDimensionPixelOffset(R.dimen.wa_check_ssid_text_margin_top_start)
                - marginTopEnd;
        // The same LayoutParams object is edited on every frame and set back to apply the new
        // margin.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSSIDText.getLayoutParams();

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(384);
        animator.setInterpolator(PathInterpolatorCompat.create(0.16f, 0, 0.1f, 1f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float percent = (Float) animation.getAnimatedValue();
                final ViewGroup.LayoutParams params = mRootLayout.getLayoutParams();
                params.height = baseHeight - (int) (heightDelta * percent);
                mRootLayout.setLayoutParams(params);
                mFinishLayout.setTranslationY(finishLayoutHeight * (1 - percent));

                layoutParams.topMargin = marginTopEnd + (int) (marginDelta * (1 - percent));
                mSSIDText.setLayoutParams(layoutParams);
                mSSIDText.setScaleX(1f - 0.333f * percent);
                mSSIDText.setScaleY(1f - 0.333f * percent);
            }
        });
        animator.start();
    }

    /**
     * Starts 200 ms in and fades the marks in while counting from 0 to mScore; for example, a
     * score of 80 shows 40 at the halfway point.
     */
    private void animateMarks() {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(384);
        animator.setStartDelay(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float percent = (Float) animation.getAnimatedValue();
                mMarksLayout.setAlpha(percent);
                mMarksText.setText(String.valueOf((int) (percent * mScore)));
            }
        });
        animator.start();
    }

    private void animateTipText() {
        final Animation alpha = new AlphaAnimation(0, 1f);
        alpha.setDuration(320);
        // Starts 384 ms in, when the header animation of the same length has ended; fillAfter
        // keeps the text visible afterwards.
        alpha.setStartOffset(384);
        alpha.setInterpolator(new LinearInterpolator());
        alpha.setFillAfter(true);
        mTipText.startAnimation(alpha);
    }

    private void startRotate(View view) {
        final Animation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(-1);
        view.startAnimation(rotate);
    }

    /**
     * Setting the repeat count to 0 lets the current turn finish instead of cutting the spinner
     * off. Views with no animation are left alone.
     */
    private void stopAnimation(View view) {
        final Animation rotate = view.getAnimation();
        if (rotate != null) {
            rotate.setRepeatCount(0);
        }
    }

    /**
     * A tip equal to the dangerous-result string wins over the score. Otherwise a score under 60
     * (e.g. 59) gets the unavailable background, and 60 or more gets the default one.
     */
    private void updateBackground() {
        final String tip = mTipText.getText().toString();
        final String dangerous = getString(R.string.na_detect_result_dangerous);
        if (!TextUtils.isEmpty(tip) && tip.equals(dangerous)) {
            mRootLayout.setBackgroundResource(R.drawable.wa_check_background_dangerous);
        } else if (mScore < 60) {
            mRootLayout.setBackgroundResource(R.drawable.wa_check_background_unavailable);
        } else {
            mRootLayout.setBackgroundResource(R.drawable.wa_wifi_layout_default_color);
        }
    }

    /**
     * Returns whether the value was new; the int is boxed, so contains compares by value.
     */
    private boolean addStatus(int msgWhat) {
        if (mStatusList.contains(msgWhat)) {
            Logger2.debug("DepthCheckActivity", "mStatusList contains : " + msgWhat);
            return false;
        }
        mStatusList.add(msgWhat);
        return true;
    }

    /**
     * fillAfter keeps the view transparent after 160 ms, though it still takes up its space in the
     * layout.
     */
    private void fadeOut(View view) {
        final Animation alpha = new AlphaAnimation(1f, 0);
        alpha.setDuration(160);
        alpha.setInterpolator(PathInterpolatorCompat.create(0.33f, 0, 0.66f, 1f));
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

}
