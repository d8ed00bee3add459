/*
 * Stand-in for simplecropimage's CropImage activity: crops the picture at extra image-path to
 * the middle part with the ratio aspectX:aspectY, writes it back as JPEG and returns RESULT_OK
 * (RESULT_CANCELED when the picture can't be read). There is no crop frame to drag.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);
		Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
		int result = RESULT_CANCELED;
		if (image != null) {
			int width = image.getWidth();
			int height = width * aspectY / aspectX;
			if (height > image.getHeight()) {
				height = image.getHeight();
				width = height * aspectX / aspectY;
			}
			Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
					(image.getHeight() - height) / 2, width, height);
			try {
				FileOutputStream out = new FileOutputStream(path);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				result = RESULT_OK;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setResult(result);
		finish();
	}
}
