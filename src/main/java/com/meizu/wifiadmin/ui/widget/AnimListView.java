/*
 * Slides a ListView's children up into place with a layout animation and reports progress to one
 * listener. startItemAnimation builds a fresh controller on each call. animatingCount is animation
 * starts minus ends; state 1 is sent on each start, and state 2 only when the count falls back to
 * zero.
 */
package com.meizu.wifiadmin.ui.widget;

import android.content.Context;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class AnimListView extends ListView {
    private AnimStateListener animStateListener;
    private int animatingCount;

    public AnimListView(Context context) {
        super(context);
    }

    public AnimListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept; a new one replaces the old.
     */
    public void setStateListener(final AnimStateListener listener) {
        animStateListener = listener;
    }

    public void clearStateListener() {
        animStateListener = null;
    }

    public void startItemAnimation() {
        setLayoutAnimation(createLayoutAnimation());
        startLayoutAnimation();
    }

    private LayoutAnimationController createLayoutAnimation() {
        // Each child starts one parent height below its slot (Y from 1 to 0, relative to the
        // parent) and slides up to it, with no horizontal move.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(448);
        animation.setInterpolator(PathInterpolatorCompat.create(0.16f, 0.0f, 0.2f, 1.0f));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (animStateListener != null) {
                    animStateListener.onStateChanged(1);
                }
                animatingCount++;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatingCount--;
                // Sends state 2 only once every started animation has ended.
                if (animatingCount == 0 && animStateListener != null) {
                    animStateListener.onStateChanged(2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        // Each child starts 0.06 of the 448 ms duration after the one before it, about 27 ms.
        return new LayoutAnimationController(animation, 0.06f);
    }

    public interface AnimStateListener {
        void onStateChanged(int animationState);
    }
}
