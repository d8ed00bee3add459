/*
 * Handles the create-drop broadcast. If the stored login flag is set, it reads text, position and
 * radius from the intent extras, builds a Drop with fixed vendor, text and purpose, and starts
 * DropUploadService with it. Otherwise it answers with MessageSender's no-user broadcast.
 * Broadcasts with any other action get only the toast.
 */
package de.tordevo.dropya.iam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.services.DropUploadService;

public class MessageReceiver extends BroadcastReceiver {

	public static final String ACTION_CREATE_DROP = "de.tordevo.dropya.action.CREATEDROP";

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Empfangen...", Toast.LENGTH_LONG).show();
		if (intent.getAction().equals(ACTION_CREATE_DROP)) {
			// Überprüfen, ob der Nutzer eingeloggt ist
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The flag defaults to false, so a device that has never stored a login is treated as
			// not logged in.
			boolean validUser = sp.getBoolean("flag_login_status", false);
			if (validUser) {
				createDrop(context, intent);
			} else {
				MessageSender.sendNoUserBroadcast(context);
			}
		}

	}

	private void createDrop(Context context, Intent intent) {
		// Auslesen der Extras
		String text = intent.getStringExtra("text");
		// Missing extras come in as -1 for lat, lng and radius and as null for the text, and they
		// are copied into the drop as they are.
		double lat = intent.getDoubleExtra("lat", -1);
		double lng = intent.getDoubleExtra("lng", -1);
		int radius = intent.getIntExtra("radius", -1);
		Log.d("TEST", "Empfangene Infos:\t" + "Text: " + text + "; Lat: " + lat + "; Lng: " + lng + "; Radius: " + radius);

		Drop drop = new Drop();
		drop.vendor = "opel";
		drop.vendor_info = text;
		drop.text = "Hierbei handelt es sich um einen OKD (Opel Kommando Drop)";
		drop.latitude = lat;
		drop.longitude = lng;
		drop.radius = radius;
		drop.purpose = 1;

		Toast.makeText(context, "Text: " + text, Toast.LENGTH_LONG).show();
		uploadDrop(context, drop);

	}

	private void uploadDrop(Context context, Drop drop) {
		// The service is addressed only by its action string, and the drop travels as the
		// extra_drop extra.
		Intent i = new Intent(DropUploadService.ACTION_UPLOAD_DROP);
		i.putExtra("extra_drop", drop);
		context.startService(i);

	}

}
