/*
 * Builds the screen for writing a new drop or editing an existing one, with receivers, a message,
 * attachments and a validity period chosen on a seek bar. Each change is written into the drop
 * held by the hosting PlaceDropFActivity, which also sends the drop when the place button is
 * pressed. onCreateView sets the seek bar and, for a new drop, the validity; onActivityCreated
 * then fills the fields from the stored drop in edit mode. Results from the friend picker and the
 * attachment sources come back through onActivityResult. Edit-mode pictures load in the background
 * and are matched to attachments by their order.
 */
package de.tordevo.dropya.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.DropSettingsActivity;
import de.tordevo.dropya.activities.PlaceDropFActivity;
import de.tordevo.dropya.activities.SelectFriendsActivity;
import de.tordevo.dropya.views.FriendsAutoCompleteTextView;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment Klasse, welche das Verhalten PlaceDrop des Fensters steuert
 * 
 */
public class PlaceDropFragment extends SherlockFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private EditText et_message;
	/**
	 * Set in onAttach; every read and write of the drop goes through this activity's getDrop().
	 */
	private PlaceDropFActivity controller;
	private FriendsAutoCompleteTextView factv;
	private SeekBar seekbar;
	private TextView textView;
	/**
	 * Seek bar labels read from resources; indexes 0 to 4 are the periods that calcMillis knows,
	 * and the last index means no end date.
	 */
	private String[] seekBarStatus;

	/**
	 * Position used for a new drop and shown first; with calcMillis it gives one week.
	 */
	private int standardSeekBarProgress = 2;
	/**
	 * Mirror of the seek bar position that calcMillis reads, so it must be updated before
	 * calcMillis is called.
	 */
	private int seekBarProgress;

	private LinearLayout attachment_container;

	/**
	 * Small pictures for an edited drop, consumed in order by addAttachment through the index
	 * editBmpNo.
	 */
	private List<Bitmap> editBitmaps;
	private int editBmpNo;
	/**
	 * Receivers of the edited drop, passed to the friend picker; stays null outside edit mode.
	 */
	private List<Long> lockedReceiver;

	/** Zähler für die Dateinamen der mit der Kamera aufgenommenen Bilder */
	public static int FILE_COUNTER = 0;

	/** Gibt an, ob der PlaceDrop momentan im Edit Modus ist */
	private boolean editDrop = false;

	/**
	 * Gibt an, ob der Drop an alle Freude geschickt werden soll.
	 */
	private boolean allFriends = false;
	/**
	 * True only when an edited drop was public from the start, and handed on to the friend picker.
	 */
	private boolean allFriendsAtStart = false;

	/**
	 * Friend to preselect; 0 means none, since that is the default read in onCreate.
	 */
	private long sendToFriend;

	/**
	 * Factory Method um ein neues PlaceDropFragment zu erzeugen.
	 * 
	 * @param edit
	 *            Gibt an, ob dieses Fragment gerade einen Drop editiert
	 * @return Ein neues PlaceDropFragment Objekt
	 */
	public static PlaceDropFragment newInstance(boolean edit) {
		// Arguments go into a Bundle, so onCreate can read them again when the fragment is
		// recreated.
		PlaceDropFragment f = new PlaceDropFragment();
		Bundle args = new Bundle();
		args.putBoolean("edit", edit);
		f.setArguments(args);

		return f;
	}

	/**
	 * Factory Method um ein neues PlaceDropFragment zu erzeugen.
	 * 
	 * @param edit
	 *            Gibt an, ob dieses Fragment gerade einen Drop editiert
	 * @param friend
	 *            id des Freundes, an diesen der Drop versendet werden soll
	 * @return Ein neues PlaceDropFragment Objekt
	 */
	public static PlaceDropFragment newInstance(boolean edit, long friend) {
		// Same as the one-argument version, and also stores the friend id that initEditUi
		// preselects.
		PlaceDropFragment f = new PlaceDropFragment();
		Bundle args = new Bundle();
		args.putBoolean("edit", edit);
		args.putLong("friendToSend", friend);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();

		// Arguments are required here, so the fragment has to be created through one of the
		// newInstance methods.
		editDrop = args.getBoolean("edit");
		sendToFriend = args.getLong("friendToSend", 0);

		seekBarStatus = getResources().getStringArray(R.array.seekBarStatus);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PlaceDropFActivity; any other activity makes this cast throw.
		controller = (PlaceDropFActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.place_drop_layout, container, false);

		factv = (FriendsAutoCompleteTextView) v
				.findViewById(R.id.factv_friends);
		et_message = (EditText) v.findViewById(R.id.et_message);

		factv = (FriendsAutoCompleteTextView) v
				.findViewById(R.id.factv_friends);
		attachment_container = (LinearLayout) v
				.findViewById(R.id.ll_attachments);

		seekbar = (SeekBar) v.findViewById(R.id.seekBar1);
		// Length minus 2 leaves out the last, unlimited entry for a new drop; initEditUi raises
		// the maximum only when an edited drop has no end.
		seekbar.setMax(seekBarStatus.length - 2);
		seekbar.setProgress(standardSeekBarProgress);
		// Set before calcMillis below so that the default validity matches the shown position.
		seekBarProgress = standardSeekBarProgress;
		seekbar.setOnSeekBarChangeListener(this);

		textView = (TextView) v.findViewById(R.id.textView1);
		textView.setText(getString(R.string.gueltigkeit) + " 1 "
				+ seekBarStatus[standardSeekBarProgress]);

		factv.findViewById(R.id.bt_list).setOnClickListener(this);
		v.findViewById(R.id.bt_place).setOnClickListener(this);

		if (!editDrop) {
			// A new drop gets a validity of now plus one week; an edited drop keeps its stored
			// times.
			controller.getDrop().validTo = System.currentTimeMillis()
					+ calcMillis();
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initEditUi();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// Bringt List Activity, in welcher die Freunde ausgewählt werden können
		case R.id.bt_list:
			// --- Leitet zur Friendslist Activity weiter
			Intent friends = new Intent(getActivity(),
					SelectFriendsActivity.class);

			// The current selection, locked receivers and the all-friends flags are sent to the
			// picker, so it opens in the same state; the reply arrives in onActivityResult under
			// request code 4.
			ArrayList<Long> array = (ArrayList<Long>) factv.getSelectedIds();

			friends.putExtra("extra_long_arraylist", array);
			friends.putExtra("extra_locked_receiver",
					(ArrayList<Long>) lockedReceiver);
			friends.putExtra("allFriendsAtStart", allFriendsAtStart);
			friends.putExtra("allFriends", allFriends);
			friends.putExtra("editDrop", editDrop);

			startActivityForResult(friends, 4);

			getActivity().overridePendingTransition(R.anim.slide_up, R.anim.stay);
			break;

		case R.id.bt_place:
			// --- Blende Tastatur aus ( bei AutoCompleteTextview )
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
			List<Long> receiver = factv.getSelectedIds();

			// Placing needs at least one chosen receiver unless the drop goes to all friends;
			// otherwise only a message is shown.
			if (receiver.size() == 0 && !allFriends) {
				Toast.makeText(getActivity(), R.string.no_receiver_chosen,
						Toast.LENGTH_LONG).show();
			} else {
				controller.placeDrop(receiver, et_message.getText().toString(),
						allFriends);
			}
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Verarbeiten des gemachten Bildes
			case ItemMenuDialogFragment.CAMERA_REQUEST:
				// Rebuilds the camera file name from the previous value of FILE_COUNTER, in the
				// app's folder under the external cache directory.
				String filename = "img" + (FILE_COUNTER - 1) + ".jpg";
				String takenPicturePath = getActivity().getExternalCacheDir()
						.getPath()
						+ "/"
						+ getActivity().getPackageName() + "/" + filename;
				DropYaConfig.Log(takenPicturePath);
				Attachment attachment = new Attachment(takenPicturePath,
						Attachment.FILE_TYPE_IMAGE, true, 0);
				// Passing true marks the attachment as added and appends it to the drop, besides
				// showing its thumbnail.
				addAttachment(attachment, true);
				break;

			// Verarbeiten des ausgewählten Bildes
			case ItemMenuDialogFragment.GALLERY_REQUEST:
				Uri selectedImageUri = data.getData();
				// getPath can return null when the provider has no row for the picture, which the
				// check below handles.
				String selectedImagePath = getPath(selectedImageUri);

				DropYaConfig.Log(selectedImagePath);
				// a picture without a file path can't be attached
				if (selectedImagePath == null) {
					Toast.makeText(getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
					break;
				}
				Attachment galleryAttachment = new Attachment(selectedImagePath,
						Attachment.FILE_TYPE_IMAGE, false, 0);
				addAttachment(galleryAttachment, true);

				break;

			// Verarbeiten des ausgewählten Audios
			case ItemMenuDialogFragment.RECORD_REQUEST:
				Uri selectedAudioUri = data.getData();
				String selectedAudioPath = getPath(selectedAudioUri);

				DropYaConfig.Log(selectedAudioPath);
				Attachment audioAttachment = new Attachment(selectedAudioPath,
						Attachment.FILE_TYPE_AUDIO, true, 0);
				addAttachment(audioAttachment, true);

				break;

			// Reply from the friend picker started in onClick; the selected ids and the
			// all-friends flag replace the current choice.
			case 4:
				Bundle extras = data.getExtras();

				if (extras != null) {
					ArrayList<Long> receiver = (ArrayList<Long>) extras
							.getSerializable("extra_long_arraylist");
					factv.setSelectedIds(receiver);
					factv.resetHint();

					allFriends = extras.getBoolean("allFriends");

					// For all friends the single receiver views are cleared and a hint is shown in
					// their place.
					if (allFriends) {
						factv.removeViews();
						factv.setHint(getString(R.string.to_all_friends));
					}
				}
				break;
			}

		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;

		switch (item.getItemId()) {

		case R.id.menu_add_attachment:
			DialogFragment attachmentDialog = ItemMenuDialogFragment
					.newInstance(this, 0);
			attachmentDialog.show(getActivity().getSupportFragmentManager(),
					"attachmentDialog");
			break;
		case R.id.menu_settings:
			Intent settings = new Intent(getActivity(),
					DropSettingsActivity.class);
			Drop mDrop = controller.getDrop();

			settings.putExtra("extra_valid_from",
					mDrop.validFrom);
			settings.putExtra("extra_valid_to",
					mDrop.validTo);
			settings.putExtra("extra_visibility",
					mDrop.visibility);
			// This starts on the activity, not the fragment, so the result for SETTINGS_REQUEST goes
			// to the activity's onActivityResult and not to this fragment.
			getActivity().startActivityForResult(settings, PlaceDropFActivity.SETTINGS_REQUEST);
			getActivity().overridePendingTransition(R.anim.slide_up, R.anim.stay);
			break;
		default:
			// Returning false lets other handlers process menu items that are not handled here.
			itemSelected = false;
		}
		return itemSelected;
	}

	/**
	 * Initiiert das Ui, wenn der PlaceDropFragment im Edit Modus gestartet
	 * wurde
	 */
	private void initEditUi() {
		// Runs before the edit block, so an edited drop's own receivers replace this preselection.
		if (sendToFriend != 0) {
			List<Long> selection = new ArrayList<Long>();
			selection.add(sendToFriend);
			factv.setSelectedIds(selection);
		}

		// --- Falls der Drop editiert werden muss, so wird der Drop geholt und
		// mit den alten Empfängern und dem Text gefüllt
		if (editDrop) {
			Drop mDrop = controller.getDrop();

			lockedReceiver = mDrop.receiver;

			// A non-public drop keeps its old receivers locked and selected; a public drop is
			// switched to all friends.
			if (mDrop.receiver != null && mDrop.purpose != Drop.DROP_PUBLIC) {
				factv.setLockedIds(lockedReceiver);
				factv.setSelectedIds(mDrop.receiver);

			} else if (mDrop.purpose == Drop.DROP_PUBLIC) {
				allFriends = true;
				allFriendsAtStart = true;
				factv.removeViews();
				factv.setHint(getString(R.string.to_all_friends));
			}

			if (!TextUtils.isEmpty(mDrop.text)) {
				et_message.setText(mDrop.text);
			}

			if (mDrop.getAttachmentsCount() > 0) {
				getEditAttachments(mDrop);
			}

			// A validTo of -1 means no end, so the maximum is raised to include the last position
			// and that position is selected.
			if (mDrop.validTo == -1) {
				int max = seekBarStatus.length - 1;

				seekbar.setMax(max);
				seekbar.setProgress(max);

				seekBarProgress = max;

			} else {
				setSeekbar(mDrop.validFrom, mDrop.validTo);
			}
		}
	}

	private void getEditAttachments(final Drop drop) {
		// The pictures come back in the same order as the drop's image attachments, and that order
		// is what pairs them.
		final Drop mDrop = drop;
		// the screen may be left while the pictures load
		final Context context = getActivity().getApplicationContext();
		AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {
			@Override
			public void onPreExecute() {
				// Runs on the UI thread before loading, so addAttachment begins with the first
				// picture.
				editBmpNo = 0;
			}

			@Override
			protected Boolean doInBackground(String... params) {
				DropRequest dRequest = new DropRequest(DropYaConfig.getApiKey(context));
				editBitmaps = dRequest.requestAttachmentImages(controller
						.getDrop(), "small");

				return true;
			}

			@Override
			public void onPostExecute(Boolean result) {

				// isAdded stops views from being created after the fragment has been left while
				// loading.
				if (mDrop.attachments != null && isAdded()) {
					for (Attachment att : mDrop.attachments) {
						// Clearing the path sends addAttachment to the loaded-pictures branch;
						// false keeps the attachment from being added to the drop a second time.
						att.path = null;
						addAttachment(att, false);
					}
				}

			}
		};
		asyncTask.execute();
	}

	/**
	 * Stellt den Seekbar entsprechend Start und Ende Datum ein
	 * 
	 * @param from
	 * @param to
	 */
	private void setSeekbar(long from, long to) {
		// The calendars are needed only for the month and year checks, which also compare dates,
		// not just lengths.
		Calendar cFrom = Calendar.getInstance();
		cFrom.setTimeInMillis(from);

		Calendar cTo = Calendar.getInstance();
		cTo.setTimeInMillis(to);

		long time = to - from;
		long oneHour = 60 * 60 * 1000;
		long oneDay = oneHour * 24;

		// Only exact lengths match a position, for example 86,400,000 ms gives position 1. A month
		// or year counts only if the start and end fall on the same date; any other length leaves
		// the position set in onCreateView. setProgress calls onProgressChanged with fromUser
		// false, so the label and seekBarProgress follow without changing the drop's times.
		if (time == oneHour) {
			seekbar.setProgress(0);
			seekBarProgress = 0;

		} else if (time == oneDay) {
			seekbar.setProgress(1);
			seekBarProgress = 1;

		} else if (time == oneDay * 7) {
			seekbar.setProgress(2);
			seekBarProgress = 2;

		} else if ((time == oneDay * 30 || time == oneDay * 31
				|| time == oneDay * 29 || time == oneDay * 28)) {

			if (cFrom.get(Calendar.DAY_OF_MONTH) == cTo
					.get(Calendar.DAY_OF_MONTH)) {
				seekbar.setProgress(3);
				seekBarProgress = 3;
			}

		} else if ((time == oneDay * 365 || time == oneDay * 366)) {

			if (cFrom.get(Calendar.MONTH) == cTo.get(Calendar.MONTH)
					&& cFrom.get(Calendar.DAY_OF_MONTH) == cTo
							.get(Calendar.DAY_OF_MONTH)) {
				seekbar.setProgress(4);
				seekBarProgress = 4;
			}
		}
	}

	/**
	 * Fügt das Attachment in der ScrollView hinzu
	 * 
	 * @param attachment
	 *            Das hinzuzufügende Attachment
	 * @param newAdded
	 *            Gibt an, ob das Attachment neu zum Drop hinzugefügt wird
	 */
	private void addAttachment(Attachment attachment, boolean newAdded) {
		Bitmap toDisplay = null;
		final int THUMBNAIL_SIZE = 100;

		DropYaConfig.Log("add attachment");

		// No path means a stored attachment from an edited drop: a picture takes the next loaded
		// bitmap, and audio gets a fixed icon.
		if (attachment.path == null) {
			switch (attachment.type) {
			// Bild
			case Attachment.FILE_TYPE_IMAGE:
				toDisplay = editBitmaps.get(editBmpNo);
				editBmpNo++;
				break;

			// Audio
			case Attachment.FILE_TYPE_AUDIO:
				toDisplay = BitmapFactory.decodeResource(getResources(),
						R.drawable.micro_icon_p);
				break;
			}

		} else {

			// A local file is shown by its MIME type: images as a scaled-down thumbnail, audio or
			// video as an icon, and other types are refused before reaching the drop.
			String mimeType = attachment.getFileType();

			if (mimeType != null && mimeType.startsWith("image")) {
				Bitmap thumbnail = BitmapFactory.decodeResource(
						getResources(), R.drawable.gallery_icon_p);

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(attachment.path, bmOptions);

				// The first decode only fills in the width and height; no pixels are loaded.
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				// Determine how much to scale down the image
				int scaleFactor = Math.min(photoW / THUMBNAIL_SIZE, photoH
						/ THUMBNAIL_SIZE);

				// Decode the image file into a Bitmap sized to fill the view
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;
				bmOptions.inPurgeable = true;

				toDisplay = BitmapFactory.decodeFile(attachment.path, bmOptions);

			} else if (mimeType != null && (mimeType.startsWith("audio")
					|| mimeType.startsWith("video"))) {
				toDisplay = BitmapFactory.decodeResource(getResources(),
						R.drawable.audio_icon_p);
			} else {
				DropYaConfig.Log("mimetime : " + mimeType);
				Toast.makeText(getActivity(),
						R.string.your_filetype_is_not_supported,
						Toast.LENGTH_SHORT).show();
				return;
			}

		}

		// A bitmap that fails to decode gets no view, but a new attachment is still added to the
		// drop below.
		if (toDisplay != null) {
			ImageView iv = new ImageView(getActivity());
			iv.setLayoutParams(new LinearLayout.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
			iv.setImageBitmap(toDisplay);
			// Each thumbnail holds its own attachment, so a tap can remove exactly that one.
			iv.setOnClickListener(new AttachmentOnClickListener(attachment));
			attachment_container.addView(iv);
		}

		if (newAdded) {
			attachment.state = Attachment.STATE_ADDED;
			controller.getDrop().addAttachment(attachment);
		}
	}

	public List<Long> getReceiver() {
		return factv.getSelectedIds();
	}

	public String getMessage() {
		return et_message.getText().toString();
	}

	/**
	 * Holt den kompletten Systempfad des übermittelten Uri's aus dem Datenträger
	 * 
	 * @param uri
	 * @return Der Systempfad oder null, falls keiner gefunden wurde
	 */
	public String getPath(Uri uri) {
		String path = null;

		String[] projection = { "_data" };
		// managedQuery leaves the cursor to be managed by the activity, so it is not closed here.
		@SuppressWarnings("deprecation")
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow("_data");
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		} else {
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Removes a thumbnail when it is tapped. For an edited drop the attachment stays in the list
	 * marked as removed; for a new drop it is taken out of the list.
	 */
	public class AttachmentOnClickListener implements View.OnClickListener {

		private Attachment attachment;

		public AttachmentOnClickListener(Attachment attachment) {
			this.attachment = attachment;
		}

		public void onClick(View v) {
			if (editDrop) {
				attachment_container.removeView(v);
				this.attachment.state = Attachment.STATE_REMOVED;

				for (Attachment att : controller.getDrop().attachments) {
					DropYaConfig.Log("attachment : " + att.state);
				}

			} else {
				attachment_container.removeView(v);
				controller.getDrop().attachments.remove(attachment);
			}
		}

	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Stored first because calcMillis below reads the field and not the parameter.
		seekBarProgress = progress;
		Drop d = controller.getDrop();

		// Validity is counted again from the current moment on every change by the user; a
		// position set from the stored validity keeps it.
		if (fromUser)
			d.validFrom = System.currentTimeMillis();

		// The last position stands for no end, so its label has no " 1 " count and validTo becomes
		// -1, which initEditUi reads back as this position.
		if (progress == seekBarStatus.length - 1) {
			textView.setText(getString(R.string.gueltigkeit)
					+ seekBarStatus[progress]);
			if (fromUser)
				d.validTo = -1;

		} else {
			textView.setText(getString(R.string.gueltigkeit) + " 1 "
					+ seekBarStatus[progress]);

			if (fromUser)
				d.validTo = d.validFrom + calcMillis();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Gives the length for the current seekBarProgress, starting from 3,600,000 ms (one hour).
	 * Position 1 gives 86,400,000, position 2 gives 604,800,000, a 30-day month gives
	 * 2,592,000,000 and a 365-day year gives 31,536,000,000. Month and year lengths depend on
	 * today's month and year.
	 */
	public long calcMillis() {
		long time;
		// Jetzige Zeit in eine Calendar Instanz speichern
		Calendar cal = Calendar.getInstance();
		Date date = new Date(System.currentTimeMillis());
		cal.setTime(date);
		int jahr = cal.get(Calendar.YEAR);

		time = 1 * 60 * 60 * 1000;

		// ------- MONAT -------
		if (seekBarProgress == 3) {
			int month = cal.get(Calendar.MONTH);
			int days;

			// --- Berechnung des Monats
			if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) {
				days = 30;
			} else if (month == Calendar.FEBRUARY) {
				// MonatsInstanz für Schaltjahrberechnung
				GregorianCalendar Monat = new GregorianCalendar();

				if (Monat.isLeapYear(jahr)) {
					days = 29;
				} else {
					days = 28;
				}
			} else {
				days = 31;
			}

			// The base hour times 24 times the number of days, for example 28 days gives
			// 2,419,200,000.
			time = time * 24 * days;

			// ------ JAHR -------
		} else if (seekBarProgress == 4) {

			GregorianCalendar Jahr = new GregorianCalendar();
			if (Jahr.isLeapYear(jahr)) {
				time = time * 24 * 366;
			} else {
				time = time * 24 * 365;
			}

		} else {

			// Positions 1 and 2 pass the first check, and only position 2 the second, so the
			// factors add up to one day or one week.
			if (seekBarProgress > 0) {
				time = time * 24;
			}
			if (seekBarProgress > 1) {
				time = time * 7;
			}
		}

		return time;

	}
}
