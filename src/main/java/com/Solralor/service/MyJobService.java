package com.Solralor.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Started once by the game, schedules itself as a periodic job; each run starts OnLineService
 * again so the game's notifications keep being posted after the process was killed.
 */
public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";
    private static final int JOB_ID = 0x50AA;
    /** The shortest period JobScheduler allows (API 24+). */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(this, MyJobService.class))
                    .setPeriodic(PERIOD_MS)
                    .build();
            int result = scheduler.schedule(job);
            Log.i(TAG, "schedule job: " + (result == JobScheduler.RESULT_SUCCESS ? "ok" : "failed"));
        }
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            startService(new Intent(this, OnLineService.class));
        } catch (Exception e) {
            // Android 8+ refuses to start services while the app is in the background.
            Log.i(TAG, "cannot start OnLineService: " + e.toString());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
