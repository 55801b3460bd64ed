/*
 * Hosts the game's main screen on top of an SDK player activity, keeps the screen on, and both
 * starts and binds MyPushService when created. Once the service connects, its binder is stored so
 * that notifyClock can turn a delay in seconds into an absolute time and send it to the service in
 * a parcel. The product key and code are read from manifest meta-data on first request and then
 * cached. A screen wake lock is held from each resume to the following pause, and the service is
 * unbound in onDestroy only if binding was set up.
 */
package com.velvoria.loli;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.quicksdk.unity.QuickUnityPlayerproxyActivity;
import com.quicksdk.utility.AppConfig;

import java.util.Date;

public class MainActivity extends QuickUnityPlayerproxyActivity {

    public static final String TAG = "WDS";

    PendingIntent pendingActivityIntent = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; PNotification_SendMessageHD
     * uses it, so notifications can only be sent while the service is bound.
     */
    MyPushService.MyPushBinder pushBinder;
    MyPushService myPushService;
    /**
     * Read from AppConfig at the end of onCreate and only written to the log in onResume and
     * onPause.
     */
    int ct = 0;
    /**
     * True only when both startService and bindService returned without throwing; it guards
     * unbindService in onDestroy.
     */
    boolean alarmServiceInited = false ;
	PowerManager.WakeLock wl;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        super.onCreate(savedInstanceState);
        Log.d(TAG, "this is UnityMainActivity");
        
        try {
        	// Starting the service as well as binding it keeps the service running after onDestroy
        	// unbinds, until it stops itself or is stopped.
        	this.startService(new Intent(this, MyPushService.class));
        	Log.w(TAG, "piggy0") ;
	        Intent intent = new Intent(this, MyPushService.class) ;
	        Log.w(TAG, "piggy1") ;
	        this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE) ;
	        Log.w(TAG, "piggy2") ;
	        alarmServiceInited = true;

        }catch(Exception e){
        	Log.w(TAG, "Start Service Permission Failed") ;
        }
        
        ct = AppConfig.getInstance().getChannelType();
    }
    /**
     * An empty string means not yet loaded; each getter retries the lookup on every call for as
     * long as its value stays empty.
     */
    private String productKey = "";
    private String prodcutCode = "";

    private void findProductInfo() {
        ApplicationInfo info = null;
        try {
            String pkg = this.getPackageName();
            info = this.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Underscores are removed, so "ab_cd" becomes "abcd". If QUICK_PRODUCT_KEY is missing,
            // the NullPointerException also skips the next line, and both values stay empty.
            productKey = metaData.getString("QUICK_PRODUCT_KEY").replace("_", "");
            prodcutCode = metaData.getString("QUICK_PRODUCT_CODE").replace("_", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    @Override
    public String getProductKey() {
        if ("".equals(productKey)) {
            findProductInfo();
        }
        // Logs only whether the key was loaded, not the key itself.
        Log.e(TAG,"KEY loaded:"+!"".equals(productKey));
        return productKey;
    }

    @Override
    public String getProductCode() {
        if ("".equals(prodcutCode)) {
            findProductInfo();
        }
        Log.e(TAG,"CODE:"+prodcutCode);
        return prodcutCode;
    }

    public void restartActivity() {
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(mStartActivity);
    }

    private ServiceConnection mConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			pushBinder = (MyPushService.MyPushBinder) service;
			myPushService = pushBinder.getService() ;
			afterConnected() ;
			Log.w(TAG, "bind success") ;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			myPushService = null ;
			pushBinder = null ;
			Log.w(TAG, "unbind success") ;
		}
    };
    
    public void afterConnected(){
    	Log.w(TAG, "" + new Date()) ;
    }
    	
    public void notifyClock(String key, String sec, String title, String text){
    	Log.w(TAG, "NotifyClock key  " + key) ;
    	Log.w(TAG, "NotifyClock time  " + sec) ;
    	Log.w(TAG, "NotifyClock title  " + title) ;
    	Log.w(TAG, "NotifyClock content  " + text) ;
    	// sec must parse as an integer, so "90" becomes 90000 ms; a non-numeric value throws
    	// NumberFormatException before anything is sent.
    	PNotification_SendMessageHD(key, Integer.valueOf(sec) * 1000L, title, text) ;
    }

	public void PNotification_SendMessageHD(String key, long time, String title, String content){
		// Turns the relative delay into wall-clock milliseconds; a 90000 ms delay becomes the
		// current time plus 90 seconds.
		time = System.currentTimeMillis() + time ;
		Log.w(TAG, "PNotification_SendMessageHD key  " + key) ;
		Log.w(TAG, "PNotification_SendMessageHD time  " + time) ;
		Log.w(TAG, "PNotification_SendMessageHD title  " + title) ;
		Log.w(TAG, "PNotification_SendMessageHD content  " + content) ;
		
		// Hand the notification to the push service through its binder (transaction code 100)
		final Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			// The service must read the fields in the same order they are written here: key, time,
			// title, content.
			_data.writeString(key);
			_data.writeLong(time);
			_data.writeString(title);
			_data.writeString(content);

			pushBinder.transact(MyPushService.TRANSACTION_NOTIFY, _data, _reply, 0);
		} catch (Exception ex) {
			// Any failure, including a NullPointerException when the binder is not yet connected,
			// is rethrown unchecked to the caller.
			throw new RuntimeException(ex);
		} finally {
			// Both pooled parcels are recycled on every path, including after an exception.
			_data.recycle();
			_reply.recycle();
		}
	}
	
	
    @Override
    protected void onResume() {
    	Log.e(TAG,"CResumeStart:"+ct);
        super.onResume();
		// Each resume replaces wl with a new lock, which onPause releases. Both run on the main
		// thread, so a release always meets the lock of the resume before it. Failures are ignored.
		try
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE) ;
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Lock");
			wl.acquire();
		}
		catch (Exception e)
		{

		}
        Log.e(TAG,"CResumeEnd:"+ct);
    }

    @Override
    protected void onPause() {
    	Log.e(TAG,"ChannelTypeStart:"+ct);
    	try
    	{
    		wl.release();
    	}
    	catch (Exception e)
    	{

    	}
        Log.e(TAG,"SuperPauseStart:");
        super.onPause();
        Log.e(TAG,"SuperPauseOver:");

    }
    
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	Log.w(TAG, "onAttachedToWindow");
    	// Adds the keep-screen-on flag again once the window is attached, on top of the flag set
    	// in onCreate.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // guard.
        if(alarmServiceInited)unbindService(mConnection);

    }
}
