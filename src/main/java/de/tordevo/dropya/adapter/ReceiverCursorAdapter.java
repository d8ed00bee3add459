package de.tordevo.dropya.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.DropYaProvider;

import java.io.File;

/**
 * This class is used to display the suggestions for receivers
 *
 */
public class ReceiverCursorAdapter extends CursorAdapter implements Filterable {

    private ContentResolver mCr;
    private TextView mName;

    /**
     * This constructor will register the content observer for 
     * the adapter. Whenever any of the watched URIs changes the 
     * {@link Cursor} for this {@link CursorAdapter} will be updated
     * and the view will reflect the update.
     * 
     * @param context Context The application context.
     * @param c Cursor to be used by the adapter.
     */
    public ReceiverCursorAdapter(Context context, Cursor c) {
        // Auto-requery is on, so the cursor is re-queried when the observed content changes.
        super(context, c, true);
        mCr = context.getContentResolver();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	LinearLayout ret = new LinearLayout(context);
    	// Only remembers the last inflated name view; bindView finds it again by child position.
    	mName = (TextView) LayoutInflater.from(context).
    			inflate(R.layout.simple_dropdown, parent, false);
    	
    	ret.setOrientation(LinearLayout.HORIZONTAL);
    	ImageView icon = new ImageView(context);
    	icon.setPadding(0, -2, 2, 6);                
    	// The icon is child 0 and the name child 1; bindView relies on this order.
    	ret.addView(icon, new LinearLayout.LayoutParams(70,70));
    	ret.addView(mName, new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
    	return ret;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	
    	int nameIdx = cursor.getColumnIndexOrThrow("name");
    	String name = cursor.getString(nameIdx);

    	int idIndex = cursor.getColumnIndexOrThrow("_id");
    	int id = cursor.getInt(idIndex);

    	// Update the entry in the UI
    	ImageView iv = (ImageView) ((LinearLayout)view).getChildAt(0); 
    	// Loads the cached picture synchronously on the UI thread, and uses the avatar resource
    	// when none exists.
    	File file = new File(context.getCacheDir(), id + ".jpg");
    	if (file.exists()) {
    		Uri uri = Uri.fromFile(file);
    		iv.setImageURI(uri);
    	} else {
    		iv.setImageResource(R.drawable.avatar);
    	}

    	((TextView)((LinearLayout)view).getChildAt(1)).setText(name);

    }

    @Override
    public String convertToString(Cursor cursor) {
    	final int col = cursor.getColumnIndexOrThrow("name");
    	return cursor.getString(col);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    	if (getFilterQueryProvider() != null) {
    		return getFilterQueryProvider().runQuery(constraint);
    	} else {
    		// query all friends whose name contains the constraint
    		String where = "name like ? AND (" + 
    				"status=? OR " + "status=? OR " + 
    				"status=?)";
    		String[] args = new String[] {"%" + constraint + "%",
    				String.valueOf(FriendRequest.FRIENDSHIP_FACEBOOK), 
    				String.valueOf(FriendRequest.FRIENDSHIP_CONFIRMED),
    				String.valueOf(FriendRequest.FRIENDSHIP_MYSELF)};
    		return mCr.query(DropYaProvider.FRIENDS_URI, new String[] {
    				"_id", "name", "fbid", 
    				"status"}, where, args, "name");
    	}
     }

}
