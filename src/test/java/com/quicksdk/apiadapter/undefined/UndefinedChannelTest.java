package com.quicksdk.apiadapter.undefined;

import static com.quicksdk.QuickTestEnv.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quicksdk.QuickSDK;
import com.quicksdk.QuickTestEnv;
import com.quicksdk.QuickTestEnv.Recorder;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.standin.ApiServer;
import com.quicksdk.utility.AppConfig;

import java.util.regex.Pattern;

import testsupport.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The undefined channel: CheckTool's report, the test toolbar and its test-user login. */
@RunWith(RobolectricTestRunner.class)
public class UndefinedChannelTest {
    /**
     * Set by each test and closed after it.
     */
    private ApiServer server;
    private final Recorder recorder = new Recorder();

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Only the server id and name are filled in; a blank name is used to draw a report entry.
     */
    private static GameRoleInfo role(String serverName) {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("3");
        role.setServerName(serverName);
        return role;
    }

    private static String clipboard(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives null when nothing was copied, which the cancel test relies on.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void reportRecordsIntegrationMistakesAndCopyFinishes() throws Exception {
        // The second argument turns the manifest's landscape setting on, which the report is
        // expected to mention.
        server = QuickTestEnv.startServer(true, true);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        CheckTool tool = CheckTool.getInstance(activity);
        tool.checkInit();
        tool.checkLogin();
        // A name of one space is passed, and the report must flag the server name as empty.
        tool.checkSetGameRoleInfo(role(" "), true);
        OrderInfo order = new OrderInfo();
        order.setCpOrderID("cp1");
        // checkPay runs on a worker thread so that the report records a pay call off the UI
        // thread. The join makes sure it has finished before checkExit shows the report.
        Thread worker = new Thread(() -> tool.checkPay("o1", "", order, role("Dawn")));
        worker.start();
        worker.join();
        tool.checkExit();

        String report = tool.report.toString();
        for (String entry : new String[] {"code:" + QuickTestEnv.CODE, "isLandScape应设置为false",
                "公告接口没有被调用", "serverName不能为空", "pay接口应在UI线程上调用", "cpOrderId:cp1",
                "个人中心接口没有被调用", "初始化被调用了多次"}) {
            // The entry is the assertion message, so a failure names the missing entry.
            assertTrue(entry, report.contains(entry));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // checkExit shows the report it built as the dialog's message, unchanged.
        assertEquals(report, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.await(activity::isFinishing);
        // The positive button copies a timestamp line such as "2020-01-31 12:00:00", then CRLF,
        // then the report, and finishes the activity. Pattern.quote keeps any regex characters in
        // the report literal.
        assertTrue(clipboard(activity).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n" + Pattern.quote(report)));
    }

    @Test
    public void calledFunctionsLeaveNoHintsAndCancelFinishes() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        CheckTool tool = CheckTool.getInstance(activity);
        // Reporting both function codes as called, with a non-blank server name, is meant to leave
        // the report with no hint or error entries.
        tool.checkCallFunction(109);
        tool.checkLogin();
        tool.checkCallFunction(102);
        tool.checkSetGameRoleInfo(role("Dawn"), false);
        tool.checkExit();

        String report = tool.report.toString();
        assertTrue(report, report.contains("公告接口被调用") && report.contains("个人中心接口被调用"));
        assertFalse(report, report.contains("提示") || report.contains("接入错误"));
        // The negative button finishes the activity without copying, so the clipboard stays empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainLooper.await(activity::isFinishing);
        assertEquals(null, clipboard(activity));
    }

    private static void touch(View button, int action, float x, float y) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Idling the main looper runs anything the touch posted, such as a window update or a
        // click, before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toolBarDragsAndItsMenuRunsTheTestActions() throws Exception {
        server = QuickTestEnv.startServer(true, false);
        Activity activity = QuickTestEnv.initSdk(server, KEY);
        QuickSDK.getInstance().setLoginNotifier(recorder);
        QuickSDK.getInstance().setLogoutNotifier(recorder);
        ToolBar bar = ToolBar.getInstance(activity);
        bar.floatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.floatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 70, 0));
        bar.floatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 90, 0));
        // The window moved by the total travel from the down point, (50−10, 90−10) = (40, 80),
        // from an origin of 0,0.
        assertEquals(40, bar.layoutParams.x);
        assertEquals(80, bar.layoutParams.y);
        // The bar is a system overlay window, not a view inside the activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, bar.layoutParams.type);

        // Its window follows the finger, so a drag stays within the button: it opens no menu, a tap does.
        touch(bar.floatButton, MotionEvent.ACTION_DOWN, 5, 5);
        // The window follows the finger, so this move keeps the touch inside the button; no dialog
        // has opened after the lift.
        touch(bar.floatButton, MotionEvent.ACTION_MOVE, 25, 15);
        touch(bar.floatButton, MotionEvent.ACTION_UP, 25, 15);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        touch(bar.floatButton, MotionEvent.ACTION_DOWN, 5, 5);
        // A lift only 2 by 1 pixels from the down point counts as a tap and opens the menu.
        touch(bar.floatButton, MotionEvent.ACTION_UP, 7, 6);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(0);
        // Item 0 shows CheckTool's current report in a new dialog.
        assertEquals(CheckTool.getInstance(activity).report.toString(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        menu.clickOnItem(1);
        // Item 1 logs out; Recorder has no calls before this one.
        assertEquals("[logout]", recorder.calls.toString());
        menu.clickOnItem(3);
        assertTrue(AppConfig.getInstance().isShowExistDialog());
        assertEquals("设置为渠道有退出框", ShadowToast.getTextOfLatestToast());
        // Item 2 logs in as a test user. The login arrives later, so two calls (logout, login) are
        // awaited.
        menu.clickOnItem(2);
        recorder.await(2);
        assertTrue(recorder.calls.get(1), recorder.calls.get(1).startsWith("login undefined_test_uid"));
    }
}
