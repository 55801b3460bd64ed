package com.quicksdk.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.utility.AppConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连接管理器
 */
public final class ConnectManager {

	/**
	 * 日志标签
	 */
	private final String tag = "quicksdk connect";
	/**
	 * 登录成功
	 */
	static final int loginSuccessMsg = 1;
	/**
	 * 登录失败
	 */
	static final int loginFailedMsg = 2;
	/**
	 * 支付成功
	 */
	static final int paySuccessMsg = 4;
	/**
	 * 支付失败
	 */
	static final int payFailedMsg = 5;
	/**
	 * skm
	 */
	static final int skmPaymentMsg = 6;
	/**
	 * 初始化请求失败
	 */
	static final int requestFailedMsg = 7;
	/**
	 * 请求开始
	 */
	static final int requestStartMsg = 10;
	/**
	 * 请求结束
	 */
	static final int finishMsg = 11;
	/**
	 * 是否启用服务器校验
	 */
	private final boolean serverCheck = AppConfig.getInstance()
			.isQuickSDKServerCheck();
	/**
	 * 单例实例
	 */
	private static ConnectManager instance = null;
	/**
	 * 请求端
	 */
	ApiRequest apiRequest = new ApiRequest();
	/**
	 * 线程池
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * 处理程序
	 */
	Handler handler = new ConnectHandler(this);

	/**
	 * 私有构造方法
	 */
	private ConnectManager() {
	}

	/**
	 * 获取API请求
	 * 
	 * @return API请求
	 */
	private ApiRequest getApiRequest() {
		return apiRequest;
	}

	/**
	 * 单例模式获取
	 * 
	 * @return 当前实例
	 */
	public static ConnectManager getInstance() {
		if (instance == null) {
			instance = new ConnectManager();
		}
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 */
	public void initSdk(Context context) {
		/**
		 * 任务
		 */
		Runnable task = new InitTask(this, context);
		/**
		 * 发送开始消息
		 */
		handler.sendEmptyMessage(requestStartMsg);
		executor.execute(task);
	}

	/**
	 * 校验渠道的合法性,以及相关的服务器校验
	 * 
	 * @param context
	 *            上下文
	 * @param userInfo
	 *            用户信息
	 * @param notifier
	 *            通知器
	 */
	public void checkLogin(Context context, UserInfo userInfo,
			LoginNotifier notifier) {
		if (serverCheck) {
			/**
			 * 登录任务
			 */
			Runnable task = new LoginTask(this, context, userInfo, notifier);
			/**
			 * 发送开始消息
			 */
			handler.sendEmptyMessage(requestStartMsg);
			executor.execute(task);
		} else {
			if (notifier != null)
				notifier.onSuccess(userInfo);
			else
				Log.d(tag, "quicksdk does not check login");
		}
	}

	/**
	 * 更新游戏角色信息
	 * 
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
	public void updateGameRoleInfo(Context context, String uid,
			String userName, String token, GameRoleInfo gameRoleInfo) {
		/**
		 * 任务
		 */
		Runnable task = new RoleUpdateTask(this, context, uid, userName, token,
				gameRoleInfo);
		/**
		 * 发送开始消息
		 */
		handler.sendEmptyMessage(requestStartMsg);
		executor.execute(task);
	}

	/**
	 * 支付订单
	 * 
	 * @param context
	 *            上下文
	 * @param uid
	 *            uid
	 * @param userName
	 *            用户名
	 * @param token
	 *            token
	 * @param orderInfo
	 *            订单信息
	 * @param gameRoleInfo
	 *            游戏角色信息
	 * @param payParams
	 *            支付参数
	 * @param notifier
	 *            通知器
	 */
	public void pay(Context context, String uid, String userName, String token,
			OrderInfo orderInfo, GameRoleInfo gameRoleInfo, String payParams,
			PayNotifier notifier) {
		if (serverCheck) {
			/**
			 * 支付任务
			 */
			Runnable task = new PayOrderTask(this, context, uid, userName,
					token, orderInfo, gameRoleInfo, payParams, notifier);
			/**
			 * 发送开始消息
			 */
			handler.sendEmptyMessage(requestStartMsg);
			executor.execute(task);
		} else {
			notifier.onSuccess("", orderInfo.getCpOrderID(),
					orderInfo.getExtrasParams());
		}
	}
}
