/*
 * Gives each IYogrtListener callback shown here an empty body, covering login, logout, payment,
 * product list, order, token, invite and share events.
 */
package com.quadara.yogrt.android;

import com.quadara.yogrt.android.entity.ProductInfo;

import java.util.List;

/**
 * Subclass this to override only the callbacks you need; any callback not overridden does nothing
 * when it fires.
 */
public class IYogrtListenerStub implements IYogrtListener {

	@Override
	public void onLogin(int code, AccessToken at) {

	}

	@Override
	public void onLoginFailed() {

	}

	@Override
	public void onLogout(int code) {

	}

	@Override
	public void onGooglePayInit(int code, String orderId) {

	}

	@Override
	public void onGetProductList(int code, List<ProductInfo> infos) {

	}

	@Override
	public void onCreateOrderId(int code, String orderid) {
	}

	@Override
	public void onPayOrderState(int code, String productId, String orgineId, int payType) {
	}

	@Override
	public void onTokenChange(AccessToken newAccessToken) {

	}

	@Override
	public void onOrderResult(int ret) {

	}

	@Override
	public void inviteFriends(int code, String ids) {

	}

	@Override
	public void onGetProductList2(int ret, List<ProductInfo> infos) {

	}

	@Override
	public void onShareLinkResule(int ret, String response) {

	}

	@Override
	public void onShareImage(int ret, String response) {

	}
}
