/*
 * Builds and sends signed calls to the SDK's API servers. Each public method puts its fields in a
 * map and has RequestSigner turn that map and the context into a JSON string. It then signs only
 * the product code together with that string, and posts sign, product_code and json_data to a path
 * that sendWithFailover tries against each server in turn. refreshServers fills the shared server
 * list that sendWithFailover walks, and it must run before any request, because with an empty list
 * the modulo divides by zero and throws ArithmeticException. currentServerIndex is kept between
 * calls, so the last server that answered is tried first next time, and every reply is parsed into
 * an ApiResponse.
 */
package com.quicksdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.utility.AppConfig;
import com.quicksdk.utility.BytesCodec;
import com.quicksdk.utility.DeviceInfo;
import com.quicksdk.utility.RequestSigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API请求
 */
public final class ApiRequest {

	/**
	 * 日志标签
	 */
	private final String logTag = "quicksdk apirequest";

	/**
	 * 请求端
	 */
	protected HttpClient httpClient = new HttpClient();

	/**
	 * 当前API服务器索引
	 */
	private int currentServerIndex = 0;

	/**
	 * API服务器列表
	 */
	private List apiServers = new ArrayList();

	/**
	 * 创建API请求
	 */
	public ApiRequest() {
	}

	/**
	 * 支付订单
	 * 
	 * @param context
	 *            上下文
	 * @param orderID
	 *            订单id
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	private ApiResponse payOrder(Context context, String orderID)
			throws Exception {
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		// The payload is only the order id; as in every request here, it travels inside json_data,
		// never as its own form field.
		source.put("order_id", orderID);
		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		// The signed map is a fresh one holding only product_code and json_data, so the payload is
		// covered through the JSON string; json has to be built before signing, and any change to
		// it afterwards would no longer match the sign.
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v1/order/pay",
				new RequestParam[] { new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 检查用户游戏币
	 * 
	 * @param context
	 *            上下文
	 * @param openid
	 *            openid
	 * @param openkey
	 *            openkey
	 * @param pay_token
	 *            pay_token
	 * @param appid
	 *            appid
	 * @param ts
	 *            ts
	 * @param pf
	 *            pf
	 * @param pfkey
	 *            pfkey
	 * @param zoneid
	 *            zoneid
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	private ApiResponse checkCoins(Context context, String openid,
			String openkey, String pay_token, String appid, String ts,
			String pf, String pfkey, String zoneid) throws Exception {
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		// All eight values are copied as given; nothing here checks or formats them, ts included.
		source.put("openid", openid);
		source.put("openkey", openkey);
		source.put("pay_token", pay_token);
		source.put("appid", appid);
		source.put("ts", ts);
		source.put("pf", pf);
		source.put("pfkey", pfkey);
		source.put("zoneid", zoneid);
		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		// Same signing scheme as payOrder: the product code plus the finished JSON string.
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v1/order/checkCoins",
				new RequestParam[] { new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 发送请，检测服务器地址失败则自动切换到下一个服务器.
	 * 
	 * @param method
	 *            请求路径
	 * @param params
	 *            参数
	 * @return http应答
	 * @throws Exception
	 *             异常
	 */
	private HttpResponse sendWithFailover(String method, RequestParam[] params)
			throws Exception {
		/**
		 * 循环遍历所有API服务器
		 */
		HttpResponse response = null;
		/**
		 * 从刚好的服务器开始+请求方式
		 */
		int serverIndex = currentServerIndex;
		// isSuccess turns true only when sendRequest returns without throwing, and ex keeps the
		// failure to wrap if no server answers.
		boolean isSuccess = false;
		// The loop below visits each server once, starting at the last good one; with 3 servers
		// and currentServerIndex 1, serverIndex runs 1, 2 and 3 (server 0) and stops at 4, whose
		// remainder is 1 again, and the equality test is what lets the first pass enter.
		Exception ex = null;
		/**
		 * 访问当前服务器＆如果不是当前服务器
		 */
		while (serverIndex == currentServerIndex
				|| serverIndex % apiServers.size() != currentServerIndex) {
			/**
			 * 设置tmp地址
			 */
			String apiPath = (String) apiServers.get(serverIndex
					% apiServers.size());
			// The path is appended unchanged, so a server entry ending in a slash would give a
			// double slash.
			String url = apiPath + method;
			try {
				/**
				 * 発送之
				 */
				response = httpClient.sendRequest(url, params);
				/**
				 * 設置isSuccess
				 */
				isSuccess = true;
			} catch (Exception e) {
				// Only the latest failure is kept; errors from earlier servers are dropped.
				ex = e;
			}
			// On success the remainder, not serverIndex itself, is stored, so the index stays
			// inside the list after wrapping past its end.
			if (isSuccess) {
				/**
				 * 成功する時
				 */
				currentServerIndex = serverIndex % apiServers.size();
				break;
			}
			/**
			 * 次のサーバーを許可する
			 */
			serverIndex++;
		}
		if (!isSuccess) {
			// The last server's exception becomes the cause of the thrown one.
			throw new Exception(ex);
		}
		return response;
	}

	/**
	 * 初始化游戏基本信息
	 * 
	 * @param context
	 *            上下文
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	public ApiResponse init(Context context) throws Exception {
		/**
		 * 获取设备信息
		 */
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		// Device values go in exactly as the DeviceInfo getters return them.
		source.put("os_language", deviceInfo.getOsLanguage());
		source.put("country_code", deviceInfo.getCountryCode());
		source.put("ismobiledevice", deviceInfo.getIsMobileDevice());
		source.put("imei", deviceInfo.getImei());
		source.put("imsi", deviceInfo.getImsi());
		source.put("wifimac", deviceInfo.getWifiMac());
		source.put("bluetooth_mac", deviceInfo.getBluetoothMac());
		// push_token is always sent as an empty string.
		source.put("push_token", "");
		source.put("is_jailbroken", deviceInfo.getIsJailbroken());
		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v1/api/init",
				new RequestParam[] { new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 检查第三方登录信息
	 * 
	 * @param context
	 *            上下文
	 * @param uid
	 *            uid
	 * @param userName
	 *            user name
	 * @param token
	 *            token
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	public ApiResponse checkLogin(Context context, String uid, String userName,
			String token) throws Exception {
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		source.put("uid", uid);
		source.put("user_name", userName);
		source.put("token", token);
		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v2/users/checkLogin", new RequestParam[] {
						new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 更新游戏角色信息
	 * 
	 * @param context
	 *            上下文
	 * @param uid
	 *            uid
	 * @param userName
	 *            user name
	 * @param token
	 *            token
	 * @param gameRoleInfo
	 *            game role info
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	public ApiResponse updateGameRoleInfo(Context context, String uid,
			String userName, String token, GameRoleInfo gameRoleInfo)
			throws Exception {
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		// Role fields are flat keys in this payload, while orderPay nests the same keys as one
		// encoded string.
		source.put("uid", uid);
		source.put("user_name", userName);
		source.put("token", token);
		source.put("server_name", gameRoleInfo.getServerName());
		source.put("game_role_name", gameRoleInfo.getGameRoleName());
		source.put("game_role_id", gameRoleInfo.getGameRoleID());
		source.put("game_role_balance", gameRoleInfo.getGameBalance());
		source.put("vip_level", gameRoleInfo.getVipLevel());
		source.put("game_role_level", gameRoleInfo.getGameRoleLevel());
		source.put("party_name", gameRoleInfo.getPartyName());

		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v1/users/updateGameRoleInfo", new RequestParam[] {
						new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 处理订单支付请求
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
	 *            订单
	 * @param gameRoleInfo
	 *            游戏角色
	 * @param payParams
	 *            支付参数
	 * @return 结果
	 * @throws Exception
	 *             异常
	 */
	public ApiResponse orderPay(Context context, String uid, String userName,
			String token, OrderInfo orderInfo, GameRoleInfo gameRoleInfo,
			String payParams) throws Exception {
		/**
		 * 源数据
		 */
		Map source = new HashMap();
		source.put("uid", uid);
		source.put("user_name", userName);
		source.put("token", token);

		source.put("goods_id", orderInfo.getGoodsID());
		source.put("goods_name", orderInfo.getGoodsName());
		source.put("goods_desc", orderInfo.getGoodsDesc());
		source.put("cp_order_id", orderInfo.getCpOrderID());
		// price, count and amount are sent separately; nothing here checks that amount equals
		// price times count.
		source.put("price", orderInfo.getPrice());
		source.put("count", orderInfo.getCount());
		source.put("amount", orderInfo.getAmount());
		/**
		 * 回调
		 */
		source.put("callback_url", orderInfo.getCallbackUrl());
		// callback_url and extras_params are passed through as the order holds them.
		source.put("extras_params", orderInfo.getExtrasParams());
		// 处理游戏角色信息
		JSONObject js = new JSONObject();
		// Same role keys as updateGameRoleInfo, gathered into a nested object; org.json drops a
		// key whose value is null, so missing role fields are left out.
		js.put("server_name", gameRoleInfo.getServerName());
		js.put("game_role_name", gameRoleInfo.getGameRoleName());
		js.put("game_role_id", gameRoleInfo.getGameRoleID());
		js.put("game_role_balance", gameRoleInfo.getGameBalance());
		js.put("vip_level", gameRoleInfo.getVipLevel());
		js.put("game_role_level", gameRoleInfo.getGameRoleLevel());
		js.put("party_name", gameRoleInfo.getPartyName());
		String jString = js.toString();
		// getBytes uses the platform default charset, and BytesCodec turns those bytes into the
		// single string sent as game_role_info.
		source.put("game_role_info", BytesCodec.encode(jString.getBytes()));
		source.put("pay_params", payParams);

		/**
		 * 生成要传递的数据
		 */
		String json = RequestSigner.buildJsonData(context, source);
		/**
		 * product code
		 */
		String productCode = AppConfig.getInstance().getProductCode();
		/**
		 * 产生签名
		 */
		source = new HashMap();
		source.put("product_code", productCode);
		source.put("json_data", json);
		String sign = RequestSigner.sign(source);

		/**
		 * 発送之
		 */
		HttpResponse response = sendWithFailover(
				"/v1/order/orderpay",
				new RequestParam[] { new RequestParam("sign", sign),
						new RequestParam("product_code", productCode),
						new RequestParam("json_data", json) });
		/**
		 * 自動パース
		 */
		return new ApiResponse(response);
	}

	/**
	 * 刷新API服务器列表, 获取产品的渠道配置列表.
	 */
	public void refreshServers() {
		// The list is rebuilt from scratch: configured servers first, then any fetched ones are
		// put in front of them.
		apiServers.clear();
		apiServers.addAll(AppConfig.getInstance().getAPIServers());
		/**
		 * 获取服务器配置的请求端
		 */
		HttpClient configHttpClient = new HttpClient();
		configHttpClient.prepareConnection();
		configHttpClient.prepareRequest();
		String configBaseUrl = AppConfig.getInstance().getServerIPConfigURL();

		// Fetching is skipped unless the config URL is non-empty and starts with http, which also
		// matches https; then only the configured servers are used.
		if (!TextUtils.isEmpty(configBaseUrl)
				&& configBaseUrl.startsWith("http")) {
			// For base B, product code P and channel type 3 the address becomes B/P-3.html.
			String configUrl = (new StringBuilder()).append(configBaseUrl)
					.append("/").append(AppConfig.getInstance().getProductCode())
					.append("-")
					.append(String.valueOf(AppConfig.getInstance().getChannelType()))
					.append(".html").toString();
			try {
				HttpResponse serverIpsResp = configHttpClient
						.fetch(configUrl);
				// The body must be a JSON array of server base strings; anything else throws into
				// the catch below.
				JSONArray serverIps = serverIpsResp.toJsonArray();

				/**
				 * 添加到服务器列表
				 */
				for (int i = serverIps.length() - 1; i >= 0; i--) {
					// Walking backwards while inserting at index 0 keeps the fetched order:
					// fetched [A, B] before configured [C] gives [B, C], then [A, B, C], so
					// fetched servers are tried first.
					apiServers.add(0, serverIps.getString(i));
				}

			} catch (Exception e) {
				/**
				 * 書き込みログ
				 */
				Log.e("quicksdk apirequest", "get api server list error:");
				// After a fetch or parse error the configured servers remain, plus any entries
				// inserted before the failure.
				e.printStackTrace();
			}
		}
	}
}
