package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/** Stand-in for the vendor's rating bar, outside code not available here: the platform RatingBar. */
public class MzRatingBar extends RatingBar {
    public MzRatingBar(Context context) {
        super(context);
    }

    public MzRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MzRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
