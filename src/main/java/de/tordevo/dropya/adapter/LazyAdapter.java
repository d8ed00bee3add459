package de.tordevo.dropya.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.utils.ImageLoader;

import java.util.List;

/**
 * The LazyAdapter shows friends and loads their profile pictures
 * through an {@link ImageLoader}.
 *
 */
public class LazyAdapter extends ArrayAdapter<Friend>  {

	private Context mContext ;
	/**
	 * Static, so every construction replaces the inflater shared by all instances with one from
	 * the newest context.
	 */
	private static LayoutInflater inflater = null;
	private String api_key = null;
	private List<Friend> friends;
	public ImageLoader imageLoader;

	/**
	 * Create a {@link LazyAdapter} which extends a {@link ArrayAdapter}. 
	 * 
	 * @param context Context The application context.
	 * @param textViewResourceId The resource id passed to the {@link ArrayAdapter}
	 * @param people The friends to display in the list.
	 */
	public LazyAdapter(Context context, int textViewResourceId, List<Friend> people) {
		super(context, textViewResourceId, people);
		mContext = context;
		friends = people;
		inflater = (LayoutInflater)mContext.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(mContext);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// May be null when no key is stored; it is passed as is to every FriendRequest.
		this.api_key = prefs.getString("app_api_key", null);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Friend getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflated with no parent, so layout parameters from the row's root element are ignored.
		if(convertView == null) v = inflater.inflate(R.layout.friends_row, null);
		Friend friend = friends.get(position);
		// a reused row is cleared when the friend has no name
		TextView tt = (TextView)v.findViewById(R.id.name);
		tt.setText(friend.name);
		
		// Builds a new FriendRequest for each row on the UI thread; a null URL shows the default
		// picture.
		String url = new FriendRequest(api_key).getProfilPictureURL(friend, "medium");
		
		if (url != null) {
			imageLoader.DisplayImage(url, (ImageView)v.findViewById(R.id.user_image));
		} else {
			((ImageView)v.findViewById(R.id.user_image)).setImageResource(R.drawable.no_gender_friend);
		}
		
		return v;
	}

	
   
}
