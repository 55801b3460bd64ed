/*
 * Gives the test build a draggable floating button that opens a menu of test actions. getInstance
 * creates the single instance and builds its view once through createFloatView. show adds that
 * view to the WindowManager and close removes it, and the shown flag stops a double add or a
 * remove of a view that is not attached. The touch listener moves the window with the finger and
 * keeps a drag from counting as a tap. A tap calls showMenu, whose dialog can show the CheckTool
 * report, fire the logout notifier, run login again, or flip the exit-dialog setting.
 */
package com.quicksdk.apiadapter.undefined;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quicksdk.QuickSDK;
import com.quicksdk.utility.AppConfig;

public class ToolBar {
    Activity activity;

    /**
     * Built on the first tap and reused afterwards, so its items and listener are created once.
     */
    AlertDialog menuDialog;
    private boolean shown;
    private static ToolBar instance;
    /**
     * Shared between show and the drag handler; the handler changes x and y and pushes them to the
     * window.
     */
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    LinearLayout layout;
    Button floatButton;

    private final String tag = "quicksdk apiadapter.undefined";

    private void showMenu(){
        if(menuDialog==null) {
            // The item order fixes the indexes used in the switch below, so adding or reordering
            // items means changing the case numbers.
            String[] items = {"测试记录", "注销账号", "切换账号","退出切换"};
            menuDialog = new AlertDialog.Builder(activity)
                    .setTitle("选择操作")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Log.d(tag,"显示测试记录");
                                    CheckTool.getInstance(activity).showDialog(null);
                                    break;
                                case 1:
                                    Log.d(tag,"发送了注销账号的通知");
                                    // The notifier can be null before the game registers one, and
                                    // then nothing is sent.
                                    if (QuickSDK.getInstance().getLogoutNotifier() != null) {
                                        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
                                    }
                                    break;
                                case 2:
                                    Log.d(tag,"重新调用了登录");
                                    UserAdapter.getInstance().login(activity);
                                    break;
                                case 3:
                                    Log.d(tag,"退出对话框切换");
                                    // Sets the opposite of what AppConfig reports now, so each tap
                                    // flips between the channel having an exit dialog and not
                                    // having one.
                                    if(AppConfig.getInstance().isShowExistDialog()){
                                        showToast("设置为渠道没有退出框");
                                        QuickSDK.getInstance().setShowExitDialog(false);
                                    }
                                    else{
                                        showToast("设置为渠道有退出框");
                                        QuickSDK.getInstance().setShowExitDialog(true);
                                    }
                                    break;
                            }
                        }
                    })
                    .show();
        }
        if(!menuDialog.isShowing()) {
            menuDialog.show();
        }
    }

    private void showToast(final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
            }
        });

    }

    public static ToolBar getInstance(Activity activity){
        if(instance == null){
            instance = new ToolBar(activity);
            // The view is built only here, so an instance made with the public constructor needs
            // createFloatView before show or close.
            instance.createFloatView();
        }
        return instance;
    }

    public void close(){
        if(shown){
            windowManager.removeView(layout);
            shown = false;
        }
    }
    public  void createFloatView()
    {
        layoutParams = new WindowManager.LayoutParams();
        // Uses the window service from the application context, so the overlay is not tied to the
        // activity's own window.
        windowManager = (WindowManager)activity.getApplication().getSystemService(Context.WINDOW_SERVICE);

        // An overlay window needs the overlay permission; from Android 8.0 on TYPE_PHONE is refused
        // and TYPE_APPLICATION_OVERLAY takes its place. FLAG_NOT_FOCUSABLE leaves key input with
        // the app's own window.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With LEFT|TOP gravity, x and y are offsets from the top-left corner, so adding raw
        // finger deltas moves the window with the finger.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        floatButton = new Button(activity);
        floatButton.setText("悬浮框");
        layout.addView(floatButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Measures the layout at its natural size before it is attached to any window.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        floatButton.setOnTouchListener(new View.OnTouchListener() {
            float lastX;
            float lastY;
            float downX;
            float downY;
            boolean dragged;
            // A finger that moves past the touch slop drags the button and taps nothing.
            final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Keeps both the previous position, for moving the window step by step, and
                    // the press position, for telling a drag from a tap.
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;

                        // Compound assignment narrows the float sum to an int, so a move of 30.7
                        // pixels shifts the window by 30.
                        layoutParams.x += dx;
                        layoutParams.y += dy;

                        windowManager.updateViewLayout(layout, layoutParams);

                        // Distance is measured from the press point, so once the finger has left
                        // the slop the gesture stays a drag even if it comes back. For example,
                        // pressing at (100, 200) and moving to (130, 205) gives 30 in x, which
                        // exceeds a typical slop.
                        dragged |= Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop;

                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The release that ends a drag is taken here, so it opens no menu.
                        if (dragged) {
                            v.setPressed(false);
                            return true;
                        }
                        break;
                }
                // Returning false lets Button's own touch handling run, which is what delivers the
                // click for a tap.
                return false;
            }
        });

        floatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                showMenu();
            }
        });
    }
    public ToolBar(Activity activity){
        this.activity = activity;
    }
    public void destroy() {
        // Only forgets the singleton; a shown view stays attached until close removes it.
        instance=null;
    }

    /**
     * Requires createFloatView to have set windowManager and layout, which getInstance does.
     */
    public void show() {
        if(!shown){
            windowManager.addView(layout, layoutParams);
            shown = true;
        }
    }
}
