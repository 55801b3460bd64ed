/*
 * Two paths meet in this service: a bound caller schedules through the binder, and the alarm later
 * delivers a start command that shows the notification. SharedPreferences is the only state the
 * paths share. schedule() writes an entry before setting its alarm, show() deletes the entry once
 * the notification is posted, and rescheduleKept() removes entries that are past or unreadable. As
 * a result the file holds only notifications that are still waiting.
 */
package com.velvoria.loli;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Local notifications for the game. MainActivity binds it and hands each notification over by
 * transaction {@link #TRANSACTION_NOTIFY} (key, absolute time in ms, title, content); the service
 * sets an alarm whose intent comes back here and posts the notification. Pending notifications are
 * kept in SharedPreferences, so the start with extra "sys" = true after a reboot (AlarmReceiver)
 * sets again those still in the future.
 */
public class MyPushService extends Service {

    private static final String TAG = "MyPushService";

    /**
     * A caller must write the Parcel as String key, long time, String title and String content, in
     * that order, because onTransact reads them in the same order.
     */
    public static final int TRANSACTION_NOTIFY = Binder.FIRST_CALL_TRANSACTION + 99;
    static final String ACTION_NOTIFY = "com.velvoria.loli.action.NOTIFY";
    static final String EXTRA_KEY = "key";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";
    private static final String PREFS = "push_notifications";
    private static final String CHANNEL_ID = "push";

    private final MyPushBinder binder = new MyPushBinder();

    public class MyPushBinder extends Binder {
        public MyPushService getService() {
            return MyPushService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes go to the default Binder handling, so standard transactions still work.
            if (code != TRANSACTION_NOTIFY) {
                return super.onTransact(code, data, reply, flags);
            }
            String key = data.readString();
            long time = data.readLong();
            String title = data.readString();
            String content = data.readString();
            schedule(key, time, title, content);
            // Returning true tells the caller the code was handled; nothing is written to reply.
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NOTIFY.equals(intent.getAction())) {
            show(intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT));
        } else if (intent != null && intent.getBooleanExtra("sys", false)) {
            rescheduleKept();
        }
        // With START_STICKY the system may restart the service with a null intent, in which case
        // both checks above fail and the call does nothing.
        return START_STICKY;
    }

    /** Keeps the notification and sets its alarm; the same key replaces the earlier one. */
    void schedule(String key, long time, String title, String content) {
        // If the entry cannot be kept, the alarm below is still set, but it will not be restored
        // after a reboot.
        try {
            JSONObject kept = new JSONObject();
            kept.put("time", time);
            kept.put("title", title);
            kept.put("content", content);
            prefs().edit().putString(key, kept.toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "not kept: " + key, e);
        }
        setAlarm(key, time, title, content);
    }

    private void rescheduleKept() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs().edit();
        // Entries are re-armed or queued for removal on one editor that is applied after the loop,
        // so the map being read is not edited during iteration.
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            try {
                JSONObject kept = new JSONObject(String.valueOf(entry.getValue()));
                long time = kept.getLong("time");
                // Example: with now = 1,000,000 ms, an entry for 1,060,000 gets a new alarm, while
                // an entry for 990,000 falls through to removal. A notification whose time passed
                // while the phone was off is therefore dropped, not shown late.
                if (time > now) {
                    setAlarm(entry.getKey(), time, kept.optString("title"), kept.optString("content"));
                    continue;
                }
            } catch (JSONException e) {
                Log.w(TAG, "dropped unreadable entry " + entry.getKey(), e);
            }
            editor.remove(entry.getKey());
        }
        editor.apply();
    }

    private void setAlarm(String key, long time, String title, String content) {
        // The key goes into the data URI: PendingIntents differing only in extras are the same
        // one, so each key has its own alarm and a later one with that key replaces it.
        Intent intent = new Intent(this, MyPushService.class)
                .setAction(ACTION_NOTIFY)
                .setData(Uri.fromParts("push", key, null))
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content);
        // FLAG_UPDATE_CURRENT makes a repeat key replace the old extras, so a new title and
        // content reach the pending alarm; FLAG_IMMUTABLE exists only from API level M.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent operation = PendingIntent.getService(this, 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device, and setting an alarm with
        // an equal PendingIntent replaces the earlier alarm for that key.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
        Log.i(TAG, "alarm set: " + key + " at " + time);
    }

    private void show(String key, String title, String content) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so calling this on
            // every show keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        // The key is the notification tag and the id is 0, so a second notification for the same
        // key replaces the first one on screen.
        manager.notify(key, 0, builder.build());
        // Once the notification is shown, its entry is removed so that a reboot does not set its
        // alarm again.
        prefs().edit().remove(key).apply();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
