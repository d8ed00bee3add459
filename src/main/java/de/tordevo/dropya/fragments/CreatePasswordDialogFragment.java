/*
 * A dialog in which a user who signed in through Facebook sets an own password. onShow puts the
 * fragment's View listener on the positive button, so a tap runs createPassword instead of closing
 * the dialog at once. createPassword checks both fields, then sends the new password in an
 * AsyncTask through createPasswordForFbUser. On success it stores "both" as account_type in the
 * default shared preferences, hides the view given to setViewToRemove and dismisses the dialog; on
 * failure the dialog stays open with the input kept.
 */
package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.WebRequest;
import de.tordevo.dropyalib.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePasswordDialogFragment extends SherlockDialogFragment
		implements DialogInterface.OnClickListener, DialogInterface.OnShowListener,
		android.view.View.OnClickListener {

	private EditText et_new_pw;
	private EditText et_repeat_new_password;
	private ProgressBar pg_creating_pw;
	/**
	 * Set by setViewToRemove before the dialog is used; while null, nothing is hidden on success.
	 */
	private View viewToRemove = null;
	
	/**
	 * JSON key for the password; the action name below goes with it to WebRequest.request.
	 */
	private static final String KEY_CREATE_PASSWORD = "newpassword";

	private static final String ACTION_CREATE_PASSWORD = "passwordchange";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.create_password_dialog, null);

		et_new_pw = (EditText) v.findViewById(R.id.cpw_et_new_pw);
		et_repeat_new_password = (EditText) v
				.findViewById(R.id.cpw_et_repeat_new_password);
		pg_creating_pw = (ProgressBar) v.findViewById(R.id.cpw_pg_creating_pw);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.create_pw_title).setView(v)
				.setCancelable(true)
				.setPositiveButton(R.string.accept, this)
				.setNegativeButton(R.string.cancel, this).create();

		dialog.setOnShowListener(this);
	
		return dialog;
		
	}

	
	/**
	 * Creates an own password for facebook user
	 * @param newPw
	 * @param newPwR
	 */
	private void createPassword(final String newPw, final String newPwR) {
		
		// Empty fields give a toast, and unequal fields, such as "abc" and "abd", put an error on
		// both inputs; a request runs only when both are equal and non-empty.
		if (TextUtils.isEmpty(newPw) || TextUtils.isEmpty(newPwR))
			Toast.makeText(getActivity(), R.string.no_empty_new_password,
					Toast.LENGTH_LONG).show();
		else if (!newPw.equals(newPwR)) {
			et_new_pw.setError(getActivity().getString(
					R.string.passwords_dont_match));
			et_repeat_new_password.setError(getActivity().getString(
					R.string.passwords_dont_match));
		} else {

			new AsyncTask<String, Integer, Boolean>() {

				@Override
				protected void onPreExecute() {
					setViewsEnabled(false);

					pg_creating_pw.setVisibility(View.VISIBLE);
				}

				@Override
				protected Boolean doInBackground(String... params) {

					boolean b = false;

					// The same equality check again; with unequal values the task returns false
					// without a request.
					if (params[0].equals(params[1])) {

						String api_key = DropYaConfig
								.getApiKey(getActivity());

						b = createPasswordForFbUser(api_key, params[0]);

					}

					return b;
				}

				@Override
				public void onPostExecute(Boolean result) {

					// INVISIBLE keeps the progress bar's space so the layout does not shift.
					pg_creating_pw.setVisibility(View.INVISIBLE);
					setViewsEnabled(true);

					if (result) {
						Toast.makeText(getActivity(), R.string.create_pw_done,
								Toast.LENGTH_LONG).show();
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						// commit writes the preference synchronously before the dialog closes.
						sharedPreferences.edit()
								.putString("account_type", "both").commit();
						
						// if any, hide the given view
						if (viewToRemove != null)
							viewToRemove.setVisibility(View.GONE);
						
						CreatePasswordDialogFragment.this.dismiss();

					} else {
						// Every failure is reported as a missing connection.
						Toast.makeText(getActivity(), R.string.no_connection,
								Toast.LENGTH_LONG).show();
					}

				}
			}.execute(newPw, newPwR);

		}
	
	}

	/**
	 * Perform webrequest to api to create own password
	 * @param api_key
	 * @param new_password
	 * @return true if successful
	 */
	private boolean createPasswordForFbUser(String api_key, String new_password) {

		JSONObject jsonObj = new JSONObject();
		try {

			jsonObj.put(KEY_CREATE_PASSWORD, new_password);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		WebRequest webReq = new WebRequest(api_key);
		String error = webReq.request("https://backend.example/api/User.php",
				ACTION_CREATE_PASSWORD, jsonObj);

		// Success is decided by ErrorCode.checkSuccess from the string the request returns.
		return ErrorCode.checkSuccess(error);

	}


	/** Set all interacting views enabled or not */
	private void setViewsEnabled(boolean enabled) {

		et_new_pw.setEnabled(enabled);
		et_repeat_new_password.setEnabled(enabled);

	}


	/**
	 * The positive case does nothing here because onShow gives that button the View listener;
	 * negative closes the dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			break;

		case Dialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		String newPw = et_new_pw.getText().toString();
		String newPwRepeat = et_repeat_new_password.getText().toString();
		
		createPassword(newPw, newPwRepeat);
		
	}

	@Override
	public void onShow(DialogInterface dialog) {

		et_new_pw.requestFocus();
		
		// The button exists only once the dialog is shown, so it is looked up here and not in
		// onCreateDialog.
		Button posButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
		posButton.setOnClickListener(this);

	}
	
	public void setViewToRemove(View viewToRemove) {
		this.viewToRemove = viewToRemove;
	}

}
