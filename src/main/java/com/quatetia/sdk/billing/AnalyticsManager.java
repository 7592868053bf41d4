/*
 * Keeps the logged-in user and the current server and role, mirrors them into the static fields of
 * CommonParams, and reports install, open, server, role and level events. trackEvent sends each
 * event both to TrackingManager and to the server as a custom event. The instance is the
 * HttpCallback for the install, open, ipc and open-server requests, and requestDidSuccess
 * dispatches on the request's event name. A successful ipc response stores the remote config and
 * the upload URL, then applyIpcConfig sets up Facebook, AdWords, the tracker, payment and network
 * analysis. uploadImage can only upload after that response has supplied a URL.
 */
package com.quatetia.sdk.billing;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quatetia.image.ImagePickManager;
import com.quatetia.image.ImageUploadTask;
import com.quatetia.image.ImageUploadTask.UploadCallback;
import com.quatetia.image.PickConfig;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.netanalysis.NetworkAnalyzer;
import com.quatetia.sdk.netanalysis.listener.NetworkListener;
import com.quatetia.sdk.netanalysis.model.NetworkStatus;
import com.quatetia.sdk.network.CommonParams;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.tracking.TrackingManager;
import com.quatetia.sdk.utils.DeviceInfo;
import com.quatetia.sdk.utils.ImageUtil;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.SdkLog;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnalyticsManager
 */

public class AnalyticsManager implements HttpCallback {

    /**
     * Initialization-on-demand holder: the JVM creates the instance on the first call, and class
     * initialization is thread-safe.
     */
    public static AnalyticsManager getInstance() {
        return InstanceHolder.instance;
    }

    private String appId = "";

    private SdkUser user;
    /**
     * Starts as "af" and is replaced by the "trType" value, or "af" when that key is missing, each
     * time applyIpcConfig runs.
     */
    private String trackingType = "af";
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    /**
     * Stays null until an ipc response with resultCode 200 and a data object arrives; until then
     * uploadImage reports failure.
     */
    private String uploadUrl = null;

    private AnalyticsManager() {
    }

    public SdkUser getUser() {
        return user;
    }

    /**
     * A non-null user is saved as JSON under "lastLoginUser", and its account id goes to
     * CommonParams. A null user only blanks the saved JSON.
     */
    public void setUser(SdkUser user) {
        this.user = user;
        if (this.user != null) {
            PrefStore.saveString("lastLoginUser", this.user.toJSONString());
            SdkLog.logInfo("save user info " + this.user.toJSONString());
            CommonParams.accountId = this.user.getAccountId();
        } else {
            clearUser();
        }
    }

    /**
     * Writes an empty string rather than removing the key; loadLastUser treats that the same as no
     * saved user. The in-memory user field is left as it is.
     */
    public void clearUser() {
        PrefStore.saveString("lastLoginUser", "");
    }

    public void setAppId(String id) {
        this.appId = id;
        CommonParams.appId = this.appId;
    }

    /**
     * Returns an empty string, never null, when no user is set; PaymentManager.pay copies this
     * value into each payment.
     */
    public String getAccountId() {
        return user == null ? "" : user.getAccountId();
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * Keeps only one ipc request in flight. It is cleared on every ipc outcome: success, non-200
     * result or failure.
     */
    private boolean ipcPending = false;

    /**
     * Returns null when nothing is saved, when the saved string is empty, or when it is not valid
     * JSON.
     */
    public SdkUser loadLastUser() {
        String saveJson = PrefStore.getString("lastLoginUser", null);
        SdkLog.logInfo("last user info " + saveJson);
        if (!TextUtils.isEmpty(saveJson)) {
            try {
                JSONObject json = new JSONObject(saveJson);
                return new SdkUser(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The branch depends on a boolean that requestDidSuccess sets only after a tracking-install
     * response with resultCode 200. Until then, each call repeats the install request, the
     * first_open event and the device report, not the open request.
     */
    public void initTracking() {
        if (PrefStore.getBoolean("kksdalsdjfqlwerwqerqrw", false)) {
            trackOpen();
        } else {
            HttpRequest req = RequestFactory.createInstallTrackingRequest();
            req.setHttpCallback(this);
            req.start();
            SdkLog.logInfo("上传first_open事件");
            Map<String, Object> event = new HashMap<>(1);
            event.put("first_open", "first_open");
            trackEvent("first_open", event);

            DeviceInfo.reportDeviceInfo(ActivityHolder.getContext());
        }
    }

    public void trackOpen() {
        HttpRequest req = RequestFactory.createOpenTrackingRequest();
        req.setHttpCallback(this);
        req.start();
    }

    public void requestIpc() {
        if (!ipcPending) {
            ipcPending = true;
            HttpRequest req = RequestFactory.createIpcRequest();
            req.setHttpCallback(this);
            req.start();
        }
    }

    /**
     * Reads the keys FBid, adwid, adwlabel, trType and trAppId from the config. AdWords is
     * reported only when both the id and the label are non-empty. trType "adj" selects ADJUST; any
     * other value, including a missing one, selects AF.
     */
    private void applyIpcConfig(JSONObject json) {
        String facebookAppId = json.optString("FBid");
        if (!TextUtils.isEmpty(facebookAppId)) {
            FacebookLoginHelper.getInstance().init(facebookAppId);
        }
        String adwordsId = json.optString("adwid");
        String adwordsLabel = json.optString("adwlabel");
        if (!TextUtils.isEmpty(adwordsId) && !TextUtils.isEmpty(adwordsLabel)) {
            AdWordsConversionReporter.reportWithConversionId(ActivityHolder.getContext().getApplicationContext(),
                    adwordsId, adwordsLabel, "0", true);
        }
        String trAppId = "";
        trackingType = json.optString("trType", "af");
        if (TextUtils.equals("adj", trackingType)) {
            trAppId = json.optString("trAppId");
            TrackingManager.getInstance().init(TrackingManager.TrackerType.ADJUST, trAppId, QuatetiaSDK.getInstance().isSandbox());
        } else {
            trAppId = json.optString("trAppId");
            TrackingManager.getInstance().init(TrackingManager.TrackerType.AF, trAppId, QuatetiaSDK.getInstance().isSandbox());
        }

        // Network analysis is posted to the SDK handler, so it runs after this method returns, not
        // inside the HTTP callback.
        PaymentManager.getInstance().initPayment();
        QuatetiaSDK.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                reportNetAnalysis();
            }
        });
    }

    public void reportNetAnalysis() {
        // Analysis runs unless the value is "0" in any case. A missing value runs it too, because
        // "0".equalsIgnoreCase(null) is false; for example "1" or "" runs it and "0" skips it.
        String reportNetAnalysis = PrefStore.getConfigValue("isReportNetAnalysis");
        if (!"0".equalsIgnoreCase(reportNetAnalysis)) {
            NetworkAnalyzer.getInstance(ActivityHolder.getContext()).startAnalysis(new NetworkListener() {
                @Override
                public void onNetworkStatusChanged(NetworkStatus status) {
                    SdkLog.logInfo("onNetworkStatusChanged--->" + status.toString());
                }

                @Override
                public void onAnalysisResult(String networkInfo) {
                    // Each result string is uploaded as it arrives. Only a success is logged;
                    // failures are dropped.
                    HttpRequest req = RequestFactory.createNetAnalysisRequest(networkInfo);
                    req.setHttpCallback(new HttpCallback() {
                        @Override
                        public void requestDidStart(HttpRequest request) {

                        }

                        @Override
                        public void requestDidSuccess(HttpRequest request, JSONObject jsonObject) {
                            SdkLog.logInfo("Upload analysis result: " + jsonObject);
                        }

                        @Override
                        public void requestDidFailed(HttpRequest request, Exception e) {

                        }
                    });
                    req.start();
                }
            });
        }
    }

    /**
     * CommonParams is updated before the three reports go out: trackEvent (tracker and server),
     * Facebook, and a server tracking request whose response is ignored.
     */
    public void onServerSelected(String serverId, String serverName) {
        this.serverId = serverId;
        this.serverName = serverName;
        CommonParams.serverId = this.serverId;
        CommonParams.serverName = serverName;
        trackEvent("selectServer", TrackingManager.buildParams(serverId, serverName));
        Bundle bundle = new Bundle();
        bundle.putString("serverId", serverId);
        bundle.putString("serverName", serverName);
        trackFacebookEvent("selectServer", bundle);
        RequestFactory.createServerTrackingRequest().start();
    }

    /**
     * Uses the server from the last onServerSelected; if there was none, the server fields are
     * empty strings.
     */
    public void onRoleCreated(String roleId, String roleName) {
        this.roleId = roleId;
        this.roleName = roleName;
        CommonParams.roleId = this.roleId;
        CommonParams.roleName = this.roleName;
        trackEvent("createRole", TrackingManager.buildParams(serverId, serverName, roleId, roleName));
        Bundle bundle = new Bundle();
        bundle.putString("serverId", this.serverId);
        bundle.putString("serverName", this.serverName);
        bundle.putString("roleId", this.roleId);
        bundle.putString("roleName", this.roleName);
        trackFacebookEvent("createRole", bundle);
        RequestFactory.createRoleTrackingRequest().start();
    }

    /**
     * Sends no tracker or Facebook events. Its tracking-open-server response sets PaymentManager's
     * pay type in requestDidSuccess.
     */
    public void reportRoleLogin(String roleId, String roleName, int level) {
        this.roleId = roleId;
        this.roleName = roleName;
        CommonParams.roleId = this.roleId;
        CommonParams.roleName = this.roleName;
        HttpRequest req = RequestFactory.createOpenServerRequest(level);
        req.setHttpCallback(this);
        req.start();
    }

    /**
     * Uses the server and role stored by the earlier calls, not arguments.
     */
    public void onRoleLevelUp(int level) {
        Map<String, Object> event = TrackingManager.buildParams(serverId, serverName, roleId, roleName, level);
        trackEvent("roleLevelUpgrade", event);
        Bundle bundle = new Bundle();
        bundle.putString("serverId", serverId);
        bundle.putString("serverName", serverName);
        bundle.putString("roleId", roleId);
        bundle.putString("roleName", roleName);
        bundle.putInt("level", level);
        trackFacebookEvent("roleLevelUpgrade", bundle);
        // The trailing slash makes the match exact. Level 25 forms "L25/", which matches; level 13
        // forms "L13/", which does not match inside "L130/". Matching levels also send a
        // "roleLevel<n>" event, such as "roleLevel25".
        if ("L10/L25/L30/L40/L42/L70/L80/L90/L100/L110/L130/L135/L140/L150/".contains(String.format("L%s/", level))) {
            trackFacebookEvent("roleLevel" + level, bundle);
            trackEvent("roleLevel" + level, event);
        }
    }

    /**
     * The server request has no callback, so its response is ignored.
     */
    public void trackEvent(String key, Map<String, Object> event) {
        TrackingManager.getInstance().trackEvent(key, event);
        HttpRequest req = RequestFactory.createCustomEventRequest(key, event);
        req.start();
    }

    public void trackRevenue(double amount, String currency) {
        TrackingManager.getInstance().trackRevenue(amount, currency);
    }

    public void trackFacebookEvent(String event, Bundle bundle) {
        FacebookLoginHelper.getInstance().logEvent(event, bundle);
    }

    @Override
    public void requestDidStart(HttpRequest req) {
    }

    @Override
    public void requestDidSuccess(HttpRequest req, JSONObject json) {
        // A missing resultCode reads as 0, so it is treated like any other non-200 result.
        int resultCode = json.optInt("resultCode");
        if (resultCode == 200) {
            if (req.getEvent().equals("tracking-install")) {
                PrefStore.saveBoolean("kksdalsdjfqlwerwqerqrw", true);
            } else if (req.getEvent().equals("ipc")) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONObject config = data.optJSONObject("json");
                    // optString yields an empty string when upload_url is missing, which
                    // uploadImage treats as no URL.
                    uploadUrl = data.optString("upload_url");
                    // The config and the net_analysis value are saved before applyIpcConfig uses
                    // them.
                    PrefStore.saveString("agqrasldfserwe", config.toString());
                    PrefStore.saveString("adsadas123123", data.optString("net_analysis"));
                    applyIpcConfig(config);
                }
                // Cleared only after applyIpcConfig returns, so a requestIpc made from inside it
                // is skipped.
                ipcPending = false;
            } else if (req.getEvent().equals("tracking-open-server")) {
                // The type becomes PaymentManager.payType. In pay, 1 means the store, 2 means a
                // choice dialog and other values mean the other payment dialog, once third-party
                // payment is enabled.
                PaymentManager.getInstance().setPayType(json.optJSONObject("data").optInt("type"));
            }
        } else {
            if (req.getEvent().equals("ipc")) {
                ipcPending = false;
            }
        }
    }

    /**
     * Only ipc needs cleanup on failure: clearing the flag lets the next requestIpc send again.
     */
    @Override
    public void requestDidFailed(HttpRequest req, Exception e) {
        if (req.getEvent().equals("ipc")) {
            ipcPending = false;
        }
    }

    /**
     * Fails at once with "upload url is empty" when no URL is known; otherwise uploads imgPath in
     * an asynchronous ImageUploadTask.
     */
    public void uploadImage(final String imgPath, final UploadCallback callback) {
        if (TextUtils.isEmpty(uploadUrl)) {
            callback.onFailure("upload url is empty");
        } else {
            new ImageUploadTask(uploadUrl, "upload-image", callback).execute(imgPath);
        }
    }

    /**
     * A null or empty selection is reported as onSuccess with an empty string, not as a failure.
     * Only the first picked image is uploaded.
     */
    public void pickAndUploadImage(int type, final UploadCallback callback) {
        ImagePickManager.getInstance().pickImages(new PickConfig(type), new ImagePickManager.OnPickListener() {
            @Override
            public void onPicked(List<Uri> photos) {
                if (photos == null || photos.isEmpty()) {
                    callback.onSuccess("");
                } else {
                    String path = ImageUtil.getPathFromUri(ActivityHolder.getContext(), photos.get(0));
                    uploadImage(path, callback);
                }
            }
        });
    }

    private static class InstanceHolder {
        private static final AnalyticsManager instance = new AnalyticsManager();
    }
}
