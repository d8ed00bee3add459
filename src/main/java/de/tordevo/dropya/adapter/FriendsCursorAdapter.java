package de.tordevo.dropya.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The FriendsCursorAdapter is used to bind a application user to a
 * item in a listview.
 * 
 * @see SimpleCursorAdapter
 */
public class FriendsCursorAdapter extends SimpleCursorAdapter {
	
	private int layout;
	private Context mContext;
	/**
	 * Stays null until setRequestInterface is called; a button click before that throws.
	 */
	private ConfirmDenyFriends mCallback;
	
	public static class ViewHolder {
		TextView text;
		ImageView image;
		int userId;
	}
	
	/**
	 * Create a {@link FriendsCursorAdapter} which extends a {@link SimpleCursorAdapter}. 
	 * The layout is the resource id for the layout to be inflated to create the
	 * {@link View} for the list items. This class makes use of a {@link ViewHolder} for
	 * every {@link View} to display the data from the cursor.
	 * 
	 * @param context Context The application context.
	 * @param layout The resource id for the layout to be inflated for this {@link View}
	 * @param c The cursor to display the data from. We exspect an cursor for the 
	 * {@link de.tordevo.dropyalib.database.DropYaProvider#FRIENDS_URI}
	 * @param from The from columns to display the data
	 * @param to The to columns where the data is to displayed
	 */
	public FriendsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to , SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.layout = layout;
		mContext = context;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, parent, false);
        
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) v.findViewById(R.id.name);
        holder.image = (ImageView) v.findViewById(R.id.user_image);
        v.setTag(holder);
        
        return v;
    }
	
	
	@Override
	public void bindView(View v, Context context, Cursor c) {
		
		ViewHolder holder = (ViewHolder)v.getTag();
		
		// Column indexes are looked up again for every row, so cursors with different column
		// orders are handled.
		int nameIndex = c.getColumnIndex("name");
		int idIndex = c.getColumnIndex("_id");
		
		int friendId = c.getInt(idIndex);
		String name = c.getString(nameIndex);
		
		holder.userId = friendId;
		holder.text.setText(name);
		
		// Uses the default execute(), so on API 11 and later thumbnails load one at a time.
		new ThumbnailTask(mContext, friendId, holder).execute();
		
		// Only the friend request layout has accept and deny buttons; other layouts would return
		// null from findViewById.
		if (layout == R.layout.friend_request_row) {
			ButtonClickListener listener = new ButtonClickListener(friendId);
			v.findViewById(R.id.bt_accept).setOnClickListener(listener);
			v.findViewById(R.id.bt_deny).setOnClickListener(listener);
		}
		
	}
	
	/**
	 * In order to handle the click events of accept and confirm friendship. 
	 * A callback class is used to notify the activity
	 * 
	 * @param callback The callback notified about accepted and denied requests
	 */
	public void setRequestInterface(ConfirmDenyFriends callback) {
		this.mCallback = callback;
	}
	
	/**
	 * This interface is used to notify the class of the
	 * click events of the accept and deny friendship button
	 *
	 */
	public interface ConfirmDenyFriends {
		void onFriendComfirmed(int user_id);
		void onFriendDenied(int user_id);
	}
	
	/**
	 * This class handle the click events of the accept and deny friend request
	 * buttons and calls the {@link #mCallback} to notify about the button click.
	 * 
	 *
	 */
	class ButtonClickListener implements View.OnClickListener {

		private int user_id;
		
		public ButtonClickListener(int id) {
			user_id = id;
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			// One listener serves both buttons and tells them apart by view id, so any other id is
			// ignored.
			if (id == R.id.bt_accept) {
				mCallback.onFriendComfirmed(user_id);
			} else if (id == R.id.bt_deny) {
				mCallback.onFriendDenied(user_id);
			}
		}
		
	}
	
	private static class ThumbnailTask extends AsyncTask<Void, Integer, Bitmap> {

		private Context mContext;
		private ViewHolder mHolder;
		private int mUserId;

		public ThumbnailTask(Context context, int userId, ViewHolder holder) {
			mContext = context;
			mHolder = holder;
			mUserId = userId;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;
			File file = new File(mContext.getCacheDir(), mUserId + ".jpg");
			if (file.exists()) {
				try {
					bitmap = ImageUtils.createScaledBitmapFromStream(new FileInputStream(file), 100, 100);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A missing or unreadable file falls back to the default avatar, so the result
					// is rarely null.
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_gender_friend);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_gender_friend);	
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// If the row has since been bound to another friend the bitmap is dropped, so it
				// is not shown on the wrong row.
				if (mHolder.userId == mUserId) {
					mHolder.image.setImageBitmap(bitmap);
				}
			}
		}
	}
}
