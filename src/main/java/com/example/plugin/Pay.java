/*
 * Connects a Unity game to Alipay payment on Android. AliPay passes an Activity to payV2, which
 * builds and signs the order through OrderInfoUtil2_0, runs the payment on a new thread, and sends
 * the result status back to Unity through UnitySendMessage.
 */
package com.example.plugin;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class Pay {
    // 商户PID
    public static final String PID = "";
    // 商户收款账号
    public static final String TARGET_ID = "";

    // 商户应用ID
    public static final String APPID = "YOUR_APP_ID";

    public static final String RSA2_PRIVATE = "YOUR_RSA2_PRIVATE_KEY";
    // 商户私钥，pkcs8格式
    public static final String RSA_PRIVATE = "";

    private static final int SDK_PAY_FLAG = 1;
    
    public Pay() {
    	
    }
    
    /**
     * A void method named like the class, not a constructor; it decodes a fixed Base64 string and
     * logs it to Unity's AndroidLog handler.
     */
    public void Pay()
    {
        String str = "NjM5MzUsMTAxMDI2OTgzOCxTVERtU2czOTU3NjQ2NDg5OTc4Njc0LDk5OQ==";
        byte[] b = Base64.decode(str);
		UnityPlayer.UnitySendMessage("Main Camera", "AndroidLog", "Test str1="+new String(b));
    }
    
    public void AliPay(final Context context, int id, String source, String coinNum, String money)
    {
	    // Throws ClassCastException unless the caller passes an Activity.
	    final Activity activity = (Activity)context;
		payV2(activity, id, source, coinNum, money);
    }

    /**
     * 支付宝支付业务
     */
    public void payV2(final Activity activity, int id, String source, String coinNum, String money) {
        // A non-empty RSA2 key selects RSA2 signing; otherwise the RSA key signs.
        boolean rsa2 = (RSA2_PRIVATE.length() > 0);
        // source 为 Base64 编码的订单内容
        byte[] orderContent = Base64.decode(source);
        // The decoded bytes become a string in the platform default charset.
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(APPID, id, new String(orderContent), coinNum, money, rsa2);
        String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

        String privateKey = rsa2 ? RSA2_PRIVATE : RSA_PRIVATE;
        String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
        
        // The signature must follow the encoded parameters.
        final String orderInfo = orderParam + "&" + sign;

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 第一个参数为已经启动好的一个Activity
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                PayResult payResult = new PayResult(result);
                payResult.getResult();
                UnityPlayer.UnitySendMessage("Andorid_Manager", "AliPayResult", payResult.getResultStatus().toString());
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        // The PayTask call blocks until payment ends, so the caller's thread is left free.
        payThread.start();

    }
}
