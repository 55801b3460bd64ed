/*
 * Builds the single Retrofit service used by SDK calls and gathers the device identifiers sent
 * with them. getService creates the adapter once. Its interceptor then adds signed authorization
 * headers, plus client, device and version headers, to each outgoing request. The helper getters
 * read device identifiers and cache them in SharedPref under the same X-abn keys that the
 * interceptor reads. As a result, the android_id, MAC and advertising-id headers are sent only
 * after a non-empty value has been stored.
 */
package com.quadara.yogrt.android.server;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.commons.constant.Client;
import com.quadara.yogrt.commons.util.GeneratorUtils;
import com.quadara.yogrt.commons.util.HashUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class ServerManager {
  private static YogrtService mYogrtService;

  /**
   * Lazily creates the service on the first call. The method is synchronized so that concurrent
   * first calls build only one adapter. The application context is captured because the
   * interceptor keeps using it long after this caller returns.
   */
  public static synchronized YogrtService getService(final Context context) {
    if (mYogrtService == null) {
      final Context applicationContext = context.getApplicationContext();
      String server = Build.getHttpServer();
      // Turns off HTTP keep-alive for the whole process, which matches the Connection: close
      // header added to every request.
      System.setProperty("http.keepAlive", "false");

      UrlConnectionClient httpClient = new UrlConnectionClient() {
        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
          HttpURLConnection connection = super.openConnection(request);
          // Only the connect timeout is set, to 10 seconds; the read timeout keeps the client's
          // default.
          connection.setConnectTimeout(10000);
          return connection;
        }
      };

      RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;
      RestAdapter restAdapter =
          new RestAdapter.Builder().setClient(httpClient).setEndpoint(server).setRequestInterceptor(
              new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {

                  // The token, uid and app id are read again for every request, so a login or
                  // logout applies to the next call without rebuilding the service. With no token,
                  // uid and xtoken stay null, and string concatenation puts the text "null" into
                  // the signature input.
                  AccessToken token = YogrtSdk2.getInstance().getAccessToken();
                  String uid = null;
                  String xtoken = null;
                  if (token != null) {
                    uid = token.getUid();
                    xtoken = token.getToken();
                  }
                  String appId = SharedPref.read("yogrt_app_token", applicationContext);

                  Map<String, String> headers = getAuthorizationHeaders(appId, xtoken, uid);
                  for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                  }

                  // The device id is recomputed by getDeviceInfo on each request and written to
                  // SharedPref before being sent.
                  String deviceId = "";
                  if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getDeviceInfo(applicationContext);
                    SharedPref.write("X-abn-deviceid", deviceId, applicationContext);
                  }
                  Log.e("TAG", "设置header===== deviceId=== " + deviceId);
                  request.addHeader("X-abn-client", Client.ANDROID.name());
                  request.addHeader("X-abn-deviceid", deviceId);
                  request.addHeader("X-abn-version", String.valueOf(Build.getVersion()));

                  // Each optional header below is added only when SharedPref holds a non-empty
                  // value under the same key.
                  String android_id = SharedPref.read("X-abn-android_id", applicationContext);
                  if (!TextUtils.isEmpty(android_id)) {
                    request.addHeader("X-abn-android_id", android_id);
                  }
                  String mac = SharedPref.read("X-abn-mac", applicationContext);
                  if (!TextUtils.isEmpty(mac)) {
                    request.addHeader("X-abn-mac", mac);
                  }
                  String adid = SharedPref.read("X-abn-gps_adid", applicationContext);
                  if (!TextUtils.isEmpty(adid)) {
                    request.addHeader("X-abn-gps_adid", adid);
                  }
                  String referrer = SharedPref.read("X-abn-referrer", applicationContext);
                  if (!TextUtils.isEmpty(referrer)) {
                    request.addHeader("X-abn-referrer", referrer);
                  }
                  request.addHeader("X-abn-uid", uid);
                  request.addHeader("X-abn-app-id", appId);
                  request.addHeader("X-abn-app-token", appId);

                  request.addHeader("Connection", "close");
                }
              }).setLogLevel(logLevel).build();
      mYogrtService = restAdapter.create(YogrtService.class);
    }
    return mYogrtService;
  }

  private static int REQUEST_PERMISSION;
  /**
   * Returns a primary id, a hyphen, then the Wi-Fi MAC address. The primary id is the telephony
   * device id, falling back to the MAC and then to ANDROID_ID when empty. Without READ_PHONE_STATE
   * it returns an empty string. Any exception yields a random UUID, so the result can differ
   * between calls.
   */
  public static String getDeviceInfo(Context context) {
    try {

      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) {
        return "";
      }

      String device_id = tm.getDeviceId() ; // imei
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      String mac_address = wifiManager.getConnectionInfo().getMacAddress();
      if(TextUtils.isEmpty(device_id)){
        device_id = mac_address;
      }
      if(TextUtils.isEmpty(device_id)){
        device_id = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);  // androidid
      }
       
      return device_id+"-"+mac_address;

    } catch (Exception e) {
      e.printStackTrace();
      return UUID.randomUUID().toString();
    }

  }

  /**
   * Reads ANDROID_ID and caches it under X-abn-android_id so the interceptor sends it. On any
   * exception it returns null and leaves the stored value unchanged.
   */
  public static String getAndroidId( Context context) {
    try {
       String android_id = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);  // androidid
      SharedPref.write("X-abn-android_id", android_id, context);
      return android_id;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String getLocalMacAddress(Context context) {
    // Below API 23 the MAC comes from WifiManager. From API 23 on, it is read from the wlan0
    // network interface instead.
    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M) {
      try {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac_address = wifiManager.getConnectionInfo().getMacAddress();
        SharedPref.write("X-abn-mac", mac_address, context);
        return mac_address;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }else{
      try {
        java.util.List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
          if (!intf.getName().equalsIgnoreCase("wlan0")){
            continue;
          }

          // If wlan0 has no readable hardware address, the method returns an empty string and
          // stores nothing. If there is no wlan0, or listing the interfaces throws, it returns
          // null.
          byte[] mac = intf.getHardwareAddress();
          if (mac==null){
            return "";
          }

          StringBuilder buf = new StringBuilder();
          for (byte aMac : mac) {
            // Each byte becomes two uppercase hex digits and a colon, and the trailing colon is
            // removed next. For example, the bytes 0x0A and 0xFF give "0A:FF".
            buf.append(String.format("%02X:", aMac));
          }
          if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
          String res = buf.toString();
          SharedPref.write("X-abn-mac", res, context);
          return res;
        }
      } catch (Exception ex) {
      }
      return null;
    }

  }

  /**
   * Returns whatever advertising id is already cached. When none is cached, it starts a background
   * thread to fetch and store one and returns the empty value at once. Only later calls, and later
   * request headers, see the fetched id. Fetch failures are only printed.
   */
  public static String getGoogleAdId(final Context context) {
    String adid = SharedPref.read("X-abn-gps_adid", context);
    if (TextUtils.isEmpty(adid)){
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            SharedPref.write("X-abn-gps_adid", adInfo.getId(), context);
          } catch (IOException e) {
            e.printStackTrace();
          } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
          } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    }
    return adid;
  }

  /**
   * Produces three headers. Authorization is the token, a colon, then the hex signature. The
   * timestamp and nonce go in their own headers. Only the nonce is part of the signed string; the
   * timestamp is not.
   */
  public static Map<String, String> getAuthorizationHeaders(String appId, String token,
      String uid) {
    String timestamp = System.currentTimeMillis() + "";
    String nonce = GeneratorUtils.nonce("");
    String signature = token + ":" + ServerManager.signature(appId, token, uid, nonce);
    Map<String, String> params = new HashMap<>();
    params.put("Authorization", signature);
    params.put("X-abn-timestamp", timestamp);
    params.put("X-abn-nonce", nonce);
    return params;
  }

  /**
   * Hex of SHA-256 over "$" + appSecret + "%" + token + "/" + userid + "#" + nonce + "^".
   */
  private static String signature(String appSecret, String token, String userid, String nonce) {

    // getAuthorizationHeaders passes the app id as appSecret, so the value stored under
    // yogrt_app_token is what enters the hash.
    StringBuilder builder = new StringBuilder();
    builder.append("$")
        .append(appSecret)
        .append("%")
        .append(token)
        .append("/")
        .append(userid)
        .append("#")
        .append(nonce)
        .append("^");
    byte[] bytes = HashUtils.sha256(builder.toString());
    return HashUtils.toHex(bytes);
  }
}
