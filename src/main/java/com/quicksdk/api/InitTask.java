/*
 * Runs on the manager's executor: it refreshes the server list, calls the init API and posts the
 * data as an skm payment message when a successful reply carries pay_sky, or posts
 * requestFailedMsg on a failed reply. finishMsg is posted in every case that reaches the try.
 */
package com.quicksdk.api;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK初始化任务
 */
final class InitTask implements Runnable {
	/**
	 * 上下文
	 */
	private final Context context;
	/**
	 * 链接管理器
	 */
	final ConnectManager connect;

	/**
	 * 开始初始化
	 * 
	 * @param connect
	 *            连接器
	 * @param context
	 *            上下文
	 */
	InitTask(ConnectManager connect, Context context) {
		this.connect = connect;
		this.context = context;
	}

	/**
	 * 执行任务
	 */
	@Override
	public void run() {
		/**
		 * 刷新服务器列表
		 */
		connect.apiRequest.refreshServers();

		/**
		 * 初始化
		 */
		try {
			// Must follow refreshServers, because sendWithFailover needs a filled server list.
			final ApiResponse response = connect.apiRequest.init(context);
			// Data that is an array or a string fails the JSONObject cast below and lands in the
			// catch, so only finish is posted.
			if (response.isSuccess()) {
				/**
				 * 支付通道
				 */
				if (((JSONObject) response.getData()).has("pay_sky")) {
					Message message = connect.handler
							.obtainMessage(ConnectManager.skmPaymentMsg);
					message.obj = response.getData();
					message.sendToTarget();
				}
			} else {
				/**
				 * 默认为无错误
				 */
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
					// Without an error object the text falls back to a fixed message and code
					// stays empty, giving trace code=.
					error = "未知错误";
				}
				/**
				 * 错误信息
				 */
				HashMap data = new HashMap();
				data.put("error", error);
				data.put("trace", "code=" + code);
				/**
				 * 通报错误
				 */
				Message message = connect.handler
						.obtainMessage(ConnectManager.requestFailedMsg);
				message.obj = data;
				message.sendToTarget();
			}
		} catch (Exception e) {
			// Exceptions are only printed; no failure message is posted, so the skm setting is
			// left as it was.
			e.printStackTrace();
		} finally {
			/**
			 * 过程末尾的消息
			 */
			connect.handler.sendEmptyMessage(ConnectManager.finishMsg);
		}
	}
}
