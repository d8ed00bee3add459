package de.tordevo.dropya.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.database.QueryBuilder;
import de.tordevo.dropyalib.exceptions.MissingQueryParameterException;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.utils.DateUtils;
import de.tordevo.dropyalib.utils.ImageUtils;
import de.tordevo.dropyalib.utils.LocationTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

/**
 * This class is a graphical representation of the data in the Cursor
 * adapter. It is used by the ListView to display the data to the user.
 * 
 * @see CursorAdapter
 *
 */
public class DropCursorAdapter extends SimpleCursorAdapter {
	
	/**
	 * Resource id of the row layout; newView inflates it and expects it to hold tv_sender,
	 * tv_text, tv_time_seen, tv_time, iv_type and iv_lock.
	 */
	private int layout;
	private Context mContext;
	/**
	 * Stays -1 until the first bindView reads the column indexes from the cursor, so every later
	 * cursor must keep the same column order.
	 */
	private int dropIdIndex = -1;
	private boolean showDrops = false;
	private Location mMyLocation;
	private DecimalFormat mKmFormat;
	private DecimalFormat mMFormat;
	private int appUserId;
	private String secret;
	
	private int textIndex, timeIndex, senderNameIndex, seenIndex, readIndex,
				latIndex, lngIndex, senderIndex, visibilityIndex;
	
	/**
	 * Cached child views of one row, plus the sender and drop id last bound to it, so thumbnail
	 * tasks can tell whether the row was reused meanwhile.
	 */
	public static class ViewHolder {
		TextView distance;
		TextView time;
		TextView sender;
		TextView text;
		ImageView image;
		ImageView lock;
		int userId;
		int dropid;
	}
	
	/**
	 * Public constructor to create a DropCursorAdapter object.
	 * Has the same parameters as {@link android.widget.SimpleCursorAdapter#SimpleCursorAdapter(Context, int, Cursor, String[], int[])}.
	 * In addition to this this constructor has a flag which specifies if the text of secret drops is to be shown
	 * 
	 * @param context A context used to access the application's environment.
     * @param layout Resource identifier of a layout file used by this ViewBinder to described each item of the library. 
     * This layout should contain at least as many views as the number of parameters passed through the from parameter.
     * @param c Cursor containing the data for the list.
     * @param from List of column names for which a TextView must be created to display the data. This parameters may not be null.
     * @param to List of resource identifiers of library stored in the resource library. These identifiers must identify views 
     * (TextView) in resource identifier can be null to indicate that you want to use default TextViews.
     * @param showDrops boolean flag if secret drops are shown without being locked.
	 */
	public DropCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean showDrops) {
		super(context, layout, c, from, to , SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.layout = layout;
		mContext = context;
		this.showDrops = showDrops;
		// Taken once at construction; distances stay relative to this fix until updateLocation
		// supplies a newer one.
		mMyLocation = LocationTools.getLastBestLocation(context);
		// Kilometres keep up to two decimals, so 1534.2 m is shown as "1.53 km".
		mKmFormat = new DecimalFormat("#.##");
		mMFormat = new DecimalFormat("#");
		FriendDAO dao = new FriendDAO(context);
		appUserId = dao.getAppUserId();
		secret = context.getString(R.string.not_exploded);
		// The constraint is a '#'-separated list handed to QueryBuilder in the fallback branch of
		// runQueryOnBackgroundThread; the returned cursor is discarded here.
		runQueryOnBackgroundThread("DropTbl.SEEN#DropTbl.READ#DropTbl.VISIBILITY#DropTbl.SENDER_NAME");
	}
	
	/**
	 * This method will create the {@link View} and {@link ViewHolder} for a given {@link Cursor}.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, parent, false);
        
        ViewHolder holder = new ViewHolder();
        holder.sender = (TextView) v.findViewById(R.id.tv_sender);
        holder.text = (TextView) v.findViewById(R.id.tv_text);
        holder.time = (TextView) v.findViewById(R.id.tv_time_seen);
        holder.distance = (TextView) v.findViewById(R.id.tv_time);
        holder.image = (ImageView) v.findViewById(R.id.iv_type);
        holder.lock = (ImageView) v.findViewById(R.id.iv_lock);
        v.setTag(holder);
        
        return v;
    }
	
	/**
     * This method will bind the attributes of the {@link Cursor} for a particular drop to 
     * the {@link ViewHolder}.
     */
	@Override
	public void bindView(View v, Context context, Cursor c) {
		
		ViewHolder holder = (ViewHolder)v.getTag();
		
		if (dropIdIndex == -1) {
			// initialize the column index for this cursor
			// we will use the indices to read the cursor column data
			initIndexes(c);
		}
		
		// get the drop data
		int dropId = c.getInt(dropIdIndex);
		String text = c.getString(textIndex);
		String time = c.getString(timeIndex);
		// The seen column holds "-1" until the drop has been seen, and a timestamp after that, so
		// only real values are formatted as dates.
		if (!time.equals("-1")) {
			// date has a value -> drop was already seen
			long t = Long.parseLong(time);
			time = DateUtils.getDateString(t, mContext);
		}
		
		String senderName = c.getString(senderNameIndex);
		int senderId = c.getInt(senderIndex);
		// The same seen column is read as an int here, so -1 means unseen and any timestamp means
		// seen.
		boolean seen = c.getInt(seenIndex) != -1;
		boolean read = c.getInt(readIndex) == 1;
		int visibility = c.getInt(visibilityIndex);
		
		
		// Only a secret drop (visibility other than 0) that is unseen and was sent by someone else
		// is masked, unless showDrops asks for it to be shown.
		if (visibility != Drop.VISIBILITY_VISIBLE && !seen && senderId != appUserId
				&& !showDrops) {
			// set the text for the secret drop
			text = secret;
			// set the lock image to be visible
			holder.lock.setVisibility(View.VISIBLE);
		} else { 
			holder.lock.setVisibility(View.GONE);
		}
		
		// Without a location the distance view keeps whatever text it had from an earlier bind of
		// the reused row.
		if (mMyLocation != null) {
			double lat = c.getDouble(latIndex);
			double lng = c.getDouble(lngIndex);
			Location loc = LocationTools.latLngToLocation(lat, lng);
			float distance = mMyLocation.distanceTo(loc);
			StringBuilder sDistance = new StringBuilder();
			// Above 1000 m the value is shown in km, for example 2500 m becomes "2.5 km"; up to
			// 1000 m it is rounded to whole metres, so 1000 m is still "1000 m".
			if (distance > 1000) {
				distance /= 1000;
				sDistance.append(mKmFormat.format(distance)).append(" km");
			} else {
				sDistance.append(mMFormat.format(distance)).append(" m");
			}
			
			holder.distance.setText(sDistance.toString());
		}
		
		// These must be set before the task starts, because ThumbnailTask copies them and compares
		// them later to detect reuse.
		holder.userId = senderId;
		holder.dropid = dropId;
		holder.sender.setText(senderName);
		holder.text.setText(text);

		if (seen) {
			holder.time.setText(time);	
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}


		if (!read) {
			// unread -> bold italic
			holder.sender.setTypeface(null, Typeface.BOLD_ITALIC);
			holder.text.setTypeface(null, Typeface.BOLD_ITALIC);
		} else {
			// read
			holder.sender.setTypeface(null, Typeface.NORMAL);
			holder.text.setTypeface(null, Typeface.NORMAL);
		}
		
		// the default image shows until the thumbnail is loaded
		holder.image.setImageResource(R.drawable.no_gender_friend);
		// From API 11 execute() runs tasks one after another, so the thread pool is requested to
		// load thumbnails in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ThumbnailTask(mContext, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ThumbnailTask(mContext, holder).execute();
		}
		
	}
	
	/**
	 * This method will update the current GPS location of the
	 * mobile device. The distance of a drop does not make sense when 
	 * this location is not correct.
	 * 
	 * @param location Location current location of the mobile device
	 */
	public void updateLocation(Location location) {
		mMyLocation = location;
		// Rebinds all visible rows so their distances are recalculated from the new position.
		notifyDataSetChanged();
	}
	
	/**
     * Query the database and return the valid Cursor
     */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		
		 Cursor cursor = null;
		 
		 // An installed FilterQueryProvider takes precedence; otherwise the constraint is parsed
		 // into a content resolver query.
		 if (this.getFilterQueryProvider() != null) {
			 cursor = this.getFilterQueryProvider().runQuery(constraint);
		 } else {
			 
			 String cons = constraint.toString();
			 try {
				 QueryBuilder qb = new QueryBuilder(cons).orderBy("seen,read,visibility,sender_name", true);
				 
				 DropYaConfig.Log("order by = "+qb.getOrderBy());
				 
				 cursor = this.mContext.getContentResolver().query(qb.getUri(), qb.getProjection(), qb.getSelection(), 
						 qb.getSelectionArgs(), qb.getOrderBy());
			 } catch(MissingQueryParameterException e) {
				 // A constraint the builder cannot parse leaves the cursor null, which is returned
				 // to the caller.
				 e.printStackTrace();
			 }
		 }
		 
		 return cursor; 
	}
	
	/**
     * Fetch the index of the columns to the column numbers,
     * so the cpu can read the data from the cursor faster 
     */
	private void initIndexes(Cursor c) {
		dropIdIndex = c.getColumnIndex("_id");
		textIndex = c.getColumnIndex("text");
		// The time and seen fields both come from the seen column; one is read as a string and the
		// other as an int.
		timeIndex = c.getColumnIndex("seen");
		senderNameIndex = c.getColumnIndex("sender_name");
		senderIndex = c.getColumnIndex("sender");
		seenIndex = c.getColumnIndex("seen");
		readIndex = c.getColumnIndex("read");
		latIndex = c.getColumnIndex("lat");
		lngIndex = c.getColumnIndex("lng");
		visibilityIndex = c.getColumnIndex("visibility");
	}
	
	/**
	 * This task will fetch the user's profile image in the background
	 * not affect the main thread
	 */
	private static class ThumbnailTask extends AsyncTask<Void, Integer, Bitmap> {

		private Context mContext;
		private ViewHolder mHolder;
		private int mUserId, mDropId;

		public ThumbnailTask(Context context, ViewHolder holder) {
			mContext = context;
			mDropId = holder.dropid;
			mHolder = holder;
			mUserId = holder.userId;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			// The values are copied in the constructor on the UI thread, so a mismatch here means
			// the row was bound to another sender before the task ran.
			if (mHolder.userId != mUserId) {
				// we have to stop this task, because the holder is no longer
				// used for this user
				cancel(true);
			} else {
				// the user is still the same
				File file = new File(mContext.getCacheDir(), mUserId + ".jpg");
				if (file.exists()) {
					try {
						bitmap = ImageUtils.createScaledBitmapFromStream(new FileInputStream(file), 100, 100);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap, when there was no file, resets the image to the default, unless the
			// row shows another drop by now.
			if (bitmap != null) {
				// check if the holder has still the same drop to be displayed
				if (mHolder.dropid == mDropId) {
					mHolder.image.setImageBitmap(bitmap);
				}
			} else if (mHolder.dropid == mDropId) {
				// no cached picture -> show the default image
				mHolder.image.setImageResource(R.drawable.no_gender_friend);
			}
		}

	}
}
