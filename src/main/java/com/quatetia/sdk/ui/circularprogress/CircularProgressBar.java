/*
 * Draws a fixed arc with a rounded stroke inside the view's padding and animates it by re-posting
 * one Runnable on the view's queue. Each run moves the start angle forward and invalidates, and
 * onDraw draws at that angle. The spinning flag is the only switch: the runnable checks it before
 * each step, and attach and detach re-post or drop the callbacks without changing it.
 */
package com.quatetia.sdk.ui.circularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Small spinner: a 270 degree arc that turns while spinning. startSpinning() starts it, stopSpinning() stops it.
 */
public class CircularProgressBar extends View {
    /**
     * At 8 degrees every 16 ms, a full turn takes 45 frames, about 720 ms.
     */
    private static final int FRAME_DELAY_MS = 16;
    private static final float DEGREES_PER_FRAME = 8f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float startAngle;
    private boolean spinning;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!spinning) {
                return;
            }
            // The modulo keeps the angle in [0, 360); for example 352 + 8 gives 0.
            startAngle = (startAngle + DEGREES_PER_FRAME) % 360f;
            invalidate();
            // Posting itself again keeps the loop going until the flag is cleared or the callback
            // is removed.
            postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#20A3B3"));
        // 4 dp is converted to pixels for the screen density, for example 8 px at density 2.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
    }

    /**
     * Starts spinning; does nothing when already spinning.
     */
    public void startSpinning() {
        if (spinning) {
            return;
        }
        spinning = true;
        // Removing first leaves at most one frame queued; two queued frames would turn the arc
        // twice as fast.
        removeCallbacks(frame);
        post(frame);
    }

    /**
     * Stops spinning and leaves the arc where it is.
     */
    public void stopSpinning() {
        spinning = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The frame callbacks die with the window; spinning stays set so a re-attach resumes.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (spinning) {
            // Clears any stale callback before re-posting, so a re-attach does not queue a second
            // frame.
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the arc path, so insetting by half its width keeps it inside the
        // padding; an 8 px stroke is inset 4 px.
        float inset = paint.getStrokeWidth() / 2f;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(arcBounds, startAngle, SWEEP_ANGLE, false, paint);
    }
}
