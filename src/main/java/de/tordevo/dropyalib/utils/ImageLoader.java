package de.tordevo.dropyalib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import de.tordevo.dropyalib.R;

/**
 * Loads pictures from URLs into ImageViews in the background, with a memory cache; a view shows
 * the placeholder until its picture has arrived, and keeps it when the picture can't be had.
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap cached = cache.get(url);
		imageView.setTag(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.no_gender_friend);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return ImageUtils.decodeWebImage(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					cache.put(url, bitmap);
					// a recycled row may show another friend by now
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.execute();
	}
}
