package com.selriria.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Downloader;

/**
 * Started service that syncs the report types and records with the server on one background
 * thread every SYNC_INTERVAL, while someone is logged in.
 */
public class DownloadService extends Service
{
    private static final String TAG = DownloadService.class.toString();

    /**
     * 1000 * 60 * 15 = 900000 ms, fifteen minutes. The start flow syncs just before starting the
     * service, so the first pass waits a full interval.
     */
    private static final long SYNC_INTERVAL = 1000 * 60 * 15;

    /**
     * Read and written only in onStartCommand and onDestroy, which run on the main thread.
     */
    private Thread syncTask = null;
    /**
     * Volatile so that the worker thread sees the value set by onDestroy.
     */
    private volatile boolean stop = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only one worker runs; another start while it runs leaves it alone.
        if ( syncTask == null ) {
            stop = false;
            syncTask = new Thread() {
                public void run() {
                    while ( !stop ) {
                        try {
                            sleep(SYNC_INTERVAL);
                        } catch ( InterruptedException e ) {
                        }
                        // An interrupt from onDestroy cuts the sleep short. This check then ends
                        // the loop without starting a sync.
                        if ( stop ) {
                            break;
                        }
                        AppOrderApplication application = (AppOrderApplication) getApplication();
                        // With no startup data nobody is logged in, so this pass is skipped but
                        // the loop keeps waiting.
                        if ( application.getStartupData() != null ) {
                            Log.i(TAG, "sync: " + new Downloader(DownloadService.this).sync(application));
                        }
                    }
                    Log.i(TAG, "sync stopped");
                }
            };
            syncTask.start();
        }
        // If the system kills the service it restarts it and calls this again; a null syncTask
        // then gets a new worker.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy()
    {
        stop = true;
        if ( syncTask != null ) {
            syncTask.interrupt();
            // Cleared so that a later start creates a fresh worker.
            syncTask = null;
        }
        super.onDestroy();
    }
}
