package de.tordevo.dropya.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.pojo.Drop;

import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class ImageDetailActivity extends SherlockFragmentActivity {

	public static final String EXTRA_IMAGE = "extra_image";
	private GalleryViewPager mPager;
	private TextView tv_state;
	private UrlPagerAdapter urlAdapter;
	private List<String> urls;

	@Override	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_detail_pager);
		tv_state = (TextView) findViewById(R.id.tv_state);

		// get drop and its image URLs
		Bundle extras = getIntent().getExtras();
		Drop drop = (Drop) extras.getParcelable("extra_drop");
		urls = new DropRequest(DropYaConfig.getApiKey(this)).requestImageAttachmentURLs(drop,
				"medium");

		urlAdapter = new UrlPagerAdapter(this, urls);
		mPager = (GalleryViewPager) findViewById(R.id.pager);

		// keep all images in memory
		mPager.setOffscreenPageLimit(urls.size());
		mPager.setAdapter(urlAdapter);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.hide();

		if (Build.VERSION.SDK_INT >= 11) {

			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int vis) {
					if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
						actionBar.hide();
					} else {
						actionBar.show();
					}
				}
			});

		}

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				setIndicator(page);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		int extraCurrentItem = this.getIntent().getIntExtra(EXTRA_IMAGE, -1);
		if (extraCurrentItem != -1) {
			mPager.setCurrentItem(extraCurrentItem);
			setIndicator(extraCurrentItem);
		} else {
			setIndicator(0);
		}
	}

	private void setIndicator(int pos) {
		int size = urls.size();
		if (size < 2) {
			return;
		}

		StringBuilder state = new StringBuilder();

		for (int i = 0; i < size; i++) {
			if (i == pos) {
				String token = "  [\u2022]  ";
				state.append(token);
			} else {
				String token = "  \u2022  ";
				state.append(token);
			}
		}
		tv_state.setText(state);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}

		return handled;
	}

}
