/*
 * Shows a dialog for choosing the nearby-event radius; the choice is saved through
 * EventNotify.setKm, which schedules or cancels the background check, and a nonzero radius may
 * prompt for notification permission.
 */
package uk.brivoto.reiseapps

fun MainActivity.eventNotifySettings() {
    val vals = intArrayOf(0, 50, 100, 300)
    val labels = arrayOf(t("Aus") as CharSequence, t("bis {0} km", 50),
        t("bis {0} km", 100), t("bis {0} km", 300))
    // A saved radius that is not one of the options gives -1, which becomes 0, so "Aus" is
    // preselected.
    val cur = vals.indexOf(EventNotify.km(this)).coerceAtLeast(0)
    android.app.AlertDialog.Builder(this)
        .setTitle(t("🔔 Hinweis, wenn in der Nähe etwas beginnt"))
        .setSingleChoiceItems(labels, cur) { dlg, w ->
            EventNotify.setKm(this, vals[w]); dlg.dismiss()
            if (vals[w] > 0) {
                // Without notification permission, EventNotify.run returns before posting
                // anything.
                if (!Arrival.canNotify(this) &&
                    android.os.Build.VERSION.SDK_INT >= 33)
                    requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), MainActivity.REQ_NOTIFY)
                if (eventCenter() == null)
                    toast(t("Für die Entfernung bitte eine Stadt wählen oder den Standort erlauben."))
                else toast(t("Du bekommst einen Hinweis am Tag vorher, wenn im Umkreis von {0} km ein Termin beginnt.", vals[w]))
            }
            show()
        }
        .setNegativeButton(t("Abbrechen"), null).show()
}
