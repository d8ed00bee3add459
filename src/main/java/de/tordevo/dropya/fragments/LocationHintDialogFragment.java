package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import de.tordevo.dropya.R;

/**
 * Tells that a location provider is off and offers the system's location settings.
 */
public class LocationHintDialogFragment extends DialogFragment {

	public static LocationHintDialogFragment newInstance(int message) {
		LocationHintDialogFragment frag = new LocationHintDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.close, null)
				.create();
	}
}
