package com.meizu.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/** Stand-in for the vendor's resource helpers, outside code not available here: a blurred copy of a drawable. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * Blurs by drawing at {@code scale} of the size and stretching back with filtering; a non-zero
     * {@code color} is laid over the result. A drawable with no size (a plain colour) stays as is.
     */
    public static Drawable createBlurDrawable(Drawable drawable, float scale, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable result = drawable;
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w > 0 && h > 0 && scale > 0 && scale < 1) {
            Bitmap small = Bitmap.createBitmap(Math.max(1, (int) (w * scale)),
                    Math.max(1, (int) (h * scale)), Bitmap.Config.ARGB_8888);
            Drawable copy = drawable.getConstantState() != null
                    ? drawable.getConstantState().newDrawable().mutate() : drawable;
            copy.setBounds(0, 0, small.getWidth(), small.getHeight());
            copy.draw(new Canvas(small));
            result = new BitmapDrawable(null, Bitmap.createScaledBitmap(small, w, h, true));
        }
        if (color != 0) {
            result = new LayerDrawable(new Drawable[] {result, new ColorDrawable(color)});
        }
        return result;
    }
}
