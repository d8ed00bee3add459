/*
 * Builds an Intent that opens DropActivity for a given Drop, carrying the Drop under the
 * "extra_drop" key.
 */
package de.tordevo.dropya.util;

import android.content.Context;
import android.content.Intent;

import de.tordevo.dropya.activities.DropActivity;
import de.tordevo.dropyalib.pojo.Drop;

public class DropUtils {

	public static Intent explode(Context context, Drop drop) {

		Intent explosion = new Intent(context, DropActivity.class);

		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
		// is not an Activity.
		explosion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		explosion.putExtra("extra_drop", drop);

		return explosion;
	}
}
