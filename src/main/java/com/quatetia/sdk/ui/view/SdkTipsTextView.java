package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that shows page messages. Pages find it by the tag "122454124" and call showTips; the
 * login page also uses one as its login button.
 */
public class SdkTipsTextView extends TextView {

    public SdkTipsTextView(Context context) {
        super(context);
    }

    public SdkTipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkTipsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the message and makes the view visible.
     */
    public void showTips(String msg) {
        setText(msg);
        setVisibility(VISIBLE);
    }
}
