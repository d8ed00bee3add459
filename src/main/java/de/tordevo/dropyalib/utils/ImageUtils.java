package de.tordevo.dropyalib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.tordevo.dropyalib.DropYaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pictures from files and from the backend.
 */
public class ImageUtils {

	/**
	 * Decodes the stream and scales the picture to fit into width x height, keeping its ratio.
	 * Closes the stream; null if it holds no picture.
	 */
	public static Bitmap createScaledBitmapFromStream(InputStream in, int width, int height) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Loads the picture at the url (through the server setting); null if it can't be had.
	 */
	public static Bitmap decodeWebImage(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(DropYaConfig.serverUrl(url)).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
