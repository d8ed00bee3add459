/*
 * Lets the signed-in user edit their own profile. The form is filled from the app user read
 * through FriendDAO; saving posts only the changed fields to the backend and, on success, writes
 * the form into the local database and returns to the profile screen. Tapping the picture opens
 * ItemMenuDialogFragment; the camera or gallery result is cropped square, shown as a thumbnail,
 * cached as <id>.jpg and uploaded. Deleting asks for confirmation, posts a delete request and logs
 * out on success. Network work runs in AsyncTasks that disable the form and show progress wheels
 * from the host AppUserEditActivity.
 */
package de.tordevo.dropya.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.AppUserEditActivity;
import de.tordevo.dropya.activities.AppUserProfileActivity;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.backend.Obj2JSON;
import de.tordevo.dropyalib.backend.WebRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.utils.ErrorCode;
import de.tordevo.dropyalib.utils.Utils;
import de.tordevo.dropyalib.views.DropYaDatePicker;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class AppUserEditFragment extends SherlockFragment implements View.OnClickListener {

	/**
	 * Action names passed to webRequest.request alongside the JSON body, one per kind of account
	 * request.
	 */
	public static final String ACTION_USER_UPDATE = "update";
	public static final String ACTION_USER_DELETE = "delete";
	/**
	 * Request code of the crop activity; it shares the switch in onActivityResult with the two
	 * codes from ItemMenuDialogFragment, so the three must stay distinct or the switch no longer
	 * compiles.
	 */
	public static final int CROP_IMG = 4;

	/**
	 * App user loaded once in onCreate; the save and picture paths compare against it, and
	 * updateLocalAppUser writes into this same object.
	 */
	private User mUser;
	/**
	 * Image being cropped, set by the camera or gallery branch and read back when the crop result
	 * arrives.
	 */
	private File tmp;
	private EditText et_email, et_first_name, et_last_name, et_location;
	private TextView tv_set_birthday;
	private DropYaDatePicker dp_birthdate;
	private ImageView iv_pic;
	private RadioGroup rg_gender;
	private Button b_save_changes, b_delete_account;
	/**
	 * Shared by update and delete; each sets the api key right before its request.
	 */
	private WebRequest webRequest;
	private FriendDAO friendsDAO;
	private ScrollView sv_formular;
	/**
	 * Set when the picture is tapped and handed to ItemMenuDialogFragment; the camera branch uses
	 * the same value to find the captured file, so it must not change between the tap and the
	 * result. -1 means no picture action has started.
	 */
	private long timeStamp;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		webRequest = new WebRequest(null);
		friendsDAO = new FriendDAO(getActivity());
		mUser = friendsDAO.getAppUser();
		timeStamp = -1;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.app_user_edit_layout, container, false);
		iv_pic = (ImageView) v.findViewById(R.id.edit_iv_profilepic);
		et_email = (EditText) v.findViewById(R.id.edit_et_email_adress);
		et_first_name = (EditText) v.findViewById(R.id.edit_et_first_name);
		et_last_name = (EditText) v.findViewById(R.id.edit_et_last_name);
		et_location = (EditText) v.findViewById(R.id.edit_et_location);
		tv_set_birthday = (TextView) v.findViewById(R.id.edit_tv_set_birthday);
		dp_birthdate = (DropYaDatePicker) v.findViewById(R.id.edit_dp_birthday);
		rg_gender = (RadioGroup) v.findViewById(R.id.edit_rg_gender);
		b_delete_account = (Button) v.findViewById(R.id.edit_delete_button);
		b_save_changes = (Button) v.findViewById(R.id.edit_save_button);

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setCurrentUserData();
		setProfilePicIfAvailable();
		// Email is shown but not editable, and updateUser never reads it.
		et_email.setEnabled(false);
		et_email.setFocusable(false);

		iv_pic.setOnClickListener(this);
		b_delete_account.setOnClickListener(this);
		b_save_changes.setOnClickListener(this);
		tv_set_birthday.setOnClickListener(this);
	}

	private void setCurrentUserData() {

		et_email.setText(mUser.email);
		et_first_name.setText(mUser.first_name);
		et_last_name.setText(mUser.last_name);

		// The literal string "null" counts as no location, matching what the save path stores for
		// an empty field.
		if (mUser.location != null && !mUser.location.equals("null")
				&& !mUser.location.equals(""))
			et_location.setText(mUser.location);

		// Only a real stored birthday shows the picker and hides the prompt text; otherwise both
		// keep their layout visibility.
		if (mUser.birthday != null && !mUser.birthday.equals("null")
				&& !mUser.birthday.equals("")) {

			dp_birthdate.setDate(mUser.birthday);
			tv_set_birthday.setVisibility(View.GONE);
			dp_birthdate.setVisibility(View.VISIBLE);
		}

		// A gender other than the two constants leaves no radio button checked.
		if (mUser.gender == Friend.GENDER_FEMALE)
			rg_gender.check(R.id.edit_rb_female); // if gender = female
		if (mUser.gender == Friend.GENDER_MALE)
			rg_gender.check(R.id.edit_rb_male); // if gender = male
	}

	private void setProfilePicIfAvailable() {

		// The cached picture is named after the user id, the same file copyImageIntoCacheDir
		// writes; e.g. id 42 reads 42.jpg. It is used only when the picture flag is not
		// PICTURE_NONE.
		final File file = new File(getActivity().getCacheDir(), String.valueOf(mUser.iD) + ".jpg");
		if (file.exists() && mUser.picture != Friend.PICTURE_NONE) {

			final Bitmap bmp = createThumbnail(file.getAbsolutePath());
			iv_pic.setImageBitmap(bmp);
		}
		else {

			// Without a usable cached picture, a gender-specific placeholder is shown; an unknown
			// gender leaves the image view unchanged.
			if (mUser.gender == Friend.GENDER_MALE) // gender = male
				iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.male_friend));
			if (mUser.gender == Friend.GENDER_FEMALE) // gender = female
				iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.female_friend));
		}
	}

	private String getGender() {

		// Returns "female", "male", or "" when neither is checked; the empty string means gender
		// is neither sent nor stored.
		String gender = "";
		final int checked_RadioButton_ID = rg_gender.getCheckedRadioButtonId();

		if (checked_RadioButton_ID == R.id.edit_rb_female)
			gender = "female";
		if (checked_RadioButton_ID == R.id.edit_rb_male)
			gender = "male";

		return gender;
	}

	private boolean isAnyFieldEmpty() {

		// Only the two name fields are required; location and birthday may stay empty.
		return (TextUtils.isEmpty(et_first_name.getText().toString()) || TextUtils
				.isEmpty(et_last_name.getText().toString()));
	}

	/**
	 * Checks if the device is connected to the internet.
	 * 
	 * @return True if the device has an active internet connection and false if the device is
	 *         offline.
	 */
	private boolean isOnline() {

		final ConnectivityManager cManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final  NetworkInfo active = cManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return active != null && active.isConnected();
	}

	@Override
	public void onClick(final View v) {

		final int id = v.getId();

		/* Start the USER UPDATE */
		if (id == R.id.edit_save_button) {

			dp_birthdate.clearFocus();

			// If both checks fail, the else branches below report the missing connection rather
			// than the incomplete form.
			if (!isAnyFieldEmpty() && isOnline()) {

				// The age check applies only while the picker is shown, so a hidden birthday never
				// blocks saving.
				if (dp_birthdate.getVisibility() == View.VISIBLE
						&& !dp_birthdate.isUserOldEnough()) {

					Toast.makeText(getActivity(), R.string.not_old_enough_edit,
							Toast.LENGTH_LONG).show();
				}
				else {

					final String f_name = et_first_name.getText().toString();
					final String l_name = et_last_name.getText().toString();
					String location = et_location.getText().toString();
					String birthday = "";
					if (dp_birthdate.getVisibility() == View.VISIBLE)
						birthday = dp_birthdate.getDateString();

					// An empty location is sent as the string "null", which setCurrentUserData
					// later treats as absent.
					if (location.equals(""))
						location = "null";
					// Gender stays "" when no radio button is checked, so updateUser leaves it
					// out.
					String gender = "";
					if (rg_gender.getCheckedRadioButtonId() != -1)
						gender = getGender();
					updateAppUser(f_name, l_name, location, gender, birthday);
				}
			}
			else if (!isOnline())
				Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), R.string.incomplete, Toast.LENGTH_LONG).show();
		}

		if (id == R.id.edit_delete_button)
			showDeleteAccountDialog();

		if (id == R.id.edit_iv_profilepic) {

			/* Picture Upload */
			timeStamp = System.currentTimeMillis();
			// The dialog receives this fragment, and the camera and gallery results it starts are
			// handled in onActivityResult here.
			final DialogFragment contextDialog = ItemMenuDialogFragment.newInstance(this, -1, timeStamp);
			contextDialog.show(getActivity().getSupportFragmentManager(), "editContextDialog");
		}

		if (id == R.id.edit_tv_set_birthday) {

			// The text toggles the picker: showing it turns the text into a closing cross, and
			// hiding it restores the prompt and drops the birthday from the next save.
			if (dp_birthdate.getVisibility() == View.GONE) {
				tv_set_birthday.setText(R.string.closing_cross);
				dp_birthdate.setVisibility(View.VISIBLE);
			}
			else {
				tv_set_birthday.setText(R.string.set_birthday);
				dp_birthdate.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Any non-OK result, including a cancelled capture, pick or crop, only shows the error
		// toast and keeps the current picture.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			// The camera capture and the gallery pick are both started from ItemMenuDialogFragment;
			// CROP_IMG is the crop started below.
			case ItemMenuDialogFragment.CAMERA_REQUEST:

					// The capture was saved under a name built from timeStamp, so the value set at
					// the tap locates it.
					tmp = ItemMenuDialogFragment.getPathOfImageFile(getActivity(), String.valueOf(timeStamp));
					crop(tmp);
					break;

			case ItemMenuDialogFragment.GALLERY_REQUEST:

					// A gallery URI that resolves to no path is ignored without a message.
					final String imageURL = getPath(data.getData());
					if (imageURL != null) {
						tmp = new File(imageURL);
						// The picked image is copied into the cache as tmpGallery.jpg, and
						// cropping works on that copy.
						final File tmpGallery = new File(getActivity().getCacheDir(), "tmpGallery.jpg");
						Utils.copy(tmp, tmpGallery);
						tmp = tmpGallery;
						crop(tmp);
					}
					break;

			case CROP_IMG:

					// In this order: the image at tmp's path is thumbnailed, shown, cached under
					// the user id and uploaded. The upload sends the full file, not the thumbnail.
					if (tmp != null) {
						final Bitmap thumb = createThumbnail(tmp.getAbsolutePath());
						iv_pic.setImageBitmap(thumb);
						copyImageIntoCacheDir(thumb);
						uploadProfilePicture(tmp.getAbsolutePath());
					}
					break;
			}
		}
		else
			Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the image into the cache directory of the application, with AppUserId.jpg as filename.
	 * 
	 * @param thumb The Bitmap of the image.
	 */
	private void copyImageIntoCacheDir(Bitmap thumb) {

		// Overwrites <id>.jpg in the cache dir with the thumbnail at JPEG quality 85; a failure is
		// only printed and is not reported to the caller.
		final File file = new File(getActivity().getCacheDir(),
				String.valueOf(mUser.iD) + ".jpg");
		try (final FileOutputStream out = new FileOutputStream(file)) {
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void crop(final File file) {

		final Intent intent = new Intent(getActivity(), CropImage.class);
		// Equal aspectX and aspectY request a square crop; the result returns with CROP_IMG.
		intent.putExtra("image-path", file.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, CROP_IMG);
	}

	/**
	 * Get the path of the image under given uri.
	 * 
	 * @param uri The uri to an image.
	 * @return The absolute path to the image.
	 */
	public String getPath(final Uri uri) {

		String s = null;

		final String[] projection = { MediaStore.Images.Media.DATA };
		// Queries the media store for the DATA column; a null cursor falls back to the URI's own
		// path, and a cursor with no rows returns null.
		final Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
		if (cursor != null) {

			final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				s = cursor.getString(column_index);
		}
		else
			s = uri.getPath();

		return s;
	}

	/**
	 * Loads and scales an image at the given path for another imageview, so the view doesn't get
	 * blown , unexpectedly.
	 * 
	 * @param path The path holds the information of where to find the image.
	 * @return The converted Bitmap.
	 */
	private Bitmap createThumbnail(final String path) {

		// first get the size, so we can calculate the scaling
		final BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
		// The first pass decodes only the bounds, so outWidth and outHeight are known without
		// allocating pixels.
		factoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, factoryOptions);

		// set the image measures for better scaling
		final int imageWidth = factoryOptions.outWidth;
		final int imageHeight = factoryOptions.outHeight;

		// measure now the view
		iv_pic.measure(iv_pic.getMeasuredWidth(), iv_pic.getMeasuredHeight());
		// The sample size is the smaller of the two integer ratios, so neither side shrinks below
		// the view; e.g. a 1200x900 image for a 200x200 view gives min(6, 4) = 4 and decodes to
		// about 300x225.
		final int scaleFactor = Math.min(imageWidth / iv_pic.getMeasuredWidth(),
				imageHeight / iv_pic.getMeasuredHeight());

		// decode the image file now into a smaller size
		factoryOptions.inJustDecodeBounds = false;
		// BitmapFactory treats values below 1 as 1, so an image smaller than the view decodes at
		// full size.
		factoryOptions.inSampleSize = scaleFactor;
		factoryOptions.inPurgeable = true;

		final Bitmap toDisplay = BitmapFactory.decodeFile(path, factoryOptions);

		return toDisplay;
	}

	/**
	 * Uploads an image to the DropYa Server.
	 * 
	 * @param file A valid absolute path to an image file.
	 */
	private void uploadProfilePicture(final String file) {

		new AsyncTask<String, Integer, Boolean>() {

			@Override
			public void onPreExecute() {

				// The picture is disabled during the upload, so a second tap cannot start another
				// pick.
				iv_pic.setEnabled(false);
				setPictureUploadProgress(true);
				Toast.makeText(getActivity(), R.string.uploading_picture, Toast.LENGTH_LONG).show();
			}

			@Override
			protected Boolean doInBackground(String... params) {

				// Runs on the background thread, so the network and database work in
				// uploadThePicture stays off the UI thread.
				return uploadThePicture(params);
			}

			@Override
			public void onPostExecute(Boolean result) {

				iv_pic.setEnabled(true);
				setPictureUploadProgress(false);
				if (result) {
					Toast.makeText(getActivity(), R.string.upload_succesful, Toast.LENGTH_LONG)
							.show();
					// Reloads from the cached <id>.jpg, which now passes the picture check because
					// uploadThePicture set mUser.picture.
					setProfilePicIfAvailable();
				}
				else
					Toast.makeText(getActivity(), R.string.upload_not_succesful, Toast.LENGTH_LONG)
							.show();
			}

		}.execute(file);
	}

	private Boolean uploadThePicture(final String... params) {

		final String api_key = DropYaConfig.getApiKey(getActivity());
		final FriendRequest frq = new FriendRequest(api_key);
		// The server upload comes first; only when it succeeds is the picture flag set to
		// PICTURE_DROPYA, both through BackendLoader and in mUser.
		final boolean result = frq.setProfilePicture(params[0]);
		if (result) {
			final FriendDAO fDAO = new FriendDAO(getActivity());
			final Friend f = new Friend();
			f.iD = fDAO.getAppUserId();
			f.picture = Friend.PICTURE_DROPYA;
			BackendLoader.saveProfilePicture(api_key, f, getActivity());
			mUser.picture = f.picture;
		}

		return result;
	}

	/**
	 * Take the current formular data and pass it to the updateLocalAppUser(...) method to update
	 * the local database.
	 */
	private void updateLocalAppUser() {

		// Rebuilds the values the same way onClick did, except that gender is read
		// unconditionally, giving "" when none is checked.
		final String f_name = et_first_name.getText().toString();
		final String l_name = et_last_name.getText().toString();
		String location = et_location.getText().toString();
		String birthday = "";
		if (dp_birthdate.getVisibility() == View.VISIBLE)
			birthday = dp_birthdate.getDateString();

		if (location.equals(""))
			location = "null";
		final String gender = getGender();
		updateLocalAppUser(f_name, l_name, location, gender, birthday);
	}

	/**
	 * Takes the User Object and changes only the fields which where updated into the local database.
	 * 
	 * @param f_name The first name of the appuser.
	 * @param l_name The last name of the appuser.
	 * @param location The location of the appuser.
	 * @param gender The gender of the appuser.
	 * @param birthday The birthday of the appuser.
	 */
	private void updateLocalAppUser(final String f_name, final String l_name,
			final String location, final String gender, final String birthday) {

		// userToUpdate is mUser itself, so each comparison checks the form against the in-memory
		// user, and that same object is then written by insertAppUser.
		final User userToUpdate = mUser;

		if (!f_name.equals(mUser.first_name))
			userToUpdate.first_name = f_name;
		if (!l_name.equals(mUser.last_name))
			userToUpdate.last_name = l_name;
		if (!location.equals(mUser.location))
			userToUpdate.location = location;
		// An empty gender or birthday keeps the stored value rather than clearing it.
		if (!gender.equals(mUser.getGender()) && !gender.equals(""))
			userToUpdate.setGender(gender);
		if (!birthday.equals(mUser.birthday) && !birthday.equals(""))
			userToUpdate.birthday = birthday;

		// The display name is rebuilt as first and last name joined by one space; e.g. "Ann" and
		// "Lee" give "Ann Lee".
		final String name = f_name + " " + l_name;
		if (!name.equals(mUser.name))
			userToUpdate.name = name;

		friendsDAO.insertAppUser(userToUpdate);
	}

	/**
	 * Updates the appuser.
	 * 
	 * @param f_name The first name of the appuser.
	 * @param l_name The last name of the appuser.
	 * @param location The location of the appuser.
	 * @param gender The gender of the appuser.
	 * @param birthday The birthday of the appuser.
	 */
	private void updateAppUser(final String f_name, final String l_name, final String location,
			final String gender, final String birthday) {

		// Empty names stop here with a toast, before any background work starts.
		if (TextUtils.isEmpty(f_name) || TextUtils.isEmpty(l_name)) {

			Toast.makeText(getActivity(), R.string.empty_name_fields, Toast.LENGTH_LONG).show();
			return;
		}

		// execute separate thread
		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {

				setViewsEnabled(false);
				setEditProgress(true);
			}

			@Override
			protected Boolean doInBackground(String... params) {

				final String api_key = DropYaConfig.getApiKey(getActivity());
				// The five execute arguments arrive in this order: first name, last name,
				// location, gender, birthday.
				return updateUser(params[0], params[1], params[2], params[3], params[4], api_key);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				setEditProgress(false);
				setViewsEnabled(true);

				// Only a successful response writes the form into the local database and leaves
				// for the profile screen; on failure the form stays open and local data is
				// untouched.
				if (result) {
					Toast.makeText(getActivity(), R.string.changes_saved, Toast.LENGTH_LONG).show();
					updateLocalAppUser();
					goBackToProfile();
				}
				else
					Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_LONG).show();
			}
		}.execute(f_name, l_name, location, gender, birthday);
	}

	private boolean updateUser(final String f_name, final String l_name, final String location,
			final String gender, final String birthday, final String api_key) {

		// A fresh User gets only the fields that differ from mUser, so unchanged values keep the
		// User defaults before Obj2JSON converts it.
		final User userToUpdate = new User();

		if (!f_name.equals(mUser.first_name))
			userToUpdate.first_name = f_name;
		if (!l_name.equals(mUser.last_name))
			userToUpdate.last_name = l_name;
		if (!location.equals(mUser.location))
			userToUpdate.location = location;
		if (!gender.equals(mUser.getGender()) && !gender.equals(""))
			userToUpdate.setGender(gender);
		if (!birthday.equals(mUser.birthday) && !birthday.equals(""))
			userToUpdate.birthday = birthday;

		final JSONObject jsonUser = Obj2JSON.getJSONUser(userToUpdate);
		webRequest.setApiKey(api_key);
		// Success is decided by ErrorCode.checkSuccess on the raw response text.
		final String result = webRequest.request("https://backend.example/api/User.php", ACTION_USER_UPDATE, jsonUser);

		return ErrorCode.checkSuccess(result);
	}

	private void setViewsEnabled(final boolean isEnabled) {

		iv_pic.setEnabled(isEnabled);
		et_email.setEnabled(isEnabled);
		et_first_name.setEnabled(isEnabled);
		et_last_name.setEnabled(isEnabled);
		et_location.setEnabled(isEnabled);
		rg_gender.setEnabled(isEnabled);
		b_delete_account.setEnabled(isEnabled);
		b_save_changes.setEnabled(isEnabled);
	}

	private void setEditProgress(final boolean visible) {

		// The progress wheels live in the host activity's layout, so this fragment must be hosted
		// by AppUserEditActivity or the cast fails.
		final ProgressBar pg_wheel = (ProgressBar) ((AppUserEditActivity) getActivity()).findViewById(R.id.edit_pg_app_user);

		if (visible) {

			pg_wheel.setVisibility(View.VISIBLE);
			scrollDown();
		}
		else
			pg_wheel.setVisibility(View.GONE);
	}

	private void setPictureUploadProgress(final boolean visible) {

		final ProgressBar pg_wheel = (ProgressBar) ((AppUserEditActivity) getActivity())
				.findViewById(R.id.edit_pg_image);

		if (visible)
			pg_wheel.setVisibility(View.VISIBLE);
		else
			pg_wheel.setVisibility(View.GONE);
	}

	private void scrollDown() {

		sv_formular = (ScrollView) ((AppUserEditActivity) getActivity())
				.findViewById(R.id.edit_sv_formular);

		// Posting defers the scroll to the view's message queue, so it runs after the current
		// layout pass.
		sv_formular.post(new Runnable() {

			public void run() {
				sv_formular.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	private void goBackToProfile() {

		final Intent profileIntent = new Intent(getActivity(), AppUserProfileActivity.class);
		startActivity(profileIntent);
		// Finishing after starting the profile removes this edit screen from the back stack.
		getActivity().finish();
	}

	/**
	 * Shows a Dialog with a message which the user has to confirm.
	 */
	private void showDeleteAccountDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled, so only the two buttons close it: Yes starts the delete
		// and No cancels.
		builder.setMessage(R.string.confirm_deleting_account).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						// execute separate thread
						final String api_key = DropYaConfig.getApiKey(getActivity());
						deleteAppUser(api_key);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes the appuser.
	 * 
	 * @param api_key The api key of the appuser.
	 */
	private void deleteAppUser(final String api_key) {

		// execute separate thread
		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {

				setViewsEnabled(false);
				setEditProgress(true);
				Toast.makeText(getActivity(), R.string.deleting_dropya_account, Toast.LENGTH_LONG).show();
			}

			@Override
			protected Boolean doInBackground(String... params) {

				return deleteAccount(params[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				setEditProgress(false);
				setViewsEnabled(true);

				// The views are re-enabled in both cases; on success, the app then logs out
				// through DropYaConfig.
				if (result) {
					Toast.makeText(getActivity(), R.string.dropya_account_deleted,
							Toast.LENGTH_LONG).show();
					DropYaConfig.logout(getActivity());
				}
				else
					Toast.makeText(getActivity(), R.string.error_while_deleting_account,
							Toast.LENGTH_LONG).show();
			}
		}.execute(api_key);
	}

	private boolean deleteAccount(final String api_key) {

		// The body is built from a User with no fields set, so the api key set on webRequest below
		// is the only account-specific value passed.
		final User userToDelete = new User();

		final JSONObject jsonUser = Obj2JSON.getJSONUser(userToDelete);
		webRequest.setApiKey(api_key);
		final String result = webRequest.request("https://backend.example/api/User.php", ACTION_USER_DELETE, jsonUser);

		return ErrorCode.checkSuccess(result);
	}
}
