/*
 * Runs one runtime-permission request at a time for the SDK and reports granted or denied to the
 * caller's PermissionCallback. request stores the permission, rationale and callback in the shared
 * singleton and checks whether the permission is still missing. If it is not missing, the callback
 * fires at once; otherwise MainActivity is started with action "Permission". That activity calls
 * start, which either asks the system through PermissionCompat or, on a repeat request, shows a
 * dialog that leads to app settings. The outcome comes back through onRequestResult, or through
 * checkResult when the activity resumes or the dialog is cancelled, and these paths end by
 * finishing the activity.
 */
package com.quatetia.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.utils.DialogUtils;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;
import com.quatetia.sdk.utils.SdkLog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Requests a runtime permission through MainActivity and reports the outcome to a PermissionCallback.
 */
public class PermissionHelper {

	/**
	 * Host activity set by start and cleared by finishActivity; the system request and the
	 * settings dialog both run against it.
	 */
	private Activity activity;

	private PermissionCallback callback;
	
	private String permission;
	
	private String rationale;

	private Context context;

	private Dialog rationaleDialog;

	/**
	 * Permissions still missing, rebuilt by collectMissingPermissions and by onRequestResult, and
	 * read by handleRequest to decide whether anything is left to ask.
	 */
	private final List<String> pendingPermissions = new LinkedList<String>();

	private static PermissionHelper instance;

	/**
	 * Permissions the app's manifest requests, read once in the constructor; a permission absent
	 * from this set is never treated as missing.
	 */
	private final Set<String> declaredPermissions = new HashSet<String>(1);
	
	private PermissionHelper(Context context) {
		this.context = context;
		loadDeclaredPermissions();
	}

	/**
	 * The instance is created on the first call with a non-null context and then kept, holding the
	 * application context; a first call with null returns null.
	 */
	public static PermissionHelper getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new PermissionHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * If the package lookup fails or the package requests no permissions, the set stays empty, so
	 * on API 23 and above dispatch reports every request as granted.
	 */
	private synchronized void loadDeclaredPermissions() {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (info == null) {
			return;
		}

		String[] permissions = info.requestedPermissions;
		if (permissions == null) {
			return;
		}
		for (String p : permissions) {
			declaredPermissions.add(p);
		}
	}

	public synchronized void request(String permission,String rationale, PermissionCallback callback) {
		this.callback = callback;
		this.permission = permission;
		this.rationale = rationale;
		dispatch();
	}

	/**
	 * When nothing is missing the callback fires and finishActivity runs, which does nothing
	 * unless an activity is still attached.
	 */
	private synchronized void dispatch() {
		collectMissingPermissions();
		if (pendingPermissions.isEmpty()) {
			callback.onPermissionGranted();
			finishActivity();
		} else {
			startPermissionActivity();
		}
	}

	
	/**
	 * Example: on API 23 or above, with CAMERA declared but not granted, the list becomes
	 * [CAMERA]; if CAMERA were not declared, the list would stay empty and the request would count
	 * as granted.
	 */
	public void collectMissingPermissions() {
		pendingPermissions.clear();
		

		// Below API 23 permissions are granted at install time, so nothing is pending and the caller
		// reports the request as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (declaredPermissions.contains(permission)) {
				if (PermissionCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					pendingPermissions.add(permission);
				}
			}
		}

	}

	private synchronized void startPermissionActivity() {
		Intent intent = new Intent();
		// The activity is resolved by class name inside the foreground activity's package, and
		// NEW_TASK is set because the application context, not an activity, starts it.
		intent.setComponent(new ComponentName(ActivityHolder.getActivity().getPackageName(), "com.quatetia.sdk.ui.MainActivity"));
		intent.putExtra("action_key", "Permission");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public synchronized void handleRequest() {

		// With nothing left to ask, the activity is only finished and the callback is not called
		// again.
		if (pendingPermissions.size() == 0) {
			finishActivity();
		} else {

			// the "_xxx" preference marks that this permission has been requested before
			boolean isFirstRequest = PrefStore.getInt(permission + "_xxx",0) == 0;
			boolean shouldShowRationale = PermissionCompat.shouldShowRationale(ActivityHolder.getActivity(), permission);

			
			Log.e("XXXX",isFirstRequest + "--isFirstRequest");
			Log.e("XXXX",shouldShowRationale + "--shouldShowRational");
			
			// The system prompt is used on the first request or when the system says a rationale
			// should be shown; a repeat request without that flag goes to the settings dialog
			// instead.
			if (isFirstRequest || shouldShowRationale) {
				// The flag is written before asking, so the next request for this permission is no
				// longer treated as the first.
				PrefStore.saveInt(permission + "_xxx", 1);
				requestPendingPermissions();
			}else {
				showRationaleDialog(activity);
			}

		}
		
	}

	/**
	 * Called by MainActivity.onCreate; the activity must be attached before handleRequest, because
	 * requestPermissions and the dialog both use it.
	 */
	public void start(Activity activity) {
		this.activity = activity;
		handleRequest();
	}

	/**
	 * Re-reads the grant state rather than relying on any dialog result; it runs after the user
	 * returns from settings and when the settings dialog is cancelled.
	 */
	public void checkResult() {
		collectMissingPermissions();
		if (pendingPermissions.isEmpty()) {
			callback.onPermissionGranted();
		} else {
			callback.onPermissionDenied();
		}
		finishActivity();
	}

	private void requestPendingPermissions(){
		requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]));
	}

	public void openAppSettings(){
		//跳转权限设置
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + ActivityHolder.getActivity().getPackageName()));
		ActivityHolder.getActivity().startActivity(intent);
	}

	private void showRationaleDialog(final Activity activity) {

		// The null check keeps repeated calls from stacking dialogs, and both buttons reset the
		// field so a later denial can show it again.
		if (rationaleDialog == null) {
			
			Resources res = activity.getResources();
			String done = res.getString(ResourceUtil.getStringId("vsgm_tony_btn_done"));
			String cancel = res.getString(ResourceUtil.getStringId("vsgm_tony_btn_cancel"));

			AlertDialog.Builder builder = DialogUtils.createAlertBuilder(
					activity,
					"Acme Play",
					TextUtils.isEmpty(rationale)?
							res.getString(ResourceUtil.getStringId("vsgm_tony_permission_settings"))
							:rationale);

			builder.setCancelable(false);
			builder.setPositiveButton(done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity is not finished here; when the user comes back from settings,
					// MainActivity.onResume calls checkResult.
					dialog.dismiss();
					rationaleDialog = null;
					openAppSettings();
				}
			});
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					rationaleDialog = null;
					checkResult();
				}
			});
			rationaleDialog = builder.show();
		}
	}

	private synchronized void requestPermissions(String[] permissions) {
		if (permissions == null || permissions.length == 0) {
			return;
		}
		// 56 is the request code that onRequestResult matches; results carrying any other code are
		// ignored there.
		PermissionCompat.requestPermissions(activity, permissions, 56);
	}

	public synchronized void onRequestResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 56: {

			List<String> granted = new LinkedList<String>();
			pendingPermissions.clear();
			
			for (int i = 0; i < permissions.length; i++) {
				String p = permissions[i];
				SdkLog.logInfo(p + " " + grantResults[i]);
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					granted.add(p);
				} else {
					pendingPermissions.add(p);
				}
			}

			// Granted needs at least one grant and no denial, so [GRANTED] for [CAMERA] reports
			// granted, while an empty result array reports denied.
			if (!granted.isEmpty() && pendingPermissions.isEmpty()) {
				callback.onPermissionGranted();
			} else {
				callback.onPermissionDenied();
			}
			finishActivity();
			break;
		}
		}
	}


	/**
	 * Clearing the field makes later calls no-ops, so the several result paths cannot finish the
	 * same activity twice.
	 */
	private void finishActivity() {
		if (activity != null) {
			activity.finish();
			activity = null;
		}
	}
}
