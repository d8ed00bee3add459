package de.tordevo.dropyalib.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the C2DM push service for a registration; its answer arrives as the broadcast
 * com.google.android.c2dm.intent.REGISTRATION, which reaches the C2DMBaseReceiver.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}
}
