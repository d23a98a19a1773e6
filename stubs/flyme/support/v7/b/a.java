package flyme.support.v7.b;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the vendor's text-button background, outside code not available here: a rounded
 * shape behind the given view, shaded while the view is pressed and clear otherwise.
 */
public class a extends Drawable {
    private final View mView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mPressed;

    public a(View view) {
        mView = view;
        mPaint.setColor(0x1f000000);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPressed) {
            float radius = mView.getHeight() / 2f;
            canvas.drawRoundRect(new RectF(getBounds()), radius, radius, mPaint);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
        }
        boolean changed = pressed != mPressed;
        mPressed = pressed;
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
