/*
 * Declares the SDK service: activity lifecycle hooks, login and logout with token access, product
 * and order requests, friend invites, and link or image sharing. Most requests return void, so a
 * caller that wants their outcome has to get it another way, such as through listeners added with
 * registerListener.
 */
package com.quadara.yogrt.android;

import android.app.Activity;

import com.quadara.yogrt.android.entity.ProductInfo;

public interface IYogrtService {

	public int getYcoins();

	public void requestLogin();

	public void requestLogout();

	public AccessToken getAccessToken();

	public void onCreate(Activity act);

	public void init(Activity act);

	public void onResume(Activity act);

	public void onPause(Activity act);

	public void onDestroy(Activity act);

	public void getProductInfos();

	/**
	 * Order creation comes in four forms. Each takes orgineId plus one of a coin type, a
	 * ProductInfo (through two methods) or a product id string.
	 */
	public void createOrder(String orgineId, int coinType);
	
	public void createOrder2(String orgineId, ProductInfo productInfo);
	
	public void createOrder(String orgineId, ProductInfo productInfo);

	public void registerListener(IYogrtListener listener);

	public void unregisterListener(IYogrtListener listener);

	public void inviteFriends(String appLinkUrl, String previewImageUrl);

	public INotifyChangeListener getChangeNotify();

	public void createOrder3(String orgineId, String productId);

	public void shareLink(String contentURL, String quote, String description);

	public void shareImage(String path);
}
