/*
 * Answers which runtime permissions an Activity holds, treating every permission as allowed below
 * Android M. getAllPermission reads the permissions requested in the manifest and keeps those not
 * yet allowed, minus a fixed skip list. The list and array overloads of isAllPermissionAllowed,
 * and getNotAllowedPermissions, run each name through isAllowPermission, the check all of them
 * share.
 */
package com.quadara.yogrt.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
	private static final String TAG = "Permission";

	/**
	 * get manifest permission
	 */
	public static List<String> getAllPermission(Activity activity) {
		// Returns null, not an empty list, on older platforms and when the package lookup fails.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			List<String> filterPermission = new ArrayList<String>();
			for (String permission : packageInfo.requestedPermissions) {

				// Only permissions that are currently not allowed are candidates; allowed ones go
				// straight to the diagnostic log below.
				if (!isAllowPermission(activity, permission)) {
					if (permission.equals(Manifest.permission.READ_CONTACTS) // 通信簿読み取り
							|| permission.equals("com.quadara.yogrt.android.permission.C2D_MESSAGE")
							|| permission.equals("com.google.android.c2dm.permission.RECEIVE")
							|| permission.equals("android.permission.INTERACT_ACROSS_USERS") // UID間の操作
							|| permission.equals("android.permission.MOUNT_UNMOUNT_FILESYSTEMS") // ファイルシステムのマウント・アンマウント
							|| permission.equals("android.permission.WRITE_SETTINGS") // システム設定の編集
							|| permission.equals("android.permission.READ_LOGS") // システムログファイルの読み取り
							|| permission.equals("com.android.vending.BILLING") // 課金あり
							|| permission.equals("com.google.android.providers.gsf.permission.READ_GSERVICES")
							|| permission.equals("android.permission.MOUNT_FORMAT_FILESYSTEMS") // 外部ストレージのフォーマット
							|| permission.equals("android.permission.RECORD_VIDEO") // 録画
							|| permission.equals("connect")
							|| permission.equals("android.permission.RECORD_AUDIO") // 録音許可
							|| permission.equals("android.permission.CAMERA") // 写真権限
							|| permission.equals("android.permission.GET_ACCOUNTS") // アカウント権限
							|| permission.equals("android.permission.SEND_SMS") // sms関連
							|| permission.equals("android.permission.READ_SMS") // sms関連
							|| permission.equals("android.permission.RECEIVE_SMS")) { // sms関連
						// Permissions named in this list are left out of the result even when
						// denied, and they also skip the diagnostic log.
						continue;
					}
					Logger.error(TAG, "add permisson : " + permission);
					filterPermission.add(permission);
				}
				// Logs the raw checkSelfPermission code for each permission that was not skipped.
				int res = ContextCompat.checkSelfPermission(activity, permission);
				Logger.i("permission", res + "");
			}
			return filterPermission;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 所有权限是否都允许
	 */
	public static boolean isAllPermissionAllowed(Activity activity, List<String> permissions) {
		// An empty collection yields true; otherwise the first disallowed permission yields false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (!isAllowPermission(activity, permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 所有权限是否都允许
	 */
	public static boolean isAllPermissionAllowed(Activity activity, String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (!isAllowPermission(activity, permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return 禁止的权限
	 */
	public static List<String> getNotAllowedPermissions(Activity activity, List<String> permissions) {
		// Returns null on older platforms but an empty list when everything is allowed, so callers
		// must handle both.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		List<String> notAllowed = new ArrayList<String>();
		for (String permission : permissions) {
			if (!isAllowPermission(activity, permission)) {
				Logger.error("meifei", "now allowed permission " + permission);
				notAllowed.add(permission);
			}
		}
		return notAllowed;
	}

	/**
	 * 权限是否允许
	 */
	public static boolean isAllowPermission(Activity activity, String permissionStr) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		try {
			// Used only as a probe: if this call throws, the permission counts as allowed and
			// checkSelfPermission is never consulted.
			activity.shouldShowRequestPermissionRationale(permissionStr);
		} catch (Exception e) {
			return true;
		}

		Log.i(TAG, "check permission : " + permissionStr);
		// Any state other than PERMISSION_DENIED counts as allowed.
		return ContextCompat.checkSelfPermission(activity, permissionStr) != PackageManager.PERMISSION_DENIED;
	}

}
