package uk.brivoto.reiseapps

/**
 * Regelmässiger Hintergrund-Job für EventNotify.run.
 *
 * Kein Standortzugriff: genutzt wird nur die zuletzt gespeicherte Position.
 */
class EventNotifyJob : android.app.job.JobService() {
    override fun onStartJob(params: android.app.job.JobParameters): Boolean {
        Thread {
            try { EventNotify.run(applicationContext) } catch (_: Exception) { }
            // false: no retry after a failed pass.
            jobFinished(params, false)
        }.start()
        // The work goes on in the thread, which calls jobFinished itself.
        return true
    }
    override fun onStopJob(params: android.app.job.JobParameters): Boolean = true
}
