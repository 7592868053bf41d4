/*
 * Shows a web page in a dialog and picks what to load by page type: one of two bundled HTML
 * assets, a link from the caller, or a VIP page whose address is first fetched from the server.
 * onCreate picks the layout, sizes the window for the VIP case and configures the WebView. It
 * exposes this object to page script under the name java, then either starts the VIP request or
 * calls loadPage. Page script can open external links, close the dialog and ask for an image
 * upload, whose resulting path is pushed back into the page. loadPage, the request callback and
 * the link filter share the url field, while the spinner methods and the back key share the
 * loading flag.
 */
package com.quatetia.sdk.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quatetia.image.ImageUploadTask.UploadCallback;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.core.DeviceInfo;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.utils.DensityUtils;
import com.quatetia.sdk.utils.ResourceUtil;
import com.quatetia.sdk.utils.SdkLog;


import org.json.JSONObject;

public class WebPageDialog extends Dialog implements HttpCallback {
    /**
     * Current page address. loadPage and requestDidSuccess overwrite it, and the link filter
     * compares hosts against whatever it holds at the time.
     */
    private String url;
    private WebView webView;

    private View rootView;
    private View progressView;
    private boolean loading;
    private PageType pageType;
    private ImageView logoView;
    private boolean withTitle = false;

    /**
     * Uses the full-screen style. The link constructors chain here with PageType.Other.
     */
    public WebPageDialog(Context context, PageType pageType) {
        super(context, ResourceUtil.getStyleId("quatetia_dialog_full"));
        this.pageType = pageType;
    }
    public WebPageDialog(Context context,PageType pageType,String url){
        // Unlike the other constructors, this one uses the default dialog theme rather than the
        // full-screen style.
        super(context);
        this.pageType = pageType;
        this.url = url;
    }
    public WebPageDialog(Context context, String link){
        this(context,PageType.Other);
        this.url = link;
    }
    public WebPageDialog(Context context, String link,boolean withTitle){
        this(context,PageType.Other);
        this.url = link;
        this.withTitle = withTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // vipClub uses the half layout. Every other type uses the full web layout.
        int layoutId = pageType == PageType.vipClub ? ResourceUtil.getLayoutId("quatetia_view_web_half")
                : ResourceUtil.getLayoutId("quatetia_view_web");
        rootView = getLayoutInflater().inflate(layoutId, null);
        // In landscape the VIP window is shrunk from the reported screen size: a size array of
        // {2400, 1080} gives a 2200 by 980 window. The window background is cleared so only the
        // card shows, and a tap outside closes it.
        if (pageType == PageType.vipClub&& (DeviceInfo.isLandscape(rootView.getContext()) )) {
            final WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            int[] screenInfo = DeviceInfo.getScreenSize(getContext());
            attrs.width = screenInfo[0] - 200;
            attrs.height = screenInfo[1] - 100;
            getWindow().setAttributes(attrs);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            setCanceledOnTouchOutside(true);
        }
        if (pageType == PageType.vipClub) {
            CardView cardView = rootView.findViewById(ResourceUtil.getViewId("cardview"));
            if (cardView != null) {
                // 22 dp is converted to pixels because CardView takes its corner radius in pixels.
                cardView.setRadius(DensityUtils.dpToPx(22f));
            }
        }
        webView = rootView.findViewById(ResourceUtil.getViewId("webview"));
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled, and this object is then exposed to page script as java. As a
        // result, each @JavascriptInterface method here can be called by any page this WebView
        // loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        //设置js交互接口
        webView.addJavascriptInterface(this, "java");
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // Remote debugging of page content is enabled only when debug logging is on, and only from
        // KitKat.
        if (DebugConfig.logEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String link) {
                // Links on the page's own host stay here; any other site opens in the browser, away
                // from the "java" interface.
                if (TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(url).getHost())) {
                    webView.loadUrl(link);
                } else {
                    openBrowser(link);
                }
                // True is returned in both branches, so the WebView never follows a link by
                // itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                hideLoadingView();
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                showLoadingView();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // File chooser requests fall through to the default handling.
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

        });
        setContentView(rootView);
        // Fade in the dialog
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        rootView.startAnimation(animation);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView.findViewById(ResourceUtil.getViewId("btnBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View closeButton = rootView.findViewById(ResourceUtil.getViewId("btnClose"));
        // The close listener is attached only when the inflated layout shows the button. A close
        // button the layout hides gets no listener.
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        logoView = findViewById(ResourceUtil.getViewId("quatetia_center_logo"));

        progressView = rootView.findViewById(ResourceUtil.getViewId("progress_view"));
        // vipClub waits for the server to supply its address, while every other type loads at
        // once.
        if (pageType == PageType.vipClub) {
            startRequest(RequestFactory.createVipClubRequest());
        } else {
            loadPage();
        }
    }

    // Opens the given URL in an external browser
    @JavascriptInterface
    public void openBrowser(final String url) {
        try {
            SdkLog.logInfo("Open browser with url: " + url);
            // Invalid URLs are logged and ignored. The NEW_TASK flag lets the intent start from a
            // context that may not be an Activity, and any failure to start it is only logged.
            if (!URLUtil.isValidUrl(url)) {
                SdkLog.logInfo("Not an valid url");
                return;
            }
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            SdkLog.logInfo("Error opening browser: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void closeVipWindow() {
        SdkLog.logInfo("JavascriptInterface: closeVipWindow");

        // Script calls arrive on a WebView background thread, so the dismiss is posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebPageDialog.this.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void uploadImages(int index) {
        // The page's index is passed through to the image picker. A successful upload sends its
        // path back to the page, and a failure is only logged.
        AnalyticsManager.getInstance().pickAndUploadImage(index, new UploadCallback() {
            @Override
            public void onSuccess(String path) {
                sendUploadPath(path);
            }

            @Override
            public void onFailure(String error) {
                SdkLog.logInfo("upload failure " + error);
            }
        });
    }

    private void sendUploadPath(final String path) {
        // Does nothing if the WebView was never created.
        if (webView != null) {
            // Posting through the WebView runs the script call on the UI thread after one second.
            // A path such as a"b is sent as setUploadPath("a\"b").
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Quote the path as a JS string literal so it cannot break out of the call
                    webView.loadUrl("javascript:setUploadPath(" + JSONObject.quote(path) + ")");
                }
            }, 1000L);
        }
    }

    private void loadPage() {
        if (this.pageType == PageType.Policy) {
            String policyFile = "privacy_policy_kr";
            url =  "file:///android_asset/"+ policyFile +".htm" + "?name=Quatetia";
            webView.loadUrl(url);
        } else if (this.pageType == PageType.Other){
            webView.loadUrl(url);
        }else if (this.pageType == PageType.userProtect){
            String policyFile = "userProtect";
            url =  "file:///android_asset/"+ policyFile +".html" + "?name=Quatetia";
            webView.loadUrl(url);
        }else if (this.pageType == PageType.vipClub){
            webView.loadUrl(url);
        }
    }

    protected void startRequest(HttpRequest request) {
        // A null request is ignored, so no spinner or callback follows.
        if (request != null) {
            request.setHttpCallback(this);
            request.start();
        }
    }

    public void showLoadingView() {
        // Called from page-start callbacks and from the request-start runnable. The flag is set at
        // once so back presses see it even mid-fade.
        progressView.setVisibility(View.VISIBLE);
        // Fade in the progress view
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        progressView.startAnimation(animation);

        CircularProgressBar progressBar = rootView.findViewById(ResourceUtil.getViewId("progress_bar"));
        progressBar.startSpinning();
        loading = true;
    }

    public void hideLoadingView() {
        // Fade out the progress view
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is set to GONE only after the 200 ms fade ends. The flag is cleared
                // immediately.
                progressView.setVisibility(View.GONE);
            }
        });
        progressView.startAnimation(animation);

        CircularProgressBar progressBar = rootView.findViewById(ResourceUtil.getViewId("progress_bar"));
        progressBar.stopSpinning();
        loading = false;
    }

    @Override
    public void dismiss() {
        // Fade out the whole dialog
        AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                WebPageDialog.super.dismiss();
            }
        });
        rootView.startAnimation(animation);

    }

    @Override
    public void onBackPressed() {
        // Back order: a visible spinner is hidden first, then WebView history is walked back, and
        // only then does Dialog's default handling cancel the dialog.
        if (loading) {
            hideLoadingView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void requestDidStart(HttpRequest request) {
        // Each request callback posts its view work through the SDK's handler rather than changing
        // views in place.
        QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoadingView();
            }
        });
    }

    @Override
    public void requestDidSuccess(HttpRequest request, final JSONObject json) {
        QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden first, and loading the returned address shows it again
                // through onPageStarted. The page loads only when url is non-empty and the dialog
                // is still showing, so a response that arrives after close loads nothing.
                hideLoadingView();
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    String url = data.optString("url");
                    if (!TextUtils.isEmpty(url) && isShowing()) {
                        WebPageDialog.this.url = url;
                        loadPage();
                    }
                }
            }
        });
    }

    @Override
    public void requestDidFailed(HttpRequest request, Exception e) {
        QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // On failure the spinner is hidden and no page is loaded.
                hideLoadingView();
            }
        });
    }

    /**
     * Policy and userProtect load bundled assets, and Other loads the given link. vipClub uses the
     * half layout and fetches its address from the server.
     */
    public enum PageType {
        Policy,
        Other,
        userProtect,
        vipClub,
    }

}
