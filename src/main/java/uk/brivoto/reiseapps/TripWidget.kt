package uk.brivoto.reiseapps

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Home-screen widget that shows the next trip and how many of its apps
 * are ready. Tapping the widget opens the trip, or the Trips tab when
 * no trip is planned.
 */
class TripWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Don't block the widget host — update asynchronously.
        val pending = goAsync()
        Thread {
            // Failures are swallowed so that finish() always runs and the held broadcast is
            // released.
            try { update(ctx.applicationContext, mgr, ids) } catch (_: Throwable) {}
            pending.finish()
        }.start()
    }

    companion object {
        /** Extra used by the widget's "+ New trip" tap: open straight on the Trips tab. */
        const val EXTRA_TRIPS_TAB = "widget_trips_tab"

        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = try {
                mgr.getAppWidgetIds(ComponentName(ctx, TripWidget::class.java))
            } catch (_: Exception) { null }
            // Unlike onUpdate, this runs on the caller's thread, including the file reads in
            // update().
            if (ids != null && ids.isNotEmpty()) try { update(ctx.applicationContext, mgr, ids) } catch (_: Throwable) {}
        }

        private fun update(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            val d = DataRepo.load(ctx)
            Trips.load(ctx)
            // Show the next upcoming trip; if none, still show a start prompt.
            val trip = Trips.all().filter { !it.isPast }.let { upcoming ->
                upcoming.firstOrNull { it.start.isNotBlank() } ?: upcoming.firstOrNull()
            }

            val views = RemoteViews(ctx.packageName, R.layout.widget_trip)
            val tap = Intent(ctx, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            if (trip == null) {
                views.setTextViewText(R.id.w_title, "🧳 ${t("Reisen")}")
                views.setTextViewText(R.id.w_when, t("Keine Reise geplant"))
                views.setTextViewText(R.id.w_status, t("＋ Neue Reise"))
                tap.putExtra(EXTRA_TRIPS_TAB, true)
            } else {
                val country = d.countries.find { it.code == trip.code }
                val city = trip.city ?: (country?.name ?: trip.code)
                // Count the trip's catalog entries that are already done.
                val p = Catalog.prefs(ctx)
                val entries = Catalog.tripEntries(d, trip, Catalog.hiddenCats(p))
                val inst = Catalog.installed(ctx)
                val done = entries.count { Catalog.isDone(trip, it.first, inst) }
                val total = entries.size

                views.setTextViewText(R.id.w_title, "${country?.flag ?: "🧳"} $city")
                views.setTextViewText(R.id.w_when, Trips.whenText(trip))
                val status = when {
                    total == 0 -> t("Für diesen Ort sind noch keine Apps hinterlegt.")
                    // Uses >= rather than == so a done count above the total still reads as all
                    // ready.
                    done >= total -> t("✓ Alle {0} Apps bereit", total)
                    else -> t("{0} von {1} Apps bereit", done, total)
                }
                views.setTextViewText(R.id.w_status, status)
                tap.putExtra("arrival_trip", trip.id)
            }

            // The fixed request code means this PendingIntent is reused; FLAG_UPDATE_CURRENT
            // replaces its extras, so a stale trip id or Trips-tab flag doesn't linger.
            val pi = PendingIntent.getActivity(
                ctx, 7300, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.w_root, pi)
            // Every widget instance gets the same views.
            for (id in ids) mgr.updateAppWidget(id, views)
        }
    }
}
