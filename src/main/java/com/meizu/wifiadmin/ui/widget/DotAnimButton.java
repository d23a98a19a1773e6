/*
 * Draws a button's rounded background and centred label itself. In state 1 it also draws two dots
 * after the label that fade in turn and drift right in a 1243 ms loop. The constructor only builds
 * the AnimatorSet; setState(1) starts it and setState(0) cancels it, which also hides both dots.
 * One animator moves both dots by the same offset, and a second runs a 0 to 1243 time track that
 * is mapped to each dot's alpha. setEnabled and setPressed change the stored colors, which
 * drawBackground applies on each draw.
 */
package com.meizu.wifiadmin.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;

public class DotAnimButton extends TextView {
    /**
     * 0 draws only the label and 1 also draws the dots; setState ignores any other value.
     */
    private int state;
    /**
     * The label drawLabel paints; taken from getText() once at construction and replaced only
     * through setCurrentText.
     */
    private CharSequence text;

    private volatile Paint textPaint;
    private Paint backgroundPaint;

    private Paint dotPaintLeft;
    private Paint dotPaintRight;

    /**
     * Horizontal offsets in pixels, from 0 to 20, always equal for both dots.
     */
    private float leftDotOffset;
    private float rightDotOffset;

    private AnimatorSet animatorSet;

    private int backgroundColor; //背景色
    private int textColor; //文字色

    public DotAnimButton(Context context) {
        this(context, null);
    }

    public DotAnimButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public DotAnimButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        initPaints();
        startAnimation();
    }

    private void initPaints() {
        setGravity(Gravity.CENTER);
        backgroundColor = getResources().getColor(R.color.wa_button_disabled_background);
        textColor = getResources().getColor(R.color.white);
        text = getText();
        final float textSize = getTextSize();

        // 绘制按钮背景
        backgroundPaint = new Paint();
        backgroundPaint.setShader(null);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // 绘制按钮文字
        textPaint = new Paint();
        textPaint.setShader(null);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        // 绘制动态点
        dotPaintLeft = new Paint();
        dotPaintLeft.setAntiAlias(true);
        dotPaintLeft.setColor(textColor);
        dotPaintLeft.setTextSize(textSize);

        dotPaintRight = new Paint();
        dotPaintRight.setAntiAlias(true);
        dotPaintRight.setColor(textColor);
        dotPaintRight.setTextSize(textSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, textPaint);
        }
        // Starts in state 0, without dots.
        state = 0;
        invalidate();
    }

    // 前景动画，第一个点移动，第二个点移动，恢复
    private void startAnimation() {
        //总共 1243
        final ValueAnimator animatorX = ValueAnimator.ofFloat(0, 20);
        // Moves the offset from 0 to 20 px over 1243 ms and restarts forever; each update redraws
        // the button.
        animatorX.setInterpolator(PathInterpolatorCompat.create(0.11F, 0.0F, 0.12F, 1.0F));
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float delta = (float) valueAnimator.getAnimatedValue();
                leftDotOffset = delta;
                rightDotOffset = delta;
                invalidate();
            }
        });
        animatorX.setDuration(1243);
        animatorX.setRepeatMode(ValueAnimator.RESTART);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);

        // Runs over the same 1243 ms and repeats forever, so its value is the elapsed time in the
        // current cycle, in step with the offset animator; it only sets alphas and relies on the
        // offset animator's invalidate to redraw.
        final ValueAnimator intAnimator = ValueAnimator.ofInt(0, 1243).setDuration(1243);
        intAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int track = (int) intAnimator.getAnimatedValue();
                int leftDotAlpha = alphaForLeftDot(track);
                int rightDotAlpha = alphaForRightDot(track);
                dotPaintLeft.setAlpha(leftDotAlpha);
                dotPaintRight.setAlpha(rightDotAlpha);
            }
        });
        intAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dotPaintLeft.setAlpha(0);
                dotPaintRight.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after a cancel, so setState(0) leaves both alphas at 0.
                dotPaintLeft.setAlpha(0);
                dotPaintRight.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        intAnimator.setRepeatMode(ValueAnimator.RESTART);
        intAnimator.setRepeatCount(ValueAnimator.INFINITE);

        animatorSet = new AnimatorSet();
        // Both animators start and stop together.
        animatorSet.play(animatorX).with(intAnimator);
    }

    /**
     * Right dot: fades in over 0 to 83 ms at 255/83 per ms (83 gives 255), stays fully opaque
     * until 1000, fades out by 1083 (1000 gives 255, 1083 gives 0), then stays hidden until 1243.
     */
    private int alphaForRightDot(int i) {
        int rightDotAlpha = 0xff;
        if (i >= 0 && i <= 83) {
            rightDotAlpha = (int) (i * 3.072289156626506);
        } else if (83 < i && i <= 1000) {
            rightDotAlpha = 0xff;
        } else if (1000 < i && i <= 1083) {
            rightDotAlpha = (int) (-3.072289156626506 * (i - 1083));
        } else if (1083 < i && i <= 1243) {
            rightDotAlpha = 0x00;
        }
        return rightDotAlpha;
    }

    /**
     * Left dot: hidden until 160, fades in by 243 (243 gives 255), stays fully opaque until 1160,
     * then fades out by 1243, so it trails the right dot by 160 ms.
     */
    private int alphaForLeftDot(int i) {
        int alpha = 0xff;
        if (i >= 0 && i <= 160) {
            alpha = 0x00;
        } else if (160 < i && i <= 243) {
            alpha = (int) (3.072289156626506 * (i - 160));
        } else if (243 < i && i <= 1160) {
            alpha = 0xff;
        } else if (1160 < i && i <= 1243) {
            alpha = (int) (-3.072289156626506 * (i - 1243));
        }
        return alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawLabel(canvas);
    }

    private void drawBackground(Canvas canvas) {
        final RectF rect = new RectF();
        // A radius of half the height gives semicircular ends; the rectangle is inset 2 px on
        // every side.
        final float radius = getMeasuredHeight() / 2;

        rect.left = 2.0f;
        rect.top = 2.0f;
        rect.right = getMeasuredWidth() - 2;
        rect.bottom = getMeasuredHeight() - 2;

        // Applied again on each draw so color changes from setEnabled and setPressed appear at the
        // next draw.
        backgroundPaint.setColor(backgroundColor);
        //绘制圆角矩形
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
    }

    private void drawLabel(Canvas canvas) {
        final Paint paint = textPaint;
        // Moves the baseline down from the vertical centre by half of ascent plus descent so the
        // glyphs sit centred; the dots are drawn with their centres on this baseline.
        final float baseline = canvas.getHeight() / 2 - (paint.descent() / 2 + paint.ascent() / 2);
        float textWidth = 0;
        if (text == null) {
            // A null label is treated as empty, with width 0.
            text = "";
        }

        textWidth = paint.measureText(text.toString());
        final float radius = 4f;
        switch (state) {
            case 0:
                canvas.drawText(text.toString(), (getMeasuredWidth() - textWidth) / 2.0f, baseline, paint);
                break;
            case 1:
                canvas.drawText(text.toString(), (getMeasuredWidth() - textWidth) / 2.0f, baseline, paint);
                // The left dot is 4 px past the label's right edge plus the offset, and the right
                // dot sits 20 px further along (20 + radius versus 4); for a 300 px button with a
                // 100 px label the centres start at 204 and 224.
                canvas.drawCircle(((getMeasuredWidth() + textWidth) / 2) + 4f + leftDotOffset, baseline, radius, dotPaintLeft);
                final float xRightPoint = (getMeasuredWidth() + textWidth) / 2 + 20 + radius + rightDotOffset;
                canvas.drawCircle(xRightPoint, baseline, radius, dotPaintRight);
                break;
        }
    }

    public void setState(int state) {
        if (this.state != state) {
            // Logs the state before the change.
            Logger2.debug("DotAnimButton", "setState" + this.state);
            switch (state) {
                case 1:
                    this.state = state;
                    animatorSet.start();
                    break;
                case 0:
                    this.state = state;
                    animatorSet.cancel();
                    break;
            }
            // Redraws so the dots appear or disappear right away.
            invalidate();
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled uses white text on the unpressed background; disabled uses the disabled text and
        // background colors.
        if (enabled) {
            textColor = getResources().getColor(R.color.white);
            backgroundColor = getResources().getColor(R.color.wa_button_unpressed);
        } else {
            textColor = getResources().getColor(R.color.wa_button_disabled_text);
            backgroundColor = getResources().getColor(R.color.wa_button_disabled_background);
        }
        // The constructor's inflation calls this before initPaints has made the paint.
        if (textPaint != null) {
            textPaint.setColor(textColor);
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The text stays white either way; the new background color shows at the next draw.
        if (pressed) {
            textColor = getResources().getColor(R.color.white);
            backgroundColor = getResources().getColor(R.color.wa_button_pressed);
        } else {
            textColor = getResources().getColor(R.color.white);
            backgroundColor = getResources().getColor(R.color.wa_button_unpressed);
        }
    }

    public void setCurrentText(final CharSequence text) {
        // Changes only what drawLabel paints; TextView's own text stays the same.
        this.text = text;
        invalidate();
    }
}
