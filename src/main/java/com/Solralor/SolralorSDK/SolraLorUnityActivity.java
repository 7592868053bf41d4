/*
 * Bridges the Unity game to the login and payment SDK and to Android services. Unity calls the
 * public methods by name, mostly with a JSON string. They read the fields, call QuatetiaSDK or a
 * helper utility, and report results later through sendCallback, which calls UnitySendMessage on
 * the JunhaiSDK GameObject. SDK listeners and the recorder are created only once
 * WRITE_EXTERNAL_STORAGE is granted; onCreate, onRequestPermissionsResult and onRestart share that
 * gating. Login runs in two steps: login stores loginUrl and platform and opens the SDK view, then
 * the account listener posts the SDK token to loginUrl and reports LoginSus only when the reply's
 * resultCode is 200.
 */
package com.Solralor.SolralorSDK;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.Solralor.SolraLorConfig;
import com.Solralor.SolralorUtils.ApkProvider;
import com.Solralor.SolralorUtils.AsyncToServer;
import com.Solralor.SolralorUtils.ClipboardTools;
import com.Solralor.SolralorUtils.CommonTool;
import com.Solralor.SolralorUtils.IServerCallback;
import com.Solralor.SolralorUtils.MediaRecorderUtil;
import com.Solralor.SolralorUtils.NotificationData;
import com.Solralor.SolralorUtils.NotificationUtil;
import com.Solralor.SolralorUtils.PermissionUtils;
import com.Solralor.service.KeepLiveService;
import com.Solralor.service.MyJobService;
import com.Solralor.service.OnLineService;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.interf.AccountListener;
import com.quatetia.sdk.interf.PaymentListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a JSON field is missing or malformed, most entry points just log it, so Unity gets no
 * callback at all.
 */
public class SolraLorUnityActivity extends UnityPlayerActivity {
    /**
     * Set by didLoginSuccess and cleared to null by didLogout; it is read when the login form is
     * built.
     */
    private String userId;
    /**
     * Stays empty until login() parses it. The account listener posts the server login to whatever
     * value it holds at that moment.
     */
    private String loginUrl = "";
    /**
     * Starts as "Android" and is replaced by login's "platform" field before the login view opens.
     */
    private String platform = "Android";
    /**
     * This tag is separate from SolraLorConfig.UnityTAG; only the permission and lifecycle logs use
     * it.
     */
    private static final String TAG = "JunHaiUnityActivity";
    private static final String CALLBACK_LOGIN_SUCCESS = "LoginSus";
    private static final String CALLBACK_LOGIN_FAIL = "LoginFail";
    private static final String CALLBACK_LOGOUT = "LogOut";
    private static final String CALLBACK_SHOWEXITUI = "ShowExitUI";
    private static final String CALLBACK_PAYBACK = "PayBack";
    /**
     * Every callback goes to this GameObject, and each CALLBACK_ constant names a method on it.
     */
    private static final String CALLBACK_GAMEOBJECT_NAME = "JunhaiSDK";

    /**
     * Filled in lazily on the first getKeyboardHeight call and reused afterwards.
     */
    private DisplayMetrics mDisplayMetrics;

    /**
     * Set when the user is sent to the settings page for storage permission, so that onRestart
     * checks again on return.
     */
    private boolean isRequestWriteExternalStorage = false;

    private MediaRecorderUtil mRecorder;

    /**
     * Only this request code is handled in onRequestPermissionsResult. Results for
     * CODE_RECORD_AUDIO are only logged there.
     */
    private static final int CODE_WRITE_EXTERNAL_STORAGE = 901;
    private static final int CODE_RECORD_AUDIO = 902; //录音权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStoragePermissionGranted runs only after WRITE_EXTERNAL_STORAGE is granted. Until then no SDK
        // listeners are set and mRecorder is null.
        int result = PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED == result) {
            onStoragePermissionGranted();
        } else {
            PermissionUtils.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Each call registers both SDK listeners, creates a new MediaRecorderUtil and reports
     * first_open.
     */
    private void onStoragePermissionGranted() {
        sdkInit();

        //录音
        mRecorder = new MediaRecorderUtil();
        trackEvent("first_open");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult:" + requestCode);
        if (CODE_WRITE_EXTERNAL_STORAGE == requestCode) {
            // grantResults[i] belongs to permissions[i]. Empty arrays, as from an interrupted
            // request, leave the loop with nothing done.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (PermissionUtils.checkPermissionResult(grantResult)) {
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onStoragePermissionGranted();
                    }
                    Log.d(TAG, "权限" + permissions[i] + "申请成功");
                } else {
                    // Checking again separates a denial that can still be asked again from one
                    // that only the settings page can undo.
                    int result = PermissionUtils.checkPermission(this, permission);
                    // An ASKABLE result asks again. Any other denial opens the settings page and sets
                    // a flag so onRestart checks again.
                    if (PermissionUtils.PERMISSION_ASKABLE == result) {
                        PermissionUtils.requestPermissions(this, permissions[i], CODE_WRITE_EXTERNAL_STORAGE);
                    } else {
                        isRequestWriteExternalStorage = true;
                        PermissionUtils.gotoPermission(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart, isRequestWriteExternalStorage:" + isRequestWriteExternalStorage);
        // Only true after the user was sent to settings; cleared once the permission is granted.
        if (isRequestWriteExternalStorage) {
            int result = PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.d(TAG, "onCreate:" + result);
            if (PackageManager.PERMISSION_GRANTED == result) {
                isRequestWriteExternalStorage = false;
                onStoragePermissionGranted();
            } else if (PermissionUtils.PERMISSION_ASKABLE == result) {
                PermissionUtils.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE);
            } else {
                PermissionUtils.gotoPermission(this);
            }
        }
    }

    /**
     * Registers the account and payment listeners. login() depends on them because its result
     * arrives only through didLoginSuccess.
     */
    private void sdkInit()
    {
        QuatetiaSDK.getInstance().setAccountListener(new AccountListener() {
            @Override
            public void didLoginSuccess(SdkUser sdkUser) {
                // 登录成功回调, token验证需要在服务端完成
                // The reply reports this login's uid, even if a logout or another login changes
                // userId first.
                final String uid = sdkUser.getAccountId();
                userId = uid;
                Log.i(SolraLorConfig.UnityTAG, "DidLoginSuccess");

                // 登录之后游戏开始进行与自己服务器的交互逻辑
                String form = "clientid=" + SolraLorConfig.appId + "&userid=" + userId + "&token=" + sdkUser.getToken() + "&platform=" + platform;
                Log.i(SolraLorConfig.UnityTAG, "login to server, userid: " + userId);
                // The request is started with start(), and onServerCallback receives the reply
                // body as a string.
                new AsyncToServer(loginUrl, form, new IServerCallback() {
                    @Override
                    public void onServerCallback(String data) {
                        Log.i(SolraLorConfig.UnityTAG, "SDK twice login success");
                        Log.i(SolraLorConfig.UnityTAG, "receive data: " + data);
                        try {
                            JSONObject reply = new JSONObject(data);
                            // Only resultCode 200 counts as success. A reply that is not JSON, or
                            // has no resultCode, throws JSONException and is sent to LoginFail
                            // with the raw data.
                            int result = reply.getInt("resultCode");
                            if (200 == result) {
                                JSONObject loginInfo = new JSONObject();
                                loginInfo.put("uid", uid);
                                loginInfo.put("channel_id", SolraLorConfig.channelId);
                                loginInfo.put("game_channel_id", SolraLorConfig.gameChannelId);
                                loginInfo.put("game_id", SolraLorConfig.appId);
                                // Unity receives the uid together with the three configured ids,
                                // for example
                                // {"uid":"u1","channel_id":"c","game_channel_id":"g","game_id":"10"}.
                                sendCallback(CALLBACK_LOGIN_SUCCESS, loginInfo.toString());
                                Log.i(SolraLorConfig.UnityTAG, "uid: " + uid + "channel_id: " + SolraLorConfig.channelId + "game_channel_id: " + SolraLorConfig.gameChannelId + "game_id: " + SolraLorConfig.appId);
                                trackEvent("login");
                            } else {
                                sendCallback(CALLBACK_LOGIN_FAIL, data);
                            }
                        } catch (JSONException e) {
                            sendCallback(CALLBACK_LOGIN_FAIL, data);
                            Log.i(SolraLorConfig.UnityTAG, e.toString());
                        }
                    }
                }).start();
            }

            @Override
            public void didLogout() {
                // After logout, userId is null until the next didLoginSuccess.
                userId = null;
                Log.i(SolraLorConfig.UnityTAG, "DidLogout");
                sendCallback(CALLBACK_LOGOUT);
            }
        });

        // Only paymentFailed and paymentSuccess notify Unity, through PayBack with intResult 0 or
        // 1; the other three methods only log.
        QuatetiaSDK.getInstance().setPaymentListener(new PaymentListener() {
            @Override
            public void setupHelperFailed() {
                Log.i(SolraLorConfig.UnityTAG, "GooglePlay InAppBilling Init failed");
            }

            @Override
            public void paymentStart(String s) {
                Log.i(SolraLorConfig.UnityTAG, "SDK buy start, productId: " + s);
            }

            @Override
            public void paymentFailed(String s) {
                Log.i(SolraLorConfig.UnityTAG, "SDK buy Failed, Log: " + s);
                sendCallback(CALLBACK_PAYBACK, "{\"intResult\" : 0}");
            }

            @Override
            public void paymentSuccess(String s) {
                Log.i(SolraLorConfig.UnityTAG, "SDK buy success, productId: " + s);
                // Unity is told first, and then the purchase event is reported.
                sendCallback(CALLBACK_PAYBACK, "{\"intResult\" : 1}");
                //支付事件上报
                trackEvent("purchase");
            }

            @Override
            public void otherPaymentFinish() {
                Log.i(SolraLorConfig.UnityTAG, "SDK buy finish");
            }
        });
    }

    /**
     * Both loginUrl and platform are required. If platform is missing, loginUrl has already been
     * updated, the method returns, and the login view is not opened.
     */
    public void login(String data) {
        try{
            JSONObject jsonData = new JSONObject(data);
            loginUrl = jsonData.getString("loginUrl");
            platform=jsonData.getString("platform");
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->login", data);
            Log.i(SolraLorConfig.UnityTAG + "->login", e.toString());
            return;
        }

        Log.i(SolraLorConfig.UnityTAG, "SDK start login");
        // The outcome arrives later through the account listener set in sdkInit.
        QuatetiaSDK.getInstance().popLoginView();
    }

    public void logout(String data) {
        // The SDK logout runs on the UI thread, and didLogout then sends LogOut to Unity.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i(SolraLorConfig.UnityTAG, "SDK start logout");
                        QuatetiaSDK.getInstance().logout();
                    }
                }
        );
    }

    /**
     * No exit dialog is shown; ShowExitUI is sent at once with an empty message.
     */
    public void exit(String data) {
        Log.i(SolraLorConfig.UnityTAG, "channel has not exit ui");
        sendCallback(CALLBACK_SHOWEXITUI);
    }

    /**
     * The key argument is ignored. Returns the three configured ids as a JSON object, or "" if
     * building it throws.
     */
    public String getSdkInfo(String key) {
        JSONObject info = new JSONObject();
        String sdkInfo = "";
        try {
            info.put("channel_id", SolraLorConfig.channelId);
            info.put("game_channel_id", SolraLorConfig.gameChannelId);
            info.put("game_id", SolraLorConfig.appId);
            sdkInfo = info.toString();
        } catch (JSONException e) {
            Log.i(SolraLorConfig.UnityTAG + "->getSdkInfo", e.toString());
            return "";
        }
        return sdkInfo;
    }

    private PaymentParam getPaymentParam(String productId,String amount,String currency,String extra) {
        PaymentParam params = new PaymentParam(productId, amount, currency, extra);
        return  params;
    }


    /**
     * All four keys are required. If any is missing, no payment starts and no PayBack callback is
     * sent.
     */
    public void buy(String data) {
        String productId;
        String amount;
        String currency;
        String extra;
        try {
            JSONObject jsonData = new JSONObject(data);
            // Product ID is ShopPrefix plus strShopId2. For example, "shop." + "gem100" gives
            // "shop.gem100". A missing SHOP_PREFIX adds nothing.
            productId = SolraLorConfig.ShopPrefix + jsonData.getString("strShopId2");
            amount = jsonData.getString("amount");
            currency = jsonData.getString("currency");
            extra = jsonData.getString("extra");

            PaymentParam params=getPaymentParam(productId,amount,currency,extra);

            Log.i(SolraLorConfig.UnityTAG, "order info -> id: " + SolraLorConfig.ShopPrefix + jsonData.getString("strShopId2") + "  money: " + jsonData.getString("amount")+"currency: "+jsonData.getString("currency")+"extra: "+jsonData.getString("extra"));
            // Success or failure comes back through the PaymentListener, which sends PayBack.
            QuatetiaSDK.getInstance().paymentDefault(params);
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "->buy", e.toString());
        }
    }

    /**
     * Both serverID and serverName must be present, or the SDK is not called.
     */
    public void selectGameServer(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String serverID = jsonData.getString("serverID");
            String serverName = jsonData.getString("serverName");
            Log.i(SolraLorConfig.UnityTAG, "selectServer Info -> serverId:" + jsonData.getString("serverID") + "severName: " + jsonData.getString("serverName"));
            QuatetiaSDK.getInstance().selectGameServer(serverID, serverName);
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "->selectGameServer", e.toString());
        }
    }

    public void createGameRole(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String roleID = jsonData.getString("roleID");
            String roleName = jsonData.getString("roleName");
            Log.i(SolraLorConfig.UnityTAG, "createGameRole Info -> roleID:" + jsonData.getString("roleID") + "roleName: " + jsonData.getString("roleName"));
            QuatetiaSDK.getInstance().createGameRole(roleID, roleName);
            //创建Role事件上报
            trackEvent("create role");
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "->createGameRole", e.toString());
        }
    }

    public void enterGame(String data) {
        String roleID;
        String roleName;
        int level;
        try {
            JSONObject jsonData = new JSONObject(data);
            roleID = jsonData.getString("roleID");
            roleName = jsonData.getString("roleName");
            // level is read with getInt, so a missing or non-numeric value skips the enterGame
            // call.
            level = jsonData.getInt("level");

            QuatetiaSDK.getInstance().enterGame(roleID, roleName, level);
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "->enterGame", e.toString());
        }
    }

    public void roleLevelUpgrade(String data) {
        int level;
        try {
            JSONObject jsonData = new JSONObject(data);
            level = jsonData.getInt("level");

            QuatetiaSDK.getInstance().roleLevelUpgrade(level);
            // The event name uses ten times the level, for example level 3 gives "rolelevel30".
            String eventName = String.format("rolelevel%d", level*10);
            trackEvent(eventName);
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "->roleLevelUpgrade", e.toString());
        }
    }

    //买道具事件
    public void buyItem(String data) {
        // Only logs the data; nothing is sent to the SDK.
        Log.i (SolraLorConfig.UnityTAG, "buyItem: " + data);
    }

    public void uploadUserData(String data)
    {
        Log.i (SolraLorConfig.UnityTAG, "uploadUserData: " + data);
    }

    public void GameTracekEvent(String data) {
        //这里把eventName回传给SDK，产生必要打点事件
        try {
            JSONObject jsonData = new JSONObject(data);
            // The eventName string is passed unchanged to trackEvent; a missing key is only
            // logged.
            String eventName = jsonData.getString("eventName");
            trackEvent(eventName);
        } catch (JSONException e) {
            Log.i (SolraLorConfig.UnityTAG + "--game_buyItem", e.toString());
        }
    }

    //事件上报
    private void trackEvent(String eventName) {
        Log.i (SolraLorConfig.UnityTAG, "trackEvent->  eventName:" + eventName);
        Map<String, Object> eventValue = new HashMap<>();
        // Every event carries the same value map, with score 1000.
        eventValue.put("score", 1000);
        QuatetiaSDK.getInstance().trackEvent(eventName, eventValue);
    }

    /**
     * Returns the keyboard height as a fraction of the screen height, not in pixels. Example:
     * heightPixels 2000 and a visible frame of 1200 give (2000-1200)/2000 = 0.4, so
     * {"height":0.4}. parms is ignored.
     */
    public String getKeyboardHeight(String parms) {
        String result;
        try {
            if (mDisplayMetrics == null) {
                mDisplayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            }
            Rect visibleFrame = new Rect();
            mUnityPlayer.getView().getWindowVisibleDisplayFrame(visibleFrame);

            float factor = (float) (mDisplayMetrics.heightPixels - visibleFrame.height()) / mDisplayMetrics.heightPixels;

            JSONObject j = new JSONObject ();
            j.put("height", factor);
            result = j.toString();
        }catch (Exception e){
            Log.e(SolraLorConfig.UnityTAG, "getKeyboardHeight:" + e.toString());
            // Any exception, including JSONObject rejecting a NaN when heightPixels is zero, gives
            // a height of 0.
            result = "{\"height\" : 0}";
        }

        return result;
    }

    //安装apk
    public  void overInStallApk(String apkPath)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // apkPath is parsed as a URI and handed to the system package installer; a file path or
        // file:// URI goes through ApkProvider, which the installer may read.
        Uri uri = Uri.parse(apkPath);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            uri = ApkProvider.uriFor(this, new File(uri.getPath()));
        }
        intent.setDataAndType(uri,"application/vnd.android.package-archive");
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    //重启游戏
    public void doRestart(String parms) {
        try {
            // Example: intTimeMs 50 is raised to 200, and 1500 stays 1500. A missing key or
            // invalid JSON throws, and no restart happens.
            int delayMs= new JSONObject(parms).getInt("intTimeMs");
            if(delayMs<200){delayMs=200;}

            Log.d("Unity","========restart "+delayMs);
            //启动
            Intent restartIntent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
            // The alarm must be set before the process is killed, since it is the only thing that
            // launches the app again after killProcess.
            PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE );
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC, System.currentTimeMillis()+delayMs, pendingIntent); //delayMs毫秒后重启应用

            //干掉当前的程序
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }catch (Exception e){

        }
    }

    //将文本复制至粘贴板
    public void copyTextToClipboard(String jsonData){
        try{
            ClipboardTools.copyTextToClipboard(this,jsonData);
        }catch(Exception e){

        }
    }

    //从粘贴板获取文本
    public String getTextFromClipboard(String jsonData){
        // Returns the text "null" when reading the clipboard throws.
        String result="null";
        try{
            result=ClipboardTools.getTextFromClipboard();
        }catch(Exception e){

        }
        return result;
    }

    //开始录音
    public void StartRecording(String parms) {
        // Granted starts recording, ASKABLE asks for the permission, and any other result opens the
        // settings page.
        int audioPermission = PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO);
        if (PackageManager.PERMISSION_GRANTED == audioPermission) {
            if(CheckAudioPower().equals("true")) {
                try {
                    // Needs rootPath, fileName and maxRecordLength; any missing field is logged
                    // and nothing starts.
                    JSONObject jsonData = new JSONObject(parms);
                    String rootPath = jsonData.getString("rootPath");
                    String fileName = jsonData.getString("fileName");
                    int maxRecordLength = jsonData.getInt("maxRecordLength");
                    mRecorder.StartRecording(rootPath, fileName, maxRecordLength);
                } catch (Exception e) {
                    Log.i(SolraLorConfig.UnityTAG, e.toString());
                }
            }
            else
            {
                requestAudioPower();
            }
        }
        else if(PermissionUtils.PERMISSION_ASKABLE==audioPermission)
        {
            // This request uses CODE_RECORD_AUDIO, whose result onRequestPermissionsResult only
            // logs, so Unity must call again once the permission is granted.
            requestAudioPower();
        }
        else
        {
            PermissionUtils.gotoPermission(this);
        }
    }

    //结束录音
    public void StopRecording(){
        // mRecorder exists only after onStoragePermissionGranted; before the storage permission is granted
        // the recording calls do nothing.
        if (mRecorder != null) mRecorder.StopRecording();
    }

    //取消录音
    public void CancelRecording(){
        if (mRecorder != null) mRecorder.CancelRecording();
    }

    //播放语音
    public void PlayRecord(String parms){
        try{
            JSONObject jsonData = new JSONObject(parms);
            String rootPath=jsonData.getString("rootPath");
            String fileName=jsonData.getString("fileName");
            // Needs rootPath and fileName; any exception here is logged.
            mRecorder.PlayRecord(rootPath, fileName);
        }catch (Exception e){
            Log.i(SolraLorConfig.UnityTAG, e.toString());
        }
    }

    //停止播放语音
    public void StopPlayRecord(){
        if (mRecorder != null) mRecorder.StopPlayRecord();
    }

    //获得录音音量
    public String GetCurAmplitude(){
        // Returns "0.0" when no recorder exists yet, otherwise the recorder's float as text.
        float amp=mRecorder == null ? 0f : mRecorder.GetCurAmplitude();
        return String.valueOf(amp);
    }

    //sdk回调函数
    private void sendCallback(String callbackName, String msg) {
        Log.i(SolraLorConfig.UnityTAG, callbackName + " -> " + msg);
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, callbackName, msg);
    }

    private void sendCallback(String callbackName) {
        // Callbacks with nothing to report send an empty message.
        sendCallback(callbackName, "");
    }

    //申请录音权限(开放给Unity的接口)
    public void requestAudioPower(){
        PermissionUtils.requestPermissions(this, Manifest.permission.RECORD_AUDIO, CODE_RECORD_AUDIO);
    }

    //检查录音权限(开放给Unity的接口)
    public String CheckAudioPower(){
        // Returns the strings "true" or "false", which the other methods compare with equals.
        int intResult=PermissionUtils.checkPermission(this,Manifest.permission.RECORD_AUDIO);
        if(PackageManager.PERMISSION_GRANTED == intResult) {
            return "true";
        }
        else{
            return "false";
        }
    }

    //通用接口
    public String LazyCall(String data){
        // Requires both "method" and "params", though the params value is never used. Unknown
        // methods return "null", requestAudioPower returns "1", and CheckAudioPower returns its
        // "true" or "false".
        String result="null";
        try {
            JSONObject jsonData = new JSONObject(data);
            String method = jsonData.getString("method");
            jsonData.getString("params");
            switch (method) {
                case "requestAudioPower":
                    requestAudioPower();
                    result="1";
                    break;
                case "CheckAudioPower":
                    result=CheckAudioPower();
                    break;
            }
        }catch (Exception e){
            Log.i(SolraLorConfig.UnityTAG, e.toString());
            result="null";
        }
        return result;
    }

    //屏蔽底部虚拟按钮(开放给Unity的接口)
    public void HideBottomUIMenu() {
        // Below KitKat only the navigation bar is hidden. Newer versions also hide the status bar
        // and use sticky immersive mode, so swiping the bars in shows them only for a moment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //获得剩余磁盘空间的大小，单位为M(开放给Unity的接口)
    public String GetFreeDiskSpace(String path) {
        // The result is whole megabytes, rounded down by integer division. Example: 1,572,864,000
        // free bytes give 1500.
        String trimmedPath = path.trim();
        File volume = null;
        // The first path segment decides the volume. "/sdcard/Game" uses external storage if it is
        // mounted, and anything else uses the data directory; "/sdcard" alone counts as external too.
        if ((trimmedPath + "/").startsWith("/sdcard/") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            volume = Environment.getExternalStorageDirectory();
        } else {
            volume = Environment.getDataDirectory();
        }
        StatFs sf = new StatFs(volume.getPath());
        String result="-1";
        // getAvailableBytes exists only from API 18; older versions multiply the free block count
        // by the block size.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            result=String.valueOf(sf.getAvailableBytes()/(1024*1024));
        } else{
            long blockSize = sf.getBlockSize();  //获取block的size[这里是字节单位]
            long availCount = sf.getAvailableBlocks(); //block数目
            result =String.valueOf(availCount * blockSize/ (1024*1024) );
        }
        return result;
    }

    //启动后台服务(开放给Unity的接口)
    public void StartService(String data){
        // data is ignored. MyJobService is started only on API 21 and above.
        startService(new Intent(getBaseContext(), OnLineService.class));
        startService(new Intent(getBaseContext(), KeepLiveService.class));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            startService(new Intent(getBaseContext(), MyJobService.class));
        }
    }

    //通知内容写入缓存(开放给Unity的接口)
    public void SetNotificationContent(String data){
        //数据json存入缓存
        String jsonString="";
        try {
            // The array is wrapped as {"notifying":[...]}. Invalid JSON leaves jsonString empty,
            // and that empty text is still written, replacing the cache.
            JSONArray ja=new JSONArray(data);
            JSONObject jo=new JSONObject();
            jo.put("notifying",ja);
            jsonString=jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonTool.writeFile(getBaseContext(),"notification_cache.txt",jsonString);
    }

    //从缓存获取通知内容json(开放给Unity的接口)
    public String GetNotificationContent(String data){
        // Sends CLEAR_DATA to OnLineService, then returns notification_cache.txt as
        // SetNotificationContent wrote it.
        Intent srv = new Intent(getBaseContext(), OnLineService.class);
        srv.putExtra("CMD","CLEAR_DATA");
        startService(srv);
        return CommonTool.readFile(getBaseContext(),"notification_cache.txt");
    }

    //取消指定id的通知(开放给Unity的接口)
    public void CancelNotification(String id){
        // id must be a decimal integer string; Integer.parseInt throws on anything else, and the
        // exception is not caught here.
        NotificationUtil.cancelNotification(getBaseContext(),Integer.parseInt(id));
    }

    //通知用户(开放给Unity的接口)
    public void NotifyUser(String jsonData){
        try {
            JSONObject jo=new JSONObject(jsonData);
            // A JSON error while building NotificationData is printed, and no notification is
            // shown.
            NotificationData nd=new NotificationData(jo);
            NotificationUtil.notifyUser(getBaseContext(),nd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //跳转到指定页面(开放给Unity的接口)
    public void JumpStartInterface(String parms){
        // parms is ignored; NotificationUtil decides where to go using the base context alone.
        NotificationUtil.jumpStartInterface(getBaseContext());
    }
}
