/*
 * Runs uploads from the application's queue on a background worker thread, taking the item at the
 * head each time, and shows one status notification while it works. upload() starts a watchdog
 * thread first and then the worker. The watchdog interrupts the worker whenever three minutes pass
 * with no checkIn() call. The uploadTask and watchdog fields and the stopWatchdog flag are the
 * state these threads share. When the queue is empty the worker cancels the notification, stops
 * the watchdog and clears uploadTask, in that order. upload(Activity) is the entry point for
 * callers: it may play a submit sound, or tell the activity to go on while the upload runs in the
 * background.
 */
package com.selriria.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.UploadList;
import com.selriria.library.domain.Upload;
import com.selriria.library.utility.SubmitResponder;

import java.io.File;
import java.io.FileInputStream;

public class UploadService extends Service
{
    private static final String TAG = UploadService.class.toString();

    /**
     * Returned from onBind so that clients in the same process can get this service instance and
     * call its methods directly.
     */
    public class LocalBinder extends Binder
    {
        public UploadService getService()
        {
            return UploadService.this;
        }
    }

    /**
     * Fetched in onCreate before the version check, because showNotification and onDestroy need it
     * on every API level.
     */
    private NotificationManager mNM;

    /**
     * Not null while a worker is running. upload() checks it, so repeated calls while the queue
     * drains do not start a second worker.
     */
    private Thread uploadTask = null;
    /**
     * Set by startWatchdog and cleared only by the watchdog thread itself as it exits.
     */
    private Thread watchdog = null;

    @Override
    public void onCreate()
    {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create channel for 26+, if API < 26 just return
        // NotificationCompat will use the correct code path
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            return;
        }

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel ID "default" must match the ID that showNotification passes to
        // NotificationCompat.Builder.
        channel = new NotificationChannel("default", "myTownHall", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("myTownHall notificaitons");

        mNM.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sticky, so the system recreates the service after killing it. The start intent is
        // ignored, and work begins only through upload().
        return START_STICKY;
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The watchdog loop reads this flag. startWatchdog sets it to false and stopWatchdog() sets it
     * to true.
     */
    private boolean stopWatchdog;

    /**
     * Does nothing if a watchdog already exists, so starting more than one upload shares the same
     * watchdog.
     */
    private void startWatchdog()
    {
        if ( watchdog != null ) {
            return;
        }

        stopWatchdog = false;

        watchdog = new Thread() {
            public void run() {
                while (!stopWatchdog) {

                    try {

                        // Waits 1000*60*3 = 180000 ms, which is three minutes. If checkIn
                        // interrupts this sleep, the catch below swallows the interrupt and the
                        // loop sleeps again, so each check-in restarts the three-minute window. If
                        // the sleep completes, the worker is interrupted and the loop keeps going.
                        sleep(1000 * 60 * 3);
                        Log.e(TAG, "timed out!!!!");

                        if ( uploadTask != null && !stopWatchdog ) {

                            Log.i(TAG, "interrupting upload task");
                            uploadTask.interrupt();
                        }

                    } catch (InterruptedException e) {
                    }
                }

                // Cleared on the way out, after the loop ends. Because of this, startWatchdog's
                // null guard lets a later upload create a new watchdog.
                watchdog = null;
                Log.i(TAG, "watchdog stopped");
            }
        };

        watchdog.start();
    }

    /**
     * Reads the field into a local once, so the watchdog clearing itself between the null check
     * and interrupt() cannot cause a null dereference. Interrupting the watchdog's sleep counts as
     * a sign of progress.
     */
    public void checkIn() {

        Thread watchdog = this.watchdog;
        if ( watchdog != null ) {
            watchdog.interrupt();
        }
    }

    /**
     * Ends the watchdog and waits until it has cleared the field, so an upload() after this starts
     * a new one.
     */
    public void stopWatchdog()
    {
        // The flag is set before the interrupt, so the woken loop exits instead of going back to
        // sleep.
        stopWatchdog = true;

        Thread watchdog = this.watchdog;
        watchdog.interrupt();
        try {
            // Blocks the caller until the watchdog thread has finished. If the caller is itself
            // interrupted, the wait ends early without an error.
            watchdog.join();
        } catch ( InterruptedException e ) {};
    }

    public void upload()
    {
        if ( uploadTask != null ) {
            return;
        }

        // Started before the worker, so the watchdog covers the worker from its first item.
        startWatchdog();

        uploadTask = new Thread() {

            public void run() {
                AppOrderApplication application = (AppOrderApplication)getApplication();

                showNotification();

                // Reads the queue size again on every pass, so items added while the worker runs
                // are also uploaded. The loop ends only when the queue is empty.
                while ( application.getUploads().getUploads().size() != 0 ) {
                    Upload upload = application.getUploads().getUploads().get(0);

                    // A paused item shows a warning and waits 120 seconds. It then falls through
                    // to the upload attempt below.
                    if ( upload.getPause() ) {
                        showNotification("Upload Paused", true);

                        Log.i(TAG, "Upload Paused, try again later. ");
                        try {
                            sleep(1000 * 120);
                        } catch ( InterruptedException e ) {};
                    }

                    if (upload.upload(UploadService.this)) {

                        Log.d(TAG, "Successfully uploaded " + upload.getReportId());

                        // The head is removed only after a success, so a failed item keeps its
                        // place and is retried on the next pass.
                        application.getUploads().getUploads().remove(0);

                        // notifyActivity may return null, in which case no broadcast is sent.
                        Intent i = upload.notifyActivity();

                        if ( i != null ) {

                            sendBroadcast(i);
                        }

                    } else {

                        Log.e(TAG, "Uploading " + upload.getReportId() + " failed, notifying");

                        // The warning icon is used only if the item was already paused before this
                        // failure.
                        showNotification("Upload failed", upload.getPause());

                        upload.plusPlusFailed();

                        // For example, the first and second failures show the upload icon. The
                        // third failure brings failCount to 3, which pauses the item. After that,
                        // each pass waits in the pause branch and, on failure, waits again.
                        if ( upload.failCount >= 3 ) {

                            upload.setPause(true);
                        }

                        // Two minutes before the next try. A watchdog interrupt cuts this wait
                        // short.
                        try {
                            sleep(1000 * 120);
                        } catch ( InterruptedException e ) {};
                    }
                }

                // Cleanup order: clear the notification, end the watchdog, then release uploadTask
                // so a later upload() can start a new worker with a new watchdog.
                mNM.cancel(NOTIFY_ID);
                UploadService.this.stopWatchdog();
                uploadTask = null;
            }
        };

        uploadTask.start();
    }

    // returns true if the upload continues in the background, false otherwise
    public boolean upload(Activity activity)
    {
        // A queue of exactly one item may play the submit sound, then starts the worker and
        // returns false. Any other count, including zero, shows a toast, calls proceed(null) on
        // the activity (which must implement SubmitResponder) and returns true. For example, three
        // queued items produce the toast, the proceed call and true.
        AppOrderApplication application = (AppOrderApplication)getApplication();
        int uploadCount = application.getUploads().getUploads().size();

        if ( uploadCount == 1 ) {
            // Startup data and its Boolean flag are both checked for null before the flag is
            // unboxed.
            if (application.getStartupData() != null &&
                    application.getStartupData().getSubmitEnabled() != null &&
                    application.getStartupData().getSubmitEnabled()) {

                submitAudioTask();

            }

        } else {

            if ( activity != null ) {
                Toast.makeText(activity, "Uploading in background.", Toast.LENGTH_SHORT).show();

                ((SubmitResponder)activity).proceed(null);
            }

            upload();
            return true;
        }

        upload();
        return false;
    }

    /**
     * Created in onCreate only on API 26 and higher, and null otherwise.
     */
    NotificationChannel channel;

    /**
     * The one ID of the upload notification, so it replaces itself and is removed as one.
     */
    private static final int NOTIFY_ID=123;

    private void showNotification()
    {
        showNotification("FormSync", false);
    }

    /**
     * Each call builds a fresh notification under NOTIFY_ID, replacing whatever is shown.
     */
    private void showNotification(String message, boolean warning)
    {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "default");

        int icon = android.R.drawable.stat_sys_upload;

        if ( warning ) {
            icon = android.R.drawable.stat_sys_warning;
        }

        b.setSmallIcon(icon);
        b.setContentText(message);
        b.setContentTitle(getApplication().getResources().getString(R.string.app_name));
        b.setWhen(System.currentTimeMillis());

        Intent i=new Intent(this, UploadList.class);
        // Tapping the notification opens UploadList.
        PendingIntent pi=PendingIntent.getActivity(this, 0, i, 0);
        b.setContentIntent(pi);

        Notification notif = b.getNotification();

        mNM.notify(NOTIFY_ID, notif);
    }

    /**
     * Plays the submit sound on its own thread, so the synchronous prepare() does not block the
     * caller. Any failure, such as a missing file, is only logged.
     */
    private void submitAudioTask() {

        new Thread() {

            @Override
            public void run() {

                // The name comes from the app_id string resource. For example, an app_id of abc
                // gives abc-submit.mp3 in the app's internal files directory.
                String fileName = String.format("%s-submit.mp3", UploadService.this.getString(R.string.app_id));

                Log.d(TAG, fileName);

                File f = new File(UploadService.this.getFilesDir(), fileName);

                Log.d(TAG, f.getPath());
                Log.d(TAG, "" + f.length());
                Log.d(TAG, "" + f.exists());

                MediaPlayer mediaPlayer = new MediaPlayer();
                try {

                    FileInputStream fis = new FileInputStream(f);
                    Log.d(TAG, fis.toString());

                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (Exception e) {

                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }

            }
        }.start();
    }

    @Override
    public void onDestroy()
    {
        // Removes the upload notification whenever the service is destroyed, even if a worker is
        // still running.
        mNM.cancel(NOTIFY_ID);

        super.onDestroy();
    }
}
