/*
 * Runs on the manager's executor to check a login with the server. On success it copies the
 * returned ids and tokens into the same UserInfo and posts loginSuccessMsg. A failed reply or an
 * exception posts loginFailedMsg with an error and trace, and finishMsg always follows. Notifier
 * callbacks run through the handler, never on this worker thread.
 */
package com.quicksdk.api;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录校验任务
 */
final class LoginTask implements Runnable {
	/**
	 * 用户信息
	 */
	private final UserInfo user;
	/**
	 * 上下文
	 */
	private final Context context;
	/**
	 * 通知
	 */
	private final LoginNotifier notifier;
	/**
	 * 连接器
	 */
	final ConnectManager connect;

	/**
	 * 开始登录
	 * 
	 * @param connect
	 *            连接器
	 * @param context
	 *            上下文
	 * @param user
	 *            用户信息
	 * @param notifier
	 *            通知器
	 */
	LoginTask(ConnectManager connect, Context context, UserInfo user,
			LoginNotifier notifier) {
		this.connect = connect;
		this.context = context;
		this.user = user;
		this.notifier = notifier;
	}

	/**
	 * 执行登录结果通知
	 */
	@Override
	public void run() {
		/**
		 * 调用token校验接口
		 */
		try {
			Log.i("quicksdk connect", "login check request begin.");
			final ApiResponse response = connect.apiRequest.checkLogin(context,
					user.getUID(), user.getUserName(), user.getToken());
			Log.i("quicksdk connect", "login check request finish.");
			// With no notifier the reply is never inspected and success is only logged.
			if (notifier == null) {
				Log.d("quicksdk connect", "login success");
			} else {
				if (response.isSuccess()) {
					try {
						// If data is not a JSONObject the cast throws; the outer catch only prints
						// it, so the notifier gets no callback.
						JSONObject json = (JSONObject) response.getData();
						// 认证成功一般返回数据
						try {
							// Each field is copied only if present, so a missing key keeps the
							// earlier value on the UserInfo later handed to the notifier.
							user.setUID(json.getString("uid"));
						} catch (Exception ee) {
						}
						try {
							user.setUserName(json.getString("user_name"));
						} catch (Exception ee) {
						}
						try {
							// The server's user_token becomes the user token, while its token key
							// becomes the channel token.
							user.setToken(json.getString("user_token"));
						} catch (Exception ee) {
						}
						try {
							user.setChannelToken(json.getString("token"));
						} catch (Exception ee) {
						}

						try {
							Log.i("quicksdk connect",
									"login success,waitting to notify.");
							// 初始化一个map用来存储数据
							final HashMap data = new HashMap();
							data.put("notifier", notifier);
							data.put("userInfo", user);
							// Posted through the handler so onSuccess runs on its looper thread,
							// ahead of the finishMsg sent in finally.
							Message message = connect.handler
									.obtainMessage();
							message.what = ConnectManager.loginSuccessMsg;
							message.obj = data;
							connect.handler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 默认无错误
					String error = "";
					String code = "";
					if (response.getError() != null) {
						try {
							error = response.getError().getString("message");
						} catch (Exception ee) {
						}
						try {
							code = response.getError().getString("id");
						} catch (Exception ee) {
						}
					} else {
						error = "未知错误";
					}
					// 初始化一个map用来存储数据
					HashMap data = new HashMap();
					data.put("notifier", notifier);
					data.put("error", error);
					// trace is code= followed by the error id, or just code= when the id is
					// missing.
					data.put("trace", "code=" + code);
					// 到错误消息处理器通知
					Message message = connect.handler
							.obtainMessage();
					message.what = ConnectManager.loginFailedMsg;
					message.obj = data;
					connect.handler.sendMessage(message);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			if (notifier != null) {
				// 初始化一个map用来存储数据
				HashMap data = new HashMap();
				data.put("notifier", notifier);
				// Here trace carries the full stack trace instead of an error code.
				data.put("error", e1.getMessage());
				data.put("trace", Log.getStackTraceString(e1));
				// 到错误消息处理器通知
				Message message = connect.handler.obtainMessage();
				message.what = ConnectManager.loginFailedMsg;
				message.obj = data;
				connect.handler.sendMessage(message);
			} else {
				// String.valueOf turns a null message into the text null, so the log call always
				// gets a string.
				Log.e("quicksdk connect", String.valueOf(e1.getMessage()));
			}
		} finally {
			// Sent on every path, including exceptions, to close the start message posted by the
			// manager.
			connect.handler.sendEmptyMessage(ConnectManager.finishMsg);
		}
	}
}
