package com.meizu.common.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for the vendor's list view helper, outside code not available here: a per-row divider
 * filter. After {@link #setDividerFilterListener()} a list's divider is drawn below a row only
 * where {@link #dividerEnabled(int)} allows it for that row's position.
 */
public class ListViewProxy {
    private final AbsListView mListView;

    public ListViewProxy(AbsListView listView) {
        mListView = listView;
    }

    /** Whether the divider below the row at {@code position} is drawn. */
    protected boolean dividerEnabled(int position) {
        return true;
    }

    public void setDividerFilterListener() {
        if (mListView instanceof ListView) {
            ListView list = (ListView) mListView;
            Drawable divider = list.getDivider();
            if (divider != null) {
                int height = list.getDividerHeight();
                list.setDivider(new FilteredDivider(divider));
                list.setDividerHeight(height);
            }
        }
    }

    /** Draws the list's divider only where the row above it is let through. */
    private class FilteredDivider extends Drawable {
        private final Drawable mDivider;

        FilteredDivider(Drawable divider) {
            mDivider = divider;
        }

        @Override
        public void draw(Canvas canvas) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                if (mListView.getChildAt(i).getBottom() == getBounds().top) {
                    if (dividerEnabled(mListView.getFirstVisiblePosition() + i)) {
                        mDivider.setBounds(getBounds());
                        mDivider.draw(canvas);
                    }
                    return;
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mDivider.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mDivider.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
