/*
 * Records a voice clip from the microphone into a temporary file, lets the user play it back, and
 * returns the file's Uri as the activity result. All three buttons go through onClick, where the
 * isRecording and isPlaying flags choose the action and the button images are switched to match.
 * Each activity instance creates one temp file on its first recording and reuses it afterwards, so
 * recording again overwrites it once the user confirms. Every recording or playback gets a new
 * MediaRecorder or MediaPlayer; the old one is released before it is replaced, and both are
 * released again in onDestroy.
 */
package de.tordevo.dropya.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.tordevo.dropya.R;

import java.io.File;
import java.io.IOException;

public class VoiceRecorderActivity extends SherlockFragmentActivity implements View.OnClickListener {
    // Widgets
    private Button bt_rec, bt_play, bt_ok;

    // Flags
    private boolean isRecording, isPlaying;

    // Recorder & Player
    private MediaRecorder recBot;
    /**
     * Null whenever no playback is set up; releaseMediaPlayer resets it to null.
     */
    private MediaPlayer mPlayer;

    // TempFile
    private File audioFile;

    // MediaPlayer.OnCompletionListener
    private MediaPlayer.OnCompletionListener oc_listener = new MediaPlayer.OnCompletionListener() {
        // At the end of playback, the play icon is restored, the player is stopped and released,
        // and isPlaying is cleared. This work runs as a posted message on the looper of the thread
        // that creates the Handler.
        @Override
        public void onCompletion(MediaPlayer mp) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bt_play.setBackgroundResource(R.drawable.vr_play);
                    stopPlaying();
                    releaseMediaPlayer();
                    isPlaying = false;
                }
            });

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_recorder);

        initViews();
        setListener();

        isRecording = false;
        isPlaying = false;

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setLogo(R.drawable.logo_white);
        ab.setTitle("");
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
        ab.setStackedBackgroundDrawable(new ColorDrawable(0xFF000000));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; every other item returns false without reaching the
        // superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        return ret;
    }

    private void initViews() {
        bt_rec = (Button) findViewById(R.id.bt_rec);
        bt_play = (Button) findViewById(R.id.bt_play);
        bt_ok = (Button) findViewById(R.id.bt_ok);
    }

    private void setListener() {
        bt_rec.setOnClickListener(this);
        bt_play.setOnClickListener(this);
        bt_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // audioFile is set as soon as recording first starts; a running recording is
                // stopped first, so the file is finalised before it is sent.
                if (isRecording)
                    stopRecording();
                if (audioFile != null)
                    sendResult();
                else
                    Toast.makeText(this, "Du hast noch nichts aufgenommen!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_rec:
                // While recording, a tap stops it. The first recording starts at once, but later
                // ones ask for confirmation because they reuse and overwrite the same file.
                if (isRecording) {
                    stopRecording();
                } else {
                    if (audioFile == null)
                        startRecording();
                    else
                        overwriteRecording();
                }
                break;
            case R.id.bt_play:
                // After playback starts, taps go to pausePlaying, which alternates between pause
                // and resume. isPlaying stays true while paused, so the next tap resumes; only
                // completion clears it.
                if (isPlaying) {
                    pausePlaying();
                } else {
                    if (audioFile != null)
                        playRecording();
                    else
                        Toast.makeText(this, "Du hast noch nichts aufgenommen!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The dialog cannot be dismissed with back; "yes" starts a new recording into the existing
     * audioFile path, and "no" just closes it.
     */
    private void overwriteRecording() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_overwrite).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startRecording();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(R.string.caution);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * MediaRecorder requires this order: source, output format, encoder, then the other settings
     * and output file, with prepare last. Changing the order makes the calls fail.
     */
    private void prepareAudioRecorder() throws Exception {

        // A new recorder is created on every recording; the previous one is released first.
        releaseAudioRecorder();
        recBot = new MediaRecorder();
        recBot.setAudioSource(MediaRecorder.AudioSource.MIC);
        recBot.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recBot.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC at 16000 bits per second with 44100 Hz sampling.
        recBot.setAudioEncodingBitRate(16000);
        recBot.setAudioSamplingRate(44100);
        recBot.setOutputFile(getFilePath());

        recBot.prepare();
    }

    /**
     * Once audioFile exists, createTmpFile does nothing, so every call returns the same path.
     */
    private String getFilePath() throws IOException {
        createTmpFile();
        return audioFile.getAbsolutePath();
    }

    private void createTmpFile() throws IOException {
        if (audioFile == null) {
            // A folder named after the package inside the external cache dir; mkdir creates only
            // that last level.
            File path = new File(getExternalCacheDir(), getPackageName());
            if (!path.exists())
                path.mkdir();
            audioFile = File.createTempFile("tmp", ".aac", path);
        }
    }

    /**
     * Any failure in prepare or start is printed and swallowed, which leaves isRecording false and
     * the record icon unchanged.
     */
    private void startRecording() {
        try {
            prepareAudioRecorder();
            recBot.start();
            // The flag and button change only after start() succeeded.
            bt_rec.setBackgroundResource(R.drawable.vr_stop);
            isRecording = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The recorder is stopped but not released here; that happens on the next prepareAudioRecorder
     * or in onDestroy.
     */
    private void stopRecording() {
        if (recBot != null) {
            recBot.stop();
            bt_rec.setBackgroundResource(R.drawable.vr_rec);
            isRecording = false;
        }
    }

    /**
     * The previous player is released before a new one is built for each playback. Errors from
     * prepare or start are printed and leave isPlaying unchanged.
     */
    private void playRecording() {
        try {
            releaseMediaPlayer();
            mPlayer = new MediaPlayer();
            if (audioFile.exists()) {
                mPlayer.setDataSource(audioFile.getAbsolutePath());
            }
            mPlayer.setOnCompletionListener(oc_listener);
            mPlayer.prepare();
            mPlayer.start();
            bt_play.setBackgroundResource(R.drawable.vr_pause);
            isPlaying = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void pausePlaying() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                bt_play.setBackgroundResource(R.drawable.vr_play);
            } else {
                mPlayer.start();
                bt_play.setBackgroundResource(R.drawable.vr_pause);
            }
        }
    }

    /**
     * Exceptions from stop, such as a player in the wrong state, are printed and swallowed so the
     * completion handler can continue to the release step.
     */
    private void stopPlaying() {

        try {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If release throws, mPlayer stays set and the exception is only printed.
     */
    private void releaseMediaPlayer() {

        if (mPlayer != null) {
            try {
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void releaseAudioRecorder() {
        if (recBot != null)
            recBot.release();
        // Cleared even when it was already null, so later calls and the null check in
        // stopRecording see no recorder.
        recBot = null;
    }

    /**
     * The file: Uri of the temp file is returned with RESULT_OK and the activity closes; the file
     * itself is left in place for the caller.
     */
    private void sendResult() {
        Intent result = new Intent();
        result.setData(Uri.fromFile(audioFile));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAudioRecorder();
        releaseMediaPlayer();
    }

}
