/*
 * Shows HTML in a WebView inside a fixed-size dialog that back presses and outside taps cannot
 * close. onCreate inflates the layout, sets up the WebView and the close button, then sizes the
 * content from dp constants chosen by screen orientation. Links tapped in the page are opened
 * through an ACTION_VIEW intent instead of loading in the dialog.
 */
package com.quatetia.sdk.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quatetia.sdk.utils.ResourceUtil;

public class WebDialog extends Dialog {

	private WebView webView;
	/**
	 * Width and height in dp for each orientation, scaled by screen density in onCreate.
	 */
	private static final float[] LANDSCAPE_SIZE = {380, 320};
	private static final float[] PORTRAIT_SIZE = {320, 480};
	private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Read only in onCreate, so setClosable must be called before the dialog is first shown.
	 */
	private boolean closable;
	private String html;
	private Activity activity;
	private View contentView;

	public WebDialog(Activity activity, String html) {
		super(activity);
		this.activity = activity;
		this.html = html;
	}

	public WebDialog(Activity activity) {
		this(activity, null);
	}
	
	public void loadHtml(String html, String mimeType, String encoding){
		try{
			// show runs first so that onCreate has created the WebView before loadData uses it;
			// errors are printed and the dialog stays as it is.
			show();
			this.html = html;
			webView.loadData(html, mimeType, encoding);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setClosable(boolean closeable) {
		this.closable = closeable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contentView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId("quatetia_view_web"), null);
		setupWebView();
		setupCloseButton();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float density = getContext().getResources().getDisplayMetrics().density;
		// Example: a portrait screen at density 2.0 gives 320*2+0.5 = 640.5 and 480*2+0.5 = 960.5,
		// truncated to 640 by 960 pixels; adding 0.5 makes the cast round to the nearest pixel.
		float[] size = display.getWidth() < display.getHeight() ? PORTRAIT_SIZE : LANDSCAPE_SIZE;
		this.addContentView(this.contentView, new FrameLayout.LayoutParams((int)(size[0] * density + 0.5F), (int)(size[1] * density + 0.5F)));
		// With cancelling off, the close button shown when closable is true is the dialog's own
		// control for dismissing it.
		setCancelable(false);
	}

	private void setupCloseButton() {
		contentView.findViewById(ResourceUtil.getViewId("btnBack")).setVisibility(View.GONE);
		
		if (closable) {
			View close = this.contentView.findViewById(ResourceUtil.getViewId("btnClose"));
			close.setVisibility(View.VISIBLE);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebDialog.this.dismiss();
				}
			});
		}else {
			this.contentView.findViewById(ResourceUtil.getViewId("btnClose")).setVisibility(View.GONE);
		}
	}

	private void setupWebView() {
		webView = (WebView) this.contentView.findViewById(ResourceUtil.getViewId("webview"));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);

		// Only HTML passed to the constructor is loaded here; later content arrives through
		// loadHtml.
		if (html != null) {
			webView.loadData(html, "text/html; charset=UTF-8", null);
		}

		webView.setLayoutParams(MATCH_PARENT_PARAMS);
		webView.setWebViewClient(new ExternalLinkClient());
	}

	// opens every link in an external viewer instead of the dialog
	private class ExternalLinkClient extends WebViewClient {
		/**
		 * Returning true stops the WebView from loading the URL itself, so links never change the
		 * dialog's page.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			WebDialog.this.activity.startActivity(intent);
			return true;
		}
	}
}
