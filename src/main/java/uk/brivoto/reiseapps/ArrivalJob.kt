package uk.brivoto.reiseapps

import android.app.job.JobParameters
import android.app.job.JobService

// Periodic job: runs the arrival check and refreshes the trip widget
// off the main thread.
class ArrivalJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network, geocoder and file work moves to a
        // separate thread.
        Thread {
            try { Arrival.run(applicationContext) } catch (_: Exception) { }
            try { TripWidget.refresh(applicationContext) } catch (_: Exception) { }
            // Passing false asks for no retry; the periodic schedule continues anyway.
            jobFinished(params, false)
        }.start()
        // Returning true keeps the job running until jobFinished is called.
        return true
    }
    /**
     * If the system stops the job early, this asks for it to be rescheduled.
     */
    override fun onStopJob(p: JobParameters) = true
}
