package uk.brivoto.reiseapps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location

import kotlin.math.abs

/**
 * Hinweise auf Termine in deiner Nähe und auf Termine, die du dir mit Stern
 * gemerkt hast.
 *
 * Grundlage der Entfernung: die zuletzt mit savePos gespeicherte Position.
 */
object EventNotify {

    private const val PREF_KM = "evNotifyKm"
    /**
     * Stable across runs, so schedule can find the pending job and cancel it.
     */
    private const val JOB_ID = 4712
    private const val CHANNEL = "events_nah"

    /** 0 = aus, sonst Entfernung in km. */
    fun km(ctx: Context): Int = Catalog.prefs(ctx).getInt(PREF_KM, 0)

    /** Merkt sich deine Position für den Abgleich – bleibt auf deinem Gerät. */
    fun savePos(ctx: Context, lat: Double, lon: Double) {
        Catalog.prefs(ctx).edit()
            .putFloat("evNotifyLat", lat.toFloat())
            .putFloat("evNotifyLon", lon.toFloat())
            .apply()
    }

    /* ---------------- Termine merken (Stern) ----------------
       Das ist deine eigene Liste: Termine mit Stern bekommen am Tag vorher einen
       Hinweis - ganz ohne Entfernung. Kein Konto, nichts wird verschickt, alles
       bleibt auf deinem Gerät. */

    fun starKey(p: Pride) = p.name + "|" + p.cc + "|" + p.start

    fun stars(ctx: Context): Set<String> =
        Catalog.prefs(ctx).getStringSet("evStars", emptySet())!!

    fun starred(ctx: Context, p: Pride): Boolean = stars(ctx).contains(starKey(p))

    /** Setzt oder löst den Stern; liefert den neuen Zustand zurück. */
    fun toggleStar(ctx: Context, p: Pride): Boolean {
        val s = stars(ctx).toMutableSet()
        // remove returns true when the key was there, so a second toggle clears the star.
        val now = if (s.remove(starKey(p))) false else { s.add(starKey(p)); true }
        Catalog.prefs(ctx).edit().putStringSet("evStars", s).apply()
        // Starts the job with the first star and stops it when no star and no range remain.
        schedule(ctx)
        EventsWidget.refresh(ctx)
        return now
    }

    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        if (km(ctx) == 0 && stars(ctx).isEmpty()) { js.cancel(JOB_ID); return }
        // An already pending job is kept, so toggling doesn't restart its period.
        if (js.getPendingJob(JOB_ID) != null) return
        // Runs once per 6 hours, at some point in the last 2 hours of each period.
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, EventNotifyJob::class.java))
            .setPeriodic(6L * 60 * 60 * 1000, 2L * 60 * 60 * 1000)
            .setPersisted(true)
            .build()
        try { js.schedule(job) } catch (_: Exception) { }
    }

    fun setKm(ctx: Context, v: Int) {
        Catalog.prefs(ctx).edit().putInt(PREF_KM, v).apply()
        schedule(ctx)
    }

    /**
     * Einmal prüfen. Reichweite 0 heißt: keine Hinweise nach Entfernung -
     * Termine mit Stern bekommen trotzdem einen Hinweis, auch ohne Standort.
     */
    fun run(ctx: Context) {
        val prefs = Catalog.prefs(ctx)
        // Runs before the early returns, so the widget updates on every pass.
        EventsWidget.refresh(ctx)
        val km = prefs.getInt(PREF_KM, 0)
        val stars = stars(ctx)
        if (km == 0 && stars.isEmpty()) return      // nichts gewünscht
        if (!Arrival.canNotify(ctx)) return          // keine Berechtigung für Hinweise
        val lat = prefs.getFloat("evNotifyLat", 0f).toDouble()
        val lon = prefs.getFloat("evNotifyLon", 0f).toDouble()

        val today = PrideUtil.day(0)
        val tomorrow = PrideUtil.day(1)
        // Am selben TAG, an dem er beginnt, greift der Hinweis auch - aber
        // nur bis mittags.
        val early = java.util.Calendar.getInstance()
            .get(java.util.Calendar.HOUR_OF_DAY) < 12

        // Erinnert wird je Tag ein Termin nur EINMAL.
        val doneKey = "evNotifyDone"
        // Erledigte Meldungen vergangener Tage fallen heraus; "heute" und
        // die Tage danach bleiben stehen.
        val done = prefs.getStringSet(doneKey, emptySet())!!
            .filter { it.length >= 10 && it.take(10) >= today }.toMutableSet()
        val prides = DataRepo.load(ctx).prides

        // Gemerkte Termine: abgelaufene Sterne fliegen hier raus.
        val stillStarred = HashSet<String>()
        for (p in prides) {
            // Must match starKey exactly, or starred events are never found.
            if (p.name + "|" + p.cc + "|" + p.start !in stars) continue
            // Expiry is the last listed day, else end, else start. Stars whose event is no longer
            // in the list are dropped as well.
            if ((p.days.lastOrNull() ?: p.end.ifEmpty { p.start }) >= today) {
                stillStarred.add(p.name + "|" + p.cc + "|" + p.start)   // läuft er noch, bleibt er dabei
            }
            val onTomorrow = PrideUtil.startsOn(p, tomorrow)
            // Yesterday's "tomorrow" key equals today's key, so an event reminded the day before
            // is not reminded again this morning.
            val onEarlyToday = !onTomorrow && early && PrideUtil.startsOn(p, today)
            if (!onTomorrow && !onEarlyToday) continue
            val day = if (onTomorrow) tomorrow else today
            // The same key format as the distance loop, so a starred event nearby gives only one
            // notification.
            val dKey = day + "|" + p.name + "|" + p.city
            if (dKey in done) continue
            done.add(dKey)
            val msg = if (onTomorrow) t("Morgen in {0} – du hast dir den Termin gemerkt.", p.city)
                      else t("Heute in {0} – du hast dir den Termin gemerkt.", p.city)
            // Kotlin's % keeps the sign, hence abs; ids fall in 5100..6099. Two keys with the same
            // id replace each other's notification.
            notify(ctx, (abs(dKey.hashCode() % 1000)) + 5100, "⭐ " + p.name, msg)
        }
        // Abgelaufene Sterne fliegen aus der Liste - sonst wuchse sie für immer
        if (stillStarred.size != stars.size)
            prefs.edit().putStringSet("evStars", stillStarred).apply()

        // Entfernung aus oder kein Standort: hier ist Schluss.
        if (km == 0 || !prefs.contains("evNotifyLat")) {
            prefs.edit().putStringSet(doneKey, done).apply(); return
        }

        for (p in prides) {
            val onTomorrow = PrideUtil.startsOn(p, tomorrow)
            val onEarlyToday = !onTomorrow && early && PrideUtil.startsOn(p, today)
            if (!onTomorrow && !onEarlyToday) continue
            val dst = FloatArray(1)
            Location.distanceBetween(lat, lon, p.lat, p.lon, dst)
            // distanceBetween writes metres into dst[0].
            val distKm = dst[0] / 1000.0
            if (distKm > km) continue
            val day = if (onTomorrow) tomorrow else today
            val key = day + "|" + p.name + "|" + p.city
            if (key in done) continue
            done.add(key)

            // For example, 12.6 km shows as "13 km".
            val far = if (distKm < 10) t("unter 10 km")
                      else java.lang.Math.round(distKm).toString() + " km"
            val body = if (onTomorrow) t("Beginnt morgen in {0}, {1} von dir.", p.city, far)
                       else t("Beginnt heute in {0}, {1} von dir.", p.city, far)
            val title = if (PrideUtil.isFest(p)) PrideUtil.festLabel(p)
                        else "🏳️‍🌈 Pride & CSD"
            notify(ctx, (abs(key.hashCode() % 1000)) + 5100, title + " · " + p.name, body)
        }
        prefs.edit().putStringSet(doneKey, done).apply()
    }

    private fun notify(ctx: Context, id: Int, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(CHANNEL,
            t("Termine in der Nähe"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = t("Hinweis, wenn in deiner Nähe ein Termin beginnt")
        }
        // Creating an existing channel again only updates its name and description.
        nm.createNotificationChannel(ch)
        // Auf die Meldung tippen öffnet die App.
        val open = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The id as request code keeps one PendingIntent per notification.
        val pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try { nm.notify(id, n) } catch (_: Exception) { }
    }
}
