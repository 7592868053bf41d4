/*
 * Full-screen SDK dialog whose content is a stack of SdkView pages in a LinearLayout container,
 * with the first page chosen by DialogMode. It registers with DialogManager on creation, and
 * DialogManager's push, pop and progress calls act on its container and progress views. Taps
 * outside text fields hide the soft keyboard, back presses pop pages before closing the dialog,
 * and dismissal slides the content away before the window closes.
 */
package com.quatetia.sdk.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.ui.view.AccountLoginView;
import com.quatetia.sdk.ui.view.ChangePasswdView;
import com.quatetia.sdk.ui.view.QuickLoginController;
import com.quatetia.sdk.ui.view.SdkView;
import com.quatetia.sdk.ui.view.UpdateAccountView;
import com.quatetia.sdk.utils.ResourceUtil;

public class SdkDialog extends Dialog {

	public enum DialogMode {
		Login,
		UpdateAccount,
		ChangePassword,
	}

	private Activity hostActivity;
	private DialogMode mode;
	private float touchDownY;
	/**
	 * Set by showProgress and cleared when the posted hide runs; back presses are ignored while it
	 * is true.
	 */
	private boolean loading;
    private View progressView, headerProgressView;
	private LinearLayout container;
	/**
	 * Set when a remembered user gets the quick login header; progress then uses the header's
	 * spinner, and back never closes the dialog.
	 */
	private boolean quickLoginShown = false;
	private View rootView;

	public SdkDialog(Activity activity, DialogMode mode) {
		super(activity, ResourceUtil.getStyleId("quatetia_dialog_full"));
		setOwnerActivity(activity);
		this.mode = mode;
		this.hostActivity = activity;
	}

	public SdkDialog(Activity activity) {
		this(activity, DialogMode.Login);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering before any page exists lets DialogManager calls reach this dialog as soon as
		// it is created.
		DialogManager.getInstance().setDialog(this);
		buildContent();
	}

	private void buildContent() {
		LayoutInflater inflater = getLayoutInflater();
		rootView = inflater.inflate(ResourceUtil.getLayoutId("quatetia_view_base"), null);

		container = (LinearLayout) rootView.findViewById(ResourceUtil.getViewId("container_view"));

		View loginBox = rootView.findViewById(ResourceUtil.getViewId("login_box"));
		FrameLayout headerBox = (FrameLayout) rootView.findViewById(ResourceUtil.getViewId("quick_login_header_box"));
		setContentView(rootView);

		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(200);
		rootView.startAnimation(animation);

        // These lookups go through the dialog's window, so setContentView must have run first.
        progressView = findViewById(ResourceUtil.getViewId("progress_view"));
        headerProgressView = findViewById(ResourceUtil.getViewId("progress_view1"));
        headerBox.setVisibility(View.GONE);
		SdkView startView;
		if (mode == DialogMode.UpdateAccount) {
			startView = UpdateAccountView.create(getContext());
		} else if (mode == DialogMode.ChangePassword) {
			startView = ChangePasswdView.create(getContext());
		} else {
			// a remembered user gets the quick login header instead of the login pages
			if (AnalyticsManager.getInstance().loadLastUser() != null) {
				loginBox.setVisibility(View.GONE);
				headerBox.setVisibility(View.VISIBLE);
				quickLoginShown = true;
				new QuickLoginController(rootView.findViewById(ResourceUtil.getViewId("quick_login_view")));

				// Returning here leaves the container without pages, so later pushes through
				// DialogManager add nothing, and back presses are ignored because quickLoginShown
				// is set.
				return;
			} else {
				loginBox.setVisibility(View.VISIBLE);
			}

			startView = com.quatetia.sdk.ui.view.AccountLoginView.newInstance(getOwnerActivity());
		}

		container.addView((View) startView, startView.getSdkViewLayoutParams());
		showPage(startView);
	}

	public void showProgress(){

		final View target = quickLoginShown? headerProgressView:progressView;
		// Showing is posted to the SDK handler, but loading is set at once, so a back press right
		// after this call is already blocked.
		QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				target.setVisibility(View.VISIBLE);
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(200);
				target.startAnimation(animation);
			}
		});

		loading = true;
	}

	public void hideProgress(){
		final View target = quickLoginShown? headerProgressView:progressView;

	        // loading is cleared only when the posted runnable runs on the view, not when this
	        // method returns.
	        target.post(new Runnable() {
	            public void run() {
	                target.setVisibility(View.GONE);
	                loading = false;
	            }
	        });

	}

	public void pushPage(SdkView page) {
		if (null != container)
			DialogManager.getInstance().pushView(container, page);
	}

	public void showPage(SdkView page) {
		boolean isFullPage = page.isFullPage();
		updateVisibility(isFullPage);

	}

	private void updateVisibility(boolean isFullPage) {
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void dismiss() {

		// Slides the content up 1500 pixels over 400 ms; the window is dismissed only when the
		// animation ends, so it stays open meanwhile.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0 , -1500);
		animation.setDuration(400);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SdkDialog.super.dismiss();
			}
		});
		rootView.startAnimation(animation);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = ev.getY();
		}else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Example: a down at y=100 and an up at y=104 count as a tap and may hide the
			// keyboard, while an up at y=110 moved 10 pixels, counts as a scroll and is passed on
			// unchanged.
			if (Math.abs(ev.getY()-touchDownY) > 5) {
				return super.dispatchTouchEvent(ev);
			}
            View v = this.getCurrentFocus();
            if (isTouchOutsideInput(ev)) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null && imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
		// Other events go to the window first and fall back to the dialog's onTouchEvent when the
		// window does not consume them.
		return !getWindow().superDispatchTouchEvent(ev) ? onTouchEvent(ev) : true;
	}

	public void hideKeyboard(Context context){
		try{
			// Any exception is caught and ignored, so a failed lookup leaves the keyboard as it is
			// and the call never throws.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if(getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
		}

	}

	public boolean isTouchOutsideInput(MotionEvent ev) {
		ViewGroup group = (ViewGroup) rootView;
		return !isTouchOnInput(group, ev);
	}

	/**
	 * Recurses depth-first through nested groups and compares the event's x and y with each
	 * EditText's bounds from getLocationInWindow, edges excluded; an exception ends the search as
	 * a miss, which the caller treats as a touch outside.
	 */
	private boolean isTouchOnInput(ViewGroup group, MotionEvent ev) {
		try {
			for (int i=0; i<group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child instanceof ViewGroup) {
					if (isTouchOnInput((ViewGroup) child, ev)) {
						return true;
					}
				} else if (child instanceof EditText) {

					int[] location = new int[2];
					child.getLocationInWindow(location);
					int left = location[0];
					int top = location[1];
					int bottom = top + child.getHeight();
					int right = left + child.getWidth();
					if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
						// this is child click
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onBackPressed() {

		// Back does nothing when the top page is a full page, while loading, or while the quick
		// login header is shown; otherwise the top page is popped, and the dialog closes only when
		// nothing could be popped. With no children, getChildAt returns null and the check goes on
		// to popView.
		if (!((container != null && container.getChildAt(container.getChildCount() - 1) != null && ((SdkView)container.getChildAt(container.getChildCount() - 1)).isFullPage()))) {
			if (!loading) {
				if (!quickLoginShown && !DialogManager.getInstance().popView(container)) {
					super.onBackPressed();
				}
			}
		}

	}
}
