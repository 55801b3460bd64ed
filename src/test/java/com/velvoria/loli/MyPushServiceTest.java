/*
 * Follows local notifications through the app: MainActivity.notifyClock has MyPushService set an
 * RTC_WAKEUP alarm, and the alarm's intent, delivered back to the service, posts the notification.
 * On boot, AlarmReceiver starts the service again, which sets only the alarms still in the future.
 * The set-up creates one service instance and binds it for MainActivity. The fire helper sends an
 * alarm's saved intent to that same instance instead of waiting for the alarm. Each test brackets
 * its calls with System.currentTimeMillis readings to bound the expected trigger times.
 */
package com.velvoria.loli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quicksdk.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Local notifications as the app joins them: MainActivity -> MyPushService -> alarm -> notification; boot -> AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MyPushServiceTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private MyPushService service;
    private MainActivity activity;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = AppRun.startApi(AppRun.productKey());
        AppRun.pointAt(api.getBaseUrl(), "");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Created and started with start id 1; fire later uses id 2 on the same instance.
        service = startService(new Intent(app, MyPushService.class));
        // Robolectric hands bindService the binder of the service the test created.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyPushService.class), service.onBind(null));
        // Idling lets the activity's binding to the service complete before the tests call
        // notifyClock.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        api.close();
    }

    private MyPushService startService(Intent intent) {
        return Robolectric.buildService(MyPushService.class, intent).create().startCommand(0, 1).get();
    }

    private void fire(ScheduledAlarm alarm) {
        // The alarm holds a PendingIntent; its saved intent is what the system would send when the
        // alarm goes off.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, MyPushService.class), intent.getComponent());
        service.onStartCommand(intent, 0, 2);
    }

    /**
     * The delay counts from an instant between before and after, so the trigger must lie in that
     * window shifted by the delay. For 90 s with before=1000 and after=1005, it must fall between
     * 91000 and 91005.
     */
    private static void assertDueIn(long seconds, long before, long after, ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long at = alarm.getTriggerAtMs();
        assertTrue("alarm at " + at, at >= before + seconds * 1000 && at <= after + seconds * 1000);
    }

    @Test
    public void notifyClockSetsAlarmWhoseIntentPostsTheNotification() {
        long before = System.currentTimeMillis();
        activity.notifyClock("k1", "90", "T", "C");
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // One notifyClock call gives exactly one alarm.
        assertEquals(1, scheduled.size());
        assertDueIn(90, before, after, scheduled.get(0));

        fire(scheduled.get(0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("C", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_push, n.getSmallIcon().getResId());
        NotificationChannel channel = manager.getNotificationChannel(n.getChannelId());
        // The notification's channel must exist and not be muted, or nothing would show.
        assertTrue(channel != null && channel.getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    @Test
    public void sameKeyReplacesOtherKeyStays() {
        activity.notifyClock("k1", "90", "T", "C");
        long before = System.currentTimeMillis();
        // Only this call is bracketed, because k1's alarm must reflect the 120 s from its second
        // call.
        activity.notifyClock("k1", "120", "T2", "C2");
        long after = System.currentTimeMillis();
        activity.notifyClock("k2", "30", "U", "D");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Rescheduling k1 replaced its alarm, so there are two alarms, not three.
        assertEquals(2, scheduled.size());
        // k1 is the later of the two alarms, since 120 s is more than k2's 30 s.
        ScheduledAlarm k1 = scheduled.get(0).getTriggerAtMs() > scheduled.get(1).getTriggerAtMs()
                ? scheduled.get(0) : scheduled.get(1);
        assertDueIn(120, before, after, k1);
        fire(k1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Firing k1 posts the second call's title and text, not the first call's.
        assertEquals("T2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("C2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void afterRebootOnlyFutureNotificationsAreSetAgain() {
        activity.notifyClock("fired", "30", "F", "F");
        // This one has fired already, so it must not come back after boot.
        fire(alarms.getNextScheduledAlarm());
        // A negative delay puts this notification in the past.
        activity.notifyClock("past", "-60", "P", "P");
        long before = System.currentTimeMillis();
        activity.notifyClock("future", "90", "T", "C");
        long after = System.currentTimeMillis();

        // Reboot: the alarms are gone; the boot broadcast starts a fresh service.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        assertEquals(0, alarms.getScheduledAlarms().size());
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        // Earlier started-service intents are skipped until the one carrying the boolean extra
        // "sys" that the boot receiver sends.
        while (started != null && !started.getBooleanExtra("sys", false)) {
            started = shadowOf(app).getNextStartedService();
        }
        startService(started);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Of the three notifications only the future one is set again; the fired one and the past
        // one are dropped.
        assertEquals(1, scheduled.size());
        assertDueIn(90, before, after, scheduled.get(0));
        // The alarm's intent carries the notification's key, so the rescheduled alarm can be
        // matched to "future".
        assertEquals("future", shadowOf(scheduled.get(0).operation).getSavedIntent()
                .getStringExtra(MyPushService.EXTRA_KEY));
    }
}
