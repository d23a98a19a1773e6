package com.meizu.ptrpullrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the vendor's pull-to-refresh container, outside code not available here: a frame
 * around one scrolling child. Dragging down while the child is at its top moves the child with
 * the finger; let go past the threshold, it shows a spinner and calls the listener's {@code a()}
 * until {@code h()} ends the refresh. {@code setEnablePull(false)} turns pulling off.
 */
public class PtrPullRefreshLayout extends FrameLayout {
    private com.meizu.ptrpullrefreshlayout.a.a mListener;
    private ProgressBar mSpinner;
    private boolean mEnablePull = true;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop;
    private final int mThreshold;

    public PtrPullRefreshLayout(Context context) {
        this(context, null);
    }

    public PtrPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setPullGetDataListener(com.meizu.ptrpullrefreshlayout.a.a listener) {
        mListener = listener;
    }

    public void setEnablePull(boolean enable) {
        mEnablePull = enable;
    }

    /** Ends the refresh: hides the spinner and puts the content back. */
    public void h() {
        mRefreshing = false;
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
        }
        moveContent(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnablePull || mRefreshing || getChildCount() == 0) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mDragging = ev.getY() - mDownY > mTouchSlop && !getChildAt(0).canScrollVertically(-1);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = Math.max(0, ev.getY() - mDownY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveContent(pulled);
                return true;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                if (pulled >= mThreshold) {
                    startRefresh();
                } else {
                    moveContent(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                moveContent(0);
                return true;
        }
        return mDragging;
    }

    private void startRefresh() {
        mRefreshing = true;
        moveContent(mThreshold);
        if (mSpinner == null) {
            mSpinner = new ProgressBar(getContext());
            addView(mSpinner, new LayoutParams(mThreshold / 2, mThreshold / 2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }
        mSpinner.setTranslationY(mThreshold / 4f);
        mSpinner.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.a();
        }
    }

    private void moveContent(float y) {
        if (getChildCount() > 0) {
            getChildAt(0).setTranslationY(y);
        }
    }
}
