package uk.brivoto.reiseapps

import app.ui.Category
import android.content.Context
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

/**
 * Leichtgewichtige Lokalisierung (One-App-All-Languages).
 * DE ist Quell- UND Fallback-Sprache (es wird NIE eine JSON-Datei dafür geladen).
 * Alle übrigen 30 Sprachen werden aus assets/i18n/<lang>.json nachgeladen.
 * Ohne passende Datei (oder bei einem fehlenden Eintrag) gilt der deutsche Text —
 * dadurch ist jeder `t("...")`-Aufruf vorwärtskompatibel und es entstehen nie leere Stellen.
 */
object I18n {
    /** Android Locale::getLanguage -> unsere assets-Code-Liste (ISO 639-1). */
    val LANGS = listOf(
        "de", "bg", "cs", "da", "el", "en", "es", "et", "fi", "fr", "ga",
        "hr", "hu", "is", "it", "lt", "lv", "mt", "nb", "nl", "pl", "pt",
        "ro", "ru", "sk", "sl", "sq", "sr", "sv", "tr", "uk"
    )

    @Volatile private var app: Context? = null
    @Volatile private var lang: String = "de"
    @Volatile private var uiLocale: Locale = Locale.GERMAN
    @Volatile private var table: Map<String, String> = emptyMap()   // i18n/<lang>.json — Oberflächentexte
    @Volatile private var tableLang: String = ""
    @Volatile private var dataEn: Map<String, String>? = null       // data_en.json — Inhalts-Übersetzungen (Hinweise)

    /** Einmal beim App-Start mit einem Context aufrufen, danach cheap Lookups. */
    @Synchronized
    fun init(ctx: Context) {
        app = ctx.applicationContext ?: ctx
        val sysLang = try {
            ctx.resources.configuration.locales[0]
        } catch (_: Exception) { null } ?: Locale.getDefault()
        var code = sysLang.language.lowercase()
        // Norwegian codes share the nb asset file.
        if (code == "no" || code == "nn") code = "nb"
        if (code !in LANGS) code = "en"                 // nicht abgedeckte Locale -> Englisch
        lang = code
        // Englischer Nutzer mit en-US soll en-US behalten; sonst neutrales en.
        val loc = when (code) {
            "sr" -> Locale.forLanguageTag("sr-Cyrl")    // Standardskript Serbisch ist Kyrillisch
            "en" -> if (sysLang.language == "en") sysLang else Locale.ENGLISH
            else -> sysLang
        }
        uiLocale = loc
        // The table is reloaded only when the language changes. tableLang starts empty, so the
        // first init always loads.
        if (tableLang != code) {
            // German never reads a file. t() returns the key itself as the text.
            table = if (code == "de") emptyMap() else readMap("i18n/$code.json")
            tableLang = code
        }
    }

    fun lang(): String = lang
    fun locale(): Locale = uiLocale

    /** Text nachschlagen; {0}, {1}, ... werden mit args ersetzt. DE (oder fehlender
     *  Eintrag) zeigt den deutschen Schlüsseltext = Fallback. */
    fun t(key: String, vararg args: Any): String {
        var s = if (lang == "de") key else (table[key] ?: key)
        // Placeholders are replaced in index order. An argument containing "{1}" is itself
        // replaced by a later pass.
        for (i in args.indices) s = s.replace("{$i}", args[i].toString())
        return s
    }

    /** Freitext-Inhalt (Hinweis-Texte) in die aktive Sprache übersetzen.
     *  Fehlt die Übersetzung oder ist die Sprache DE, kommt der deutsche Text zurück. */
    fun data(s: String): String {
        if (lang == "de" || s.isBlank()) return s
        // Loaded once, lazily, for every non-German language. The second null check inside the
        // lock stops parallel callers from reading the file twice.
        val d = dataEn ?: synchronized(this) { dataEn ?: readMap("data_en.json").also { dataEn = it } }
        return d[s] ?: s
    }

    /** Ländername in aktiver Sprache (weltweit nach ISO; Sonderwerte WW/ALL fest). */
    fun country(code: String, fallback: String): String {
        if (code == "WW") return t("Weltweit")
        if (code == "ALL") return t("Alle Länder")
        if (lang == "de") return fallback
        val name = try { Locale("", code).getDisplayCountry(uiLocale) } catch (_: Exception) { "" }
        // getDisplayCountry returns the code itself when it has no name, so that case also uses
        // the fallback.
        return if (name.isBlank() || name.equals(code, true)) fallback else name
    }

    /** App-Bereich (cat.<id>) in aktiver Sprache. */
    fun cat(id: String, fallback: String): String {
        if (lang == "de") return fallback
        // Tries cat.<id> first, then the German name as a plain key.
        return table["cat.$id"] ?: table[fallback] ?: fallback
    }

    /** ISO-4217-Währungsname in aktiver Sprache. */
    fun currency(code: String, fallback: String): String {
        if (lang == "de") return fallback
        return try { Currency.getInstance(code).getDisplayName(uiLocale) } catch (_: Exception) { fallback }
    }

    /** Kompletter Datensatz in aktive Sprache übersetzen (Wire-Keys bleiben unverändert). */
    fun localize(ds: Dataset): Dataset {
        if (lang == "de") return ds
        return ds.copy(
            categories = ds.categories.map { Category(it.id, cat(it.id, it.name), it.icon) },
            countries = ds.countries.map { c ->
                c.copy(
                    name = country(c.code, c.name),
                    apps = c.apps.map { localizeApp(it) },
                    cities = c.cities.map { ct -> ct.copy(apps = ct.apps.map { localizeApp(it) }) },
                    note = data(c.note),
                    lgbtqNote = data(c.lgbtqNote),
                    info = c.info?.copy(
                        currency = c.info.currency.map { (cur, fb) -> cur to currency(cur, fb) },
                        tip = data(c.info.tip)
                    )
                )
            }
        )
    }

    private fun localizeApp(a: AppEntry) = a.copy(note = data(a.note), req = data(a.req))

    /** assets/<path> als {schlüssel: eintrag}-Map lesen. Fehlt die Datei, gibt es
     *  eine leere Map — dann greift der Deutsch-Fallback in t()/data() automatisch. */
    private fun readMap(path: String): Map<String, String> = try {
        // Before init(), app is null and every lookup gets an empty map.
        val ctx = app ?: return emptyMap()
        val txt = ctx.assets.open(path).bufferedReader().use { it.readText() }
        val o = JSONObject(txt)
        // Double capacity keeps the default load factor from forcing a rehash while filling.
        HashMap<String, String>(o.length() * 2).apply {
            val keys = o.keys()
            // Empty values are skipped, so t() and data() fall back to the German key instead of
            // showing a blank.
            while (keys.hasNext()) { val k = keys.next(); val v = o.optString(k); if (v.isNotEmpty()) put(k, v) }
        }
    } catch (_: Exception) {
        emptyMap()
    }
}
