/*
 * Edits a drop's settings: valid-from and valid-to times in a date-time button group, and a
 * visibility chosen by radio buttons. setExtras fills the views from a bundle and getExtras reads
 * them back under the same keys, while the radio-group listener keeps the visibility field
 * current. The layout is wrapped in a ScrollView.
 */
package de.tordevo.dropya.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.views.DateTimeButtonGroup;
import de.tordevo.dropyalib.pojo.Drop;

public class DropSettingsFragment extends SherlockFragment implements RadioGroup.OnCheckedChangeListener{

	private DateTimeButtonGroup dtGroup;
	private RadioGroup rg_lifetime, rg_visibility;
	private int visibility;
	// Radio buttons indexed by visibility value
	private int[] rb_ids = new int[]{R.id.rb_visible_drop, R.id.rb_normal_drop, R.id.rb_hidden_drop};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.place_settings_layout, container,false);
		dtGroup = (DateTimeButtonGroup) v.findViewById(R.id.bt_group_dateTime);
		rg_lifetime = (RadioGroup) v.findViewById(R.id.rg_lifetime);
		rg_visibility = (RadioGroup) v.findViewById(R.id.rg_visibility);
		rg_lifetime.setOnCheckedChangeListener(this);
		rg_visibility.setOnCheckedChangeListener(this);
		
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(v);
		return sv;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the three visibility buttons, such as lifetime buttons, leave visibility
		// unchanged.
		if(checkedId ==R.id.rb_normal_drop){
			visibility = Drop.VISIBILITY_MAP_ONLY;
		}
		else if(checkedId ==R.id.rb_visible_drop){
			visibility = Drop.VISIBILITY_VISIBLE;
		}
		else if(checkedId ==R.id.rb_hidden_drop){
			visibility = Drop.VISIBILITY_NOMAP;
		}
	}
	
	/**
	 * Needs onCreateView to have run. Slots 1 and 2 of the group hold valid-from and valid-to, and
	 * checking the radio button also fires onCheckedChanged.
	 */
	public void setExtras(Bundle extras){
		long validFrom = extras.getLong("extra_valid_from");
		long validTo = extras.getLong("extra_valid_to");
		
		visibility = extras.getInt("extra_visibility");
		dtGroup.set(1, validFrom);
		dtGroup.set(2, validTo);
		
		rg_visibility.check(rb_ids[visibility]);
	}


	public Bundle getExtras(){
		Bundle extras = new Bundle();
		extras.putLong("extra_valid_from", dtGroup.get(1));
		extras.putLong("extra_valid_to", dtGroup.get(2));
		extras.putInt("extra_visibility", visibility);
		return extras;
	}
}
