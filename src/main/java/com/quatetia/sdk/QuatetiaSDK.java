/*
 * Entry point the game calls, built as a lazily created singleton. It forwards account, payment,
 * analytics, resource-loading and permission calls to the SDK managers, and shows dialogs on the
 * main thread through one shared Handler. initSDK must run first. It registers the Application
 * with ActivityHolder. Only in the process whose name equals the package name, it also sets the
 * analytics app key, requests IPC and schedules InstallReceiver. The dialog and permission methods
 * read the current activity or context from ActivityHolder, so they depend on that registration.
 */
package com.quatetia.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.interf.AccountListener;
import com.quatetia.sdk.interf.PaymentListener;
import com.quatetia.sdk.login.DownloadStatReporter;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.sdk.permission.PermissionHelper;
import com.quatetia.sdk.ui.dialog.SdkDialog;
import com.quatetia.sdk.ui.dialog.WebDialog;
import com.quatetia.sdk.ui.dialog.WebPageDialog;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;

import java.util.Map;

import org.json.JSONObject;

public class QuatetiaSDK {
    public static final String LOG_TAG = "1.1.2";

    /**
     * Holder idiom: InstanceHolder is loaded on the first getInstance call, and JVM class
     * initialisation creates exactly one instance even when several threads make that first call
     * at the same time.
     */
    private static class InstanceHolder {
        private final static QuatetiaSDK instance = new QuatetiaSDK();
    }

    public static QuatetiaSDK getInstance() {
        return InstanceHolder.instance;
    }

    private Handler mainHandler;
    private AccountListener accountListener;
    /**
     * Set only in the main process. In any other process it stays false, so each initSDK call
     * there runs ActivityHolder.init and the process check again.
     */
    private boolean isSdkInit = false;
    private boolean isSandbox = false;

    private QuatetiaSDK() {
    }

    /**
     * 初始化
     */
    public static void initSDK(Application application, String appKey) {
        QuatetiaSDK.getInstance().init(application, appKey);
    }

    private void init(Application application, String appKey) {
        // Once the main process has finished setup, later initSDK calls return here and do
        // nothing.
        if (isSdkInit) {
            return;
        }
        // Runs before the process check, so every process registers the Application and later
        // activity or context lookups have something to read.
        ActivityHolder.init(application);
        //只在主进程中完成初始化
        if (isMainProcess(application)) {
            AnalyticsManager.getInstance().setAppId(appKey);
            isSdkInit = true;
            AnalyticsManager.getInstance().requestIpc();
            // InstallReceiver runs 5000 ms later on the main-thread Handler from getHandler, not
            // right away.
            InstallReceiver.schedule(getHandler(), 5000);
        }
    }

    /**
     * 是否在主进程
     */
    private boolean isMainProcess(Application application) {
        boolean isMainProcess = false;
        // Finds this process's entry by pid among the running processes. The result is true only
        // if that entry's name equals the package name. For example, a process named with a suffix
        // such as pkg:remote gives false. If no entry matches the pid, the result stays false.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                SdkLog.logInfo("process name " + appProcess.processName);
                isMainProcess = appProcess.processName.equals(application.getApplicationContext().getPackageName());
                break;
            }
        }
        return isMainProcess;
    }

    /**
     * 打开VIP俱乐部页面
     */
    public void vipClub() {
        // Posted with a 500 ms delay on the main Handler. The activity is read when the Runnable
        // runs, not when vipClub is called.
        this.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WebPageDialog dialog = new WebPageDialog(ActivityHolder.getActivity(), WebPageDialog.PageType.vipClub);
                dialog.show();
            }
        }, 500);
    }

    /**
     * 是否是测试模式
     */
    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * 设置测试模式
     */
    public void setSandbox(boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    /**
     * 获取账户监听
     */
    public AccountListener getAccountListener() {
        return accountListener;
    }

    /**
     * 设置账户监听器
     */
    public void setAccountListener(AccountListener listener) {
        this.accountListener = listener;
    }

    /**
     * 设置支付监听器
     */
    public void setPaymentListener(PaymentListener listener) {
        // The listener is stored on PaymentManager rather than in a field of this class.
        PaymentManager.getInstance().setListener(listener);
    }

    /**
     * 统计事件
     */
    public void trackEvent(String eventName, Map<String, Object> params) {
        AnalyticsManager.getInstance().trackEvent(eventName, params);
    }

    /**
     * 弹出登录界面
     */
    public void popLoginView() {
        Handler uiHandler = this.getHandler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityHolder.getActivity();
                // Nothing is shown when no activity is held or the activity is finishing, because
                // the dialog needs a live window.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Exceptions from building or showing the dialog are printed and swallowed, so
                // they do not propagate out of the main-thread Runnable.
                try {
                    SdkDialog customDialog = new SdkDialog(activity);
                    customDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 弹出公告界面
     */
    public void showNoticeDialog() {
        // Calls getActivity without a null check, so an activity must already be held before this
        // is called. The Runnable then runs on that activity's UI thread.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject notice = null;
                try {
                    // The notice is JSON stored in the config under the key notice. If the value
                    // is empty or absent, nothing is built, and any parse or dialog error is
                    // dropped silently by the catch below.
                    String noticeJson = PrefStore.getConfigValue("notice");
                    if (!TextUtils.isEmpty(noticeJson)) {
                        notice = new JSONObject(noticeJson);
                        WebDialog dialog = new WebDialog(ActivityHolder.getActivity());
                        if (notice != null) {
                            // The close button is enabled only when isShowClose is exactly the
                            // string 1. The content field is loaded as HTML with UTF-8 charset and
                            // a null base URL.
                            dialog.setClosable("1".equals(notice.optString("isShowClose")));
                            dialog.loadHtml(notice.optString("content"), "text/html; charset=UTF-8", null);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 选择游戏服务器
     */
    public void selectGameServer(String serverId, String serverName) {
        AnalyticsManager.getInstance().onServerSelected(serverId, serverName);
    }

    /**
     * 创建游戏角色
     */
    public void createGameRole(String roleId, String roleName) {
        AnalyticsManager.getInstance().onRoleCreated(roleId, roleName);
    }

    /**
     * 进入游戏
     */
    public void enterGame(String roleId, String roleName, int roleLevel) {
        AnalyticsManager.getInstance().reportRoleLogin(roleId, roleName, roleLevel);
    }

    /**
     * 加载游戏资源统计
     *
     * @param url    正在请求的游戏资源地址
     * @param status 加载状态
     * @param total  需要加载的总字节数
     * @param loaded 已经加载的字节数
     * @param ms     已经加载的毫秒数
     */
    public void onGameResourceLoading(String url, String status, long total, long loaded, float ms) {
        // Passes the values on unchanged; no checks are made here on total, loaded or ms.
        DownloadStatReporter.report(url, status, total, loaded, ms);
    }

    /**
     * 加载游戏资源错误统计
     *
     * @param url 正在请求的游戏资源地址
     */
    public void onGameResourceLoadError(String url) {
        DownloadStatReporter.reportCdnError(url);
    }

    /**
     * 角色等级升级
     */
    public void roleLevelUpgrade(int level) {
        AnalyticsManager.getInstance().onRoleLevelUp(level);
    }

    /**
     * 支付接口
     */
    public void paymentDefault(PaymentParam param) {
        PaymentManager.getInstance().pay(param);
    }

    /**
     * 获取主线程的handler
     */
    public Handler getHandler() {
        // The Handler is created on the first call and reused afterwards. Because it is bound to
        // the main looper, anything posted to it runs on the UI thread, whichever thread posts it.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * 权限获取
     */
    public void requestPermission(String permission, String reason, PermissionCallback callback) {
        // The helper is obtained with the context held by ActivityHolder, so initSDK must have
        // registered the Application first.
        PermissionHelper.getInstance(ActivityHolder.getContext()).request(permission, reason, callback);
    }

    /**
     * 登出
     */
    public void logout() {
        // Logout removes the floating menu button and tells the game through its account listener.
        GameMenu.getInstance().removeFloatButton();
        // accountListener stays null until setAccountListener is called. In that case logout only
        // removes the float button.
        if (accountListener != null) {
            accountListener.didLogout();
        }
    }
}
