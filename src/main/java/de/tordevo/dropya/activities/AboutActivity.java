/*
 * Builds an about screen entirely in code, with no XML layout. A vertical stack inside a scroll
 * view shows the app version, an imprint heading and text, a licence heading and the Google Play
 * services open-source licence text. The action bar gets the app logo, an empty title and an up
 * button, and choosing up closes the screen.
 */
package de.tordevo.dropya.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.tordevo.dropya.R;

/**
 * 
 *         This Activity shows the app version, the imprint and the license
 *         info of the used open-source software.
 * 
 */

public class AboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The licence text is fetched from Google Play services at runtime. It goes into a plain
		// TextView, so a long text scrolls with the outer ScrollView rather than on its own.
		String LicenseInfo = GooglePlayServicesUtil
				.getOpenSourceSoftwareLicenseInfo(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this);
		tv.setText(LicenseInfo);

		TextView version = new TextView(this);
		version.setGravity(Gravity.CENTER_HORIZONTAL);
		version.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

		String versionStr;
		// The version name is read from the package's own metadata. If the package lookup fails,
		// the placeholder XX is shown instead, so the screen still opens.
		try {
			versionStr = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionStr = "XX";
			e.printStackTrace();
		}		
		
		// Trailing blank lines here and on the other text views act as spacing, since none of the
		// views get margins.
		version.setText(getString(R.string.app_version)+" "+versionStr+"\n\n");

		TextView headline = new TextView(this);
		headline.setText(getString(R.string.maps_licence) + "\n");
		headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		headline.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView impressum_title = new TextView(this);
		impressum_title.setText(getString(R.string.app_impressum_title) + "\n");
		impressum_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		impressum_title.setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView impressum = new TextView(this);
		impressum.setText(getString(R.string.app_impressum)+"\n\n");
		impressum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		impressum.setPadding(12, 2, 12, 2);
		// Auto-linking email addresses together with LinkMovementMethod makes addresses in the
		// imprint text tappable.
		impressum.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
		impressum.setMovementMethod(LinkMovementMethod.getInstance());
		

		// The add order sets the on-screen order from top to bottom, so the licence headline and
		// text follow the imprint.
		ll.addView(version);
		ll.addView(impressum_title);
		ll.addView(impressum);
		ll.addView(headline);
		ll.addView(tv);

		// A ScrollView accepts only one child, so every view is wrapped in the LinearLayout first.
		sv.addView(ll);
		setContentView(sv);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	/**
	 * Up finishes the activity, and the item is still handed to the superclass, whose return value
	 * is used for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
