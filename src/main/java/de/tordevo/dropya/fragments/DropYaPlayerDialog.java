/*
 * Shows a media player view in a dialog for a list of file sources, pausing it with the fragment
 * and releasing it on destroy.
 */
package de.tordevo.dropya.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.tordevo.dropya.R;
import de.tordevo.dropya.views.DropYaMediaPlayerView;

import java.util.List;

public class DropYaPlayerDialog extends SherlockDialogFragment{
	private DropYaMediaPlayerView dympv_player;
	/**
	 * Applied to the player only when the dialog is created, so setDataSources must be called
	 * before the dialog is shown.
	 */
	private List<String> files;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dropya_player_dialog, null);
		dympv_player = (DropYaMediaPlayerView) v.findViewById(R.id.dropYaMediaPlayerView);
		if(files != null)
			dympv_player.setDataSources(files);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle("DropYa! - MediaPlayer")
			.setView(v)
			.setCancelable(true)
			.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			})
			.create();
		return dialog;
	}
	
	public void setDataSources(List<String> files){
		this.files = files;
	}
	

	
	@Override
	public void onPause() {
		super.onPause();
		// Playback pauses whenever the fragment pauses, e.g. when the user leaves the screen.
		dympv_player.pause();
	}
	
	@Override
	public void onDestroy() {
		// Stops and releases the player, then clears the reference.
		super.onDestroy();
		dympv_player.stop();
		dympv_player.release();
		dympv_player = null;
	}
	

}
