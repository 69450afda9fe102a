/*
 * Builds a dialog form for proposing an event: name, city, a kind, one or more dates, an organizer
 * link and an optional note. The picked dates live in a local list that both the date picker
 * callback and the send handler use. The send handler is attached in the show listener, so failed
 * validation leaves the dialog open. Valid input is packed into JSON, posted on a background
 * thread, and the result is handled back on the main thread.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.TypedValue
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

fun MainActivity.suggestEvent(kind: String) {
    val box = vbox(this).apply { setPadding(dp(20), dp(8), dp(20), 0) }
    box.addView(label(t("Fehlt ein Termin? Schick ihn uns. Wir prüfen ihn auf der Seite des Veranstalters und tragen ihn dann für alle ein."), 13f, p.sub))

    // Each call adds a caption and its input to box, so the form order follows the order of these
    // calls.
    fun field(hint: String, max: Int): EditText {
        box.addView(label(hint, 12f, p.sub, true), lp(top = 12, bottom = 4))
        val e = EditText(this); e.setTextColor(p.text); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        e.filters = arrayOf(InputFilter.LengthFilter(max))
        // longer fields (notes) may wrap over several lines
        e.setSingleLine(max <= 300)
        box.addView(e)
        return e
    }
    val fName = field(t("Name der Veranstaltung"), 100)
    val fCity = field(t("Stadt"), 60)
    box.addView(label(t("Art"), 12f, p.sub, true), lp(top = 12, bottom = 4))
    val kindIds = arrayOf("pride", "party", "fest", "xmas", "nye", "carn", "other")
    val kindLabels = arrayOf(t("Pride / CSD"), t("Party"), t("Festival"), t("Weihnachtsmarkt"), t("Silvester"), t("Karneval"), t("Anderes"))
    val kindSpin = Spinner(this).apply {
        adapter = ArrayAdapter(this@suggestEvent, android.R.layout.simple_spinner_dropdown_item, kindLabels)
        // A kind not in kindIds gives index -1, which becomes 0, so the spinner falls back to the
        // first entry.
        setSelection(kindIds.indexOf(kind).coerceAtLeast(0))
    }
    box.addView(kindSpin)
    box.addView(label(t("Datum"), 12f, p.sub, true), lp(top = 12, bottom = 4))
    val days = mutableListOf<String>()
    val daysView = label("", 14f, p.text, true)
    box.addView(daysView)
    // lateinit because the click lambda changes the text of add itself.
    lateinit var add: TextView
    add = chip("＋ " + t("Datum wählen"), false) {
        val c = Calendar.getInstance()
        // The picker's month is zero-based, so month index 2, day 5 becomes a string ending in
        // "-03-05".
        DatePickerDialog(this@suggestEvent, { _, y, m, d ->
            val iso = String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d)
            // Duplicate dates are ignored, and at most 20 are kept.
            if (iso !in days && days.size < 20) days += iso
            // The strings are zero-padded, so sorting them as text also sorts them by date.
            days.sort(); daysView.text = days.joinToString(", "); add.text = "＋ " + t("Weiteren Abend hinzufügen")
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }
    box.addView(add, lp(width = -2, top = 6))
    val fLink = field(t("Link zur Seite des Veranstalters"), 300)
    fLink.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
    fLink.setText("https://")
    val fNote = field(t("Anmerkung (freiwillig)"), 500)
    box.addView(label(t("Bitte nur Termine mit eigener Webseite oder Ticketseite – Instagram allein reicht leider nicht."), 12f, p.sub), lp(top = 8, bottom = 8))

    val dlg = AlertDialog.Builder(this)
        .setTitle("📝 " + t("Termin vorschlagen"))
        .setView(ScrollView(this).also { it.addView(box) })
        .setPositiveButton(t("Vorschlag senden"), null)
        .setNegativeButton(t("Abbrechen"), null)
        .create()
    dlg.setOnShowListener {
        val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.setOnClickListener {
            val name = fName.text.toString().trim()
            val city = fCity.text.toString().trim()
            val link = fLink.text.toString().trim()
            // Both lengths are counted after trimming.
            if (name.length < 3 || city.length < 2) { toast(t("Name und Stadt fehlen")); return@setOnClickListener }
            if (days.isEmpty()) { toast(t("Datum fehlt")); return@setOnClickListener }
            if (!link.matches(Regex("^https://\\S+\\.\\S+$"))) { toast(t("Bitte einen Link zur Seite des Veranstalters (https://…) angeben")); return@setOnClickListener }
            // Stays disabled while the request runs and is turned back on only on failure, so one
            // click cannot send twice.
            ok.isEnabled = false
            // kindIds and kindLabels are in the same order, so the spinner position maps straight
            // to an id.
            val body = JSONObject().put("name", name).put("stadt", city).put("art", kindIds[kindSpin.selectedItemPosition])
                .put("tage", JSONArray(days)).put("link", link).put("notiz", fNote.text.toString().trim())
            val ui = Handler(Looper.getMainLooper())
            val ex = Executors.newSingleThreadExecutor()
            ex.execute {
                // Any exception becomes status 0 with an empty object, which leads to the fallback
                // error text.
                val r = try { Sync.chat(this@suggestEvent, "POST", "vorschlag", body) } catch (e: Exception) { 0 to JSONObject() }
                // Only status 200 closes the dialog. Otherwise the response's "fehler" text is
                // shown, or the generic text if it is blank.
                ui.post {
                    if (r.first == 200) { dlg.dismiss(); toast("🙏 " + t("Danke! Wir schauen uns den Termin an.")) }
                    else { ok.isEnabled = true; toast(r.second.optString("fehler").ifBlank { t("Keine Verbindung.") }) }
                }
            }
            // Shutdown lets the queued task finish and then ends the thread. Each click creates
            // its own executor.
            ex.shutdown()
        }
    }
    dlg.show()
    dlg.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}
