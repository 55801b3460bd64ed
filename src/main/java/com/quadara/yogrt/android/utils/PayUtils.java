/*
 * Holds payment-type codes and per-currency price tables, checks SMS-related runtime permissions,
 * and starts a Google Play in-app purchase through IabHelper. The permission checks treat devices
 * older than Android M as fully granted, since permissions are granted at install time there.
 * payByGoogle reports its outcome through the CallBackCode listener once IabHelper calls back. If
 * the launch itself fails, it shows a toast and invokes no callback. CallBack and CallBackCode
 * define the success, progress and failure signals that callers implement.
 */
package com.quadara.yogrt.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PayUtils {

	/**
	 * Distinct integer codes, 0 through 9, one for each payment channel.
	 */
	public static final int PAY_TYPE_PAY = 0;
	public static final int PAY_TYPE_GOOGLE = 1;
	public static final int PAY_TYPE_SMS = 2;
	public static final int PAY_TYPE_MOG = 3;
	public static final int PAY_TYPE_ATM = 4;
	public static final int PAY_TYPE_BLUEPAY = 5;
	public static final int PAY_TYPE_OTC = 6;
	public static final int PAY_TYPE_MANDIRI = 7;
	public static final int PAY_TYPE_CODAPAY = 8;
	public static final int PAY_TYPE_COINS = 9;

	public static final String PAY_TAG = "PayUtils";


	public interface CallBack {
		void success();

		void failure(int errorCode, String errorMsg);
	}

	public interface CallBackCode {
		void success(String orderStr, Purchase purchase);

		void onProcess(int code, String message, String orderId);

		void failure(int errorCode, String errorMsg);
	}

	/**
	 * Each coins list has the same length as its gold list, and the entries correspond by index:
	 * the IDR, THB, VND and UNIPIN pairs hold 7, 23, 6 and 5 entries.
	 */
	private static final int[]	SMS_COINS_LIST_IDR	= {5000, 10000, 20000, 25000, 50000, 100000, 200000};
	public static final int[]	SMS_GOLD_LIST_IDR	= {86, 171, 342, 428, 855, 1713, 3425};

	private static final int[]	SMS_COINS_LIST_THB  = {5 , 9, 10, 15, 19, 20, 25, 29, 30, 35, 39, 49, 50, 59, 69, 79, 89, 99, 100, 149, 150, 200, 250};
	public static final int[]	SMS_GOLD_LIST_THB	= {34, 61, 68, 102, 129, 135, 169, 196, 203, 237, 264, 331, 338, 399, 466, 534, 601, 669, 675, 1006, 1013, 1350, 1688};

	private static final int[]	SMS_COINS_LIST_VND	= {5000, 10000, 15000, 20000, 30000, 50000};
	public static final int[]	SMS_GOLD_LIST_VND	= {50, 102, 152, 203, 304, 507};

	public static final int[] UNIPIN_COINS_LIST = {20000, 50000, 100000, 200000, 500000};
	public static final  int[]	UNIPIN_GOLD_LIST	= {342, 855, 1713, 3425, 8550};


	private static int[]	SMS_COINS_LIST;
	private static int[]	SMS_GOLDS_LIST;

	public static int[] getCurrencySMSlist() {
		return SMS_COINS_LIST;
	}

	public static int[] getCurrencySMSGoldlist() {
		return SMS_GOLDS_LIST;
	}


	public static boolean checkUnipinCoins(double count) {
		YogrtSdk2.getInstance().getCountyCode();
		return true;
	}

	/**
	 * The permissions that both check methods test, in this order.
	 */
	private static String[] mPermissions = new String[]{Manifest.permission.SEND_SMS,
			Manifest.permission.READ_PHONE_STATE};

	/**
	 * Logs each result code and stops at the first permission not granted. A null context gives
	 * false only on M and later, because the version check comes first.
	 */
	public static boolean checkPermissions(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		if (context == null) {
			return false;
		}
		for (int i = 0; i < mPermissions.length; i++) {
			int result = ContextCompat.checkSelfPermission(context, mPermissions[i]);
			UetLog.error(PAY_TAG, mPermissions[i] + " result = " + result);
			if (result != PackageManager.PERMISSION_GRANTED) {
				UetLog.error(PAY_TAG, mPermissions[i] + " not allowed");
				return false;
			}
		}
		return true;
	}

	/**
	 * Never returns an empty array: null means a null context, a pre-M device or all permissions
	 * granted. Otherwise it lists the missing permissions in mPermissions order, for example only
	 * READ_PHONE_STATE when SEND_SMS is granted.
	 */
	public static String[] getNotAllowedPermissions(Context context) {
		if (context == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		List<String> desiredPermissions = new ArrayList<>();
		for (int i = 0; i < mPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(context, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				desiredPermissions.add(mPermissions[i]);
			}
		}

		if (desiredPermissions.size() > 0) {
			String[] result = new String[desiredPermissions.size()];
			return desiredPermissions.toArray(result);
		}

		return null;
	}

	public static void payByGoogle(final Activity activity, String sku, String payload, final CallBackCode callBack, final IabHelper iabHelper) {
		try {
			// A null payload is replaced by a fixed string, so launchPurchaseFlow always receives
			// one.
			String orderString = payload;
			if (orderString == null) {
				orderString = "yogrtpayload";
			}

			// 1000 is the request code the purchase flow is started with; the listener below
			// receives the finished result.
			iabHelper.launchPurchaseFlow(activity, sku, 1000, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					UetLog.error(PAY_TAG, "Google Pay Purchase finished: " + result + ", purchase: "
							+ info);

					if (iabHelper == null) {
						if (callBack != null) {
							callBack.failure(result.getResponse(), "Google Pay Purchase finished: " + result + ", purchase: "
									+ info);
						}
						return;
					}

					// A failed result passes IabHelper's response code to failure; a success hands
					// the Purchase on with a null order string.
					if (result.isFailure()) {
						UetLog.error(PAY_TAG, "Google Pay IabPurchaseFinished: Error purchasing: " + result);
						if (callBack != null) {
							callBack.failure(result.getResponse(), "Error purchasing: " + result);
						}
						return;
					}

					UetLog.error(PAY_TAG, "Google Pay Purchase successful.");
					if (callBack != null) {
						callBack.success(null, info);
					}
				}
			}, orderString);
		} catch (IabHelper.IabAsyncInProgressException e) {
			// When another IabHelper operation is still running, the launch is refused; the user
			// sees a toast and the callback is not called.
			Tools.showToast(activity, "Google Pay Error launching purchase flow. Another async operation in progress.");
		} catch (IllegalStateException e) {
			// An IllegalStateException from the helper is shown as the Play-services-unavailable
			// message.
			Tools.showToast(activity, R.string.google_play_service_notavailable);
		}
	}
}
