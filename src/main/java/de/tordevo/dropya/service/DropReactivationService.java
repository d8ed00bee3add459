package de.tordevo.dropya.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import de.tordevo.dropyalib.pojo.Drop;

/**
 * Reactivate a Drop by firing up after 30 seconds
 */
public class DropReactivationService extends Service {

	private Drop drop;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null && intent.hasExtra("extra_drop")) {
			drop = intent.getExtras().getParcelable("extra_drop");
			addDropToService();
		} else {
			// START_STICKY is still returned after stopSelf.
			stopSelf();
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Post a delayed Runnable 
	 */
	private void addDropToService() {
		// The Handler is bound to the main looper of this service; each start posts its own
		// runnable with the drop of that start.
		final Drop drop = this.drop;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent addIntent = new Intent(DropReactivationService.this, DropService.class);
				addIntent.setAction(DropService.ACTION_ADD_DROP);
				addIntent.putExtra("extra_drop", drop);
				startService(addIntent);
				// The service stops after the first runnable runs, even if other starts are still
				// waiting.
				stopSelf();
			}
		}, 30000); // 30 seconds
	}

   
}
