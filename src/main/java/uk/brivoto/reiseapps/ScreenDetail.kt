/*
 * Builds the detail screen for one app entry and the backup file pickers, as extension functions
 * on MainActivity. openDetail stores the entry and city flag in activity state, then calls show().
 * detailScreen assembles a header, an info card with banners and action chips, an autosaving
 * account form and an info list. The form shares pendingSave with flushSave: each edit reposts one
 * delayed save on main, and flushSave must run before leaving the screen. startExport and
 * startImport launch document pickers whose results come back tagged REQ_EXPORT or REQ_IMPORT.
 */
package uk.brivoto.reiseapps

import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// —— Detail & Nutzerdaten —————————————————————————————————————
fun MainActivity.openDetail(a: AppEntry, isCity: Boolean) { detail = a; detailIsCity = isCity; show() }

/** Offenes Debounce-Speichern sofort ausführen (z. B. vor dem Zurückgehen), sonst geht die letzte Eingabe verloren. */
fun MainActivity.flushSave() { val r = pendingSave ?: return; main.removeCallbacks(r); r.run(); pendingSave = null }

/**
 * installed is read once per build, so chip labels change only when the screen is rebuilt.
 */
fun MainActivity.detailScreen(a: AppEntry, isCity: Boolean): View {
    val page = vbox(); val installed = isInstalled(a.pkg)
    val cat = allCats().firstOrNull { it.id == catOf(a) }

    // The back chip flushes before clearing detail, so input typed within the last 500 ms is still
    // written. The subtitle joins category and city parts with " · ". With no matching category
    // and isCity false, it is empty.
    page.addView(hero(locChip("‹  ${t("Zurück")}") { flushSave(); detail = null; show() },
        a.name, listOfNotNull(cat?.let { "${it.icon} ${it.name}" }, if (isCity) t("nur {0}", city?.name ?: t("Stadt")) else null).joinToString(" · "), 28f))

    val card = vbox().apply {
        background = round(p.card, 22f); setPadding(dp(16), dp(14), dp(16), dp(14))
        addView(hbox().apply {
            addView(appIcon(a, installed))
            val txt = vbox().apply {
                setPadding(dp(12), 0, 0, 0)
                if (installed) addView(label(t("✓ installiert"), 13f, p.ok, true))
                if (a.note.isNotBlank()) addView(label(a.note, 13f, p.sub), lp(t = 2))
                // Own entries never get the "important" label. They show the star label instead.
                if (a.ess && !a.mine) addView(label(t("Wichtig laut Quelle"), 12f, p.accent, true), lp(t = 2))
                if (a.mine) addView(label(t("★ aus deinen eigenen Ordnern"), 12f, p.sub), lp(t = 2))
            }
            addView(txt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    // Warnbanner bei nicht nutzbarer App bzw. nötigen Voraussetzungen
    if (a.use == "no" || a.req.isNotBlank()) {
        // use == "no" takes precedence. Blank req with use "no" shows the lock text with the
        // generic fallback, while req "NFC" with any other use shows "⚠ NFC".
        val text = if (a.use == "no") {
            val what = a.req.ifBlank { t("lokale Voraussetzungen") }
            t("🔒 Nur mit Voraussetzungen: {0}", what)
        } else "⚠ ${a.req}"
        card.addView(label(text, 13f, p.tagText, true).apply { background = round(p.tagBg, 10f); setPadding(dp(10), dp(6), dp(10), dp(6)) }, lp(t = 10))
    }

    // Regionale Sperre – als Banner; Tippen öffnet die detaillierte Erklärung
    val reg = regionSperre(a)
    // Tapping the banner passes the same reg value to regionHilfe.
    if (reg != null) {
        card.addView(label("${regionText(reg)}  ›", 13f, p.tagText, true)
            .apply { background = round(p.tagBg, 10f); setPadding(dp(10), dp(6), dp(10), dp(6)); setOnClickListener { regionHilfe(a, reg) } }, lp(t = 10))
    }

    card.addView(hbox().apply {
        setPadding(0, dp(12), 0, 0)
        // Aktion je Installationsstand sauber getrennt:
        //  • installiert            → Öffnen
        //  • nicht installiert      → den EINEN passenden Download-Knopf (APK / Webseite / Store)
        // Der Web-Link erscheint als eigener gleichrangiger Knopf, wenn zusätzlich ein APK-Download existiert.
        addView(chip(if (installed) t("Öffnen") else when {
            a.dl != null -> t("APK herunterladen")
            webFirst(a) -> t("Webseite öffnen")
            else -> t("In {0}", storeShort())
        }, true) { open(a, installed) }, lp(w = -2, r = 8))
        // Both dl and url are needed here. With only a url, the primary chip already covers the
        // website.
        if (a.dl != null && a.url != null)
            addView(chip(t("Webseite"), false) { openUrl(a.url) }, lp(w = -2, r = 8))
        // The store chip needs nostore false, and either an installed app or a web-only entry
        // without a package id.
        if (!a.nostore && (installed || (a.pkg == null && a.url != null)))
            addView(chip(storeShort(), false) { openStore(a) }, lp(w = -2))
    })
    page.addView(card, lp(l = 14, r = 14))

    // Nutzerdaten
    page.addView(label(t("MEIN KONTO"), 13f, p.sub, true), lp(l = 24, t = 18, r = 24, b = 6))
    val form = vbox(); form.background = round(p.card, 22f); form.setPadding(dp(16), dp(10), dp(16), dp(14))
    // existing is null for an entry never saved. The switch then starts off, the fields start
    // empty and the status is grey.
    val existing = UserData.get(a)
    val swReg = Switch(this).apply { text = t("Schon registriert"); setTextColor(p.text); textSize = 16f; isChecked = existing?.registered == true }
    form.addView(swReg, lp(b = 6))

    // Appends a caption and an EditText to form and returns the field. multi gives a top-aligned
    // box of at least four lines; otherwise it is a single-line field typed as an email address.
    fun field(hint: String, value: String, multi: Boolean): EditText {
        form.addView(label(hint, 12f, p.sub, true), lp(t = 8))
        val e = EditText(this)
        e.setText(value); e.setTextColor(p.text); e.setHintTextColor(p.sub); e.textSize = 15f
        e.background = round(p.bg, 12f, p.divider); e.setPadding(dp(12), dp(10), dp(12), dp(10))
        if (multi) { e.minLines = 4; e.gravity = Gravity.TOP or Gravity.START; e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
        else { e.isSingleLine = true; e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        form.addView(e, lp(t = 4)); return e
    }
    val acc = field(t("E-Mail oder Benutzername"), existing?.account ?: "", false).apply { hint = t("z. B. name@mail.de") }
    val notes = field(t("Notizen"), existing?.notes ?: "", true).apply { hint = t("z. B. Tarif, Kundennummer, Besonderheiten") }
    val status = label(if (existing != null) t("✓ Gespeichert") else t("Wird automatisch gespeichert"), 12f, if (existing != null) p.ok else p.sub, existing != null)
    form.addView(status, lp(t = 10))

    // Debounced-Autosave: getippte Daten werden kurz nach der letzten Änderung gespeichert, danach „Gespeichert".
    val doSave = Runnable {
        UserData.put(this, a, swReg.isChecked, acc.text.toString(), notes.text.toString())
        prefs.edit().putBoolean("hintSeen", true).apply()
        status.text = t("✓ Gespeichert"); status.setTextColor(p.ok); pendingSave = null
    }
    // Cancels the save already posted and posts doSave again 500 ms later. A burst of keystrokes
    // therefore yields one write, 500 ms after the last change.
    fun schedule() {
        pendingSave?.let { main.removeCallbacks(it) }
        pendingSave = doSave
        status.text = t("Speichern …"); status.setTextColor(p.sub)
        main.postDelayed(doSave, 500)
    }
    swReg.setOnCheckedChangeListener { _, _ -> schedule() }
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = schedule()
    }
    // Listeners are attached after field() filled in the stored values, so building the screen
    // does not trigger a save.
    acc.addTextChangedListener(watcher); notes.addTextChangedListener(watcher)
    page.addView(form, lp(l = 14, r = 14))
    page.addView(label(t("Bitte keine Passwörter eintragen, das Backup ist nicht verschlüsselt."), 12f, p.sub), lp(l = 24, t = 8, r = 24))

    page.addView(label(t("INFOS"), 13f, p.sub, true), lp(l = 24, t = 18, r = 24, b = 6))
    val info = vbox(); info.background = round(p.card, 22f); info.setPadding(0, dp(6), 0, dp(6))
    // Paket-Zeile ist nur eine Info über die Store-ID, ohne Aktion.
    info.addView(listItem("🆔", t("Store-ID"), a.pkg ?: t("keine"), false, false, false) { })
    // The row appears only when source is non-null. If starting the activity throws, a toast is
    // shown instead.
    a.source?.let { src -> info.addView(listItem("🔗", t("Quelle öffnen"), null, false, false, false) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(src))) } catch (e: Exception) { toast(t("Link lässt sich nicht öffnen")) }
    }) }
    page.addView(info, lp(l = 14, r = 14))
    return scrollPage(page)
}

fun MainActivity.hintBanner(c: LinearLayout) {
    // Returns early once any detail-form save has set hintSeen.
    if (prefs.getBoolean("hintSeen", false)) return
    c.addView(label(t("💡 Tippe auf eine App, um „Schon registriert“, deinen Benutzernamen oder deine E-Mail und Notizen einzutragen."), 13f, p.text)
        .apply { background = round(p.accentSoft, 16f); setPadding(dp(14), dp(10), dp(14), dp(10)) }, lp(l = 14, r = 14, b = 6))
}

// —— Backup-Import/-Export ——————————————————————————————————
fun MainActivity.startExport() {
    // Locale.ROOT keeps the date pattern independent of the device language, giving names like
    // localappfinder-backup-YYYY-MM-DD.json.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    // REQ_EXPORT marks the export result in onActivityResult, and import uses REQ_IMPORT. The
    // two must stay distinct.
    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE); type = "application/json"
        putExtra(Intent.EXTRA_TITLE, "localappfinder-backup-$date.json")
    }, MainActivity.REQ_EXPORT)
}

fun MainActivity.startImport() {
    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "application/octet-stream"))
    }, MainActivity.REQ_IMPORT)
}
