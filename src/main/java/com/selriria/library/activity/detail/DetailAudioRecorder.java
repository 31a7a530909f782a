/*
 * Builds its controls in code under the core's description: a status line, a Record/Stop toggle
 * and a Play button. Recording writes an MPEG-4/AAC file named after the current time into private
 * files. A main-looper Runnable ticks once a second to update the elapsed count and stops at
 * getMaxTime. A non-null recorder means a recording is in progress, and that state drives the
 * toggle, the tick and whether Play is allowed. A successful stop replaces the detail's file and
 * seconds; playback reads the stored file through MediaPlayer.
 */
package com.selriria.library.activity.detail;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.AudioRecorder;

/**
 * Records one audio clip into the app's files for an AudioRecorder detail, which keeps the file
 * name and the length in seconds; recording stops by itself at the "seconds" limit.
 */
public class DetailAudioRecorder extends DetailActivity {
	private static final String TAG = DetailAudioRecorder.class.toString();
	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_RECORD_AUDIO = 1;

	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private String recordingFile = null;
	private long startTime;
	private TextView status;
	private Button record;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Once stopRecording has nulled the recorder, a tick that is still posted does nothing
			// and does not reschedule itself.
			if (recorder == null) {
				return;
			}
			int seconds = elapsed();
			showStatus(seconds);
			// A max of zero or less means there is no limit. With a max of 30, the tick that sees
			// 30 elapsed seconds stops the recording instead of posting again.
			if (getAudioRecorder().getMaxTime() > 0 && seconds >= getAudioRecorder().getMaxTime()) {
				stopRecording();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.list_detail);
		// Without a detail (process killed) no views are built, so every later handler that uses
		// status or record must also be skipped.
		if (!hasDetail()) {
			return;
		}
		LinearLayout listDetail = (LinearLayout) findViewById(R.id.listDetail);
		core.addDescription(this, listDetail);
		status = new TextView(this);
		status.setPadding(10, 10, 10, 10);
		listDetail.addView(status);
		record = button(listDetail, "Record", new View.OnClickListener() {
			public void onClick(View v) {
				if (recorder == null) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		button(listDetail, "Play", new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		// The first status shows the stored clip's length, not a running count.
		showStatus(getAudioRecorder().getSeconds());
	}

	private Button button(LinearLayout layout, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
		return button;
	}

	private AudioRecorder getAudioRecorder() {
		return (AudioRecorder) core.getDetail();
	}

	private int elapsed() {
		// Whole seconds since start, truncated: 2999 ms gives 2. This is based on elapsedRealtime,
		// so changing the wall clock does not affect it.
		return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
	}

	private void showStatus(int seconds) {
		int max = getAudioRecorder().getMaxTime();
		// For example, "12 of 60 seconds" with a limit, or "12 seconds" without one.
		status.setText(max > 0 ? String.format("%d of %d seconds", seconds, max) : String.format("%d seconds", seconds));
	}

	private void startRecording() {
		// Without permission the method asks and returns; the result callback calls it again once
		// permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD_AUDIO);
			return;
		}
		// Any playback is ended first so it does not run while recording.
		stopPlaying();
		recordingFile = System.currentTimeMillis() + ".m4a";
		recorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order: source, format, encoder, output, prepare, start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(getFileStreamPath(recordingFile).getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "startRecording", e);
			// On failure the recorder is released and nulled, so the screen is back in the
			// not-recording state.
			recorder.release();
			recorder = null;
			Toast.makeText(this, "Could not start recording.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The start time is set only after start succeeds, and the first tick comes one second
		// later.
		startTime = SystemClock.elapsedRealtime();
		record.setText("Stop");
		handler.postDelayed(tick, 1000);
	}

	/**
	 * The new clip replaces the detail's previous one, whose file is deleted.
	 */
	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		// The tick is removed before the final count is taken, so no tick runs after the recording
		// ends.
		handler.removeCallbacks(tick);
		int seconds = elapsed();
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop right after start leaves no valid file
			ok = false;
		}
		recorder.release();
		recorder = null;
		record.setText("Record");
		if (!ok) {
			// On a failed stop the partial file is removed and the previous clip is kept, and the
			// status goes back to that clip's length.
			getFileStreamPath(recordingFile).delete();
			showStatus(getAudioRecorder().getSeconds());
			return;
		}
		AudioRecorder audioRecorder = getAudioRecorder();
		// The old file is deleted only when the new clip is valid.
		if (audioRecorder.getAudioFile() != null) {
			getFileStreamPath(audioRecorder.getAudioFile()).delete();
		}
		audioRecorder.setAudioFile(recordingFile);
		audioRecorder.setSeconds(seconds);
		showStatus(seconds);
	}

	private void play() {
		// Play does nothing during a recording or when no clip has been stored yet.
		if (recorder != null || getAudioRecorder().getAudioFile() == null) {
			return;
		}
		stopPlaying();
		player = new MediaPlayer();
		try {
			player.setDataSource(getFileStreamPath(getAudioRecorder().getAudioFile()).getAbsolutePath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(TAG, "play", e);
			stopPlaying();
		}
	}

	private void stopPlaying() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since only one permission is requested.
		if (requestCode == PERMISSION_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		}
	}

	/**
	 * The clip is stopped before the core writes the detail's display value.
	 */
	@Override
	protected void onPause() {
		// A recording still running when the screen pauses is kept as the clip, as if Stop had
		// been pressed.
		if (hasDetail()) {
			stopRecording();
			stopPlaying();
		}
		super.onPause();
	}
}
