/*
 * Binds rows from an activity-log cursor to list items that show a message, a date and an icon.
 * newView inflates the row and caches its child views in a ViewHolder tag. bindView reads the
 * timestamp, action, object and item columns, then builds the text with getActivityText and picks
 * the icon with getActivityImage. The message depends on the object and action pair; for Friends
 * entries, item is a friend id used to look up the name through FriendDAO. The adapter registers a
 * content observer so the list can react when the cursor's data changes.
 */
package de.tordevo.dropya.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.utils.DateUtils;

public class ActivityCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Kept because newView inflates the layout itself instead of relying on the superclass.
	 */
	private int layout;

	public ActivityCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		this.layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);

		// The holder is stored as the view's tag and read back in bindView, so every view bindView
		// receives must come from newView.
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.tv_text);
		holder.time = (TextView) v.findViewById(R.id.tv_time);
		holder.image = (ImageView) v.findViewById(R.id.iv_type);

		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder = (ViewHolder) v.getTag();

		// Column indexes are looked up by name on every bind.
		int timeIndex = c
				.getColumnIndex("timestamp");
		int actionIndex = c
				.getColumnIndex("action");
		int objectIndex = c
				.getColumnIndex("object");
		int itemIndex = c
				.getColumnIndex("item");

		// Retrieve the values for the current cursor line
		long time = c.getLong(timeIndex);
		String object = c.getString(objectIndex);
		String action = c.getString(actionIndex);
		int item = c.getInt(itemIndex);

		// Get the text and the image to show
		holder.text.setText(getActivityText(mContext, object, action, item));
		holder.time.setText(DateUtils.getDateString(time, context));
		holder.image.setImageResource(getActivityImage(object));

	}

	/**
	 * message starts as a single space and is returned unchanged when nothing matches, for example
	 * an unknown object, or Package with any action other than gotrating. object and action must
	 * not be null because equals is called on them.
	 */
	public String getActivityText(final Context context, final String object,
			final String action, final int item) {
		// fill message
		String message = " ";

		// FRIENDS
		if (object.equals("Friends")) {
			// get friends name
			FriendDAO fDAO = new FriendDAO(context);
			// item is used as the friend's id. When the friend isn't stored locally, f is null and
			// a generic text without a name is used.
			Friend f = fDAO.getFriend(item);

			if (action.equals("confirmed")) {
				if (f != null) {
					String m2f = context
							.getString(R.string.at_friend_request_of_confirmed);
					message = String.format(m2f, f.name);
				} else {
					message = context.getString(R.string.at_friend_request_confirmed);
				}
			} else if (action.equals("request-sent")) {
				if (f != null) {
					String m2f = context
							.getString(R.string.at_friend_request_sent_to);
					message = String.format(m2f, f.name);
				} else {
					message = context.getString(R.string.at_friend_request_sent);
				}

			} else if (action.equals("facebook")) {
				if (f != null) {
					String m2f = context.getString(R.string.now_friend_with);
					message = String.format(m2f, f.name);
				} else {
					message = context.getString(R.string.at_friend_request_confirmed);
				}
			} else {
				if (f != null) {
					String m2f = context.getString(R.string.now_friend_with);
					message = String.format(m2f, f.name);
				} else {
					message = context.getString(R.string.at_friend_request_confirmed);
				}
			}

			// USER PACKAGES
		} else if (object.equals("UserPackage")) {
			if (action.equals("checkout")) {
				message = context.getString(R.string.at_bundle_bought);
			} else if (action.equals("rated")) {
				message = context.getString(R.string.bundle_rated);
			}
			// PACKAGES
		} else if (object.equals("Package")) {

			if (action.equals("gotrating")) {
				message = context.getString(R.string.bundle_got_rated);
			}
		}

		return message;
	}

	public int getActivityImage(final String object) {

		// Fallback icon for any object other than Friends, UserPackage or Package; a null object
		// throws on equals.
		int image = R.drawable.drop_legen;

		if (object.equals("Friends")) {
			image = R.drawable.freunde;
		} else if (object.equals("UserPackage") || object.equals("Package")) {
			image = R.drawable.drop_world;
		}

		return image;
	}

	public static class ViewHolder {
		TextView text;
		TextView time;
		ImageView image;
		int activity_id;
	}

}
