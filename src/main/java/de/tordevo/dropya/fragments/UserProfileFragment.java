/*
 * Shows one friend's name and profile picture and offers one action: sending a friend request or,
 * for a confirmed friend, opening the screen to place a drop. onCreateView only inflates the
 * layout and looks up its views; the caller must then pass the friend through setFriend, which
 * fills in the name, picks the button text and starts any picture download. add_drop runs the
 * request in a background AsyncTask and either closes the activity on success or re-enables the
 * button and shows the request's error. Picture downloads also run in an AsyncTask and replace the
 * shown image only when a bitmap comes back.
 */
package de.tordevo.dropya.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.PlaceDropFActivity;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.pojo.Friend;

import java.io.File;

public class UserProfileFragment extends SherlockFragment {
	private TextView tv_name;
	private ImageView iv_profilepic;
	private Button bt_add_drop;
	private LinearLayout ll_user_information;
	private ProgressBar pg_sending;
	private ProgressBar pg_picture;

	/**
	 * Set only through setFriend; add_drop and getPicture read it, so setFriend must have run
	 * before either is used.
	 */
	private Friend friend;
	// true if the shown friend is already confirmed
	private boolean confirmedFriend = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profil_layout, container, false);

		ll_user_information = (LinearLayout) v
				.findViewById(R.id.ll_user_information);
		ll_user_information.setVisibility(View.GONE);

		tv_name = (TextView) v.findViewById(R.id.tv_name);
		iv_profilepic = (ImageView) v.findViewById(R.id.iv_profilepic);
		pg_picture = (ProgressBar) v.findViewById(R.id.pg_picture);
		bt_add_drop = (Button) v.findViewById(R.id.bt_add_drop);

		pg_sending = (ProgressBar) v.findViewById(R.id.pg_sending_friendrequest);

		return v;
	}

	/**
	 * Sends a friend request, or opens the place drop screen for a confirmed
	 * friend
	 */
	public void add_drop(final View button) {
		if (!confirmedFriend) {
			// the screen may be left while the request runs
			final Activity activity = getActivity();
			new AsyncTask<Friend, Integer, Boolean>() {
				// Kept in a field so that onPostExecute can ask the same request object for its
				// last error message.
				private FriendRequest frq;
	
				@Override
				public void onPreExecute() {
					// The button stays disabled while the request runs, so repeated taps cannot
					// send more requests.
					button.setEnabled(false);
					setProgressBar(pg_sending, true);
				}
	
				@Override
				protected Boolean doInBackground(Friend... params) {
					String api_key = DropYaConfig
							.getApiKey(activity);
					frq = new FriendRequest(api_key);
					return frq.addFriend(friend) ?
							true : false;
				}
	
				@Override
				public void onPostExecute(Boolean result) {
					if (result) {
						Toast.makeText(
								activity,
								friend.name + " "
										+ activity.getString(R.string.friend_request_sent),
								Toast.LENGTH_SHORT).show();
	
						// On success the hosting activity is closed, so the button and progress
						// bar are not reset here.
						activity.finish();
					} else {
						// On failure the button and spinner are restored so the user can try
						// again.
						button.setEnabled(true);
						setProgressBar(pg_sending, false);
	
						Toast.makeText(activity,
								frq.getLastErrorString(activity),
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(friend);
		}
		else {
			Intent dialog = new Intent(getActivity(), PlaceDropFActivity.class);
			dialog.putExtra("extra_friend_id", Long.valueOf(friend.iD));
			startActivity(dialog);
		}
	}
	
	private void setProgressBar(ProgressBar pg, boolean visible) {
		if (visible) {
			pg.setVisibility(View.VISIBLE);
		}
		else {
			pg.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the views looked up in onCreateView, so it must be called after the view exists; before
	 * that, tv_name and bt_add_drop are still null.
	 */
	public void setFriend(Friend friend, boolean confirmedFriend) {
		this.friend = friend;
		this.confirmedFriend = confirmedFriend;
		if (confirmedFriend) {
			setDataOfFriend();
			bt_add_drop.setText(R.string.place_drop);
			bt_add_drop.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.drop_legen), null, null, null);
			// A cached copy named after the friend's id is shown at once; without one, the default
			// avatar stands in until a download finishes.
			File file = new File(getActivity().getCacheDir(), friend.iD
					+ ".jpg");

			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				iv_profilepic.setImageURI(uri);
			} else {
				iv_profilepic.setImageResource(R.drawable.avatar);
			}

			// For a confirmed friend, a fresh picture is fetched only when the picture type is
			// PICTURE_DROPYA; otherwise the cached image or the avatar stays.
			if (friend.picture == Friend.PICTURE_DROPYA) {
				getPicture();
			}
		} else {
			setDataOfFriend();
			// Unconfirmed friends always have their picture fetched, with no cached copy shown
			// first, and the button keeps the text from the layout.
			getPicture();
		}
	}
	
	private void setDataOfFriend() {
		tv_name.setText(friend.name);
	}

	public void showError() {
	}

	private void getPicture() {
		// the screen may be left while the picture loads
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Integer, Bitmap>() {
			@Override
			public void onPreExecute() {
				setProgressBar(pg_picture, true);
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				String api_key = DropYaConfig
						.getApiKey(context);
				FriendRequest frequest = new FriendRequest(api_key);
				return frequest.getProfilePicture(context, friend,
						"medium");
			}

			@Override
			public void onPostExecute(Bitmap bmp) {
				setProgressBar(pg_picture, false);
				// A null bitmap leaves whatever image is already shown in place.
				if (bmp != null) 
					iv_profilepic.setImageBitmap(bmp);
			}
		}.execute();
	}
}
