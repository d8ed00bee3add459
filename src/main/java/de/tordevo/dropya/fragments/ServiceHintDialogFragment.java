package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.service.DropService;

/**
 * Asks before the location service is switched off; yes stops it and tells the callback.
 */
public class ServiceHintDialogFragment extends DialogFragment {

	public interface ServiceDialogCallback {
		void onServiceStopped();
	}

	private ServiceDialogCallback mCallback;

	public static ServiceHintDialogFragment newInstance(int message) {
		ServiceHintDialogFragment frag = new ServiceHintDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message", message);
		frag.setArguments(args);
		return frag;
	}

	public void setCallback(ServiceDialogCallback callback) {
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().stopService(new Intent(getActivity(), DropService.class));
						if (mCallback != null) {
							mCallback.onServiceStopped();
						}
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
