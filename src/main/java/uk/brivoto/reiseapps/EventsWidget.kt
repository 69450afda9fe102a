/*
 * Fills the home-screen widget with up to three upcoming events, starred ones first. The rest are
 * limited to the radius saved for event notifications and the next 14 days. The system's onUpdate
 * and the app's refresh both run the same update on a background thread. That update picks each
 * event's next date, filters and sorts the rows, writes them into three slots and makes the widget
 * open MainActivity.
 */
package uk.brivoto.reiseapps

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.widget.RemoteViews

/* ════════════════════════════════════════════════════════════════════
 * 🎉 Event-Widget "Events in deiner Nähe"
 *
 * Zeigt die drei nächsten Termine in deiner Nähe (Umkreis aus den
 * Event-Benachrichtigungen, Sterne überall zuerst).
 * Antippen öffnet die App.                                            */
/* ════════════════════════════════════════════════════════════════════ */

class EventsWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns. Catching every Throwable
        // ensures finish is still reached when update fails.
        val pending = goAsync()
        Thread {
            try { update(ctx.applicationContext, mgr, ids) } catch (_: Throwable) {}
            pending.finish()
        }.start()
    }


    companion object {
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = try {
                mgr.getAppWidgetIds(ComponentName(ctx, EventsWidget::class.java))
            } catch (_: Exception) { null }
            if (ids == null || ids.isEmpty()) return
            Thread {
                try { update(ctx.applicationContext, mgr, ids) } catch (_: Throwable) {}
            }.start()
        }

        // Nächstes anstehendes Datum eines Termins ≥ today, sonst null.
        private fun next(p: Pride, today: String): String? {
            // Dates are compared as strings, which follows the calendar for the year-month-day
            // form cut apart below. With a days list, the first entry in list order that is not
            // before today wins. Otherwise a running range yields today and a future one its
            // start.
            if (p.days.isNotEmpty())
                return p.days.firstOrNull { it >= today }
            val end = p.end.ifEmpty { p.start }
            if (p.start.isEmpty() || end < today) return null
            return if (p.start > today) p.start else today
        }

        private fun update(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            val ds = DataRepo.load(ctx)
            val prefs = Catalog.prefs(ctx)
            // Whether the key exists decides if a location is known, because the 0 default could
            // also be a stored value.
            val hasLoc = prefs.contains("evNotifyLat")
            val lat = prefs.getFloat("evNotifyLat", 0f).toDouble()
            val lon = prefs.getFloat("evNotifyLon", 0f).toDouble()
            // A radius of zero or less falls back to 100 km.
            val km = EventNotify.km(ctx).takeIf { it > 0 } ?: 100
            val today = PrideUtil.day(0)
            val tomorrow = PrideUtil.day(1)
            val limit = PrideUtil.day(14)
            val stars = EventNotify.stars(ctx)

            // Sterne zuerst, danach nach Datum
            val starRows = mutableListOf<Pair<String, String>>()
            val rest = mutableListOf<Pair<String, String>>()
            for (p in ds.prides) {
                val d = next(p, today) ?: continue
                val starred = EventNotify.starKey(p) in stars
                // Distance in km, or -1 when no location is stored or the event lacks coordinates.
                // Starred events stay regardless of distance or date.
                val dist = if (hasLoc && (p.lat != 0.0 || p.lon != 0.0))
                    FloatArray(1).also {
                        Location.distanceBetween(lat, lon, p.lat, p.lon, it)
                    }[0] / 1000.0 else -1.0
                if (!starred && (dist < 0 || dist > km || d > limit)) continue
                val when2 = when (d) {
                    today -> t("Heute")
                    tomorrow -> t("Morgen")
                    else -> "${d.substring(8, 10)}.${d.substring(5, 7)}."
                }
                (if (starred) starRows else rest) +=
                    d to "${if (starred) "⭐ " else ""}$when2 · ${p.name} · ${p.city}"
            }
            val rows = (starRows.sortedBy { it.first } + rest.sortedBy { it.first })

            val views = RemoteViews(ctx.packageName, R.layout.widget_events)
            views.setTextViewText(R.id.we_title, "🎉 " + t("Termine in deiner Nähe"))
            val slots = intArrayOf(R.id.we_1, R.id.we_2, R.id.we_3)
            for (i in slots.indices)
                // Unused slots get an empty string so that text from an earlier update is cleared.
                views.setTextViewText(slots[i], rows.getOrNull(i)?.second ?: "")
            if (rows.isEmpty())
                views.setTextViewText(R.id.we_1, if (hasLoc)
                    t("In den nächsten 14 Tagen nichts in deiner Nähe.")
                else
                    t("Öffne einmal den Tab Events, damit das Widget deinen Ort kennt."))
            val open = Intent(ctx, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_IMMUTABLE is required on newer Android versions. The fixed request code plus
            // UPDATE_CURRENT reuses one PendingIntent across updates.
            views.setOnClickPendingIntent(R.id.we_root,
                PendingIntent.getActivity(ctx, 4713, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            mgr.updateAppWidget(ids, views)
        }
    }
}
