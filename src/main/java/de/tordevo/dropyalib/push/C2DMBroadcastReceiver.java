package de.tordevo.dropyalib.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the broadcasts of the C2DM push service on to the app's C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".push.C2DMReceiver");
		context.startService(intent);
	}
}
