/*
 * Runs on the manager's executor to send the role fields to the server, only logging whether it
 * worked; no callback is made. finishMsg is always posted afterwards.
 */
package com.quicksdk.api;

import android.content.Context;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

/**
 * 角色动作
 */
final class RoleUpdateTask implements Runnable {
	/**
	 * uid
	 */
	private final String uid;
	/**
	 * 上下文
	 */
	private final Context context;
	/**
	 * 用户名
	 */
	private final String userName;
	/**
	 * token
	 */
	private final String token;
	/**
	 * 游戏角色
	 */
	private final GameRoleInfo gameRoleInfo;
	/**
	 * 连接器
	 */
	final ConnectManager connect;

	/**
	 * 创建角色更新任务
	 * 
	 * @param connect
	 *            connect
	 * @param context
	 *            上下文
	 * @param uid
	 *            uid
	 * @param userName
	 *            用户名
	 * @param token
	 *            token
	 * @param gameRoleInfo
	 *            游戏角色信息
	 */
	RoleUpdateTask(ConnectManager connect, Context context, String uid,
			String userName, String token, GameRoleInfo gameRoleInfo) {
		this.connect = connect;
		this.context = context;
		this.uid = uid;
		this.userName = userName;
		this.token = token;
		this.gameRoleInfo = gameRoleInfo;
	}

	/**
	 * 执行更新回调
	 */
	@Override
	public void run() {
		try {
			final ApiResponse response = connect.apiRequest
					.updateGameRoleInfo(context, uid, userName, token,
							gameRoleInfo);

			String info = "";
			// The outcome is only logged, so callers get no signal of failure.
			if (response.isSuccess()) {
				info = "update game role info success";
			} else {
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
				// An error with id 7 and message bad gives the text code:7,message:bad; with no
				// error object the code part is empty.
				info = "update gameRoleInfo error，code:" + code + ",message:"
						+ error;
			}
			Log.d("quicksdk connect", info);
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf keeps the log call from getting a null message.
			Log.e("quicksdk connect", String.valueOf(e.getMessage()));
		} finally {
			// Always posted, closing the start message sent by the manager.
			connect.handler.sendEmptyMessage(ConnectManager.finishMsg);
		}
	}
}
