package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.LoginRequest;

public class ChangePasswordDialogFragment extends SherlockDialogFragment
		implements DialogInterface.OnClickListener, DialogInterface.OnShowListener,
		android.view.View.OnClickListener {

	private EditText et_old_pw;
	private EditText et_new_pw;
	private EditText et_new_pw_c;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the custom dialog layout
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.passworddialog, null);
		et_old_pw = (EditText) v.findViewById(R.id.et_old_pw);
		et_new_pw = (EditText) v.findViewById(R.id.et_new_pw);
		et_new_pw_c = (EditText) v.findViewById(R.id.et_new_pw_c);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				// create the new alertdialog and fill it
				.setTitle(R.string.change_password).setView(v)
				.setCancelable(true)
				.setPositiveButton(R.string.accept, this)
				.setNegativeButton(R.string.cancel, this).create();

		// The positive button's handler is replaced once the dialog is shown, so a click runs
		// validation and the dialog stays open on bad input instead of closing right away.
		dialog.setOnShowListener(this);
		return dialog;
	}

	/**
	 * Is called from the onClick of the positive button. Checks the input and
	 * changes the old password to the new one
	 */

	private void changePassword(final String old_pw, final String new_pw,
			final String new_pwc) {

		// All three fields are required. When old_pw and a new field are both empty, only the
		// old-password message is shown.
		if (TextUtils.isEmpty(new_pw) || TextUtils.isEmpty(new_pwc)
				|| TextUtils.isEmpty(old_pw)) {

			if (TextUtils.isEmpty(old_pw))
				Toast.makeText(getActivity(), R.string.no_empty_password,
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), R.string.no_empty_new_password,
						Toast.LENGTH_LONG).show();

			return;
		}

		// check if strings are the same
		if (!new_pw.equals(new_pwc)) {
			// A mismatch marks both new-password fields and sends no request.
			et_new_pw.setError(getActivity().getString(
					R.string.passwords_dont_match));
			et_new_pw_c.setError(getActivity().getString(
					R.string.passwords_dont_match));
			return;
		} else {
			// asynchronous task to send the password change to the backend; the dialog may be gone
			// when it ends, so it keeps the application context
			final Context context = getActivity().getApplicationContext();
			new AsyncTask<String, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					// only change if both passwords are equal to each other
					if (params[1].equals(params[2])) {
						LoginRequest loginRequest = new LoginRequest();
						// get old api_key
						String api_key = DropYaConfig.getApiKey(context);
						// indicator if password change will be successful =
						// true
						return loginRequest.changePassword(params[0],
								params[1], api_key);
					} else
						return false;

				}

				@Override
				public void onPostExecute(Boolean b) {
					if (b) {
						Toast.makeText(context,
								R.string.your_password_has_changed,
								Toast.LENGTH_LONG).show();
						// The dialog closes only after the backend reports success.
						if (isAdded())
							dismiss();// ...close so we are finished
					} else if (isAdded()) {
						// Every false result is shown as a wrong old password, whatever made the
						// request fail.
						et_old_pw.setError(getSherlockActivity().getString(R.string.password_is_not_correct));
					}

				}

			}.execute(old_pw, new_pw, new_pwc); // execute the old, new and new
												// confirmation Password
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the negative button is handled here, because the positive button's click goes to
		// onClick(View) after onShow.
		switch (which) {
		// when clicked close the dialog
		case Dialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Button b = ((AlertDialog) getDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The field values are read at click time and passed on as plain strings to the background
		// task.
		String old_pw = et_old_pw.getText().toString();
		String new_pw = et_new_pw.getText().toString();
		String new_pwc = et_new_pw_c.getText().toString();
		changePassword(old_pw, new_pw, new_pwc);
	}

}
