/*
 * Shows DropComment items as rows with the sender's name, the comment text, the date and a cached
 * avatar. setData replaces the whole content, using addAll where the platform provides it and
 * single adds otherwise. getView reuses convertView when one is given and looks up the child views
 * on every call.
 */
package de.tordevo.dropya.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.pojo.DropComment;
import de.tordevo.dropyalib.utils.DateUtils;

import java.io.File;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<DropComment> {

	private Context mContext;
	private int layout;

	public CommentAdapter(Context context, int textViewResourceId, List<DropComment> items) {
		// The layout id is stored for getView's own inflation; the list shown comes from setData.
		super(context, textViewResourceId);
		mContext = context;
		this.layout = textViewResourceId;
	}

	public void setData(List<DropComment> data) {
		// Cleared first, so a null list leaves the adapter empty.
		clear();
		if (data != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				addAll(data);
			} else {
				for (DropComment dc : data) {
					add(dc);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflator = LayoutInflater.from(mContext);
			// Inflated without a parent, so root layout params from the XML are not applied.
			v = inflator.inflate(layout, null, false);
		}
		DropComment dc = getItem(position);

		TextView tv_username = (TextView) v.findViewById(R.id.tv_username);
		TextView tv_comment = (TextView) v.findViewById(R.id.tv_comment);
		TextView tv_date = (TextView) v.findViewById(R.id.tv_date);
		ImageView iv_user_image = (ImageView) v.findViewById(R.id.user_image);

		// The avatar is read from the cache dir as <userid>.jpg; when missing, a recycled row
		// is cleared of the previous image.
		File file = new File(mContext.getCacheDir(), dc.userid + ".jpg");
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			iv_user_image.setImageURI(uri);
		} else {
			iv_user_image.setImageDrawable(null);
		}
		
		tv_username.setText(dc.sender_name);
		tv_date.setText(DateUtils.getDateString(dc.date, mContext));
		tv_comment.setText(dc.comment);

		return v;
	}

}
