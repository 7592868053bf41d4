/*
 * Shows a full-screen dialog that asks the server for a payment page and then displays it in a
 * WebView. onCreate builds and configures the WebView, wires the back and close buttons, and then
 * starts the payment request with this dialog as its callback. On success the returned paymentUrl
 * is loaded on the owner activity's UI thread. On a non-200 result or a failure, a non-cancelable
 * alert is shown, and confirming it reports the message to the listener's onError. The loading
 * flag is set and cleared along with the spinner, and page-load callbacks, request callbacks and
 * the back key all share it.
 */
package com.quatetia.sdk.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.circularprogress.CircularProgressBar;
import com.quatetia.sdk.utils.DialogUtils;
import com.quatetia.sdk.utils.ResourceUtil;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentWebDialog extends Dialog implements HttpCallback {
    private View rootView;
    private WebView webView;
    private PaymentParam paymentParam;
    private View progressView;
    /**
     * True while the spinner is shown. onBackPressed checks it first, so a back press during a
     * load only hides the spinner.
     */
    private boolean loading;
    /**
     * Must be set through setListener before the dialog is dismissed or an error alert is
     * confirmed, because both paths call it without a null check.
     */
    private DialogListener listener;

    public interface DialogListener {

        void onDismiss();

        void onError(String error);
    }

    /**
     * The single-argument constructor leaves paymentParam null, and requestPayment would then pass
     * that null to the request factory.
     */
    public PaymentWebDialog(Activity activity, PaymentParam paymentParam) {
        this(activity);
        this.paymentParam = paymentParam;
    }

    public PaymentWebDialog(Activity activity) {
        // Records the owner activity because the UI-thread hops, the SMS intent and the error
        // alert all go through getOwnerActivity().
        super(activity, ResourceUtil.getStyleId("quatetia_dialog_full"));
        setOwnerActivity(activity);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = getLayoutInflater().inflate(
                ResourceUtil.getLayoutId("quatetia_view_web"), null);
        webView = rootView.findViewById(ResourceUtil.getViewId("webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // sms: links leave the WebView for the messaging app. A link such as
                // sms:12345?body=Hi%20there is split at ?body=, so the intent targets sms:12345
                // and carries the decoded text "Hi there" as the sms_body extra. Without a body,
                // the original URI is used as is.
                if (url.startsWith("sms:")) {
                    Uri smsUri = Uri.parse(url);// 申明Uri对象
                    String scheme = smsUri.getScheme();// 获取协议
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
                        String[] separated = url.split("\\?body=");// 分割详细内容
                        if (scheme.equalsIgnoreCase("sms") && separated.length > 1) {// 判断信息前缀并且判断信息是否存在
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(separated[0]));
                            intent.putExtra("sms_body", URLDecoder.decode(separated[1]));
                        }
                        getOwnerActivity().startActivity(intent);
                    } catch (Exception e) {

                    }
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    webView.loadUrl(url);
                    return true;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Page loads drive the spinner, so each navigation shows it on start and hides it
                // on finish.
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                showProgress();
            }
        });

        // Remote debugging of page content is switched on only when debug logging is enabled, and
        // only from KitKat, where this static method first exists.
        if (DebugConfig.logEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The WebView asks the player and answers the page's script.
                return false;
            }

            // Returning false leaves alerts to the WebView's default handling.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        setContentView(rootView);

        // Fade in the dialog
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        rootView.startAnimation(animation);

        // Resizes the window when the keyboard appears, so form fields lower on the payment page
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The back button follows the same step order as the back key rather than closing the
        // dialog directly.
        rootView.findViewById(ResourceUtil.getViewId("btnBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Close goes through the overridden dismiss, so it fades out and notifies the listener.
        View closeButton = rootView.findViewById(ResourceUtil.getViewId("btnClose"));
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // progressView must be found before requestPayment, because requestDidStart shows the
        // spinner through it.
        progressView = rootView.findViewById(ResourceUtil.getViewId("progress_view"));
        requestPayment();
    }

    private void requestPayment() {
        // The request reports back through the HttpCallback methods below, and each view change
        // they trigger is posted to the owner activity's UI thread.
        final HttpRequest request = RequestFactory.createPaymentRequest(this.paymentParam);
        request.setHttpCallback(this);
        request.start();
    }

    private void showErrorDialog(final String message) {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The alert can only be left through its button. That button closes this dialog
                // through Dialog's own dismiss, skipping the fade and onDismiss, and then passes
                // the message to onError.
                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getOwnerActivity(), "Quatetia", message);
                builder.setCancelable(false);
                builder.setPositiveButton(getOwnerActivity().getString(ResourceUtil.getStringId("quatetia_btn_done")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentWebDialog.super.dismiss();
                        listener.onError(message);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * WebView calls must run on the UI thread, so the load is posted there.
     */
    private void loadPaymentUrl(final String url) {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void showProgress() {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressNow();
            }
        });
    }

    /**
     * Fades the spinner panel in over 200 ms and starts the circular bar. The flag is set at once,
     * so back presses see it even mid-fade.
     */
    private void showProgressNow() {
        progressView.setVisibility(View.VISIBLE);
        // Fade in the progress view
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        progressView.startAnimation(animation);

        CircularProgressBar progressBar = rootView.findViewById(ResourceUtil.getViewId("progress_bar"));
        progressBar.startSpinning();
        loading = true;
    }

    private void hideProgress() {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressNow();
            }
        });
    }

    /**
     * The panel is set to GONE only when the 200 ms fade ends, or it would vanish before fading.
     * The flag is cleared immediately.
     */
    private void hideProgressNow() {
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
                progressView.setVisibility(View.GONE);
            }
        });
        progressView.startAnimation(animation);

        CircularProgressBar progressBar = rootView.findViewById(ResourceUtil.getViewId("progress_bar"));
        progressBar.stopSpinning();
        loading = false;
    }

    /**
     * Fades to 30 percent opacity over 100 ms and only then really closes. onDismiss is sent right
     * away, before the fade finishes.
     */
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
                PaymentWebDialog.super.dismiss();
            }
        });
        rootView.startAnimation(animation);

        listener.onDismiss();
    }

    @Override
    public void onBackPressed() {
        // Back order: a visible spinner is hidden first while its load carries on. Then WebView
        // history is walked back. Only with no history left does Dialog's default handling take
        // over and cancel the dialog.
        if (loading) {
            hideProgress();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void requestDidStart(HttpRequest request) {
        showProgress();
    }

    @Override
    public void requestDidSuccess(HttpRequest request, JSONObject json) {
        // Any resultCode other than 200 is an error, including a missing one, which optInt reads
        // as 0. The message comes from "message" unless "data" is a non-empty array, whose first
        // entry wins: {resultCode:500, message:"x", data:["y"]} shows "y".
        int code = json.optInt("resultCode");
        if (code != 200) {
            String message = json.optString("message");
            JSONArray array = json.optJSONArray("data");
            if (array != null && array.length() > 0) {
                message = array.optString(0);
            }
            showErrorDialog(message);
        } else {
            // On success, "data" is read as an object holding paymentUrl. The page load that
            // follows then drives the spinner through onPageStarted and onPageFinished.
            JSONObject data = json.optJSONObject("data");
            String paymentUrl = data.optString("paymentUrl");
            loadPaymentUrl(paymentUrl);
        }
    }

    @Override
    public void requestDidFailed(HttpRequest request, Exception e) {
        // The spinner is hidden before the alert appears.
        hideProgress();
        showErrorDialog(e.getMessage());
    }
}
