/*
 * Lets the user pick which drops to list: all drops, drops for me filtered by active or inactive
 * state and by sender, or drops from me filtered by receiver. onCreateView binds the views, and
 * onActivityCreated restores the last inputs from the default shared preferences. onCheckedChanged
 * shows or hides the controls of the chosen mode. applyFilter builds the matching DropDAO query,
 * writes the inputs back under the same keys and returns the query as a string.
 */
package de.tordevo.dropya.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.views.FriendsAutoCompleteTextView;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Fragment where the user applies a filter to his drops
 *
 */
public class DropFilterFragment extends SherlockFragment implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * These values are also indexes into rb_ids and the value saved under "radios", so their order
	 * must match rb_ids.
	 */
	public static final int ALL_DROPS = 0;
	public static final int DROPS_FOR_ME = 1;
	public static final int DROPS_FROM_ME = 2;

	/**
	 * Holds the mode before a radio change; onCheckedChanged reads it to decide what to hide and
	 * then overwrites it.
	 */
	private int currentToggle = ALL_DROPS;

	private RadioGroup radioGroup;

	private CheckBox cb_inactive_drops;
	private CheckBox cb_active_drops;
	private FriendsAutoCompleteTextView factv_from;
	private FriendsAutoCompleteTextView factv_to;
	private LinearLayout ll_checkboxes;

	/**
	 * Ordered like the mode constants, so index 1 (DROPS_FOR_ME) maps to rb_dropsforme.
	 */
	private int[] rb_ids = { R.id.rb_all_drops, R.id.rb_dropsforme,
			R.id.rb_dropsfromme };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The saved value is used directly as an index into rb_ids, so it must be 0 to 2.
		currentToggle = sp.getInt("radios", ALL_DROPS);
		cb_active_drops.setChecked(sp.getBoolean("active", true));
		cb_inactive_drops.setChecked(sp.getBoolean("inactive", true));
		// currentToggle is set first, so when check changes the selection, onCheckedChanged
		// compares against the restored mode.
		radioGroup.check(rb_ids[currentToggle]);

		// Ids are saved joined by '#' with a trailing '#', for example "12#34#"; split drops the
		// trailing empty string and yields 12 and 34.
		String fromString = sp.getString("from", null);
		if (fromString != null) {
			String[] froms = fromString.split("#");
			List<Long> fromLong = new ArrayList<Long>();
			for (String s : froms) {
				fromLong.add(Long.valueOf(s));
			}
			factv_from.setSelectedIds(fromLong);
		}

		String toString = sp.getString("to", null);
		if (toString != null) {
			String[] tos = toString.split("#");
			List<Long> toLong = new ArrayList<Long>();
			for (String s : tos) {
				toLong.add(Long.valueOf(s));
			}
			factv_to.setSelectedIds(toLong);
		}

		// Only the sender field gets receiver mode; both fields get filter mode.
		factv_from.activateReceiverMode(true);
		factv_from.activateFilterMode(true);
		factv_to.activateFilterMode(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.drop_filter, container, false);
		radioGroup = (RadioGroup) v.findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(this);
		cb_inactive_drops = (CheckBox) v.findViewById(R.id.cb_seen_drops);
		cb_active_drops = (CheckBox) v.findViewById(R.id.cb_unseen_drops);
		factv_from = (FriendsAutoCompleteTextView) v
				.findViewById(R.id.factv_from);
		factv_to = (FriendsAutoCompleteTextView) v.findViewById(R.id.factv_to);
		ll_checkboxes = (LinearLayout) v.findViewById(R.id.ll_checkboxes);
		return v;
	}

	/**
	 * Hides the controls of the previous mode and shows those of the new one. For example, going
	 * from DROPS_FOR_ME to DROPS_FROM_ME hides the checkboxes and the sender field and shows the
	 * receiver field.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// handle all drops
		if (checkedId == R.id.rb_all_drops) {
			handleViews();
			// 0, 1 and 2 are the values of ALL_DROPS, DROPS_FOR_ME and DROPS_FROM_ME.
			currentToggle = 0;
		}
		// handle all drops for me
		else if (checkedId == R.id.rb_dropsforme) {
			// Coming from ALL_DROPS nothing needs hiding, because that mode shows none of these
			// controls.
			if (currentToggle == DROPS_FROM_ME)
				factv_to.setVisibility(View.GONE);

			ll_checkboxes.setVisibility(View.VISIBLE);
			factv_from.setVisibility(View.VISIBLE);
			currentToggle = 1;
		}
		// handle all drops from me
		else if (checkedId == R.id.rb_dropsfromme) {
			if (currentToggle == DROPS_FOR_ME) {
				ll_checkboxes.setVisibility(View.GONE);
				factv_from.setVisibility(View.GONE);
			}
			factv_to.setVisibility(View.VISIBLE);
			currentToggle = 2;
		}
	}

	/**
	 * Hides whatever the previous mode showed, since the all-drops mode uses no checkboxes or
	 * friend fields.
	 */
	private void handleViews() {

		// the user could come from drops for me
		if (currentToggle == DROPS_FOR_ME) {
			ll_checkboxes.setVisibility(View.GONE);
			factv_from.setVisibility(View.GONE);
		}
		// the user could come from drops from me
		else if (currentToggle == DROPS_FROM_ME) {
			factv_to.setVisibility(View.GONE);
		}
	}

	/**
	 * Create a saved query string based on the user's input
	 */
	public String applyFilter() {

		// returns the drops filter query
		QueryBuilder qb = null;
		DropDAO dropDAO = new DropDAO(getActivity());
		// Each mode maps to one DAO query builder; only DROPS_FOR_ME uses the checkboxes, and each
		// of the other two filter modes uses one friend field.
		switch (currentToggle) {
		case ALL_DROPS:
			// all drops I can see on the map
			qb = dropDAO.getAllDropsQuery(false);
			break;
		case DROPS_FOR_ME:
			boolean inactiveDrops = cb_inactive_drops.isChecked();
			boolean activeDrops = cb_active_drops.isChecked();
			List<Long> selectedSender = factv_from.getSelectedIds();
			qb = dropDAO.getDropsForMeQuery(activeDrops, inactiveDrops,
					selectedSender);
			break;
		case DROPS_FROM_ME:
			List<Long> selectedReceiver = factv_to.getSelectedIds();
			qb = dropDAO.getDropsFromMeQuery(selectedReceiver);
			break;
		}

		// save the user's input
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();
		// All inputs are saved even when the current mode ignores them, so switching modes later
		// restores them.
		editor.putInt("radios", currentToggle);
		editor.putBoolean("active", cb_active_drops.isChecked());
		editor.putBoolean("inactive", cb_inactive_drops.isChecked());
		List<Long> fromIds = factv_from.getSelectedIds();
		List<Long> toIds = factv_to.getSelectedIds();
		// [12, 34] is saved as "12#34#"; an empty selection removes the key, so onActivityCreated
		// finds null and skips the restore.
		if (fromIds.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(Long l:fromIds){
				sb.append(l);
				sb.append("#");
			}
			editor.putString("from", sb.toString());
		} else {
			editor.remove("from");
		}
		if (toIds.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(Long l:toIds){
				sb.append(l);
				sb.append("#");
			}
			editor.putString("to", sb.toString());
		} else {
			editor.remove("to");
		}
		// commit writes synchronously before the query is returned.
		editor.commit();
		
		// The string form can be parsed back by the QueryBuilder string constructor, as
		// DropFilterListFragment does.
		String queryString = qb.toString();
		DropYaConfig.Log(queryString);
		return queryString;
	}
}
