package de.tordevo.dropya.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.tordevo.dropya.R;
import de.tordevo.dropya.adapter.ReceiverAdapter;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Receiver;

/**
 * Fragment Klasse, welche die Empfänger eines Drops in einem Dialog anzeigt
 *
 */
public class ReceiverDialogFragment extends DialogFragment{
	
	private ReceiverAdapter ra;
	public Context mContext;
	
	/**
	 * Erstellen einer DialogFragment Instanz
	 * @param ids IDs, der selektierten Receiver
	 * @param sender_name Name des Senders
	 * @return Neues DialogFragment Objekt
	 */
	public static ReceiverDialogFragment newInstance(int[] ids, String sender_name) {
	    ReceiverDialogFragment frag = new ReceiverDialogFragment();
	    Bundle args = new Bundle();
	    args.putString("SENDER", sender_name);
	    args.putIntArray("IDs", ids);
	    frag.setArguments(args);
	    return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] ids = args.getIntArray("IDs");
		final String sender_name = args.getString("SENDER");
		
		mContext = getActivity().getApplicationContext();
		
		Dialog dlg = new Dialog(getActivity());
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.receiver_row, null, false);
		
		dlg.setTitle(R.string.receiver_dialog_title);
		dlg.setContentView(v);
		
		FriendDAO fDao = new FriendDAO(getActivity());
		
		String[] names = new String[ids.length];
		Receiver[] receiver = new Receiver[ids.length];
		int nullCounter=0;
		
		//Es werden die Namen der Empfänger über das FriendDAO ermittelt. 
		//Wird ein Empfänger nicht erkannt, so wird der NullCounter inkrementiert.
		//Ziel ist es, die Empfänger, welche nicht mehr erkannt wurden, ans Ende der Liste zu setzten
		for( int i=0; i<ids.length; i++){
			try{
				// Any exception a missing friend causes is caught here and counted as an unknown
				// receiver.
				names[i] = fDao.getFriend(ids[i]).name;
			}catch(NullPointerException e){
				names[i] = null;
				nullCounter++;
				
			}
			receiver[i] = new Receiver(names[i], ids[i]);
		}
		
		// Unknown receivers are moved to the end and shown together as one entry that carries the
		// count and an id of -1.
		if(nullCounter!=0){
			//Sortiere die Liste erstmal so, dass alle Null am Ende stehen.
			//So weiß man danach wer die erkannten Freunde sind
			boolean unsorted = true;
			while(unsorted){
				unsorted = false;
				// A bubble pass swaps ids with their names, so that each id stays paired with its
				// own name.
				for( int i=0; i<ids.length-1; i++){
					if(names[i]==null&&names[i+1]!=null){
						String temp = names[i];
						int temp2 = ids[i];
						ids[i] = ids[i+1];
						ids[i+1] = temp2;
						
						names[i] = names[i+1];
						names[i+1] = temp;
						unsorted = true;
					}
				}
			}
			
			//Erstelle ein neues Array, welches eine freie Zelle besitzt, in die man den CounterText dann später speichern kann
			receiver = new Receiver[ids.length-nullCounter+1];
			// The last cell, at index ids.length - nullCounter, is the first unknown entry; it
			// becomes the counter row.
			for( int i=0; i<ids.length-nullCounter+1; i++){
				
				int myId = ids[i];
				if(names[i]!=null){
					receiver[i] = new Receiver(names[i], myId);
				}else{
					if(nullCounter>1){
						receiver[i] = new Receiver(getString(R.string.receiver_deleted, nullCounter), -1);
					}else{
						receiver[i] = new Receiver(getString(R.string.receiver_deleted_1), -1);
					}
				}
			}
		}
		
		
		// An empty id array means the drop went to everyone, so a message naming the sender is
		// shown in place of a list.
		if(ids.length!=0){
			ListView view = (ListView) dlg.findViewById(R.id.lv_list);
			
			ra = new ReceiverAdapter(getActivity(), R.layout.friends_row, receiver);
					
			view.setAdapter(ra);
		
		}else{
			
			String s;
			if(sender_name!=null){
				s = sender_name;
			}else{
				s = getString(R.string.error_occured);
			}
			
			TextView tv_all = (TextView) dlg.findViewById(R.id.tv_allreceivers);
			tv_all.setText(getString(R.string.receiver_dialog_all, s)+"\n");
			tv_all.setVisibility(View.VISIBLE);
		}
		return dlg;
	}
	
}
