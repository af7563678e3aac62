/*
 * Starts JocService once the system reports that boot has completed, so the service runs without
 * the user opening the app.
 */
package com.evsarix.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsarix.common.JocService;

/**接收系统启动完毕广播，启动JocService服务
 */
public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the boot-completed action is acted on. Any other action delivered to this receiver
		// is ignored.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "boot start................");	
			Intent bootIntent = new Intent(context, JocService.class);
			context.startService(bootIntent);		
		}
	}
}
