/*
 * Shows one drop taken from the fragment arguments: the sender name, the text, a cached sender
 * picture and a button that flips the drop's active state. onActivityCreated reads the drop and
 * builds the receiver id array, which onClick later passes to the receiver dialog. The activate
 * button starts a background request that reactivates an inactive drop or triggers an active one.
 * On success, localReactivation flips the flag, saves the drop through the DAO and starts the
 * reactivation service.
 */
package de.tordevo.dropya.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.UserProfileActivity;
import de.tordevo.dropya.service.DropReactivationService;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Drop;

import java.io.File;

/**
 * 
 * Drop content fragment
 *
 */
public class DropContentFragment extends SherlockFragment implements View.OnClickListener {

	private TextView tv_sender;
	private TextView tv_message;
	private ImageView iv_profilepic;
	private Button iv_receiver;

	/**
	 * Set from the arguments in onActivityCreated; localReactivation changes this same object in
	 * place.
	 */
	private Drop drop;
	private DropDAO dropDAO;

	/**
	 * Empty for non-private drops or when the receiver list is null.
	 */
	private int receiver_id[];

	private ProgressBar pg_reactivation;
	private Button activate;

	/**
	 * The drop is stored as a Parcelable under "drop", the key onActivityCreated reads it back
	 * from.
	 */
	public static DropContentFragment newInstance(Drop drop) {

		DropContentFragment f = new DropContentFragment();
		Bundle args = new Bundle();
		args.putParcelable("drop", drop);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dropDAO = new DropDAO(getActivity());
		// Without retaining, a configuration change recreates the fragment, and the drop is read
		// again from the arguments.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.drop_content_fragment, container,
				false);
		tv_sender = (TextView) v.findViewById(R.id.tv_sender);
		tv_message = (TextView) v.findViewById(R.id.tv_nachricht);
		iv_profilepic = (ImageView) v.findViewById(R.id.iv_profilbild);
		activate = (Button) v.findViewById(R.id.bt_activate);
		pg_reactivation = (ProgressBar) v.findViewById(R.id.pg_reactivation);
		iv_receiver = (Button) v.findViewById(R.id.bt_receiver);

		iv_profilepic.setOnClickListener(this);
		iv_receiver.setOnClickListener(this);
		activate.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		drop = (Drop) getArguments().getParcelable("drop");

		if (!drop.active) {
			activate.setVisibility(View.VISIBLE);
		} else {
			activate.setVisibility(View.GONE);
		}

		tv_sender.setText(drop.sender_name);
		tv_message.setText(drop.text);

		// Each Long receiver id is unboxed and cast to int because the dialog is given an int
		// array.
		if (drop.receiver != null && drop.purpose == Drop.DROP_PRIVATE) {
			receiver_id = new int[drop.receiver.size()];
			for (int i = 0; i < drop.receiver.size(); i++) {
				long temp = drop.receiver.get(i);
				receiver_id[i] = (int) temp;
			}
		} else {
			receiver_id = new int[0];
		}

		// Pictures are cached by sender id; sender 42 is looked up as 42.jpg, and the avatar
		// drawable is used when that file is absent.
		File file = new File(getActivity().getCacheDir(), drop.sender_id
				+ ".jpg");
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			iv_profilepic.setImageURI(uri);
		} else {
			iv_profilepic.setImageResource(R.drawable.avatar);
		}

	}

	/**
	 * Always starts the request; the API key becomes the task's only parameter.
	 */
	private void reactivateInBackendIfNeeded(Drop mDrop) {
		String api_key = DropYaConfig.getApiKey(getActivity());
		asyncReactivation(api_key, mDrop);
	}

	private void asyncReactivation(String api_key, Drop mDrop) {

		final Drop drop = mDrop;

		// onPreExecute and onPostExecute run on the UI thread and may touch views, while
		// doInBackground runs on a worker thread.
		new AsyncTask<String, Integer, Boolean>() {

			@Override
			public void onPreExecute() {
				pg_reactivation.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// params[0] is the API key passed to execute.
				DropRequest dropRequest = new DropRequest(params[0]);

				// if the drop is not active, try to reactivate
				if (!drop.active) {
					return dropRequest.reactivate(drop);
				} else {
					// if the drop is active, try to deactivate it
					return dropRequest.triggerDrop(drop);
				}
			}

			@Override
			public void onPostExecute(Boolean result) {

				// Hidden whether the request succeeded or not.
				pg_reactivation.setVisibility(View.GONE);

				// if an error occurred, return. Otherwise, proceed with
				// local reactivation
				if (!result) {
					// A false result from either call leaves the drop and the button unchanged.
					Toast.makeText(getActivity(), R.string.no_connection,
							Toast.LENGTH_LONG).show();
				} else {
					// Here result is true, so an inactive drop becomes active (true) and an active
					// one becomes inactive (false).
					if (!drop.active) {
						localReactivation(result);
					} else {
						// if the result was NOT false, the drop has been
						// successfully deactivated
						localReactivation(result ? false : true);
					}
				}
			}
		}.execute(api_key);
	}

	/**
	 * Sets active to the given value and reported to its opposite; for example true gives active
	 * true and reported false. The drop is then saved and handed to DropReactivationService under
	 * "extra_drop", and the button is shown again only if the drop is now inactive.
	 */
	private void localReactivation(boolean activateDrop) {

		drop.active = activateDrop;
		drop.reported = !drop.active;

		int rows = dropDAO.updateDrop(drop);
		Intent reactivate = new Intent(getActivity(),
				DropReactivationService.class);
		reactivate.putExtra("extra_drop", drop);
		getActivity().startService(reactivate);

		if (!drop.active) {
			activate.setVisibility(View.VISIBLE);
		} else {
			activate.setVisibility(View.GONE);
		}

		DropYaConfig.Log("drop = active: " + activateDrop);
		DropYaConfig.Log("updated active + rows = " + rows);
	}

	@Override
	public void onClick(View v) {

		// Click sources are matched by identity against the views stored in onCreateView.
		if (v == iv_receiver) {

			ReceiverDialogFragment contextDialog = ReceiverDialogFragment
					.newInstance(receiver_id, drop.sender_name);
			contextDialog.show(getActivity().getSupportFragmentManager(),
					"random");
		}

		if (v == iv_profilepic) {

			Intent i = new Intent(getActivity(), UserProfileActivity.class);
			i.putExtra("extra_sender_id", drop.sender_id);
			startActivity(i);
		}

		if (v == activate) {
			// The current drop's active flag decides whether the request reactivates or triggers
			// it.
			reactivateInBackendIfNeeded(drop);
		}
	}
}
