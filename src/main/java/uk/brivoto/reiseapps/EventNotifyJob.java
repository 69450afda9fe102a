/*
 * Same job pattern as ArrivalJob, but passes selector 2 to DispatchTask, and onStopJob again
 * returns true to ask for rescheduling.
 */
package uk.brivoto.reiseapps;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.ui.DispatchTask;

public final class EventNotifyJob extends JobService {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override public boolean onStartJob(JobParameters p) {
        new Thread(new DispatchTask(this, p, 2)).start(); return true;
    }
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
