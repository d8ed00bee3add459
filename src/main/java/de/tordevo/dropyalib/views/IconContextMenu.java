/*
 * Builds a dialog listing icon-and-text rows. addItem appends to three parallel lists, so position
 * i names the same row in each. createMenu wraps the lists in a BaseAdapter that draws each row as
 * a TextView, and hands it to an AlertDialog. A tap dismisses the dialog and passes the action tag
 * stored at the tapped position to the listener, if one is set.
 */
package de.tordevo.dropyalib.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a list of icon-and-text rows; a tap reports the row's action to the listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private final Activity mActivity;
	/**
	 * mTexts, mIcons and mActions must keep the same size, which holds because only addItem adds
	 * to them.
	 */
	private final List<CharSequence> mTexts = new ArrayList<CharSequence>();
	private final List<Integer> mIcons = new ArrayList<Integer>();
	private final List<Integer> mActions = new ArrayList<Integer>();
	private IconContextMenuOnClickListener mListener;

	public IconContextMenu(Activity activity, int menuId) {
		mActivity = activity;
	}

	public void addItem(Resources res, int textResId, int iconResId, int actionTag) {
		// The text is resolved when the item is added, not when the row is drawn.
		mTexts.add(res.getText(textResId));
		mIcons.add(iconResId);
		mActions.add(actionTag);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		mListener = listener;
	}

	public Dialog createMenu(String title) {
		BaseAdapter rows = new BaseAdapter() {
			@Override
			public int getCount() {
				return mTexts.size();
			}

			@Override
			public Object getItem(int position) {
				return mTexts.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row id is the action tag, the same value that a tap reports.
				return mActions.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; every row this adapter hands out is a TextView made
				// here.
				TextView row = convertView == null ? new TextView(mActivity) : (TextView) convertView;
				float density = mActivity.getResources().getDisplayMetrics().density;
				// 12 dp in pixels, e.g. density 2.0 gives 24.
				int padding = (int) (12 * density);
				row.setPadding(padding, padding, padding, padding);
				// The single-argument setTextSize takes scaled pixels (sp).
				row.setTextSize(18);
				row.setCompoundDrawablePadding(padding);
				row.setText(mTexts.get(position));
				// The icon goes on the left; 0 for the other sides means no drawable there.
				row.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position), 0, 0, 0);
				return row;
			}
		};
		return new AlertDialog.Builder(mActivity).setTitle(title)
				.setAdapter(rows, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Without a listener a tap only closes the dialog.
						if (mListener != null) {
							mListener.onClick(mActions.get(which));
						}
					}
				}).create();
	}
}
