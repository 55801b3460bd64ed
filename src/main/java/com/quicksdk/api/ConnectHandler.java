/*
 * Turns messages posted by the background tasks into callbacks and config changes, running on the
 * looper of the thread that created it. Login and pay results arrive as a HashMap in msg.obj and
 * go to the notifier stored under notifier, init data switches the skm payment settings in
 * AppConfig, and start and finish messages are forwarded to ServiceManager. Login and init tasks
 * post their result before their finish message, so the result is handled first.
 */
package com.quicksdk.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quicksdk.Sdk;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.utility.AppConfig;
import com.quicksdk.utility.ErrorReporter;
import com.quicksdk.utility.ServiceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 声明Handler，用于处理请求结果
 */
final class ConnectHandler extends Handler {
	/**
	 * 连接管理器
	 */
	final ConnectManager connect;

	/**
	 * 构造方法
	 * 
	 * @param connect
	 *            连接管理器
	 */
	ConnectHandler(ConnectManager connect) {
		this.connect = connect;
	}

	/**
	 * 处理消息
	 */
	@Override
	public void handleMessage(Message msg) {
		// msg.what holds one of ConnectManager's ids; any other value is ignored.
		switch (msg.what) {
		case ConnectManager.loginSuccessMsg:// 成功
			try {
				Log.i("quicksdk connect", "login success,ready to notify.");
				// A wrong map shape or a missing notifier shows up as a cast or null error, which
				// is printed and reported instead of escaping onto the looper thread.
				HashMap data = (HashMap) msg.obj;
				final LoginNotifier notifier = (LoginNotifier) data
						.get("notifier");
				notifier.onSuccess((UserInfo) data.get("userInfo"));
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
			break;
		case ConnectManager.loginFailedMsg:// 失败
			try {
				HashMap data = (HashMap) msg.obj;
				final LoginNotifier notifier = (LoginNotifier) data
						.get("notifier");
				// trace is either code= plus the server error id or a full stack trace, depending
				// on which path in LoginTask built the map.
				notifier.onFailed((String) data.get("error"),
						(String) data.get("trace"));
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
			break;
		case ConnectManager.paySuccessMsg:// 支付成功
			try {
				HashMap data = (HashMap) msg.obj;
				final PayNotifier notifier = (PayNotifier) data.get("notifier");
				notifier.onSuccess((String) data.get("sdkOrderID"),
						(String) data.get("cpOrderID"),
						(String) data.get("extrasParams"));
			} catch (Exception e) {
				// This case only prints the stack trace and does not report it.
				e.printStackTrace();
			}
			break;
		case ConnectManager.payFailedMsg:// 支付失败
			try {
				HashMap data = (HashMap) msg.obj;
				final PayNotifier notifier = (PayNotifier) data.get("notifier");
				notifier.onFailed((String) data.get("cpOrderID"),
						(String) data.get("error"), (String) data.get("trace"));
			} catch (Exception e) {
				// Errors here are reported but not printed.
				ErrorReporter.report(e);
			}
			break;
		case ConnectManager.skmPaymentMsg:// skm
			JSONObject initData = (JSONObject) msg.obj;
			try {
				// A missing or non-integer pay_sky throws into the catch, which turns skm payment
				// off.
				int paySky = initData.getInt("pay_sky");
				AppConfig.getInstance().setUseSkmPayment(paySky == 1);
				if (paySky == 1) {
					// The remaining keys, with product_toekn spelled as here, must all be present;
					// if one is missing, earlier setters may already have run before the catch
					// disables skm.
					JSONArray payList = initData.getJSONArray("list");
					AppConfig.getInstance().setSkmPayChannel(payList);
					AppConfig.getInstance().setSkmChannelId(
							initData.getString("channel_code"));
					AppConfig.getInstance().setSkmPToken(
							initData.getString("product_toekn"));
					AppConfig.getInstance().setSkmPID(
							initData.getString("product_code"));
				}
			} catch (Exception e) {
				ErrorReporter.report(e);
				AppConfig.getInstance().setUseSkmPayment(false);
			}
			break;
		case ConnectManager.requestStartMsg:// 请求开始
			// Paired with finishMsg, which the tasks send from their finally blocks.
			ServiceManager.getInstance().onRequestStart(Sdk.getInstance().getContext());
			break;
		case ConnectManager.requestFailedMsg:// 初始化失败，不使用skm
			// The error map sent with this message is not read; disabling skm is the only effect.
			AppConfig.getInstance().setUseSkmPayment(false);
			break;
		case ConnectManager.finishMsg:// 请求结束
			ServiceManager.getInstance().onRequestFinish();
			break;
		default:
			break;
		}
	}
}
