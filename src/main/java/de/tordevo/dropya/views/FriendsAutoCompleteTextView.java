/*
 * A compound view for choosing friends: an autocomplete field suggests friends, and each chosen
 * friend appears as a clickable label in a row. Picking a suggestion passes the adapter's row id
 * to addReceiver, which looks the friend up through FriendDAO, adds a label and records the id.
 * Clicking a label removes it unless the id is in the locked list. After each change, resetHint
 * picks the hint text from the receiver and filter mode flags and from whether any id is selected.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.ReceiverCursorAdapter;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendsAutoCompleteTextView extends RelativeLayout {

	private LinearLayout ll_friends;
	private AutoCompleteTextView actv_input;

	/**
	 * selectedFriendIds holds exactly the ids that have a label in ll_friends; lockedFriendIds
	 * holds ids whose labels refuse removal.
	 */
	private List<Long> selectedFriendIds, lockedFriendIds;

	private boolean showAddButton = true;

	private boolean receiver = false;

	private boolean filterMode = false;

	public FriendsAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.FriendsAutoComplete, 0, 0);
		try {
			// Reads the first attribute of the styleable, defaulting to true; recycle sits in
			// finally so the TypedArray is returned even if reading fails.
			showAddButton = a.getBoolean(0, true);
		} finally {
			a.recycle();
		}
		init();
	}

	public FriendsAutoCompleteTextView(Context context, boolean showAddButton) {
		super(context);
		this.showAddButton = showAddButton;
		init();
	}

	private void init() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.friends_autocomplete_textview, null, false);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(v);

		actv_input = (AutoCompleteTextView) findViewById(R.id.et_friends);
		ll_friends = (LinearLayout) findViewById(R.id.ll_receiver);

		selectedFriendIds = new ArrayList<Long>();
		lockedFriendIds = new ArrayList<Long>();

		// Set up the receiver auto complete text view
		ReceiverCursorAdapter rca = new ReceiverCursorAdapter(getContext(), null);
		actv_input.setAdapter(rca);
		actv_input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> mactv, View v, int position,
					long id) {
				addReceiver(id);
				actv_input.setText("");
			}
		});

		if (!showAddButton) {
			v.findViewById(R.id.bt_list).setVisibility(View.GONE);
		}
	}

	public void addReceiver(long id) {
		// Duplicate ids are ignored, so a friend appears at most once.
		if (!selectedFriendIds.contains(id)) {
			final TextView rcv = new TextView(getContext());
			rcv.setPadding(3, 1, 3, 1);
			rcv.setBackgroundResource(R.drawable.bg_receiver);
			rcv.setTextColor(getContext().getResources().getColor(R.color.white));

			FriendDAO fdao = new FriendDAO(getContext());
			// The long id is narrowed to int for the lookup. If no friend is found, nothing is
			// added, but the input is still cleared and the hint reset.
			Friend f = fdao.getFriend((int) id);
			if (f != null) {
				// The trailing "x" marks the label as clickable for removal.
				String name = f.name + "    x";
				rcv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remove the receiver unless it is locked
						if (lockedFriendIds.contains(id)) {
							Toast.makeText(getContext(),
									R.string.delete_receivers_not_possible,
									Toast.LENGTH_LONG).show();
						} else {
							ll_friends.removeView(rcv);
							// id is a long, so it is boxed to Long and removed by value, not by
							// index.
							selectedFriendIds.remove(id);
							resetHint();
						}
					}
				});
				rcv.setText(name);
				LayoutParams param = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				param.setMargins(0, 0, 15, 0);
				rcv.setLayoutParams(param);
				ll_friends.addView(rcv);
				selectedFriendIds.add(id);
			}
			actv_input.setText("");
			resetHint();
			DropYaConfig.Log("added Receiever!! " + id);
		}
	}

	public List<Long> getSelectedIds() {
		// Returns the internal list itself, so callers see later changes and their changes affect
		// this view.
		return selectedFriendIds;
	}

	public void setSelectedIds(List<Long> receiver) {
		ll_friends.removeAllViews();
		selectedFriendIds.clear();
		// Ids that are duplicated or have no friend record are skipped by addReceiver.
		for (Long l : receiver) {
			addReceiver(l);
		}
	}

	public void setLockedIds(List<Long> receiver) {
		this.lockedFriendIds = receiver;
	}

	public void setHint(CharSequence text) {
		actv_input.setHint(text);
	}

	public void resetHint() {
		int fromHint = R.string.from;
		int toHint = R.string.to;

		// Hints: neither flag gives to or no_receiver; receiver only gives from or no_sender;
		// filter only gives to or to_all_friends; both give from or from_all_friends. The first of
		// each pair is used when any id is selected.
		if (receiver || filterMode) {
			if (receiver && filterMode) {
				actv_input.setHint(selectedFriendIds.size() > 0 ? fromHint
						: R.string.from_all_friends);
			} else if (!receiver && filterMode) {
				actv_input.setHint(selectedFriendIds.size() > 0 ? toHint
						: R.string.to_all_friends);
			} else {
				actv_input
						.setHint(selectedFriendIds.size() > 0 ? fromHint : R.string.no_sender);
			}
		} else {
			actv_input.setHint(selectedFriendIds.size() > 0 ? toHint
					: R.string.no_receiver);
		}

	}

	public void removeViews() {
		// Only the labels are removed; the ids stay in selectedFriendIds.
		ll_friends.removeAllViews();
	}

	public void activateReceiverMode(boolean receiver) {
		this.receiver = receiver;
		// Turning the mode off leaves the current hint until the next resetHint.
		if (receiver)
			resetHint();
	}

	public void activateFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
		if (filterMode)
			resetHint();
	}

}
