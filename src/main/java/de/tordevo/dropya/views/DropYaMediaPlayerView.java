/*
 * A RelativeLayout audio player that plays a list of server-hosted tracks through one MediaPlayer.
 * setDataSources stores the list and loads the first track. Each load resets the player and
 * prepares it asynchronously, with the controls disabled until onPrepared sets the seek bar range
 * and enables them. The forward and back buttons move through the list with wrap-around and mark
 * the new track to start once it is prepared. While playing, a Handler reposts a progress update
 * every second, and user drags on the seek bar seek the player; release frees the player and ends
 * that update chain.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;

import java.io.IOException;
import java.util.List;

public class DropYaMediaPlayerView extends RelativeLayout implements
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener,
		OnSeekBarChangeListener, OnClickListener {

	// Views
	private TextView tv_title;
	private ImageButton bt_play_pause, bt_forwards, bt_backwards;
	private SeekBar sb_progress;
	private ProgressBar pb_loading;

	private MediaPlayer mMediaPlayer;
	/**
	 * Track URLs; set only through setDataSources, which setDataSource needs before it can build
	 * the title.
	 */
	private List<String> mDataSources;
	/**
	 * Zero-based index into mDataSources of the track now loaded.
	 */
	private int mCurrentAudioFile;

	private Handler mHandler;
	private Context mContext;

	/**
	 * Set by release; the self-reposting progress updater checks it so that it no longer touches
	 * the freed player.
	 */
	private boolean released = false;

	/**
	 * Read by onPrepared: true only after next or previous, so a track they choose starts by
	 * itself once prepared. play_pause clears it.
	 */
	private boolean autoStartTrack = false;

	public DropYaMediaPlayerView(Context context) {
		super(context);
		this.mContext = context;
		this.mHandler = new Handler();
		initLayout();
		initMediaPlayer();
	}

	/**
	 * Both constructors create the MediaPlayer.
	 */
	public DropYaMediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mHandler = new Handler();
		initLayout();
		initMediaPlayer();
	}

	public void play() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			bt_play_pause.setImageResource(android.R.drawable.ic_media_pause);
			// The guard above keeps a second call while already playing from starting another
			// update chain.
			startPlayProgressUpdater();
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			bt_play_pause.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// A progress callback may still be pending on mHandler, so this flag is what ends the
		// chain.
		released = true;
	}

	private void initLayout() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.media_player,
				null, false);
		addView(v);

		tv_title = (TextView) findViewById(R.id.tv_title);
		bt_play_pause = (ImageButton) findViewById(R.id.bt_play_pause);
		bt_forwards = (ImageButton) findViewById(R.id.bt_forwards);
		bt_backwards = (ImageButton) findViewById(R.id.bt_backwards);
		sb_progress = (SeekBar) findViewById(R.id.sb_progress);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);

		bt_play_pause.setOnClickListener(this);
		bt_forwards.setOnClickListener(this);
		bt_backwards.setOnClickListener(this);
		sb_progress.setOnSeekBarChangeListener(this);

		// Controls stay off and the spinner shows until a source finishes preparing in onPrepared.
		setViewsEnabled(false);
		setLoading(true);
	}

	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public void setDataSource(String url) {
		// Builds a title such as "2 / 3" for index 1 in a three-track list.
		tv_title.setText((mCurrentAudioFile + 1) + " / " + mDataSources.size());
		bt_play_pause.setImageResource(android.R.drawable.ic_media_play);
		sb_progress.setProgress(0);

		setViewsEnabled(false);
		setLoading(true);

		// MediaPlayer only accepts setDataSource in its idle state, so the previous track must be
		// reset first.
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(DropYaConfig.serverUrl(url));
			// Preparation finishes in onPrepared, which re-enables the controls; if an exception
			// is caught here the controls stay disabled, the spinner stops and an error shows.
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
			setLoading(false);
			Toast.makeText(mContext, R.string.error_occured, Toast.LENGTH_SHORT).show();
		}
	}

	public void setDataSources(List<String> dataSources) {
		this.mDataSources = dataSources;
		this.mCurrentAudioFile = 0;
		// The first track loads with autoStartTrack unchanged, so it does not start by itself
		// unless a previous track change left the flag set.
		setDataSource(mDataSources.get(0));
	}

	private void play_pause() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			bt_play_pause.setImageResource(android.R.drawable.ic_media_play);
		} else {
			mMediaPlayer.start();
			bt_play_pause.setImageResource(android.R.drawable.ic_media_pause);
			startPlayProgressUpdater();
		}
		autoStartTrack = false;
	}

	private void next() {
		if (mDataSources == null || mDataSources.size() < 1)
			return;
		// Wraps forward, so with 3 tracks index 2 becomes (2 + 1) % 3 = 0.
		mCurrentAudioFile = (mCurrentAudioFile + 1) % mDataSources.size();
		setDataSource(mDataSources.get(mCurrentAudioFile));
		// Set after the asynchronous prepare has started; onPrepared reads it once preparation
		// completes.
		autoStartTrack = true;
	}

	/**
	 * Example: index 0 of 3 tracks gives (0 - 1 + 3) % 3 = 2, the last track.
	 */
	private void previous() {
		if (mDataSources == null || mDataSources.size() < 1)
			return;
		// wrap around from the first track to the last one
		mCurrentAudioFile = (mCurrentAudioFile - 1 + mDataSources.size())
				% mDataSources.size();
		setDataSource(mDataSources.get(mCurrentAudioFile));
		autoStartTrack = true;
	}

	/**
	 * Polls once per second and stops rescheduling as soon as the player is paused, finished or
	 * released.
	 */
	private void startPlayProgressUpdater() {
		if (!released) {
			if (mMediaPlayer.isPlaying()) {
				sb_progress.setProgress(mMediaPlayer.getCurrentPosition());
				Runnable notification = new Runnable() {
					@Override
					public void run() {
						startPlayProgressUpdater();
					}
				};
				mHandler.postDelayed(notification, 1000);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Duration and position are both in milliseconds, so the seek bar's range maps directly to
		// seekTo positions.
		int duration = mp.getDuration();
		if (duration == 0)
			duration = 300000;
		sb_progress.setMax(duration);
		setViewsEnabled(true);
		setLoading(false);
		if (autoStartTrack)
			play_pause();
	}

	private void setViewsEnabled(boolean value) {
		bt_backwards.setEnabled(value);
		bt_forwards.setEnabled(value);
		bt_play_pause.setEnabled(value);
		sb_progress.setEnabled(value);
	}

	private void setLoading(boolean value) {
		pb_loading.setVisibility(value ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the seek bar's space in the layout while the spinner is
		// shown.
		sb_progress.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback has ended, so the progress updater stops on its next tick; only the button icon
		// and bar need resetting.
		bt_play_pause.setImageResource(android.R.drawable.ic_media_play);
		sb_progress.setProgress(0);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; the updater's own setProgress calls would otherwise make the
		// player seek to where it already is.
		if (fromUser)
			mMediaPlayer.seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bt_play_pause)
			play_pause();
		else if (id == R.id.bt_backwards)
			previous();
		else if (id == R.id.bt_forwards)
			next();
	}
}
