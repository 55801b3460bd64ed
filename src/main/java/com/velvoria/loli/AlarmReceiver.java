/*
 * Starts MyPushService when the boot-completed broadcast arrives, putting a boolean "sys" extra
 * set to true on the start intent; broadcasts with any other action are ignored.
 */
package com.velvoria.loli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	
	private static final String SYSTEM_BROADCAST_ACTION = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(SYSTEM_BROADCAST_ACTION)) {
			Log.i(TAG, "接收到【系统启动】后发出的广播，开始启动服务!");
			Intent _intent = new Intent(context, MyPushService.class) ;
			_intent.putExtra("sys", true) ;
            context.startService(_intent);	
        }  
	}

}
