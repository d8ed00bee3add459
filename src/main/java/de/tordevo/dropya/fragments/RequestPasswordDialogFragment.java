/*
 * Asks for an e-mail address and requests a new password for it from the backend. onShow replaces
 * the positive button's listener, so a tap runs requestNewPassword instead of closing the dialog
 * right away. The request runs in an AsyncTask, and the dialog is dismissed only when the server
 * reports success; cancel dismisses it at once.
 */
package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.Obj2JSON;
import de.tordevo.dropyalib.backend.WebRequest;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.utils.ErrorCode;

import org.json.JSONObject;

public class RequestPasswordDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, View.OnClickListener{

	private static final String ACTION_REQUEST_NEW_PASSWORD = "passwordlost";
	private EditText et_email;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.requestpassworddialog, null);
		
		et_email = (EditText) v.findViewById(R.id.et_your_email);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.request_password)
		.setView(v)
		.setCancelable(true)
		.setPositiveButton(R.string.send_password, this)
		.setNegativeButton(R.string.cancel, this)
		.create();

		// The buttons exist only once the dialog is shown, so their listener is attached in
		// onShow.
		dialog.setOnShowListener(this);
		
		return dialog;
	}

	private void requestNewPassword(String email){
		// An empty address only shows a message; no request is made.
		if(!TextUtils.isEmpty(email)){
			AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					WebRequest webRequest = new WebRequest(null);
					String api_key = DropYaConfig.getApiKey(getActivity());
					User tmpUser = new User();
					tmpUser.email = params[0];
					JSONObject jsonUser = Obj2JSON.getJSONUser(tmpUser);
					
					webRequest.setApiKey(api_key);
					String result = webRequest.request("https://service.example/api/User.php", ACTION_REQUEST_NEW_PASSWORD, jsonUser);
					// ErrorCode.checkSuccess turns the server reply into the success flag that
					// onPostExecute reads.
					return ErrorCode.checkSuccess(result);
				}
				
				@Override
				public void onPostExecute(Boolean result){
					// When the request fails, nothing is shown and the dialog stays open for
					// another try.
					if(result){
						Toast.makeText(getActivity(), R.string.new_password_sent, Toast.LENGTH_LONG).show();
						dismiss();
					}
				}
			};
			asyncTask.execute(email);
		}else{
			Toast.makeText(getActivity(), R.string.request_email_empty, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Left empty because onShow sets this button's own listener, which runs instead of this
		// one.
		case DialogInterface.BUTTON_POSITIVE:

			break;

		case DialogInterface.BUTTON_NEGATIVE:
			this.dismiss();
			break;
			
		default:
			break;
		}
	}

	public void onShow(DialogInterface dialog) {
		Button pos = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		pos.setOnClickListener(this);
	}

	public void onClick(View v) {
		String email = et_email.getText().toString();
		requestNewPassword(email);
	}	
}
