/*
 * Job service that gives each started job, with selector 0, to a DispatchTask on a new thread, so
 * onStartJob returns at once.
 */
package uk.brivoto.reiseapps;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.ui.DispatchTask;

public final class ArrivalJob extends JobService {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        // Arbeit läuft im Hintergrund-Thread; true hält den Job offen.
        new Thread(new DispatchTask(this, p, 0)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) { return true; }
}
