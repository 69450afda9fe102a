/*
 * Turns country data and OpenStreetMap query results into what the trip screens show. buildIndex
 * folds every country and city entry into lookup maps keyed by AppDataStore.keyFor and by
 * normalized name, plus per-key flag strings and origin labels. collectEntries walks a trip's
 * segments against the same dataset. parseElements filters raw OSM JSON down to LGBTQ-tagged
 * places and classifies each one through categoryOf. The remaining functions serve plan sharing,
 * holiday cards and location requests, and a few shared cached fields sit on the object itself.
 */
package app.ui

import android.icu.util.TimeZone
import android.location.Location
import android.location.LocationManager
import android.widget.LinearLayout
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Hilfsfunktionen für Länderdaten, Orte, Reisen und Feiertage. */
object EventUtils {

    /** Baut aus einem Länder-Datensatz einen Index über alle Einträge von Land und Städten. */
    fun buildIndex(ds: EventDataset): FlightDataHolder {
        // byKey is a LinkedHashMap that spans all countries, so it keeps the first entry seen per
        // key, in first-seen order; byName is keyed by AppDataStore.normalizeName.
        val byKey = LinkedHashMap<String, AppEntry>()
        val byName = HashMap<String, AppEntry>()
        val codesByKey = HashMap<String, LinkedHashSet<String>>()
        val scopesByKey = HashMap<String, LinkedHashSet<String>>()
        for (country in ds.countries) {
            // Entries of the WW record still go into byKey, byName and the flag sets; they only
            // get no origin label in scopesByKey.
            val isWorld = country.code == "WW"
            val cities = country.cities
            val countryApps = country.apps
            val flag = country.flag
            // Weltweite Einträge (WW) erhalten keine Herkunftsangabe
            if (!isWorld) {
                val countryName = country.name
                // Each scope label is "flag country" for country-level entries and "flag city,
                // country" for city entries; the LinkedHashSet drops repeated labels and keeps
                // their first order.
                for (e in countryApps) scopesByKey.getOrPut(AppDataStore.keyFor(e)) {
                    LinkedHashSet()
                }.add("$flag $countryName")
                for (c in cities) for (e in c.apps) scopesByKey.getOrPut(AppDataStore.keyFor(e)) {
                    LinkedHashSet()
                }.add("$flag ${c.name}, $countryName")
            }
            val all = ArrayList<AppEntry>()
            for (c in cities) all += c.apps
            // Country entries come before city entries, so when both share a key the country-level
            // entry is the one kept in byKey.
            for (e in (countryApps + all).toList()) {
                val k = AppDataStore.keyFor(e)
                if (k !in byKey) {
                    // erstes Vorkommen gewinnt
                    byKey[k] = e
                }
                val nk = AppDataStore.normalizeName(e.name)
                val existing = byName[nk] // bevorzugt den Eintrag, der eine Notiz trägt
                // The first entry per normalized name stays unless it has no note and a later one
                // has; a later noted entry never replaces an earlier noted one.
                if (existing == null || (existing.note == null && e.note != null)) byName[nk] = e
                // Flaggen der Länder je Eintrag sammeln
                codesByKey.getOrPut(k) { LinkedHashSet() }.add(flag)
            }
        }
        // Flags are kept in insertion order without repeats and cut to six, while teamCountries
        // counts all of them, so an entry listed in 8 countries gets 6 joined flags and the count
        // 8.
        val teamColors = codesByKey.mapValues { it.value.toList().take(6).joinToString("") }
        val teamCountries = codesByKey.mapValues { it.value.size }
        val scopesLabels = scopesByKey.mapValues { it.value.toList() }
        return FlightDataHolder(ds, byKey, byName, teamColors, teamCountries, scopesLabels)
    }
    // === Orte finden (OpenStreetMap) ===

    /** Wandelt eine JSON-Antwort mit OSM-Elementen in Orte um. */
    @Throws(IOException::class, JSONException::class)
    fun parseElements(json: String): List<Event> {
        // Malformed input makes the JSONObject constructor throw JSONException, which is declared
        // on the function.
        val root = JSONObject(json)
        val remark = root.optString("remark", "")
        // A remark containing "runtime error" ends parsing with an IOException, carrying the short
        // message "timeout" when the remark also mentions "timed out", and the whole remark
        // otherwise.
        if (remark.contains("runtime error", ignoreCase = true)) {
            // Fehlermeldung aus dem Feld remark als Ausnahme weiterreichen
            val msg = if (remark.contains("timed out", ignoreCase = true)) "timeout" else remark
            throw IOException(msg)
        }
        // A response without an elements array gives an empty list, not an error.
        val elements = root.optJSONArray("elements") ?: return emptyList()
        val out = ArrayList<Event>()
        val seen = HashSet<String>()
        for (i in 0 until elements.length()) {
            val el = elements.getJSONObject(i)
            // Elements without tags cannot be classified and are skipped, as are toilets.
            val tags = el.optJSONObject("tags") ?: continue
            if (tags.optString("amenity", "") == "toilets") continue;
            val primaryValues = setOf("primary", "only")
            val genderValues = setOf("primary", "only", "yes")
            // "yes" counts for the gay and lesbian keys but not for the plain lgbtq key, so
            // gay=yes already makes a place primary below.
            val gay = genderValues.contains(tags.optString("gay", ""))
                    || genderValues.contains(tags.optString("lgbtq:gay", ""))
                    || genderValues.contains(tags.optString("lgbtq:men", ""))
            val lesbian = genderValues.contains(tags.optString("lesbian", ""))
                    || genderValues.contains(tags.optString("lgbtq:lesbian", ""))
                    || genderValues.contains(tags.optString("lgbtq:women", ""))
            var primary = primaryValues.contains(tags.optString("lgbtq", ""))
                    || gay || lesbian
            val targetKeys = listOf("lgbtq", "gay", "lesbian", "lgbtq:gay", "lgbtq:men", "lgbtq:lesbian", "lgbtq:women")
            // Any target key set to "welcome" wins; failing that, lgbtq=yes also makes the place
            // welcome.
            var welcome = if (targetKeys.isNotEmpty() && targetKeys.any { tags.optString(it, "") == "welcome" }) true
            else tags.optString("lgbtq", "") == "yes"
            // Only places that are primary or welcome go on; everything else is dropped here.
            if (!(primary || welcome)) continue;

            val lat: Double;
            val lon: Double
            // Elements with their own lat and lon are used directly; the others need a center
            // object, and those without one are skipped.
            if (el.has("lat")) {
                lat = el.getDouble("lat"); lon = el.getDouble("lon")
            } else {
                val c = el.optJSONObject("center") ?: continue
                lat = c.getDouble("lat"); lon = c.getDouble("lon")
            }
            // Primary outranks welcome when both apply.
            val tier = if (primary) "primary" else "welcome"
            val cat = categoryOf(tags.optString("amenity"), tags.optString("leisure"), tags.optString("tourism"), tags.optString("shop"), tags)
            // Name falls back from name to name:de to name:en, skipping blank values, and finally
            // to the translated category, so nameless places still get a label.
            val name = tags.optString("name", "").takeIf { it.isNotBlank() } ?: tags.optString("name:de", "").takeIf { it.isNotBlank() } ?: tags.optString("name:en", "").takeIf { it.isNotBlank() } ?: translate(cat)
            // Key example: "Café X" at 52.520008, 13.404954 becomes "café x|52.5200,13.4050"; the
            // four decimals make points about 11 m apart with the same name count as one.
            val key = name.lowercase(Locale.ROOT) + "|" + String.format(Locale.ROOT, "%.4f,%.4f", lat, lon)
            // seen.add returns false for a key already taken, so later duplicates are dropped and
            // the first one stays.
            if (!seen.add(key)) continue;
            // Adresse aus addr:*-Tags
            val streetLine = listOf(tags.optString("addr:street", ""), tags.optString("addr:housenumber", "")).filter { it.isNotBlank() }.joinToString(" ")
            val adresse = listOf(tags.optString("addr:postcode", ""), tags.optString("addr:city", "")).filter { it.isNotBlank() }.joinToString(" ")
            val address = listOf(streetLine, adresse).filter { it.isNotBlank() }.joinToString(", ")
            // Website-Tag: website / contact:website / url
            val website = tags.optString("website", "").takeIf { it.isNotBlank() } ?: tags.optString("contact:website", "").takeIf { it.isNotBlank() } ?: tags.optString("url", "")
            out += Event(
                name = name,
                category = cat,
                tier = tier,
                lat = lat,
                lon = lon,
                adresse = address,
                oeffnungszeiten = tags.optString("opening_hours", ""),
                website = website,
                gay = gay,
                lesbian = lesbian
            )
        }
        return out
    }

    // Reihenfolge der Prüfung: amenity, leisure, tourism, natural, shop
    private fun categoryOf(amenity: String, leisure: String, tourism: String, shop: String, tags: JSONObject): String = when {
        // Branches are checked top to bottom and the first match wins, so amenity=bar with
        // tourism=hotel gives "Bar"; optString without a default yields "" for missing tags.
        amenity == "fast_food" -> "Imbiss"
        amenity == "restaurant" -> "Restaurant"
        amenity == "cafe" -> "Café"
        amenity == "bar" -> "Bar"
        amenity == "pub" -> "Kneipe"
        amenity == "nightclub" -> "Club"
        amenity == "theatre" -> "Theater"
        amenity == "cinema" -> "Kino"
        amenity == "arts_centre" -> "Kulturzentrum"
        amenity == "library" -> "Bibliothek"
        amenity == "community_centre" -> "Community-Zentrum"
        amenity == "social_centre" || amenity == "social_facility" -> "Beratung und Soziales"
        amenity == "doctors" || amenity == "clinic" -> "Gesundheit"
        amenity == "stripclub" -> "Stripclub"
        // Sauna is matched through either amenity or leisure.
        amenity == "sauna" || leisure == "sauna" -> "Sauna"
        leisure == "dance" -> "Tanzlokal"
        leisure == "sports_club" || leisure == "sports_centre" -> "Sport"
        leisure == "fitness_centre" -> "Fitnessstudio"
        leisure == "beach" || leisure == "beach_resort" -> "Strand"
        tourism == "museum" -> "Museum"
        tourism == "attraction" -> "Sehenswürdigkeit"
        tourism == "hotel" -> "Hotel"
        tourism == "hostel" -> "Hostel"
        tourism == "guest_house" -> "Pension"
        tourism == "apartment" -> "Ferienwohnung"
        tags.optString("natural") == "beach" -> "Strand"
        shop == "clothes" -> "Kleidung"
        shop == "books" -> "Buchhandlung"
        shop == "hairdresser" -> "Friseur"
        shop == "erotic" -> "Erotikladen"
        // Without a shop tag the healthcare, office and club keys decide, and "Ort" is the
        // fallback; any shop value not listed above gives "Geschäft".
        shop == "" -> if (tags.has("healthcare")) "Gesundheit" else if (tags.has("office") || tags.has("club")) "Verein oder Organisation" else "Ort"
        else -> "Geschäft"
    }


    /**
     * Sammelt die Einträge aller Reiseziele ohne Dubletten. Ohne „alle Apps" bleiben nur
     * hervorgehobene Einträge und solche mit gesetztem zweitem Paar-Glied.
     */
    fun collectEntries(data: EventDataset, t: Trip, namedPlace: Set<*>): ArrayList<Pair<AppEntry, Boolean>> {
        // seen holds keyFor values across all segments, so an entry reached through several
        // destinations is added once, with the Boolean of its first segment.
        val seen = HashSet<String>()
        val out = ArrayList<Pair<AppEntry, Boolean>>()
        // Segments with the same code and area are visited once; a null area counts as empty.
        for (s in t.getSegments().distinctBy { it.code + "|" + (it.area ?: "") }) {
            // Segments whose code has no country in the dataset add nothing.
            val country = data.countries.firstOrNull { it.code == s.code } ?: continue
            // The city is matched by exact name and is null when the area names none; only the
            // first element of the returned pair is used.
            var entries = buildCategoryChoices(data, country, country.cities.firstOrNull { u -> u.name == s.area }, namedPlace).first
            entries = entries.filter { p -> p.first.status != "no" }
            // && binds tighter than ||, so a true second value alone keeps an entry even when it
            // is neither essential, featured nor of kind "entry".
            val shown = if (t.allApps) entries else entries.filter { p -> p.first.status != "no" && (p.first.essential || p.first.featured || p.first.kind == "entry") || p.second }
            for (p in shown) if (seen.add(AppDataStore.keyFor(p.first))) out.add(p)
        }
        return out
    }

    /** Kanonische Zeitzone eines Landes, falls es genau eine gibt – sonst null. */
    fun timeZoneForCountry(code: String?): String? {
        // Only two-character region codes are looked up; null, blank or other lengths give null.
        if (code == null || code.isBlank() || code.length != 2) return null
        // The region code is uppercased before the ICU lookup; singleOrNull gives null both for no
        // zone and for several zones.
        val ids = TimeZone.getAvailableIDs(TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, code.uppercase(Locale.ROOT), null)
        return ids.singleOrNull()
    }

    /** Reise als JSON zum Teilen: interne Felder raus, „ref" je nach withNotes. */
    fun toPlanJson(e: Trip, withNotes: Boolean): JSONObject =
        HolidayStore.toJson(e).apply {
            // These top-level keys are removed from the JSON built by HolidayStore.toJson before
            // it is shared.
            for (k in listOf("id", "done", "allApps", "reminded", "updated", "teilen"))
                remove(k)
            // Each object in the plan array loses "rem" always, and "ref" unless withNotes is
            // true; non-object items are skipped.
            optJSONArray("plan")?.let { pa ->
                for (i in 0 until pa.length()) pa.optJSONObject(i)?.let { pt ->
                    pt.remove("rem")
                    if (!withNotes) pt.remove("ref")
                }
            }
        }

    /** Karte mit den gesetzlichen Feiertagen des Landes im Reisezeitraum. */
    fun HostActivity.addHolidays(panel: LinearLayout, e: Trip, country: Country, from: String, to: String) {
        // Without country info, without any holidays or without a start date, no card is added at
        // all.
        val info = country.info ?: return
        if (info.holidays.isEmpty() || from.isBlank()) return
        // A blank end date makes the range a single day; the filter compares date strings
        // lexically, so from and to must use the same date format as the holidays.
        val end = if (to.isBlank()) from else to
        val during = info.holidays.filter { h -> h.date >= from && h.date <= end }
        val card = TripLayouts.createCardLayout(this, 20f)
        card.setPadding(0, TripLayouts.dpToPx(this, 10), 0, TripLayouts.dpToPx(this, 10))
        card.addView(TripLayouts.createTextView(this, translate("🎉 Feiertage während der Reise"), 15f, palette().textColor, true), TripLayouts.makeLayoutParams(this, left = 16, right = 16, bottom = 4))
        // An empty range still shows the card, with a "none" message instead of dates.
        if (during.isEmpty()) card.addView(TripLayouts.createTextView(this, translate("Keine gesetzlichen Feiertage in diesem Zeitraum."), 13f, palette().secondaryTextColor, false), TripLayouts.makeLayoutParams(this, left = 16, right = 16))
        else {
            populateDates(card, during, this)
            card.addView(TripLayouts.createTextView(this, translate("An Feiertagen haben Geschäfte und Behörden oft zu, Bus und Bahn fahren seltener."), 12f, palette().secondaryTextColor, false), TripLayouts.makeLayoutParams(this, left = 16, top = 6, right = 16))
        }
        // The source line is added in both cases, as the last row of the card.
        card.addView(TripLayouts.createTextView(this, translate("Quelle: date.nager.at, ohne Gewähr"), 11f, palette().secondaryTextColor, false), TripLayouts.makeLayoutParams(this, left = 16, top = 6, right = 16))
        panel.addView(card, TripLayouts.makeLayoutParams(this, left = 14, right = 14, bottom = 10))
    }

    /**
     * Requests a single current fix from the given provider, with no cancellation signal; the
     * result is delivered through mainExecutor, so the listener runs on the main thread.
     */
    fun HostActivity.requestCurrentLocation(locationManager: LocationManager, provider: String, callback: (Location?) -> Unit) {
        try {
            locationManager.getCurrentLocation(provider, null, mainExecutor, LocationListenerAdapter(callback, locationManager, provider))
        } catch (e: SecurityException) {
            // A missing location permission surfaces as SecurityException, and the caller then
            // receives null, the same value used for "no location".
            callback(null)
        }
    }

    @JvmField var cachedLabel: String? = null
    @Volatile @JvmField var cachedFlag: Boolean? = null
    @Volatile @JvmField var cachedLong: Long? = null
    @Volatile @JvmField var cachedLongValue: Long = 0

}
