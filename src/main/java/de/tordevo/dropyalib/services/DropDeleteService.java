package de.tordevo.dropyalib.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Drop;

public class DropDeleteService extends Service {

	/**
	 * Map-Datenbankobjekt
	 */
	private DropDAO mDropDao;

	@Override
	public void onCreate() {
		super.onCreate();
		mDropDao = new DropDAO(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Needs an intent with an "id" extra; START_REDELIVER_INTENT restarts a killed service
		// with its intent, never with null.
		int id = intent.getExtras().getInt("id");
		deleteDrop(id);
		// Action 3 tells listeners a drop was removed, without saying which one.
		updateMap();
		endService();
		// stopSelf has already been called above, so the service ends after this single delete.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void deleteDrop(int id) {
		Drop drop = mDropDao.findDrop(id);
		// the alarm can outlive the drop
		if (drop != null)
			mDropDao.deleteDrop(drop);
	}

	/**
	 * Aktualisiert die MapActivity durch Senden eines Intents
	 */
	private void updateMap() {
		Intent updateMap = new Intent("action_dataset_changed");
		updateMap.putExtra("action", 3);
		sendBroadcast(updateMap);
	}

	/**
	 * beendet diesen Service
	 */
	private void endService() {
		stopSelf();
	}
}
