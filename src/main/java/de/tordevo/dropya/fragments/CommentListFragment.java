/*
 * Shows the comments of one drop in a list and wraps that list in a layout with a text field and a
 * send button. The drop id is stored in the arguments by newInstance, read in onActivityCreated,
 * and also used as the loader id, so CommentLoader fetches that drop's comments into the adapter
 * through onLoadFinished. Sending and deleting each run a DropRequest in an AsyncTask, lock the
 * input views while it runs, and on success restart the loader so the list reloads. A long press
 * opens a delete confirmation only for comments whose userid matches the app user stored in
 * FriendDAO.
 */
package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.CommentAdapter;
import de.tordevo.dropya.loader.CommentLoader;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.DropComment;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.util.List;

public class CommentListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<DropComment>>, View.OnClickListener {

	/**
	 * Read from the arguments in onActivityCreated; it is both the loader id and the drop that
	 * comments are posted to.
	 */
	private int dropid;
	/**
	 * Set once initLoader has run; while it is non-null, later onActivityCreated calls keep the
	 * existing adapter and list state.
	 */
	private Loader<List<DropComment>> loader;
	private CommentAdapter mAdapter;
	private ImageButton bt_send;
	private EditText et_comment;
	private ProgressBar pg_commenting;

	/**
	 * The drop id goes into the argument bundle under "dropid", the key onActivityCreated reads
	 * back.
	 */
	public static CommentListFragment newInstance(int dropid) {
		CommentListFragment f = new CommentListFragment();

		Bundle args = new Bundle();
		args.putInt("dropid", dropid);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		/** Create full layout: comment input around the list **/
		RelativeLayout fullLayout;
		FrameLayout contentFrame;

		fullLayout = (RelativeLayout) inflater.inflate(
				R.layout.comment_enter, null);

		et_comment = (EditText) fullLayout.findViewById(R.id.et_comment);
		bt_send = (ImageButton) fullLayout.findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);
		pg_commenting = (ProgressBar) fullLayout
				.findViewById(R.id.pg_commenting);

		// get the content frame
		contentFrame = (FrameLayout) fullLayout.findViewById(R.id.content_frame);

		// The default ListFragment view (list, progress and empty views) is placed inside
		// content_frame, so setListShown and setEmptyText still work with the input row around it.
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		 
		contentFrame.addView(v);
	
		/** End fullLayout **/

		return fullLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		dropid = getArguments().getInt("dropid");

		if (loader == null) {
			setEmptyText(getString(R.string.no_comments));
			mAdapter = new CommentAdapter(getActivity(),
					R.layout.drop_comment_layout, null);
			setListAdapter(mAdapter);

			// Start out with a progress indicator.
			setListShown(false);

			// initLoader reuses a loader that already exists under dropid; otherwise it calls
			// onCreateLoader with that id.
			loader = getLoaderManager().initLoader(dropid, null, this);
		}
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				// Returning true consumes the long press; false is returned only for a comment
				// written by someone else.
				boolean result = true;
				DropComment dc = mAdapter.getItem(pos);
				// The comment's userid is compared with the locally stored app user id, so only
				// the user's own comments can be deleted.
				if (dc.userid == new FriendDAO(getActivity()).getAppUserId())
					showDeleteCommentDialog(dc.commentid, dc.comment);
				else {
					Toast.makeText(getActivity(), "Nicht dein Drop!",
							Toast.LENGTH_LONG).show();
					result = false;
				}
				return result;
			}
		});

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onLoadFinished(Loader<List<DropComment>> loader,
			List<DropComment> data) {
		// Fills the adapter and replaces the progress indicator shown since onActivityCreated with
		// the list or the empty text.
		mAdapter.setData(data);

		setListShown(true);

	}

	@Override
	public void onLoaderReset(Loader<List<DropComment>> loader) {
		// Drops the adapter's reference to data from the reset loader.
		mAdapter.setData(null);
	}

	@Override
	public Loader<List<DropComment>> onCreateLoader(int id, Bundle args) {
		// The id is the dropid passed to initLoader or restartLoader, so the loader targets this
		// fragment's drop.
		CommentLoader cl = new CommentLoader(getActivity(), id);

		return cl;
	}

	public void addComment() {
		// Nothing happens and no message is shown when the device is offline or the field is
		// empty.
		if (ErrorCode.isOnline(getActivity())) {

			String comment = et_comment.getText().toString();

			if (!TextUtils.isEmpty(comment)) {

				// the screen may be left while the comment is sent
				final Context context = getActivity().getApplicationContext();
				new AsyncTask<String, Integer, Boolean>() {

					@Override
					public void onPreExecute() {
						// Locking the button and field stops a second send while this one runs.
						bt_send.setEnabled(false);
						et_comment.setEnabled(false);
						pg_commenting.setVisibility(View.VISIBLE);
					}

					@Override
					protected Boolean doInBackground(String... params) {
						String api_key = DropYaConfig
								.getApiKey(context);

						DropRequest dcr = new DropRequest(api_key);

						boolean result = false;
						try {
							result = dcr.createComment(
									dropid, params[0]);

						} catch (AuthException e) {
							// On an authentication failure the task is cancelled and the user is
							// logged out, and result stays false.
							cancel(true);
							DropYaConfig
									.logout(context);
						}
						return result;
					}

					@Override
					public void onPostExecute(Boolean result) {
						if (result != null && result) {
							et_comment.setText("");
							// getLoaderManager needs an attached fragment; restartLoader discards
							// the old loader and builds a new one through onCreateLoader.
							if (isAdded())
								getLoaderManager().restartLoader(dropid, null,
										CommentListFragment.this);
						} else {
							// The application context lets the toast show even after the fragment
							// is detached.
							Toast.makeText(context,
									R.string.error_occured,
									Toast.LENGTH_LONG).show();
						}
						bt_send.setEnabled(true);
						et_comment.setEnabled(true);
						pg_commenting.setVisibility(View.GONE);
					}
				}.execute(comment);

			}

		}
	}

	@Override
	public void onClick(View v) {

		addComment();

	}

	/**
	 * Works like addComment but sends the comment id and does not touch the text field's contents.
	 */
	private void deleteComment(final int commentId) {
		if (ErrorCode.isOnline(getActivity())) {
			// the screen may be left while the comment is deleted
			final Context context = getActivity().getApplicationContext();
			new AsyncTask<Integer, Integer, Boolean>() {

				@Override
				public void onPreExecute() {
					bt_send.setEnabled(false);
					et_comment.setEnabled(false);
					pg_commenting.setVisibility(View.VISIBLE);
				}

				@Override
				protected Boolean doInBackground(Integer... params) {
					String api_key = DropYaConfig
							.getApiKey(context);

					DropRequest dcr = new DropRequest(api_key);

					boolean result = false;
					try {
						result = dcr
								.deleteComment(params[0]);
					} catch (AuthException e) {
						cancel(true);
						DropYaConfig.logout(context);
					}
					return result;
				}

				@Override
				public void onPostExecute(Boolean result) {
					if (result != null && result) {
						if (isAdded())
							getLoaderManager().restartLoader(dropid, null,
									CommentListFragment.this);
					} else {
						Toast.makeText(context,
								R.string.error_occured,
								Toast.LENGTH_LONG).show();
					}
					bt_send.setEnabled(true);
					et_comment.setEnabled(true);
					pg_commenting.setVisibility(View.GONE);
				}
			}.execute(commentId);
		}
	}

	private void showDeleteCommentDialog(final int commentId, String comment) {

		String deleteMsg = "Willst du folgenden Kommentar wirklich l\u00f6schen? \n"
				+ comment;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Because the dialog is not cancelable, only yes or no closes it; yes passes the captured
		// commentId to deleteComment.
		builder.setMessage(deleteMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteComment(commentId);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}
}
