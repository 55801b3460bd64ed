/*
 * Runs one pay-order request on a worker thread and reports the outcome to the ConnectManager's
 * handler as messages. run calls orderPay, then builds a map holding the notifier, the cp order id
 * and either the order ids or the error text, and posts it as paySuccessMsg or payFailedMsg. The
 * finally block posts finishMsg after every path, including the early returns. When the notifier
 * is null, finishMsg is the only message posted.
 */
package com.quicksdk.api;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.utility.ErrorReporter;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every field is fixed at construction, so one instance serves exactly one request.
 */
final class PayOrderTask
  implements Runnable
{
  private final String uid;
  private final Context context;
  /**
   * Package-visible; run uses its apiRequest for the network call and its handler for every
   * message it posts.
   */
  final ConnectManager manager;
  private final PayNotifier notifier;
  private final OrderInfo orderInfo;
  private final GameRoleInfo roleInfo;
  private final String payParams;
  private final String token;
  private final String userName;
  
  PayOrderTask(ConnectManager manager, Context context, String uid, String userName, String token, OrderInfo orderInfo, GameRoleInfo roleInfo, String payParams, PayNotifier notifier)
  {
    this.manager = manager;
    this.context = context;
    this.uid = uid;
    this.userName = userName;
    this.token = token;
    this.orderInfo = orderInfo;
    this.roleInfo = roleInfo;
    this.payParams = payParams;
    this.notifier = notifier;
  }
  
  @Override
  public final void run()
  {
    // The outer try/finally makes finishMsg go out after success, a server error, a thrown
    // exception, or either early return.
    try
    {
      try
      {
        ApiResponse response = this.manager.apiRequest.orderPay(this.context, this.uid, this.userName, this.token, this.orderInfo, this.roleInfo, this.payParams);
        // With no notifier the response is not inspected; only a log line is written before
        // finally posts finishMsg.
        if (this.notifier == null)
        {
          Log.d("quicksdk connect", "order success");
          return;
        }
        if (!response.isSuccess())
        {
          String errorMessage = "";
          String errorId = "";
          // Each field is read in its own try, so a missing "id" still keeps a readable "message".
          // If the error object is absent, a fixed fallback message is used and errorId stays
          // empty, which gives the trace "code=".
          if (response.getError() != null)
          {
            try
            {
              errorMessage = response.getError().getString("message");
            }
            catch (Exception ignored) {}
            try
            {
              errorId = response.getError().getString("id");
            }
            catch (Exception ignored) {}
          }
          else
          {
            errorMessage = "未知错误";
          }
          HashMap errorMap = new HashMap();
          errorMap.put("notifier", this.notifier);
          errorMap.put("cpOrderID", this.orderInfo.getCpOrderID());
          errorMap.put("error", errorMessage);
          // For example, error id 1003 yields the trace "code=1003".
          errorMap.put("trace", "code=" + errorId);
          Message errorMsg = this.manager.handler.obtainMessage();
          errorMsg.what = ConnectManager.payFailedMsg;
          errorMsg.obj = errorMap;
          this.manager.handler.sendMessage(errorMsg);
          return;
        }
        try
        {
          // If this cast or anything below throws, the exception is reported but neither a success
          // nor a failure message is posted; only finishMsg follows.
          JSONObject data = (JSONObject)response.getData();
          // missing or unreadable fields fall back to empty strings
          String sdkOrderId;
          try
          {
            sdkOrderId = data.getString("order_id");
            if (TextUtils.isEmpty(sdkOrderId)) {
              sdkOrderId = "";
            }
          }
          catch (Exception ignored)
          {
            sdkOrderId = "";
          }
          String channelOrderId;
          try
          {
            channelOrderId = data.getString("channel_order_id");
            if (TextUtils.isEmpty(channelOrderId)) {
              channelOrderId = "";
            }
          }
          catch (Exception ignored)
          {
            channelOrderId = "";
          }
          String channelParams;
          try
          {
            channelParams = data.getString("channel_params");
            if (TextUtils.isEmpty(channelParams)) {
              channelParams = "";
            }
          }
          catch (Exception ignored)
          {
            channelParams = "";
          }
          // The "&" join happens only when the params are non-empty. Order id "A1" with params
          // "x=1" gives "A1&x=1", and with empty params it is just "A1". An empty order id with
          // params "x=1" gives "&x=1".
          String extrasParams = !TextUtils.isEmpty(channelParams) ? channelOrderId + "&" + channelParams : channelOrderId;
          HashMap successMap = new HashMap();
          successMap.put("notifier", this.notifier);
          successMap.put("sdkOrderID", sdkOrderId);
          successMap.put("cpOrderID", this.orderInfo.getCpOrderID());
          successMap.put("extrasParams", extrasParams);
          Message successMsg = this.manager.handler.obtainMessage();
          successMsg.what = ConnectManager.paySuccessMsg;
          successMsg.obj = successMap;
          this.manager.handler.sendMessage(successMsg);
        }
        catch (Exception dataException)
        {
          dataException.printStackTrace();
          ErrorReporter.report(dataException);
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        ErrorReporter.report(exception);
        if (this.notifier != null)
        {
          HashMap failureMap = new HashMap();
          failureMap.put("notifier", this.notifier);
          failureMap.put("cpOrderID", this.orderInfo.getCpOrderID());
          failureMap.put("error", exception.getMessage());
          failureMap.put("trace", Log.getStackTraceString(exception));
          Message failureMsg = this.manager.handler.obtainMessage();
          failureMsg.what = ConnectManager.payFailedMsg;
          failureMsg.obj = failureMap;
          this.manager.handler.sendMessage(failureMsg);
        }
        else
        {
          exception.getMessage();
        }
      }
    }
    finally
    {
      // Sent after any pay message this task queued on the same handler, so finishMsg is posted
      // last.
      this.manager.handler.sendEmptyMessage(ConnectManager.finishMsg);
    }
  }
}
