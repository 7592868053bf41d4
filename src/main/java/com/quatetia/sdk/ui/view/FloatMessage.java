/*
 * Wraps an inflated message bubble whose TextView is filled by setText and which pops in and out
 * with scale animations. show remembers which side the bubble grows from in pivotLeft, and hide
 * shrinks it back toward that same side. Showing makes the view visible before animating, and
 * hiding ends with it GONE once the shrink finishes.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.quatetia.sdk.utils.ResourceUtil;

public class FloatMessage {

  public View view;
  private TextView message;

  /**
   * Written by show and reused by hide; it is false until the first show, so a hide before any
   * show pivots on the right side.
   */
  private boolean pivotLeft;

  FloatMessage(View v) {
    this.view = v;
    message = (TextView) this.view.findViewById(ResourceUtil.getViewId("msg"));
  }

  public void setText(String msg) {
    message.setText(msg);
  }

  /**
   * hide with current pivot
   */
  public void hide() {
    animateHide(pivotLeft);
  }

  /**
   * Show and set pivot left/right
   * @param left
   */
  public void show(boolean left) {
    pivotLeft = left;
    // An earlier hide left the view GONE.
    view.setVisibility(View.VISIBLE);
    // The pivot sits at 10% or 90% of the width and at the vertical centre, so the bubble grows
    // out of the chosen edge.
    float pivot = left ? 0.1f : 0.9f;
    // First stage overshoots horizontally: x scales from 0 to 1.1 while y scales from 0 to 1, over
    // 150 ms.
    final ScaleAnimation zoomInAndOut = new ScaleAnimation(0f, 1.1f, 0f, 1f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
    zoomInAndOut.setDuration(150);
    final ScaleAnimation backToNormal = new ScaleAnimation(1.1f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
    backToNormal.setDuration(100);
    backToNormal.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      public void onAnimationRepeat(Animation animation) {}

      public void onAnimationEnd(Animation animation) {}
    });
    zoomInAndOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      public void onAnimationRepeat(Animation animation) {}

      // Chains the second stage, which settles x from 1.1 back to 1 over 100 ms, for 250 ms in
      // all.
      public void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        view.startAnimation(backToNormal);
      }
    });
    view.startAnimation(zoomInAndOut);
  }

  /**
   * hide with pivot left/right
   * @param left
   */
  public void animateHide(boolean left) {
    float pivot = left ? 0.1f : 0.9f;
    ScaleAnimation zoomAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
    zoomAnim.setDuration(150);
    zoomAnim.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {}

      public void onAnimationRepeat(Animation animation) {}

      // GONE is set only after the 150 ms shrink ends, so the view stays on screen while it
      // animates out.
      public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
        view.clearAnimation();
      }
    });
    view.startAnimation(zoomAnim);
  }

  public static FloatMessage create(Context context) {
    return new FloatMessage(LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("quatetia_view_float_msg"), null));
  }
}
