/*
 * Gives Facebook request listeners a shared default for the four failure callbacks. Each one logs
 * the exception message, prefixed with "Facebook", through DropYaConfig and prints the stack
 * trace. The state argument is ignored, and the remaining listener callbacks are left to the
 * abstract subclasses.
 */
package de.tordevo.dropya.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import de.tordevo.dropyalib.DropYaConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Skeleton base class for RequestListeners, providing default error handling.
 * Applications should handle these error conditions.
 * 
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	/**
	 * Overriding one of these replaces the logging only for that kind of failure; the other three
	 * keep this default.
	 */
	public void onMalformedURLException(final MalformedURLException e, final Object state) {

		DropYaConfig.Log("Facebook " + e.getMessage());
		e.printStackTrace();
	}

	public void onIOException(final IOException e, final Object state) {

		DropYaConfig.Log("Facebook " + e.getMessage());
		e.printStackTrace();
	}

	public void onFileNotFoundException(final FileNotFoundException e, final Object state) {

		DropYaConfig.Log("Facebook " + e.getMessage());
		e.printStackTrace();
	}

	public void onFacebookError(final FacebookError e, final Object state) {

		DropYaConfig.Log("Facebook " + e.getMessage());
		e.printStackTrace();
	}
}
