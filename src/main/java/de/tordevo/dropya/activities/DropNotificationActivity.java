package de.tordevo.dropya.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.DropFilterListFragment;
import de.tordevo.dropyalib.database.DatabaseTables;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.QueryBuilder;

public class DropNotificationActivity extends SherlockFragmentActivity {

	private DropFilterListFragment mDropFilterListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list_layout);
		
		final long THIRTY_MINUTES = 60*1000*30;

		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI)
		.projection(DatabaseTables.DropTbl.ALL_ATT_COUNT)
		.select("seen", ">", String.valueOf(System.currentTimeMillis()-THIRTY_MINUTES))
		.and("read", "=", "0");

		// recreated, the list is restored already
		mDropFilterListFragment = (DropFilterListFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if (mDropFilterListFragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mDropFilterListFragment = DropFilterListFragment.newInstance(qb, true);
			ft.add(R.id.fl_content, mDropFilterListFragment, "fragment");
			ft.commit();
		}
		
		// init action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.logo_white);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
