package de.tordevo.dropya.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.tordevo.dropya.R;

public class DropServiceActivity extends SherlockActivity {

	private TextView tv_speed;
	private IntentFilter mIntentFilter;

	private BroadcastReceiver speedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			double mSpeedKmh = intent.getDoubleExtra("speed", 0.0);
			String speedS = String.valueOf(mSpeedKmh);
			tv_speed.setText(speedS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropservice_layout);

		tv_speed = (TextView) findViewById(R.id.tv_speed);

		// Intent filter for the speed receiver
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("AverageSpeed");
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(speedReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(speedReceiver);
	}

}
