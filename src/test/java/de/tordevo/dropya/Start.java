/*
 * Starts the replacement backend, then resolves the app's launcher activity at run time by asking
 * the package manager for the MAIN/LAUNCHER activity in the app's own package, and builds it
 * through create, start and resume. It walks the shown view tree to print its text, draws the
 * decor view into a bitmap saved as target/start.png, and stops the backend last, after the
 * screenshot.
 */
package de.tordevo.dropya;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program (README): the replacement backend, then the activity that the manifest
 * names as launcher; prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		System.out.println("Replacement backend on " + Host.startBackend().getBase());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; if no activity in the package answers the launcher intent, get(0)
		// throws before anything is built.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		// The class is loaded by the name the manifest gives; the unchecked cast is what the
		// method's SuppressWarnings covers.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		System.out.println("Started " + cls.getName() + "; the screen shows:");
		View screen = activity.getWindow().getDecorView();
		print(screen);

		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
		Host.stopBackend();
	}

	/**
	 * Depth-first and in child order; a view that is not shown is skipped together with all its
	 * children. EditText is checked before TextView because it is one, so a field prints once, in
	 * brackets, with its text, else its hint, else nothing. Other TextViews print only when they
	 * have text.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println("  [" + (field.getText().length() > 0 ? field.getText() : field.getHint() == null ? "" : field.getHint()) + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
