package de.tordevo.dropya.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.pojo.Receiver;
import de.tordevo.dropyalib.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * This class maps the receivers to the rows
 * of a list view.
 * 
 * @see ArrayAdapter
 *
 */
public class ReceiverAdapter extends ArrayAdapter<Receiver> {
	
	Context mContext; 
	int mLayoutResourceId;
	Receiver mData[] = null;
	
	/**
	 * Create a {@link ReceiverAdapter} which extends an {@link ArrayAdapter}. 
	 * The layout is the resource id for the layout to be inflated to create the
	 * {@link View} for the list items. This class makes use of a {@link ReceiverHolder} for
	 * every {@link View} to display the data.
	 * 
	 * @param context Context The application context.
	 * @param layoutResourceId The resource id for the layout to be inflated for this {@link View}
	 * @param data The receivers to be displayed.
	 */
	public ReceiverAdapter(Context context, int layoutResourceId, Receiver[] data) {
		super(context, layoutResourceId, data);
		this.mLayoutResourceId = layoutResourceId;
		this.mContext = context;
		this.mData = data;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ReceiverHolder holder = null;

		if(row == null)
		{
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			holder = new ReceiverHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.user_image);
			holder.txtTitle = (TextView)row.findViewById(R.id.name);
			
			row.setTag(holder);
			
		}
		else
		{
			holder = (ReceiverHolder)row.getTag();
		}

		// first get the receiver
		Receiver receiver = mData[position];
		holder.txtTitle.setText(receiver.name);
		// A userId of -1 marks a receiver with no app account, so no picture is loaded.
		if (receiver.userId == -1) {
			// the receiver is no application user
			// we therefore have set the user image invisible
			holder.imgIcon.setVisibility(View.GONE);
		} else {
			// receiver friend from application
			holder.imgIcon.setVisibility(View.VISIBLE);
			// The holder keeps the row's user, so a late task for a reused row shows nothing.
			holder.userId = receiver.userId;
			new ThumbnailTask(mContext, receiver.userId, holder).execute();
		}
		
		return row;
	}
	
	/**
	 * Holds the views of a row so they don't have to be
	 * looked up again when the row is reused.
	 *
	 */
	static class ReceiverHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
        int userId;
	}
	
	/**
	 * This {@link AsyncTask} will load the cached profile picture
	 * of the receiver in the background.
	 *
	 */
	private static class ThumbnailTask extends AsyncTask<Void, Integer, Bitmap> {

		private Context mContext;
		private ReceiverHolder mHolder;
		private int mUserId;

		public ThumbnailTask(Context context, int userId, ReceiverHolder holder) {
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
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_gender_friend);
				}
			} else {
				// With no cached file the default picture is decoded, so only a failed decode
				// leaves the image unchanged.
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_gender_friend);	
			}

			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && mHolder.userId == mUserId) {
				mHolder.imgIcon.setImageBitmap(bitmap);
			}
		}

	}

}
