package de.tordevo.dropya;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host: two rules of the platform that Robolectric's contexts keep otherwise.
 * - Android refuses service intents without a component or package only to apps that target
 *   Lollipop or later; Robolectric refuses them to all. The app targets SDK 19 and starts its
 *   services by action.
 * - The platform has one location service, whose fixes reach every context of the app;
 *   Robolectric gives each context a LocationManager of its own.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
	private static Application owner;
	private static Object location;

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}

	@Override
	@Implementation
	protected Object getSystemService(String name) {
		if (!Context.LOCATION_SERVICE.equals(name) || RuntimeEnvironment.getApplication() == null) {
			return super.getSystemService(name);
		}
		if (owner != RuntimeEnvironment.getApplication() || location == null) {
			owner = RuntimeEnvironment.getApplication();
			location = super.getSystemService(name);
		}
		return location;
	}
}
