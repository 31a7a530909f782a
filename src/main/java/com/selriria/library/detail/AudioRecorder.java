/*
 * Backs a report detail holding an audio recording whose activity class is DetailAudioRecorder. It
 * formats the recorded length against a configured maximum and deletes the stored file on reset.
 * On the review screen it builds a row whose play button turns the detail's audio clip name into a
 * server URL. playAudio then downloads that clip into the cache on a worker thread and plays it
 * with MediaPlayer. progressDialog and mediaFile are shared between playAudio and that thread, and
 * each new playback replaces both.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.DetailAudioRecorder;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorder extends ActivityDetailTypeWrapper {
    private static final String TAG = AudioRecorder.class.toString();

    // AudioRecorder: Used to reference report detail's audio file
    private String audioFile = null;

    // AudioRecorder: Used to store the number of seconds in recording once stopped. Overrides value
    private int seconds = 0;

    // AudioRecorder.getReview: Show a progress dialog while media is downloading.
    private ProgressDialog progressDialog = null;

    /**
     * Builds the display text from the stored length and getMaxTime, e.g. seconds 12 with a
     * "seconds" constraint of 60 gives "12 of 60 seconds"; with no constraint it gives "12 of -1
     * seconds".
     */
    public void setValue(Activity context) {
        value = String.format("%d of %d seconds",seconds, getMaxTime());
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
        // A new file starts with a zero length, so an old recording's length is never shown
        // against a new file.
        this.seconds = 0;
    }

    public int getMaxTime() {

        // Reads the "seconds" constraint, e.g. "30" returns 30, while a missing value or
        // non-integer text such as "abc" falls through to -1.
        String val = getDetailType().findConstraint("seconds");
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (Exception e) {
                // Don't really care
            }
        }
        return -1;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    protected void findAudio(List<AudioRecorder> audioRecorders) {
        audioRecorders.add(this);
    }

    @Override
    public void reset(Context context) {
        super.reset(context);
        if (audioFile != null) {
            // Removes the file from the app's private files directory, then clears the name so a
            // second reset does not try again.
            context.getFileStreamPath(audioFile).delete();
            audioFile = null;
        }
    }

    public AudioRecorder(DetailType dt) {
        super(dt);
        // Points the inherited activityClass at DetailAudioRecorder.
        this.activityClass = DetailAudioRecorder.class;
    }

    @Override
    public String required(Activity activity) {
        // Always reports no requirement message, whether or not a recording exists.
        return null;
    }

    // AudioRecorder.getReview: Use to temporarily keep our media file
    private File mediaFile;

    private void playAudio(final Activity activity, final String mediaUrl) {

        // Closes a dialog left over from an earlier play so only one is tracked at a time.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(activity, null, "Loading...", true);
        // The cache file name is fixed, so each playback overwrites the previous download.
        mediaFile = new File(activity.getCacheDir(), "mediafile");

        // Downloads the clip into the cache file, then plays it
        (new Thread() {
            public void run() {
                try {
                    // Copies the response in 16 KB chunks until read returns -1 at end of stream,
                    // then prepares the player synchronously from the saved file.
                    Thread.yield();

                    URL u = new URL(mediaUrl);
                    URLConnection ucon = u.openConnection();
                    InputStream is = ucon.getInputStream();
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    byte[] buffer = new byte[16384];
                    int read;
                    Log.i("FileOutputStream", "Download");
                    while((read = is.read(buffer)) > 0){
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                    fos.close();

                    Log.i("FileOutputStream", "Saved");

                    final MediaPlayer mp = new MediaPlayer();
                    // The player releases itself and closes the dialog when playback finishes; on
                    // an exception the dialog closes with a message instead.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();

                            Log.i("OnCompletionListener", "MediaPlayer Released");
                            progressDialog.dismiss();
                        }
                    });

                    FileInputStream fis = new FileInputStream(mediaFile);
                    mp.setDataSource(fis.getFD());
                    mp.prepare();

                    Log.i("MediaPlayer", "Start Player");

                    // Dialog text may only change on the UI thread, so the update is posted there
                    // before playback starts.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setMessage("Playing");
                        }
                    });
                    mp.start();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as a bad URL, a network error or an unplayable file, lands
                    // here, closing the dialog on the UI thread and showing a toast.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(activity, "Could not play the audio clip.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public List<View> getReview(final AppCompatActivity activity) {

        // Without a loaded detail there is no clip to play, so the plain review row from the
        // superclass is used.
        if (detail == null) {
            return super.getReview(activity);
        }

        ViewGroup table = (ViewGroup)View.inflate(activity, R.layout.detail_edit_row, null);

        TextView name = (TextView) table.findViewById(R.id.name);
        name.setText(getDetailType().getName());
        TextView value = (TextView) table.findViewById(R.id.value);
        value.setText(getValueText(activity));

        ImageButton imageButton = (ImageButton)table.findViewById(R.id.button);
        imageButton.setImageResource(R.drawable.media_playback_start);
        imageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The clip name is checked at click time, not when the row is built, so a missing
                // clip only produces a toast.
                if (AudioRecorder.this.detail.getAudioClip() == null) {
                    Toast.makeText(activity, "Missing audio file.", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, AudioRecorder.this.detail.getAudioClip());

                    // The URL is the app_order_url string followed by "r/audio/", the clip name
                    // and ".caf", e.g. clip "42" ends in "r/audio/42.caf".
                    String mediaUrl = String.format("%sr/audio/%s.caf", activity.getString(R.string.app_order_url),AudioRecorder.this.detail.getAudioClip());
                    playAudio(activity, mediaUrl);
                }
            }
        });
        List<View> views = new ArrayList<>();
        views.add(table);
        return views;
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_btn_speak_now;
    }

    // Values are set by DetailAudioRecorder activity
    @Override
    public boolean getValue(Activity context) {
        return true;
    }
}
