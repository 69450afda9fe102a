/*
 * Builds two screens as extension functions on MainActivity, the filtered "Meine Apps" list and
 * the "Mehr" settings page, each as a vertical stack wrapped in a scroll page. The settings page
 * covers data and store options, category visibility, arrival notices, backup, account sync and
 * app info. It writes preference or sync state and then calls show() to rebuild the whole screen
 * from scratch, so every label reflects state read fresh on each build. Two helpers open the
 * support page with a confirmation dialog and turn an ISO date into a display string.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.Switch
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// --- MEINE (markierte) Apps -----------------------------------------------------------------------

fun MainActivity.mineScreen(): View {
    val page = vbox()
    page.addView(hero(
        locChip("📍 " + placeTitle()) { tab = MainActivity.Tab.HOME; placeOpen = true; show() },
        t("Meine Apps"), t("★ aus deinen Ordnern und 👤 als registriert markiert")))
    // The list gets its own container so fillList can fill it without touching the header above.
    val listWrap = vbox()
    page.addView(listWrap)
    // Suche und Kategorienfilter nur für diese Liste aussetzen, danach wiederherstellen
    val savedQuery = query; val savedCats = selectedCats.toList()
    // The saved category ids are copied with toList(), so clearing the live set does not empty the
    // saved copy.
    query = ""; selectedCats.clear()
    // An entry counts if it is marked mine or its stored user data says registered; entries with
    // no user data count as not registered.
    val mine = currentEntries().filter { (e, _) -> e.mine || UserData.get(e)?.registered == true }
    fillList(listWrap, mine, t("Für diesen Ort hast du keine eigenen oder registrierten Apps."))
    // Restoring after fillList means the lifted filter only affects building this list, and the
    // other tabs see the user's search again.
    query = savedQuery; selectedCats.addAll(savedCats)
    return scrollPage(page)
}

// --- MEHR -----------------------------------------------------------------------------------------

fun MainActivity.moreScreen(): View {
    val page = vbox(); page.addView(hero(null, t("Mehr"), null))

    val card = vbox(); card.background = round(p.card, 22f); card.setPadding(0, dp(6), 0, dp(6))
    page.addView(card, lp(left = 14, right = 14))
    // Every row here passes false for the fifth listItem argument, so only the arrow and last-row
    // flags vary.
    fun row(icon: String, title: String, value: String?, arrow: Boolean, last: Boolean, action: () -> Unit) {
        card.addView(listItem(icon, title, value, arrow, false, last, action))
    }
    // The empty action makes this an info-only row.
    row("🗓️", t("Datenstand"), formatDate(data.version), false, false) { }
    row("🔄", t("Daten jetzt aktualisieren"), null, true, false) { checkUpdate(false) }
    row("🛒", t("Apps öffnen in"), storeName(store()), true, false) { chooseStore() }
    row("📍", t("Standort neu bestimmen"), null, false, false) { requestLocation() }
    row("🌐", t("Webseite localappfinder.uk"), null, false, false) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://travelapps.example")))
        } catch (_: ActivityNotFoundException) {
            toast(t("Kein Browser gefunden"))
        }
    }

    // Kategorien ein-/ausblenden
    page.addView(label(t("KATEGORIEN ANZEIGEN"), 13f, p.sub, true), lp(left = 24, top = 18, right = 24, bottom = 6))
    val cCard = vbox(); cCard.background = round(p.card, 22f); cCard.setPadding(dp(10), dp(4), dp(10), dp(4))
    page.addView(cCard, lp(left = 14, right = 14))
    val hidden = hiddenCats()
    // Only ids that still belong to a known category are counted, so stale ids in the hidden set
    // do not raise the number.
    val hidCount = allCats().count { it.id in hidden }
    // Tapping toggles catsBoxOpen and rebuilds, so the checkbox list below appears or disappears
    // and the arrow flips between ▾ and ▴.
    cCard.addView(listItem("👁", t("Kategorien auswählen"),
        (if (hidCount == 0) t("alle sichtbar") else t("{0} ausgeblendet", hidCount)) + (if (catsBoxOpen) "  ▴" else "  ▾"),
        false, false, false) { catsBoxOpen = !catsBoxOpen; show() }.apply { setPadding(dp(12), dp(10), dp(12), dp(10)) })
    if (catsBoxOpen) allCats().forEach { c ->
        cCard.addView(CheckBox(this).apply {
            text = c.icon + "  " + c.name; setTextColor(p.text); textSize = 15f
            // A checked box means visible, which is the inverse of membership in the hidden set.
            isChecked = c.id !in hidden
            // The rebuild is posted rather than run directly, so the screen is replaced only after
            // the checkbox has finished dispatching its change.
            setOnCheckedChangeListener { _, on -> setCatVisible(c.id, on); main.post { show() } }
        }, lp(top = 2, bottom = 2))
    }
    page.addView(label(t("Ausgeblendete Kategorien erscheinen nirgends in Übersicht und Listen. Deine Wahl bleibt gespeichert, auch nach Updates."),
        12f, p.sub), lp(left = 24, top = 6, right = 24))

    // Hinweis beim Ankommen in einem neuen Land; Städte nur mit Hintergrund-Standortfreigabe
    page.addView(section(t("Hinweis beim Ankommen")))
    val arrCard = card(); arrCard.setPadding(dp(16), dp(8), dp(16), dp(10))
    // Both the setting and the ability to notify must hold, so the switch shows off when notices
    // are enabled but cannot be delivered.
    val arrOn = Arrival.enabled(this) && Arrival.canNotify(this)
    arrCard.addView(Switch(this).apply {
        text = t("Neues Land melden"); setTextColor(p.text); textSize = 15f
        isChecked = arrOn
        setOnCheckedChangeListener { _, on -> enableArrival(on) }
    }, lp(top = 2, bottom = 4))
    arrCard.addView(Switch(this).apply {
        text = t("Auch Städte erkennen"); setTextColor(if (arrOn) p.text else p.sub); textSize = 15f
        // With country notices off, the city switch is greyed out, disabled and unchecked,
        // whatever the stored city preference says.
        isEnabled = arrOn
        // Checked only when cities are wanted and background location is granted; a missing grant
        // shows it off even if the preference is set.
        isChecked = arrOn && Arrival.citiesWanted(this@moreScreen) && Arrival.hasBgLocation(this@moreScreen)
        setOnCheckedChangeListener { _, on -> enableArrivalCities(on) }
    }, lp(top = 2, bottom = 4))
    val arrHome = prefs.getString("arrHome", null)
    // A stored home code with no matching country gives null, which hides both the home line and
    // the reset chip.
    val homeCountry = arrHome?.let { c -> data.countries.firstOrNull { it.code == c } }
    arrCard.addView(label(t("Schaut etwa alle 3 Stunden nach: das Land über das Mobilfunknetz (ohne Standort, kostet keinen Strom), Städte nur mit Standort-Freigabe „Immer erlauben“ und nur über den zuletzt bekannten Standort des Handys, es wird nie aktiv gesucht. Dazu eine Erinnerung am Tag vor einer geplanten Reise.") +
        (if (homeCountry != null) "\n" + t("Ausgangsland: {0} (dort keine Meldung).", "${homeCountry.flag} ${homeCountry.name}") else ""),
        12f, p.sub).apply { setLineSpacing(0f, 1.15f) }, lp(top = 4))
    if (homeCountry != null) {
        arrCard.addView(hbox().apply { setPadding(0, dp(8), 0, 0)
            addView(chip(t("Ausgangsland neu festlegen"), false) {
                // Clearing the home and the last seen country and city makes the next run treat
                // the current country as home. The rebuild then drops this chip because arrHome is
                // gone.
                prefs.edit().remove("arrHome").remove("arrLastCountry").remove("arrLastCity").apply()
                toast(t("Beim nächsten Durchlauf wird das aktuelle Land als Ausgangsland gemerkt.")); show()
            }, lp(width = -2)) })
    }
    page.addView(arrCard, lp(left = 14, right = 14))

    // Backup
    val f1 = vbox(); f1.background = round(p.card, 22f); f1.setPadding(0, dp(6), 0, dp(6))
    page.addView(label(t("BACKUP DEINER ANGABEN"), 13f, p.sub, true), lp(left = 24, top = 18, right = 24, bottom = 6))
    page.addView(f1, lp(left = 14, right = 14))
    f1.addView(listItem("👤", t("Gespeicherte Angaben"), UserData.count().toString(), false, false, false) { })
    f1.addView(listItem("📤", t("Backup exportieren"), null, true, false, false) { startExport() })
    f1.addView(listItem("📥", t("Backup importieren"), null, true, false, false) { startImport() })
    // The count comes from the current index; the arrow is shown only when it is above zero,
    // though tapping always enters assign mode.
    val un = UserData.unassigned(index).size
    f1.addView(listItem("🔀", t("Nicht zugeordnete Einträge"), un.toString(), un > 0, false, false) {
        assignMode = true; show()
    })

    // Konto & Sync (freiwillig)
    page.addView(label(t("KONTO"), 13f, p.sub, true), lp(left = 24, top = 18, right = 24, bottom = 6))
    val acc = vbox(); acc.background = round(p.card, 22f); acc.setPadding(0, dp(6), 0, dp(6))
    page.addView(acc, lp(left = 14, right = 14))
    if (Sync.loggedIn(this)) {
        val ts = Sync.lastSync(this)
        // A timestamp of zero or less means no sync has happened yet; otherwise it is formatted as
        // date and time in the chosen UI locale.
        val synced = if (ts > 0) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, I18n.locale()).format(Date(ts))
            else t("noch nie")
        acc.addView(listItem("✅", t("Angemeldet"),
            Sync.lastError(this).ifBlank { t("abgeglichen: {0}", synced) }, false, false, false) { })
        acc.addView(listItem("🔄", t("Jetzt abgleichen"), null, true, false, false) {
            // The callback shows the error or a success toast and then rebuilds, so the status row
            // above picks up the new sync time.
            toast(t("Abgleich …")); syncNow(true) { toast(Sync.lastError(this).ifBlank { t("Abgeglichen") }); show() }
        })
        acc.addView(listItem("💻", t("Angemeldete Geräte"), null, true, false, false) { showDevices() })
        acc.addView(listItem("⚙️", t("Konto verwalten"), t("im Browser"), true, false, false) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://travelapps.example/app/#/konto")))
            } catch (_: ActivityNotFoundException) {
                toast(t("Kein Browser gefunden"))
            }
        })
        acc.addView(listItem("🚪", t("Abmelden"), null, true, false, false) {
            AlertDialog.Builder(this)
                .setTitle(t("Abmelden"))
                .setMessage(t("Deine Angaben bleiben auf diesem Handy, werden aber nicht mehr abgeglichen."))
                .setPositiveButton(t("Abmelden")) { _, _ -> io.execute { Sync.logout(this); main.post { toast(t("Abgemeldet")); show() } } }
                .setNegativeButton(t("Abbrechen"), null).show()
        })
    } else {
        // Letzten Fehler anzeigen, falls vorhanden
        Sync.lastError(this).takeIf { it.isNotBlank() }?.let { err ->
            acc.addView(listItem("⚠️", err, null, false, false, false) { })
        }
        // Shown in both the error and no-error cases, so a logged-out user can always start a
        // login.
        acc.addView(listItem("🔐", t("Anmelden"), t("Passkey oder Google"), true, false, false) { kontoLogin() })
    }
    page.addView(label(t("Freiwillig: Mit einem Konto werden deine Angaben, Reisen, Favoriten und ausgeblendeten Orte mit der Web-Version und deinen anderen Handys abgeglichen. Ohne Konto bleibt alles nur auf diesem Handy."),
        12f, p.sub), lp(left = 24, top = 6, right = 24))

    // App & Update
    var ver: String? = null
    // Any failure to read package info leaves ver null, which is displayed as "?".
    try { ver = packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { }
    // These rows go into the first card created at the top, so they appear under the data rows,
    // not at the end of the page.
    card.addView(listItem("ℹ️", t("App-Version"), ver ?: "?", false, false, false) { })
    card.addView(listItem("🚀", t("Nach App-Update suchen"), null, true, false, false) {
        toast(t("Suche nach Update …")); Updater.check(this, false)
    })
    card.addView(listItem("☕", t("Unterstützen"), t("freiwillig"), true, false, false) { showSupportDialog() })
    card.addView(listItem("©", "© 2026 Jana Beispiel", t("Alle Rechte vorbehalten"), false, false, false) { })

    page.addView(View(this), lp(height = dp(4)))
    page.addView(label(t("Tipps\n„Stadt“ = gilt nur für die gewählte Stadt\n„Wichtig“ = laut Quelle besonders empfohlen\n⚠ = als Tourist nutzbar, aber mit Einschränkung\n🔒 = nur mit Voraussetzung, z. B. lokale Nummer oder Konto (ganz unten)\nTippen auf eine App: Details, „Schon registriert“, Benutzername/E-Mail und Notizen"),
        13f, p.sub).apply { setLineSpacing(0f, 1.3f) }, lp(left = 24, top = 18, right = 24))
    return scrollPage(page)
}

// Freiwillige Unterstützung via Ko-fi; der Dialog weist darauf hin, dass es keine
// steuerlich absetzbare Spende ist.
const val SUPPORT_URL = "https://travelapps.example/unterstuetzen"

/**
 * Shows a confirmation dialog before leaving the app; choosing the positive button opens
 * SUPPORT_URL in a browser and shows a toast if no app can handle it, while cancel just closes the
 * dialog.
 */
fun MainActivity.showSupportDialog() {
    AlertDialog.Builder(this)
        .setTitle(t("☕ Unterstützen"))
        .setMessage(t("LocalAppFinder ist kostenlos und ohne Werbung. Wenn dir die App gefällt, kannst du die Entwicklung freiwillig mit einem Betrag deiner Wahl unterstützen. Du bekommst dafür nichts extra, alle Funktionen bleiben für alle frei. Die Zahlung läuft über Ko-fi. Das ist keine steuerlich absetzbare Spende."))
        .setPositiveButton(t("Zu Ko-fi")) { _, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)))
            } catch (_: ActivityNotFoundException) {
                toast(t("Kein Browser gefunden"))
            }
        }
        .setNegativeButton(t("Abbrechen"), null)
        .show()
}

// Datum passend zur Sprache: ISO-Datum (yyyy-MM-dd) auf Deutsch als dd.MM.yyyy,
// sonst im mittleren Datumsformat der gewählten Sprache.
fun MainActivity.formatDate(v: String): String {
    // Only the first ten characters are used, so a trailing time part is ignored.
    val parts = v.take(10).split("-")
    // Input that does not split into exactly three dash-separated parts is returned unchanged.
    if (parts.size != 3) return v
    if (I18n.lang() != "de") try {
        // For non-German languages a parse failure or null result falls through to the dotted
        // German form below.
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(v.take(10))
        if (d != null) return DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.locale()).format(d)
    } catch (_: Exception) { }
    // Reverses the three parts, so year-month-day becomes day.month.year joined with dots.
    return "${parts[2]}.${parts[1]}.${parts[0]}"
}
