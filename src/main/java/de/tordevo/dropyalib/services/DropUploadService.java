package de.tordevo.dropyalib.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.R;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;

import java.io.File;

/**
 * Service zum hochladen von Drops auf den Server
 * 
 */

public class DropUploadService extends IntentService {

	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 42;
	/**
	 * Prefix for every action string here and in BackendService.
	 */
	public static final String AUTHORITY = selectAuthority();
	public static final String ACTION_UPLOAD_DROP = AUTHORITY
			+ ".services.DropUploadService.action.uploaddrop";
	public static final String ACTION_UPDATE_DROP = AUTHORITY
			+ ".services.DropUploadService.action.updatedrop";
	public static final String ACTION_REMOVE_DROP = AUTHORITY
			+ ".services.DropUploadService.action.removedrop";
	public static final String ACTION_DELETE_DROP = AUTHORITY
			+ ".services.DropUploadService.action.deletedrop";

	private DropRequest mDropRequest;
	private String api_key;
	/**
	 * Shown when a notification first appears; later updates pass their own value.
	 */
	private int progress = 20;

	private static String selectAuthority() {
		return "de.tordevo.dropyalib";
	}

	public DropUploadService() {
		super("DropUploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		api_key = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("app_api_key", null);
		mDropRequest = new DropRequest(api_key);
		Log.i("KLAUS", "onCreateUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// May be null if the intent carries no drop; the handlers read its fields without a check.
		Drop drop = intent.getParcelableExtra("extra_drop");

		if (action.equals(ACTION_UPLOAD_DROP)) {
			uploadDrop(drop);
		}

		else if (action.equals(ACTION_UPDATE_DROP)) {
			updateDrop(drop);
		}

		else if (action.equals(ACTION_DELETE_DROP)) {
			deleteDrop(drop);
		}

		else if (action.equals(ACTION_REMOVE_DROP)) {
			removeDrop(drop);
		}
	}

	/**
	 * Zeigt eine System-Notification an
	 */
	private void showNotification(String message) {
		// Flagged ongoing, so the user cannot dismiss it; each path must cancel it or replace it
		// with the error notification.
		mNotification = new Notification(R.drawable.ic_launcher, message,
				System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		// TODO:Hier entsprechend reagieren
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.

		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.download_progress);

		mNotification.contentView.setImageViewResource(R.id.status_icon, R.drawable.drop_legen_o);
		mNotification.contentView.setTextViewText(R.id.status_text, message);
		mNotification.contentView.setProgressBar(R.id.status_progress, 100,
				progress, false);

		// Bind the pending intent to this notification
		mNotification.contentIntent = contentIntent;

		mNotificationManager = ((NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE));
		// Display the notification
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	private void updateProgress(int progress) {
		mNotification.contentView.setProgressBar(R.id.status_progress, 100,
				progress, false);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	/**
	 * Uses the same id, so it replaces the progress notification; needs mNotificationManager,
	 * which showNotification sets first.
	 */
	private void showErrorNotification() {
		Notification errornotification = new Notification(
				R.drawable.ic_action_trash_can, getString(R.string.upload_error),
				System.currentTimeMillis());
		PendingIntent pIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(), 0);
		errornotification.flags |= Notification.FLAG_AUTO_CANCEL;
		errornotification.contentIntent = pIntent;

		errornotification.setLatestEventInfo(this,
				getString(R.string.app_name), getString(R.string.upload_error),
				pIntent);

		mNotificationManager.notify(NOTIFICATION_ID, errornotification);
	}

	/**
	 * laed Drop mit allen seinen Attachments auf dem Server hoch
	 * 
	 * @param drop
	 *            Drop-pojo
	 */
	private void uploadDrop(Drop drop) {

		boolean uploadOK = false;
		int counter = 0;
		Drop toInsert = null;
		// Zeigt die Systemnotification an
		showNotification(getString(R.string.upload_drop));

		// Up to three tries, 2 seconds apart, while the server returns null; an auth failure logs
		// out and stops retrying at once.
		while (!uploadOK && counter < 3) {
			// Es wird versucht den Drop upzuloaden

			try {
				toInsert = mDropRequest.insertDrop(drop);
			
			
			// Wenn alles OK ist wird uploadOK=true gesetzt und die schleife
			// wird verlassen
			if (toInsert != null) {
				uploadOK = true;
			} else {
				// Andernfalls wird versucht in 2 Sekunden den Drop erneut
				// hochzuladen bis 3 Versuche ausgeschöpft wurden
				// TODO: Überlege in welchen Fällen ein erneutes Hochladen
				// sinnvoll ist

				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
			} 
			catch (AuthException e) {
				DropYaConfig.logout(this);
				break;
			}
			// The break skips this, so after an auth failure counter stays below 3 and no error
			// notification is shown.
			counter++;
		}

		updateProgress(50);

		// Zum löschen markierte Attachments werden hier wirklich gelöscht
		if (drop.attachments != null) {
			for (Attachment att : drop.attachments) {
				if (att.toDelete) {
					File file = new File(att.path);
					file.delete();
				}
			}
		}
		updateProgress(70);

		if (toInsert != null) {
			// Der Drop wird in der DB gespeichert

			DropDAO dropDAO = new DropDAO(this);
			// TODO: kann man das hier noch reduzieren?
			dropDAO.insertDrop(toInsert);

			// fürs erneute synchronisieren des drawers muss das flag gesetzt
			// werden
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			// Tells the drawer its data needs resynchronising.
			editor.putBoolean("flag_dataset_dirty", true);
			editor.commit();

			// Visibility 2 drops are not announced to the map.
			if (drop.visibility != Drop.VISIBILITY_NOMAP) {
				// Broadcast für die MapActivity
				Intent mapIntent = new Intent(
						"action_dataset_changed");
				mapIntent.putExtra("action", 1);
				mapIntent.putExtra("extra_drop", toInsert);
				sendBroadcast(mapIntent);
			}

		}
		updateProgress(99);
		// Only after all three tries returned null; otherwise the progress notification is
		// cleared.
		if (counter > 2 && !uploadOK) {
			showErrorNotification();
		} else {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Aktualisiert einen Drop mit allen seinen Attachments auf dem Server
	 * 
	 * @param drop
	 *            Drop pojo
	 */
	private void updateDrop(Drop drop) {

		// Zeigt die Systemnotification an
		showNotification(getString(R.string.update_drop));

		// Erzeugt die Anfrage
		DropRequest droprqst = new DropRequest(api_key);

		// Fügt bei Bedarf dem Drop Attachments hinzu
		if (drop.attachments != null) {
			for (Attachment att : drop.attachments) {

				// State 1 adds, state 2 deletes; other states are sent unchanged.
				if (att.state == Attachment.STATE_ADDED) {
					// These changes go on droprqst, while the update below is sent through
					// mDropRequest.
					droprqst.addAttachment(att);
				}

				// Löscht bei Bedarf dem Drop den Attachments
				else if (att.state == Attachment.STATE_REMOVED) {
					droprqst.deleteAttachment(att);
				}
				
				DropYaConfig.Log("State : "+att.state);
			}
		}
		try {
			// Updated den Drop auf dem Server
			if (mDropRequest.updateDrop(drop)) {
				updateProgress(50);

				// löscht alle Attachments des Drop in der DB
				DropDAO dropDAO = new DropDAO(this);
				// Stored attachments are dropped and the drop reinserted as the server now has it,
				// with the attachments that were added and without the removed ones.
				dropDAO.deleteDropAttachments(drop);

				Drop updated = mDropRequest.getDrop(drop.iD);
				if (updated != null) {
					drop = updated;
				} else {
					drop.attachments = null;
				}

				// reinsert
				dropDAO.insertDrop(drop);

			}

			// Broadcast für die MapActivity
			updateProgress(100);
			// Sent even when the server rejected the update, so listeners receive the drop as it
			// was passed in.
			Intent mapIntent = new Intent("action_dataset_changed");
			mapIntent.putExtra("action", 1);
			mapIntent.putExtra("extra_drop", drop);
			sendBroadcast(mapIntent);
		} catch (AuthException e) {
			DropYaConfig.logout(this);
		}
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Löscht einen involvierten User aus denn Drops
	 * 
	 * @param drop
	 *            Der zu verwendete Drop
	 */
	private void removeDrop(Drop drop) {
		// TODO: Nochmal überlegen, ob sowas vielelciht gar nicht gebraucht wird

		// Notification anzeigen
		showNotification(getString(R.string.drop_notification_remove));

		// Sendet den Request an den Server
		try {
			// On failure the notification stays up until onDestroy cancels it.
			if (mDropRequest.removeDrop(drop)) {
				// Löscht den Drop aus der DB
				DropDAO dropDAO = new DropDAO(this);
				dropDAO.deleteDrop(drop);

				// Signalisiert, dass die Datenbank keine Synchronisiert
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						this).edit();
				editor.putBoolean("flag_dataset_dirty", true);
				editor.commit();

				// Broadcast für die MapActivity. Zeigt an, dass ein Drop
				// gelöscht wurde
				Intent mapIntent = new Intent(
						"action_dataset_changed");
				// Action 3 means a removed drop and carries no id; action 2 in deleteDrop carries
				// extra_drop_id.
				mapIntent.putExtra("action", 3);
				sendBroadcast(mapIntent);
			}
		} catch (AuthException e) {
			DropYaConfig.logout(this);
		}
	}

	/**
	 * löscht einen Drop auf dem Server
	 * 
	 * @param drop
	 *            der zu löschende Drop
	 */
	private void deleteDrop(Drop drop) {
		// Notification anzeigen
		showNotification(getString(R.string.drop_notification_delete));

		// Sendet den Request an den Server
		try{
		if (mDropRequest.deleteDrop(drop)) {
			// Löscht den Drop auf der DB
			DropDAO dropDAO = new DropDAO(this);
			dropDAO.deleteDrop(drop);

			// Signalisiert, dass die Datenbank keine Synchronisiert
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			editor.putBoolean("flag_dataset_dirty", true);
			editor.commit();

			// Broadcast für die MapActivity. Zeigt an, dass ein Drop
			// gelöscht wurde
			Intent mapIntent = new Intent("action_dataset_changed");
			mapIntent.putExtra("action", 2);
			mapIntent.putExtra("extra_drop_id", drop.iD);
			sendBroadcast(mapIntent);
		}
		}
		catch(AuthException e) {
			DropYaConfig.logout(this);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null if no handler ever showed a notification.
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
