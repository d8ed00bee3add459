package de.tordevo.dropya.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.FriendRequestsFragment;
import de.tordevo.dropya.fragments.FriendsFragment;
import de.tordevo.dropya.fragments.SearchFriendsFragment;
import de.tordevo.dropyalib.utils.ActionBarUtils;

/**
 * The friends screen: the friends, the friend requests and the search as tabbed pages; int extra
 * extra_tab_page chooses the page it opens on.
 */
public class FriendsFragmentActivity extends SherlockFragmentActivity implements ActionBar.TabListener {
	private ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPager = new ViewPager(this);
		mPager.setId(R.id.pager);
		setContentView(mPager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new FriendsFragment() : position == 1 ? new FriendRequestsFragment()
						: new SearchFriendsFragment();
			}

			@Override
			public int getCount() {
				return 3;
			}
		});

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.friends).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.friend_requests).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.search).setTabListener(this));
		ActionBarUtils.changeActionBarTextSize(this, actionBar, 14f);

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		actionBar.setSelectedNavigationItem(getIntent().getIntExtra("extra_tab_page", 0));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
