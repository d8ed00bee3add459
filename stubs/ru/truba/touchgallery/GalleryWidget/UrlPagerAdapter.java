/*
 * Stand-in for TouchGallery's UrlPagerAdapter: one page a URL, whose picture is loaded in the
 * background (through ImageUtils.decodeWebImage, which honours the server setting).
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.tordevo.dropyalib.utils.ImageUtils;

import java.util.List;

public class UrlPagerAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<String> mUrls;

	public UrlPagerAdapter(Context context, List<String> urls) {
		mContext = context;
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A plain ImageView, without the library page view's progress bar or pinch zoom.
		final ImageView page = new ImageView(mContext);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... url) {
				return ImageUtils.decodeWebImage(url[0]);
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				page.setImageBitmap(image);
			}
		}.execute(mUrls.get(position));
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
