/*
 * Builds a text report of how a game wires up the SDK, for checking that integration. The SDK
 * entry points call the matching check methods, which log the call, show a toast, set tracking
 * flags and add findings through setContent. Call order matters. checkOnCreate followed by
 * checkOnStart reports an init that did not happen before the first start. checkInit arms
 * loginCheckPending, so the next checkLogin compares the screen orientation with AppConfig and
 * checks whether the announcement was called. checkExit adds hints for calls that never happened
 * and shows the report in a dialog whose buttons finish the activity. A single lazily created
 * instance holds the report until destroy clears it.
 */
package com.quicksdk.apiadapter.undefined;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quicksdk.Extend;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.utility.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckTool {
    Activity activity;
    /**
     * Shared log built by setContent; showDialog displays it and copy places it on the clipboard.
     */
    StringBuilder report;
    private boolean announcementCalled;
    /**
     * Starts true, so the first checkLogin runs its checks even when checkInit was never called.
     */
    private boolean loginCheckPending = true;
    /**
     * Re-armed by checkOnCreate and cleared by the first checkOnStart after it, so the init check
     * runs once per creation.
     */
    private boolean startCheckPending = true;
    private int initCount;
    private boolean personalCenterCalled;
    private boolean roleInfoSet;
    /**
     * Counts role-info uploads since the last checkLogin, which resets it to zero.
     */
    private int roleCallCount;
    private boolean toastEnabled = true;

    private String getContent() {
        return report.toString();
    }

    private static CheckTool instance;
    private final String tag = "quicksdk apiadapter.undefined";

    /**
     * Walks the view tree recursively and sets the size on every TextView it reaches. Buttons
     * extend TextView, so the dialog's buttons get the same size as the message.
     */
    private void applyTextSize(View v, int textSize) {
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {//遍历
                View child = parent.getChildAt(i);
                applyTextSize(child, textSize);
            }
        }else if (v instanceof TextView) {
            ((TextView) v).setTextSize(textSize);
        }
    }

    /**
     * Posting to the UI thread lets check methods that run off the main thread still show a toast.
     */
    private void showToast(final String msg){
        if(toastEnabled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Only the first caller's activity is kept; later activity arguments are ignored until destroy
     * clears the instance.
     */
    public static CheckTool getInstance(Activity activity){
        if(instance == null){
            instance = new CheckTool(activity);
        }
        return instance;
    }

    private boolean shown = false;


    public void checkCallFunction(int what)
    {
        // This only adds a report entry when the call is off the main thread; the check itself
        // continues either way.
        isRunOnUiThread("callFunction");
        // Only codes 102 (personal center) and 109 (announcement), as named in the logs, are
        // tracked; any other value records nothing.
        switch (what){
            case 102:
                Log.d(tag,"callFunction:调用个人中心");
                personalCenterCalled = true;
                showToast("个人中心接口被调用");
                break;
            case 109:
                Log.d(tag,"callFunction:调用公告");
                announcementCalled = true;
                showToast("公告接口被调用");
                break;
        }
        switch (what){
            case 102:
                setContent("个人中心接口被调用");
                break;
            case 109:
                setContent("公告接口被调用");
                break;
        }
    }

    public void checkExit(){
        isRunOnUiThread("exit");
        // These hints are appended on every exit, so a second exit repeats them in the report.
        if(!personalCenterCalled){
            setContent("提示：个人中心接口没有被调用");
        }
        if(!roleInfoSet){
            setContent("提示：上传游戏角色信息接口没有被调用");
        }
        if(initCount > 1){
            setContent("接入错误：初始化被调用了多次");
        }
        // The same listener serves both buttons, so either choice finishes the activity after the
        // dialog closes.
        showDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
    }



    public void checkInit(){
        isRunOnUiThread("init");
        // Counting instead of flagging lets checkExit report more than one init call.
        initCount++;
        Log.d(tag,"isLandScape:"+ AppConfig.getInstance().isLandScape());
        Log.d(tag,"isShowExistDialog:"+ AppConfig.getInstance().isShowExistDialog());
        setContent("code:"+ AppConfig.getInstance().getProductCode());
        setContent("key:"+ AppConfig.getInstance().getProductKey());
        if(Extend.getInstance().isFunctionSupported(102)){
            Log.d(tag, "支持个人中心接口");
        }
        if(Extend.getInstance().isFunctionSupported(109)){
            Log.d(tag,"支持公告接口");
        }
        // Arms the orientation and announcement checks for the next login only.
        loginCheckPending = true;
    }
    public void checkLogin(){
        isRunOnUiThread("login");
        if(loginCheckPending) {
            // The current orientation must agree with AppConfig.isLandScape; for example,
            // landscape with isLandScape false adds an error entry.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!AppConfig.getInstance().isLandScape()) {
                    setContent("接入错误:isLandScape应设置为true");
                }
            } else {
                if (AppConfig.getInstance().isLandScape()) {
                    setContent("接入错误:isLandScape应设置为false");
                }
            }
            if(!announcementCalled){
                setContent("提示：公告接口没有被调用");
            }
        }
        // Runs on every login, even when the checks are skipped, so the role call counter restarts
        // for each login.
        roleCallCount = 0;
        loginCheckPending = false;
    }
    public void checkOnCreate(){
        startCheckPending = true;
    }
    public void checkOnStart(){
        if(startCheckPending){
            // If onStart arrives while initCount is still zero, init was not called in onCreate.
            if(initCount == 0){
                setContent("接入错误：init接口应在游戏的Activity的onCreate方法中被调用");
            }
            startCheckPending = false;
        }
    }

    public void checkPay(String orderID,String extension,OrderInfo info,GameRoleInfo roleInfo){
        isRunOnUiThread("pay");
        StringBuilder sb = new StringBuilder();
        sb.append("支付信息参数\r\n");
        sb.append("orderId:").append(orderID).append("\r\n");
        // info is dereferenced with no null check, so the order info is required.
        sb.append("amount:").append(info.getAmount()).append("\r\n");
        sb.append("count:").append(info.getCount()).append("\r\n");
        sb.append("cpOrderId:").append(info.getCpOrderID()).append("\r\n");
        sb.append("goodsDes:").append(info.getGoodsDesc()).append("\r\n");
        sb.append("goodsId:").append(info.getGoodsID()).append("\r\n");
        sb.append("goodsName:").append(info.getGoodsName()).append("\r\n");
        sb.append("price:").append(info.getPrice()).append("\r\n");
        sb.append("quantifier:").append(info.getQuantifier());
        Log.d(tag,sb.toString());
        setContent(sb.toString());


    }
    public void checkSetGameRoleInfo(GameRoleInfo data,boolean isCreate){
        roleInfoSet = true;
        roleCallCount++;
        StringBuilder sb = new StringBuilder();
        sb.append("角色信息\r\n");
        sb.append("调用次数：").append(roleCallCount).append("\r\n");
        sb.append("createRole:").append(isCreate).append("\r\n");
        sb.append("ServerID:").append(data.getServerID()).append("\r\n");
        // The toast is taken at this point, so it shows only the header, call count, createRole
        // and ServerID; the remaining fields go only to the report and the log.
        showToast(sb.toString());
        sb.append("GameBalance:").append(data.getGameBalance()).append("\r\n");
        sb.append("GameRoleID:").append(data.getGameRoleID()).append("\r\n");
        sb.append("GameRoleLevel:").append(data.getGameRoleLevel()).append("\r\n");
        sb.append("GameRoleName:").append(data.getGameRoleName()).append("\r\n");
        sb.append("PartyName:").append(data.getPartyName()).append("\r\n");
        sb.append("VipLevel:").append(data.getVipLevel()).append("\r\n");
        sb.append("ServerName:").append(data.getServerName()).append("\r\n");

        // A null or all-whitespace server name adds an error entry ahead of the role dump.
        if( data.getServerName() == null || data.getServerName().trim().equals("") ) {
            setContent("接入错误：serverName不能为空");
        }
        setContent(sb.toString());
        Log.d(tag,sb.toString());
    }

    public void setContent(String new_content){
        // Each entry is framed by a "----" line; for example, setContent("x") appends
        // "----\r\nx\r\n".
        report.append("----\r\n").append(new_content).append("\r\n");
    }


    /**
     * l may be null, as the toolbar menu passes; the copy button then only copies and cancel only
     * closes the dialog.
     */
    public void showDialog(DialogInterface.OnClickListener l){
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(report.toString())
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copy(report.toString());
                        if(l != null){
                            l.onClick(dialog,which);
                        }
                    }
                })
                .setNegativeButton("取消", l)
                .show();
        // This runs after show() because the dialog's decor view and its text views exist only
        // once it is shown.
        applyTextSize(dialog.getWindow().getDecorView(),12);
    }

    public CheckTool(Activity act){
        activity = act;
        report = new StringBuilder();
    }


    public void copy(String content){
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String        date    =    sDateFormat.format(new Date());
        ClipboardManager cmb = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text starts with a timestamp line followed by the full report.
        ClipData clip = ClipData.newPlainText("test", date+"\r\n"+content);
        cmb.setPrimaryClip(clip);
    }

    public void destroy() {
        // Dropping the singleton makes the next getInstance build a fresh instance with an empty
        // report; the flags here are cleared on the old object.
        instance=null;
        announcementCalled = false;
        personalCenterCalled = false;
        roleInfoSet = false;
        initCount = 0;
    }

    public boolean isRunOnUiThread(String message){
        boolean runOnUiThread;
        // The main thread is identified as the thread behind the main Looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runOnUiThread = true;
        } else {
            runOnUiThread = false;
        }
        if(!runOnUiThread){
            setContent("接入错误："+message+"接口应在UI线程上调用");
        }
        return runOnUiThread;
    }

    public boolean isShow() {
        return shown;
    }
}
