/*
 * Each method is one outcome the game reacts to: login and logout, the product list, order
 * creation and payment state, token changes, and share and invite results.
 */
package com.quadara.yogrt.android;

import com.quadara.yogrt.android.entity.ProductInfo;

import java.util.List;

/**
 * Callbacks of the SDK; register one with IYogrtService.registerListener. Codes are
 * YogrtEventCode values (0 is success).
 */
public interface IYogrtListener {

	void onLogin(int code, AccessToken at);

	void onLoginFailed();

	void onLogout(int code);

	/**
	 * Unlike INotifyChangeListener.notifyGooglePayInit, this carries only the code and the order
	 * id, with no message.
	 */
	void onGooglePayInit(int code, String orderId);

	void onGetProductList(int code, List<ProductInfo> infos);

	void onCreateOrderId(int code, String orderid);

	void onPayOrderState(int code, String productId, String orgineId, int payType);

	void onTokenChange(AccessToken newAccessToken);

	void onOrderResult(int ret);

	void inviteFriends(int code, String ids);

	void onGetProductList2(int ret, List<ProductInfo> infos);

	void onShareLinkResule(int ret, String response);

	void onShareImage(int ret, String response);
}
