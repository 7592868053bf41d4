package com.quatetia.sdk.ui.floating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.utils.PrefStore;

/**
 * The round "VIP" button that GameMenu places in its AbsoluteLayout. It can be dragged (onto the
 * bin to hide it), settles at the nearer screen side when let go, and a tap opens the VIP club.
 * Left untouched for AUTO_HIDE_DELAY ms it slides half off its side and turns semi-transparent;
 * a touch makes it whole again.
 */
public class FloatButton extends View {

    public static final long AUTO_HIDE_DELAY = 3000;

    private static final int COLOR_NORMAL = Color.rgb(230, 162, 60);
    private static final int COLOR_HIDDEN = Color.rgb(140, 140, 140);
    private static final float HIDDEN_ALPHA = 0.5f;

    private final int size;
    private final int touchSlop;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AbsoluteLayout.LayoutParams params;
    private boolean touchable = true;
    private boolean halfHidden = false;

    private boolean dragging = false;
    private float downRawX;
    private float downRawY;
    private int downLeft;
    private int downTop;

    private final Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == View.VISIBLE && !dragging) {
                halfHide();
            }
        }
    };

    public FloatButton(Activity activity, int size) {
        super(activity);
        this.size = size;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size / 4f);
        // The size is fixed, so it is measured at once: GameMenu.moveView clamps by the measured
        // size before the first layout pass.
        measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    public void setParams(AbsoluteLayout.LayoutParams params) {
        this.params = params;
    }

    public AbsoluteLayout.LayoutParams getParams() {
        return params;
    }

    /**
     * Applies the position saved by PrefStore.saveFloatMenuPosition; without one the params are
     * left as they are.
     */
    public void restorePosition() {
        if (params == null) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE);
        if (prefs.contains("FloatMenuOriginX") && prefs.contains("FloatMenuOriginY")) {
            params.x = prefs.getInt("FloatMenuOriginX", params.x);
            params.y = prefs.getInt("FloatMenuOriginY", params.y);
        }
    }

    public void scheduleAutoHide() {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, AUTO_HIDE_DELAY);
    }

    /**
     * Stops a pending auto-hide and makes the button whole again.
     */
    public void cancelAutoHide() {
        handler.removeCallbacks(autoHideTask);
        showWhole();
    }

    /**
     * Called by GameMenu when the button is made visible again.
     */
    public void onShown() {
        showWhole();
        scheduleAutoHide();
    }

    public boolean isOnLeft() {
        int left = params != null ? params.x : getLeft();
        return left + getButtonWidth() / 2 < getScreenWidth() / 2;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    /**
     * Keeps the params at the place the button is laid out, so a move through GameMenu.moveView
     * lasts past the container's next layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (params != null) {
            params.x = left;
            params.y = top;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circlePaint.setColor(halfHidden ? COLOR_HIDDEN : COLOR_NORMAL);
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        // Centre the text vertically on its ascent/descent.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("VIP", cx, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAutoHide();
                dragging = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downLeft = getLeft();
                downTop = getTop();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    moveTo(downLeft + (int) dx, downTop + (int) dy);
                    GameMenu.getInstance().updateDeleteIcon();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    release();
                } else {
                    performClick();
                    scheduleAutoHide();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                } else {
                    scheduleAutoHide();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A tap opens the VIP club.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        GameMenu.getInstance().showVipClub();
        return true;
    }

    /**
     * End of a drag: dropped on the bin, GameMenu hides the button; otherwise it settles at the
     * nearer side and the position is saved.
     */
    private void release() {
        if (GameMenu.getInstance().hideDeleteIcon()) {
            return;
        }
        int x = isOnLeft() ? 0 : getScreenWidth() - getButtonWidth();
        moveTo(x, getTop());
        if (params != null) {
            PrefStore.saveFloatMenuPosition(getContext(), params.x, params.y);
        }
        scheduleAutoHide();
    }

    /**
     * Moves through GameMenu, which clamps to the screen; onLayout keeps the params in step.
     */
    private void moveTo(int x, int y) {
        GameMenu.getInstance().moveView(this, x, y);
    }

    private void halfHide() {
        int shift = getButtonWidth() / 2;
        setTranslationX(isOnLeft() ? -shift : shift);
        setAlpha(HIDDEN_ALPHA);
        halfHidden = true;
        invalidate();
    }

    private void showWhole() {
        if (halfHidden) {
            setTranslationX(0f);
            setAlpha(1f);
            halfHidden = false;
            invalidate();
        }
    }

    private int getButtonWidth() {
        return getWidth() > 0 ? getWidth() : size;
    }

    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
