/*
 * Wraps a WindowManager so that adding, updating and removing views never throws to the caller.
 * Each call is skipped when no manager was obtained, and any Throwable is logged instead of
 * propagated, so callers get no signal that a view was not shown, updated or removed.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qihoo.freewifi.plugin.log.Logger;

public class WindowManagerWrapper {
    public static final String TAG = WindowManagerWrapper.class.getSimpleName();

    private WindowManager mWm;

    /**
     * A ContextWrapper (such as an Activity or Service) supplies the manager from its base
     * context; any other context uses its application context. A null context leaves mWm null,
     * making every method a no-op.
     */
    public WindowManagerWrapper(Context context) {
        if (null != context) {
            if (context instanceof ContextWrapper) {
                mWm = (WindowManager) (((ContextWrapper) context)
                        .getBaseContext()).getSystemService(Context.WINDOW_SERVICE);
            } else {
                mWm = (WindowManager) (context.getApplicationContext()).getSystemService(Context.WINDOW_SERVICE);
            }
        }
    }

    /**
     * 添加view
     * 封装原添加wm.addview()
     * @param view
     * @param params
     */
    public void addView(View view, ViewGroup.LayoutParams params) {
        // A failure is only logged with its message, so the caller must not assume the view was
        // attached.
        try {
            if (null != mWm) {
                mWm.addView(view, params);
            }
        } catch (Throwable t) {
            if (null != t) {
                Logger.e(TAG, "WindowManagerWrapper addView exception : " + t.getMessage());
            }
        }
    }

    /**
     *更新window
     * 封装原更新wm.updateViewLayout()
     * @param view
     * @param params
     */
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        // As with addView, a failed update is logged and the view keeps its previous layout.
        try {
            if (null != mWm) {
                mWm.updateViewLayout(view, params);
            }
        } catch (Throwable t) {
            if (null != t) {
                Logger.e(TAG, "WindowManagerWrapper update exception : " + t.getMessage());
            }
        }
    }

    /**
     * 移除window
     * 封装原移除wm.removeView()
     * @param view
     */
    public void removeView(View view) {
        // A failed removal is logged and swallowed, so the view may still be attached afterwards.
        try {
            if (null != mWm) {
                mWm.removeView(view);
            }
        } catch (Throwable t) {
            if (null != t) {
                Logger.e(TAG, "WindowManagerWrapper removeView exception : " + t.getMessage());
            }
        }
    }
}
