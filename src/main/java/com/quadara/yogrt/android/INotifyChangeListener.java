package com.quadara.yogrt.android;

import com.quadara.yogrt.android.entity.ApplicationConfig;
import com.quadara.yogrt.android.entity.ProductInfo;

import java.util.List;

/**
 * What the requests and screens report to the SDK (YogrtSdk2.getChangeNotify()), which keeps the
 * state and tells the listeners.
 */
public interface INotifyChangeListener {

	void notifyConfig(ApplicationConfig config);

	void notifyProducts(List<ProductInfo> products);

	void notifyShareImage(int code, String filePath);

	void notifyShareLink(int code, String message);

	void notifyInviteFriends(int code, String message);

	void notifyPay(int code, String productId, String orgineId, int payType);

	void notifyAccessTokenChange(AccessToken accessToken);

	void notifyLogin(int code, AccessToken accessToken);

	void notifyGooglePayInit(int code, String message, String orderId);

	void notifyCreateOrder(int code, String orderId);

	void notifyLoginFailed();
}
