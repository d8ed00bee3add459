/*
 * Shows an icon menu dialog for picking a picture from the camera or the gallery; the attachment
 * variant also offers voice recording. newInstance stores the calling fragment's id, the menu kind
 * and an optional time in the arguments. onCreateDialog restores them and looks the caller up with
 * findFragmentById. Each choice is started through the caller's startActivityForResult, so the
 * result arrives in that fragment with CAMERA_REQUEST, GALLERY_REQUEST or RECORD_REQUEST as the
 * request code. Camera shots are written to a file in the external cache, whose name
 * getPathOfImageFile can rebuild.
 */
package de.tordevo.dropya.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.VoiceRecorderActivity;
import de.tordevo.dropyalib.views.IconContextMenu;

import java.io.File;

public class ItemMenuDialogFragment extends DialogFragment implements
		IconContextMenu.IconContextMenuOnClickListener {

	/**
	 * Menu kinds; the three request codes below serve both as menu item ids and as activity
	 * request codes.
	 */
	public static final int CONTEXT_MENU_ID = -1;
	public static final int ATTACHMENT_MENU = 0;

	public static final int CAMERA_REQUEST = 1;
	public static final int GALLERY_REQUEST = 2;
	public static final int RECORD_REQUEST = 3;

	private static final String FRAGMENT = "fragment";

	private static final String ID = "id";
	private static final String TIME = "time";

	private static final String IMG = "img";
	private static final String JPG = ".jpg";

	/**
	 * Stays -1 when the dialog was created without a time.
	 */
	private long timeStamp = -1;
	private int iconContextMenuID;
	private Fragment mFragment;

	public static ItemMenuDialogFragment newInstance(Fragment fragment, int id) {
		ItemMenuDialogFragment frag = new ItemMenuDialogFragment();

		Bundle args = new Bundle();
		// Only the caller's id is stored; onCreateDialog finds that fragment again in the same
		// FragmentManager.
		args.putInt(ItemMenuDialogFragment.FRAGMENT, fragment.getId());
		args.putInt(ItemMenuDialogFragment.ID, id);
		frag.setArguments(args);
		return frag;
	}

	public static ItemMenuDialogFragment newInstance(Fragment fragment, int id,
			long timeInMillis) {
		ItemMenuDialogFragment frag = new ItemMenuDialogFragment();

		Bundle args = new Bundle();
		args.putInt(ItemMenuDialogFragment.FRAGMENT, fragment.getId());
		args.putInt(ItemMenuDialogFragment.ID, id);
		args.putLong(ItemMenuDialogFragment.TIME, timeInMillis);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		mFragment = getFragmentManager().findFragmentById(args.getInt(FRAGMENT));

		iconContextMenuID = args.getInt(ID);

		// Defaults to -1 for dialogs made with the two-argument newInstance.
		timeStamp = args.getLong(TIME, -1);
		return createIconContextMenu();
	}

	private Dialog createIconContextMenu() {
		IconContextMenu iconContextMenu = null;
		String title = "";

		// The menu kind decides the title; addItems adds the audio entry only for the attachment
		// kind.
		if (iconContextMenuID == ATTACHMENT_MENU) {
			iconContextMenu = new IconContextMenu(getActivity(), ATTACHMENT_MENU);
			title = getString(R.string.attachment);
		}
		if (iconContextMenuID == CONTEXT_MENU_ID) {
			iconContextMenu = new IconContextMenu(getActivity(), CONTEXT_MENU_ID);
			title = getString(R.string.selection);
		}

		addItems(iconContextMenu);
		iconContextMenu.setOnClickListener(this);

		return iconContextMenu.createMenu(title);
	}

	private void addItems(IconContextMenu iconContextMenu) {
		iconContextMenu.addItem(getResources(), R.string.camera,
				R.drawable.camera_icon_p, CAMERA_REQUEST);

		iconContextMenu.addItem(getResources(), R.string.gallery,
				R.drawable.gallery_icon_p, GALLERY_REQUEST);

		if (iconContextMenuID == ItemMenuDialogFragment.ATTACHMENT_MENU)
			iconContextMenu.addItem(getResources(), R.string.audio,
					R.drawable.micro_icon_p, RECORD_REQUEST);
	}

	/**
	 * Starts the camera, the gallery or the voice recorder for the selected
	 * menu item; the result goes to the fragment that opened this dialog.
	 * 
	 * @param menuId
	 *            ID of the selected menu item.
	 */
	public void onClick(int menuId) {
		switch (menuId) {
		case ItemMenuDialogFragment.CAMERA_REQUEST:
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to the temp file instead of
			// returning it in the result intent.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(getTempFile(getActivity())));

			// Started on the caller, not on this dialog, so the caller's onActivityResult receives
			// the result.
			mFragment.startActivityForResult(cameraIntent,
					ItemMenuDialogFragment.CAMERA_REQUEST);
			break;
		case ItemMenuDialogFragment.GALLERY_REQUEST:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			mFragment.startActivityForResult(intent,
					ItemMenuDialogFragment.GALLERY_REQUEST);
			break;
		case ItemMenuDialogFragment.RECORD_REQUEST:
			Intent recordIntent = new Intent(getActivity(),
					VoiceRecorderActivity.class);
			mFragment.startActivityForResult(recordIntent,
					ItemMenuDialogFragment.RECORD_REQUEST);
			break;
		}
	}

	/**
	 * Builds the folder named after the package inside the external cache and creates it if
	 * missing; mkdir creates only that last level.
	 */
	private File getTempFile(Context context) {
		File path = new File(context.getExternalCacheDir(),
				context.getPackageName());
		if (!path.exists())
			path.mkdir();
		return new File(path, createImgName());
	}

	/**
	 * A context menu uses the time stamp, so 12345 gives "img12345.jpg"; the attachment menu uses
	 * the shared counter, so a counter of 3 gives "img3.jpg" and leaves the counter at 4.
	 */
	private String createImgName() {
		String imgTitle = IMG;
		imgTitle += iconContextMenuID == CONTEXT_MENU_ID ? timeStamp
				: PlaceDropFragment.FILE_COUNTER++;
		return imgTitle += JPG;
	}

	/**
	 * Uses the same folder and "img" + name + ".jpg" pattern, so passing "12345" points at the
	 * file the camera wrote for time stamp 12345.
	 */
	public static File getPathOfImageFile(Context context, String name) {
		return new File(context.getExternalCacheDir().getPath() + "/"
				+ context.getPackageName() + "/" + IMG + name + JPG);
	}

}
