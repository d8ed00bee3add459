package de.tordevo.dropya.iam;

import android.content.Context;
import android.content.Intent;

import de.tordevo.dropyalib.pojo.Drop;

/**
 * Broadcasts to the car client package about triggered drops and a missing login.
 */
public class MessageSender {

	/**
	 * Aktion für den Broadcast, wenn ein Drop ausgelöst wird
	 */
	public static final String ACTION_DROP_TRIGGERED = "de.tordevo.dropya.action.DROPTRIGGERED";

	/**
	 * Package-Name des Empfängers des Broadcasts
	 */
	public static final String PACKAGE = "com.continental.bluetoothcarclient";

	/**
	 * Aktion für den Broadcast, wenn der Nutzer nicht angemeldet ist
	 */
	public static final String ACTION_NO_USER = "de.tordevo.dropya.error.NOUSER";

	/**
	 * Permission für den Broadcast
	 */
	public static final String PERMISSION = "de.tordevo.dropya.permission.RECEIVEDROPS";

	/**
	 * Sendet Drop-Daten per Broadcast
	 * 
	 * @param context
	 * @param drop
	 */
	public static void sendDropBroadcast(Context context, Drop drop) {
		// Erzeugen des Broadcasts
		Intent intentBroadcast = new Intent(ACTION_DROP_TRIGGERED);
		// setPackage limits delivery to that one package, so other apps never get the drop text.
		intentBroadcast.setPackage(PACKAGE);
		// Receivers read these extras by the keys "dropid", "sendername" and "text"; renaming them
		// breaks the car client.
		intentBroadcast.putExtra("dropid", drop.iD);
		intentBroadcast.putExtra("sendername", drop.sender_name);
		intentBroadcast.putExtra("text", drop.vendor_info);

		// Senden des Broadcasts
		context.sendBroadcast(intentBroadcast);
	}

	/**
	 * Sendet einen Broadcast, wenn der Nutzer (in DropYa) nicht angemeldet ist.
	 * 
	 * @param context
	 */
	public static void sendNoUserBroadcast(Context context) {
		// Erzeugen des Broadcasts
		Intent intentBroadcast = new Intent(ACTION_NO_USER);
		// Same package restriction as for the drop broadcast.
		intentBroadcast.setPackage(PACKAGE);

		// Senden des Broadcasts
		context.sendBroadcast(intentBroadcast);
	}
}
