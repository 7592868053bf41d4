/*
 * Shows a titled message page whose body is a SpannableString: create inflates the layout, stores
 * title and text, then calls initViews to put the text into message_text, and getViewTitle hands
 * the stored title to the host.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.quatetia.sdk.utils.ResourceUtil;

public class SdkMessageView extends BaseLinearLayout {

  private SpannableString text;
  private String title;
  public SdkMessageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SdkMessageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SdkMessageView(Context context) {
    super(context);
  }

  @Override
  public void initViews() {
    ((TextView) findViewById(getIdRes("message_text"))).setText(text);
  }

  /**
   * Returns null for a null context; the cast needs the layout root to be an SdkMessageView, and
   * both fields must be set before initViews runs.
   */
  public static SdkMessageView create(Context context, String title, SpannableString text) {
    SdkMessageView view = null;
    if (context != null) {
      view = (SdkMessageView)LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("quatetia_view_sdk_message"), null);
      view.title = title;
      view.text = text;
      view.initViews();
    }
    return view;
  }

  @Override
  public String getViewTitle() {
    return title;
  }

}
