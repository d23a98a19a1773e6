/*
 * Draws a circular progress ring in three passes: a flat base ring, a gradient arc whose sweep
 * follows the progress, and a white dashed ring over both that splits the ring into 3-degree
 * ticks. Sizes, paints and effects are set up in onPreDraw, which unregisters itself after its
 * first call. setProgress clamps the progress and rounds it to whole ticks, and it redraws only
 * when the tick count changes.
 */
package com.meizu.wifiadmin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.meizu.wifiadmin.R;

public class CycleProgressView extends View implements ViewTreeObserver.OnPreDrawListener {
    /**
     * A fraction from 0 to 1; it also sets where the gradient reaches its end color.
     */
    protected float progress = 0;
    /**
     * Always a multiple of 3 degrees, from angleForProgress.
     */
    protected int sweepAngle = 0;
    protected RectF arcRect;
    protected int strokeWidth;
    protected Paint paint = new Paint();
    protected PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
            Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    protected PathEffect dashEffect;
    protected SweepGradient sweepGradient;

    protected int viewWidth;
    protected int viewHeight;
    protected int[] gradientColors;
    protected int centerX;
    protected int centerY;

    public CycleProgressView(Context context) {
        super(context);
        registerPreDrawListener();
    }

    public CycleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerPreDrawListener();
    }

    public CycleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerPreDrawListener();
    }

    public void registerPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.wa_check_progress_stroke_width);

        final int dashOff = getResources().getDimensionPixelSize(R.dimen.wa_check_progress_stroke_on);
        final float inset = strokeWidth / 2;
        // Arc length of 3 degrees along the stroke's centre line, whose diameter is viewWidth
        // minus strokeWidth; a 200 px view with a 10 px stroke gives 190 * π * 3 / 360, about 4.97
        // px.
        final float dashGap = (float) ((viewWidth - strokeWidth) * Math.PI) * 3 / 360;
        final int baseColor = getResources().getColor(R.color.wa_black_5);
        final int mColor = getResources().getColor(R.color.wa_check_progress_stroke_start);
        final int endColor = getResources().getColor(R.color.wa_check_progress_stroke_end);
        final int whiteColor = getResources().getColor(R.color.white);
        gradientColors = new int[]{mColor, endColor};

        // In each 3-degree period the white paint covers dashGap - dashOff and leaves dashOff
        // unpainted, so the rings below show through as one short tick per period.
        dashEffect = new DashPathEffect(new float[]{dashGap - dashOff, dashOff}, 0f);
        arcRect = new RectF(inset, inset, viewWidth - inset, viewHeight - inset);
        // Both colors are the same, so this shader paints the base ring in one flat color.
        sweepGradient = new SweepGradient(centerX, centerY, baseColor, baseColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(whiteColor);

        getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        // Rotating by -90 degrees moves angle 0 from three o'clock to twelve o'clock, so every arc
        // starts at the top and runs clockwise.
        canvas.rotate(-90f, centerX, centerY);

        canvas.save();
        paint.setShader(sweepGradient);
        paint.setPathEffect(null);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawArc(arcRect, 0f, 360f, false, paint);
        canvas.restore();

        canvas.save();
        // The gradient goes from the start color at 0 to the end color at the progress fraction of
        // a full turn, so the tip of the arc is in the end color.
        paint.setShader(new SweepGradient(centerX, centerY, gradientColors, new float[]{0f, progress}));
        paint.setPathEffect(null);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawArc(arcRect, 0f, sweepAngle, false, paint);
        canvas.restore();

        canvas.save();
        paint.setShader(null);
        paint.setPathEffect(dashEffect);
        paint.setStrokeWidth(strokeWidth + 2);     //流光线要宽一点
        canvas.drawArc(arcRect, 0f, 360f, false, paint);
        canvas.restore();
    }

    public void setProgress(float progress) {
        // Clamps the input to the range 0 to 1.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 1) {
            progress = 1;
        }
        // Changes smaller than 0.001 are ignored.
        if (Math.abs(this.progress - progress) < 0.001) {
            return;
        }
        this.progress = progress;

        final int angle = angleForProgress(progress);
        // Redraws only when the rounded angle changes, so small steps within one tick do not cause
        // a redraw.
        if (sweepAngle != angle) {
            sweepAngle = angle;
            invalidate();
        }
    }

    protected int angleForProgress(float progress) {
        // Truncates to whole degrees, then down to a multiple of 3 to match the dash period: 0.51
        // gives 183.6, then 183; 0.515 gives 185.4, which also ends at 183.
        return ((int) (360 * progress)) / 3 * 3;
    }
}
