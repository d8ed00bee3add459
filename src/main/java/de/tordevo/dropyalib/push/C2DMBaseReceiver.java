/*
 * Base for the service that handles push intents on the IntentService worker thread.
 * onHandleIntent sorts each intent by action: registration callbacks go to the unregistered, error
 * or registration hook, received messages go to onMessage, and other actions are ignored.
 */
package de.tordevo.dropyalib.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the intents of the C2DM push service that C2DMBroadcastReceiver hands on: a
 * registration (or its error, or the unregistration) and the messages.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * The sender id is only passed on as the name of the IntentService's worker thread.
	 */
	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistrered(Context context, String registrationId) {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// The checks run in this order, so an unregistered flag wins over an error and an
			// error over an id; a callback with none of the three is dropped.
			if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this);
			} else if (error != null) {
				onError(this, error);
			} else if (registrationId != null) {
				onRegistrered(this, registrationId);
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
