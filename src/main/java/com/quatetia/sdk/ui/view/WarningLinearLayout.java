package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Frame around an input field. showWarning paints the frame red; the mark goes away as soon as the
 * text of the EditText it holds changes.
 */
public class WarningLinearLayout extends LinearLayout {
    private static final int WARNING_COLOR = Color.parseColor("#E53935");

    private boolean warning;
    private Drawable normalBackground;
    private EditText watchedEdit;

    private final TextWatcher clearOnEdit = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            clearWarning();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public WarningLinearLayout(Context context) {
        super(context);
    }

    public WarningLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        watchEditText();
    }

    /**
     * Marks the field. Calling it again while marked does nothing.
     */
    public void showWarning() {
        // Fields added in code are picked up here, since onFinishInflate only runs for layouts.
        watchEditText();
        if (warning) {
            return;
        }
        warning = true;
        normalBackground = getBackground();
        setBackgroundColor(WARNING_COLOR);
    }

    private void clearWarning() {
        if (!warning) {
            return;
        }
        warning = false;
        setBackground(normalBackground);
        normalBackground = null;
    }

    private void watchEditText() {
        if (watchedEdit != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                watchedEdit = (EditText) child;
                watchedEdit.addTextChangedListener(clearOnEdit);
                return;
            }
        }
    }
}
