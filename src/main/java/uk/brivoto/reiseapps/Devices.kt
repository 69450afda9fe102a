/*
 * Shows a dialog listing the account's sessions and lets the user sign out the other ones.
 * Sync.sessions runs on the io executor, and the result is posted back to the main thread, where
 * fill builds one row per session. Each row that is not this device gets a chip that calls
 * Sync.endSession and refills the list from the "sitzungen" array in that response. A 401 from
 * either call closes the dialog and calls show(). ago and deviceLabel format each row's time and
 * name, while infoBox swaps the list for a single message.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/* „Angemeldete Geräte" – die Sitzungen des Kontos ansehen und fremde abmelden
 * (die Geräteliste heißt in der Server-Antwort „sitzungen"). */

/** Relativer Zeitwert („vor …") in der eingestellten Sprache, nur zur Anzeige. */
private fun ago(ms: Long): String {
    val f = RelativeDateTimeFormatter.getInstance(ULocale.forLocale(I18n.locale()))
    // Elapsed whole seconds, clamped at 0 so a timestamp in the future reads as "now".
    val s = ((System.currentTimeMillis() - ms) / 1000L).coerceAtLeast(0)
    return when {
        s < 60L -> f.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW)
        // Units are floored by integer division, e.g. 150 s gives 2 minutes.
        s < 3600L -> f.format((s / 60L).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.MINUTES)
        s < 86400L -> f.format((s / 3600L).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.HOURS)
        s < 2592000L -> f.format((s / 86400L).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.DAYS)
        // A month is counted as 30 days (2592000 s) and a year as 365 days, e.g. 100 days =
        // 8640000 s gives 3 months.
        s < 31536000L -> f.format((s / 2592000L).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.MONTHS)
        else -> f.format((s / 31536000L).toDouble(), RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.YEARS)
    }
}

/** Eine Zeile für die Liste („Browser auf System"). */
private fun deviceLabel(g: JSONObject): String {
    var name = g.optString("name")
    val browser = g.optString("browser")
    val system = g.optString("system")
    // A non-blank "name" wins; otherwise browser and system are combined, and either one alone is
    // used if the other is blank.
    if (name.isBlank()) name = when {
        browser.isNotBlank() && system.isNotBlank() -> t("{0} auf {1}", browser, system)
        browser.isNotBlank() -> browser
        system.isNotBlank() -> system
        else -> t("Unbekanntes Gerät")
    }
    return name
}

/** Geräteliste: gerenderte Sitzungen (Name, Art, zuletzt aktiv, dieses Gerät) mit Abmelden je Sitzung.
 *  Nach einer Abmeldung wird die Liste aus der Antwort neu gefüllt; dieses Gerät hat keinen Abmelden-Knopf. */
fun MainActivity.showDevices() {
    val pad = vbox(); pad.setPadding(dp(20), dp(8), dp(20), dp(8))
    pad.addView(label(t("Hier siehst du, wo dein Konto angemeldet ist. Fremde oder alte Geräte kannst du abmelden."), 13f, p.sub), lp(bot = 8))
    val listBox = vbox(); pad.addView(listBox)
    val sc = ScrollView(this); sc.addView(pad)
    val dlg = AlertDialog.Builder(this)
        .setTitle("💻 ${t("Angemeldete Geräte")}")
        .setView(sc)
        .setPositiveButton(t("Schließen"), null)
        .show()
    // Declared before assignment so the sign-out handler inside the lambda can call fill again to
    // redraw the same list.
    lateinit var fill: (JSONArray?) -> Unit
    fill = { arr ->
        listBox.removeAllViews()
        val n = arr?.length() ?: 0
        for (i in 0 until n) {
            // Non-object entries are skipped; if every entry is skipped, the empty-list message
            // below is shown.
            val g = arr!!.optJSONObject(i) ?: continue
            val name = deviceLabel(g)
            val extern = g.optString("art") == "app"
            val dieses = g.optBoolean("dieses")
            val row = hbox(); row.setPadding(0, dp(10), 0, dp(10))
            row.addView(label(if (extern) "📱" else "🌐", 22f, p.text), lp(WRAP_CONTENT, right = 12))
            val info = vbox()
            info.addView(label(name, 15f, p.text, bold = true))
            // Uses "aktiv" when it is positive and falls back to "angelegt"; org.json's optLong
            // yields 0 for a missing key, which shows as "?".
            val ts = g.optLong("aktiv").takeIf { it > 0 } ?: g.optLong("angelegt")
            val meta = (if (extern) t("App") else t("Web")) +
                " · " + (if (dieses) t("Dieses Gerät") else t("zuletzt aktiv {0}", if (ts > 0) ago(ts) else "?"))
            info.addView(label(meta, 13f, if (dieses) p.accent else p.sub, bold = dieses))
            row.addView(info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // The current device never gets a sign-out chip.
            if (!dieses) {
                val id = g.optString("id")
                row.addView(chip(t("Abmelden"), false) {
                    AlertDialog.Builder(this)
                        .setMessage(t("„{0}“ abmelden? Dort ist danach eine neue Anmeldung nötig.", name))
                        .setPositiveButton(t("Abmelden")) { _, _ ->
                            io.execute {
                                // Any exception becomes null and is reported as no connection.
                                val r = try { Sync.endSession(this@showDevices, id) } catch (e: Exception) { null }
                                main.post {
                                    when {
                                        r == null -> toast(t("Keine Verbindung zum Server."))
                                        r.first == 401 -> { dlg.dismiss(); toast(t("Abgemeldet. Bitte neu anmelden.")); show() }
                                        r.first == 200 -> {
                                            toast(t("Gerät abgemeldet"))
                                            // The response carries the updated session list, which
                                            // is only redrawn while the dialog is still open.
                                            if (dlg.isShowing) fill(r.second.optJSONArray("sitzungen"))
                                        }
                                        else -> toast(r.second.optString("fehler").ifBlank { t("Das hat nicht geklappt.") })
                                    }
                                }
                            }
                        }
                        .setNegativeButton(t("Abbrechen"), null)
                        .show()
                }, lp(WRAP_CONTENT, left = 8))
            }
            listBox.addView(row)
        }
        if (listBox.childCount == 0) infoBox(listBox, this, t("Die Liste ist gerade nicht abrufbar."))
    }
    // Placeholder until the background fetch returns; fill or infoBox replaces it.
    infoBox(listBox, this, t("Lade …"))
    io.execute {
        val r = try { Sync.sessions(this) } catch (e: Exception) { null }
        main.post {
            // Discards the result if the user closed the dialog while the request was running.
            if (!dlg.isShowing) return@post
            if (r?.first == 401) { dlg.dismiss(); toast(t("Abgemeldet. Bitte neu anmelden.")); show(); return@post }
            // A null result (exception) also lands here, because null is not 200.
            if (r?.first != 200) { infoBox(listBox, this, t("Die Liste ist gerade nicht abrufbar.")); return@post }
            // r is non-null here because its status passed the check above; a missing array
            // reaches fill as null and shows the empty-list message.
            fill(r!!.second.optJSONArray("sitzungen"))
        }
    }
}

/**
 * Clears the box first, so the message replaces any rows or an earlier message.
 */
private fun infoBox(box: LinearLayout, a: MainActivity, text: String) {
    box.removeAllViews()
    box.addView(a.label(text, 14f, a.p.sub), a.lp(top = 6, bot = 6))
}
