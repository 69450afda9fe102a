/*
 * Builds the LGBTQ+ places screen: a list of places around a centre, which is either the device
 * location or the saved city, with chips for centre, radius, kind of listing, kind of venue and
 * open-now. placesScreen reads the shared places state and calls loadPlaces whenever the result is
 * missing, belongs to another centre or radius, or is older than 30 minutes. loadPlaces finds the
 * centre through the location service or the Geocoder, then queryPlaces fetches places and a time
 * zone on background threads. queryPlaces posts the result, key, time and error back to the main
 * thread before calling show(). Radius, target and open-only settings live in prefs, while the
 * rest of the state lives on MainActivity.
 */
package uk.brivoto.reiseapps

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.Locale

/**
 * Entry card for another screen; tapping anywhere on it calls openPlaces, so the card itself is
 * the button.
 */
fun MainActivity.placesEntry(): View {
    val c = vbox()
    c.background = round(p.accentSoft, 20f)
    c.setPadding(dp(14), dp(12), dp(14), dp(12))
    c.isClickable = true
    c.setOnClickListener { openPlaces() }
    c.addView(
        label(
            t("🏳️‍🌈  LGBTQ+-Orte in der Nähe"), 15f, p.accent,
            true
        )
    )
    c.addView(
        label(
            t("Bars, Clubs, Saunas und Hotels live aus OpenStreetMap, dazu Spartacus, Everywhere Is Queer und QList"),
            12f, p.text
        ), lp(t = 2)
    )
    return c
}

/** Den Orte-Bereich öffnen. Ohne gespeicherten Ort wird vorausgewählt,
 *  ob schon ein Standort freigegeben ist. */
fun MainActivity.openPlaces() {
    // Clearing the error here matters because placesScreen never starts a load while placesError
    // is set.
    placesMode = true
    placesError = ""
    val granted = checkSelfPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // Ohne gespeicherten Ort kann nur der Standort helfen.
    placesUseMe = city == null || (auto && granted)
    show()
}

/**
 * The default of 3000 is one of the radius chip values; a stored value outside 1000, 3000, 10000
 * and 25000 would leave no radius chip selected.
 */
fun MainActivity.placesRadius(): Int =
    prefs.getInt("placesRadius", 3000)

/** Orte nach LGBTQ+-Zuordnung: queer (als LGBTQ+-Ort eingetragen), gay (nur schwule Einträge) */
fun MainActivity.placesScreen(): View {
    val c = vbox()

    // Zeile mit waagrecht scrollenden Chips für den Orte-Bereich.
    fun chipRow(items: List<View>) {
        val row = hbox()
        row.setPadding(dp(18), 0, dp(18), dp(8))
        for (item in items) row.addView(item, lp(w = LinearLayout.LayoutParams.WRAP_CONTENT, r = 8))
        c.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
    }

    // The back chip only leaves places mode; the loaded result and its key stay in memory for the
    // next visit.
    val chip = locChip("‹  " + placeTitle()) {
        placesMode = false; show()
    }
    val sub = if (placesUseMe) t("Rund um deinen Standort")
    else {
        val n = city?.name ?: placeTitle()
        t("Rund um {0}", n)
    }
    c.addView(hero(chip, t("LGBTQ+-Orte"), sub, 28f))

    // LGBTQ+-Hinweis des Landes zeigen
    country?.lgbtqNote?.takeIf { it.isNotBlank() }?.let { note ->
        val n = label(
            "ℹ️ $note", 13f, p.text
        )
        n.background = round(p.warnSoft, 14f)
        n.setPadding(dp(12), dp(8), dp(12), dp(8))
        c.addView(n, lp(l = 14, r = 14, b = 8))
    }


    // Standort oder eine gespeicherte Stadt als Mittelpunkt
    chipRow(listOfNotNull(
        chip(
            t("📍 Mein Standort"), placesUseMe
        ) {
            placesUseMe = true
            placesError = ""
            show()
        },
        city?.let { city ->
            chip(
                "🏙️ " + city.name, !placesUseMe
            ) {
                placesUseMe = false
                placesError = ""
                show()
            }
        }
    ))

    // Umkreis
    val radius = placesRadius()
    // The label uses integer division, so 1000 shows as "1 km" and 25000 as "25 km".
    chipRow(listOf(1000, 3000, 10000, 25000).map { m ->
        chip("${m / 1000} km", radius == m) {
            prefs.edit().putInt("placesRadius", m).apply()
            show()
        }
    })

    // Zuordnung: allgemein LGBTQ+, nur schwul, nur lesbisch, auch freundliche
    val target = placesTarget()
    chipRow(listOf(
        "queer" to t("🏳️‍🌈 Queere Orte"),
        "gay" to t("⚣ Gay"),
        "lesbian" to t("⚢ Lesbisch"),
        "all" to t("🤝 Auch freundliche")
    ).map { (id, label) ->
        chip(label, target == id) {
            // The venue filter is reset because the group counts below depend on the chosen
            // target, and a group kept from before might not exist under the new one.
            prefs.edit().putString("placesTarget", id).apply()
            placesGroup = ""
            show()
        }
    })

    // Filter nach Art der Einrichtung: nur Orte, die es gibt
    val loaded = placesResult
    // Group and open-now rows need a finished result; while a load runs they are hidden even if an
    // older result exists.
    if (loaded != null && !placesLoading) {
        val shown = loaded.filter { placeMatchesTarget(it) }
        val present = shown.groupingBy { it.group }.eachCount()
        // The group row appears only when at least two kinds of venue are present, since a single
        // kind gives nothing to choose between.
        if (present.size > 1) {
            val row = mutableListOf<View>()
            row.add(
                chip(
                    t("Alle Arten"), placesGroup.isEmpty()
                ) { placesGroup = ""; show() }
            )
            // Iterating Place.GROUPS keeps a fixed chip order; kinds missing from present are
            // skipped, so every chip has a count of at least 1.
            for (kind in Place.GROUPS) {
                val n = present[kind] ?: continue
                val icon = Place.GROUP_ICONS[kind] ?: ""
                row.add(
                    chip(
                        "$icon ${t(kind)} ($n)",
                        placesGroup == kind
                    ) {
                        // Tapping the chip that is already selected clears the filter again.
                        placesGroup =
                            if (placesGroup == kind) "" else kind
                        show()
                    }
                )
            }
            chipRow(row)
        }

        // Filter: nur jetzt geöffnete Orte
        val now = placesNow()
        val openCount = shown.count {
            // Every place is checked against the same holiday flag, worked out once for the
            // country and the current place time.
            OpeningHours.state(it.hours, now, HolidayUtil.isHoliday(country, now)).state ==
                    OpeningHours.State.OPEN
        }
        // The chip stays visible while open-only is on, even at a count of 0, so the filter can
        // still be switched off.
        if (openCount > 0 || placesOpenOnly()) {
            chipRow(listOf(
                chip(
                    t(
                        "🕒 Jetzt geöffnet ({0})", openCount
                    ), placesOpenOnly()
                ) {
                    prefs.edit().putBoolean(
                        "placesOpenOnly", !placesOpenOnly()
                    ).apply()
                    show()
                }
            ))
        }
    }

    // Null means no centre has been resolved yet.
    val wanted = placesWantedKey()
    // Order matters: loading wins over an error, and an error wins over the list.
    when {
        placesLoading -> c.addView(
            label(
                t("Suche in OpenStreetMap …"), 14f, p.sub
            ).apply { setPadding(dp(24), dp(16), dp(24), dp(8)) }
        )

        // Fehler mit der Möglichkeit, es erneut zu versuchen
        placesError.isNotBlank() -> {
            val err = label(
                "⚠ " + placesError, 14f, p.text
            )
            err.background = round(p.warnSoft, 14f)
            err.setPadding(
                dp(12), dp(10), dp(12), dp(10)
            )
            c.addView(err, lp(l = 14, r = 14, b = 6))
            val retry = hbox()
            retry.setPadding(dp(18), 0, dp(18), dp(6))
            retry.addView(
                chip(t("Erneut versuchen"), true) {
                    placesError = ""
                    // Clearing placesKey makes the stored result count as stale and also defeats
                    // the cache check in queryPlaces, so the retry really queries again.
                    placesKey = ""
                    show()
                },
                lp(w = LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            c.addView(retry)
        }

        // A result for another centre or radius is hidden rather than shown under the new
        // settings; it stays hidden until the matching query finishes.
        loaded != null && (wanted == null || wanted == placesKey) ->
            placesList(c, loaded)
    }

    // Example: a result fetched 31 minutes ago gives 1,860,000 ms, which is above 1,800,000, so it
    // is reloaded even if the key matches.
    val staleResult = loaded == null || (wanted != null && wanted != placesKey)
            || System.currentTimeMillis() - placesTime > 30 * 60 * 1000L

    // Loading starts from rendering itself; a shown error blocks automatic reloads until the retry
    // chip or a centre chip clears it.
    if (!placesLoading && placesError.isBlank() && staleResult
    ) loadPlaces()

    prideCard(c, country, city)

    // Spartacus-Karte für die Stadt oder das Land.
    val spartacus = Spartacus.link(
        this, country?.code, city?.name
    )
    // The pair holds the link and whether it points to the city page; the title then names the
    // city or the country, or is empty if that is missing.
    spartacus?.let { (spartacusUrl, spartacusInCity) ->
        val card = vbox()
        card.background = round(p.card, 22f)
        card.setPadding(
            dp(16), dp(12), dp(16), dp(12)
        )
        card.isClickable = true
        card.setOnClickListener { openUrl(spartacusUrl) }
        val where = if (spartacusInCity) city?.name ?: ""
        else country?.name ?: ""
        card.addView(
            label(
                t(
                    "🗺️  Spartacus: Bars, Clubs & Saunas in {0}",
                    where
                ),
                15f, p.accent, true
            )
        )
        card.addView(
            label(
                if (spartacusInCity)
                    t("Öffnet die Stadtseite des Spartacus Gay Guide im Browser")
                else t("Öffnet die Länderseite des Spartacus Gay Guide im Browser"),
                12f, p.sub
            ),
            lp(t = 2)
        )
        c.addView(
            card, lp(
                l = 14, t = 14, r = 14, b = 2
            )
        )
    }

    // Weitere Quellen: Apps mit eigenen Einträgen. Die Stadt wählt man
    // dort selbst.
    c.addView(
        label(
            t("🔗 WEITERE QUELLEN"), 13f, p.sub, true
        ),
        lp(l = 24, t = 16, r = 24, b = 4)
    )
    c.addView(
        label(
            t("Diese Apps haben eigene Einträge. Die Stadt suchst du dort selbst."),
            12f, p.sub
        ), lp(l = 24, r = 24, b = 6)
    )
    val card = vbox()
    card.background = round(p.card, 22f)
    card.setPadding(0, dp(4), 0, dp(4))
    // Apps aus der internationalen Liste, in fester Reihenfolge
    val international = data.countries.find { it.code == "WW" }?.apps
        ?: emptyList()
    val sources = listOf(
        "tm.gayguide",
        "com.everywhereisqueer.app",
        "app.qlist"
    ).mapNotNull { pkg -> international.find { it.pkg == pkg } }
    // A divider goes before every row except the first.
    sources.forEachIndexed { i, app ->
        if (i > 0) card.addView(
            View(this).apply {
                setBackgroundColor(
                    p.divider
                )
            },
            lp(
                h = 1, l = 68, r = 14
            )
        )
        card.addView(appRow(app, false))
    }
    if (sources.isNotEmpty()) c.addView(
        card,
        lp(l = 14, r = 14, b = 6)
    )

    c.addView(
        label(
            t(
                "Kartendaten © OpenStreetMap-Mitwirkende, Lizenz ODbL. " +
                        "Die Einträge stammen von Freiwilligen und können veraltet " +
                        "oder unvollständig sein. In Ländern mit Verfolgung werden " +
                        "solche Orte oft bewusst nicht eingetragen."
            ),
            11f, p.sub
        )
            .apply {
                setPadding(dp(24), dp(12), dp(24), 0)
                isClickable = true
                setOnClickListener {
                    openUrl("https://www.openstreetmap.org/copyright")
                }
            })
    return scrollPage(c)
}

/**
 * The key has the same format as the one queryPlaces stores, for example "me|52.520,13.405|3000";
 * rounding to three decimals makes tiny centre changes give the same key.
 */
fun MainActivity.placesWantedKey(): String? {
    val ce = placesCenter ?: return null
    return String.format(
        java.util.Locale.ROOT, "%s|%.3f,%.3f|%d",
        if (placesUseMe) "me" else "city", ce[0], ce[1], placesRadius()
    )
}

fun MainActivity.placesNow(): java.util.Calendar =
    PlaceTime.calendar(placesZone)

fun MainActivity.placesOpenOnly(): Boolean =
    prefs.getBoolean("placesOpenOnly", false)

/**
 * Gewählte Zuordnung der Orte:
 * queer   = als LGBTQ+-Ort eingetragen
 * gay     = als schwul eingetragen
 * lesbian = als lesbisch eingetragen
 * all     = auch LGBTQ+-freundliche Orte
 */
fun MainActivity.placesTarget(): String =
    prefs.getString("placesTarget", "queer") ?: "queer"

/**
 * "queer" and any unexpected stored value both fall through to the primary-level check.
 */
fun MainActivity.placeMatchesTarget(pl: Place): Boolean = when (placesTarget()) {
    "gay" -> pl.gay
    "lesbian" -> pl.lesbian
    "all" -> true
    else -> pl.level == "primary"
}

/** Trefferliste im gewählten Umkreis. */
fun MainActivity.placesList(c: LinearLayout, all: List<Place>) {
    val ce = placesCenter
    val openOnly = placesOpenOnly()
    val now = placesNow()
    // Offen-Zustand von jedem Ort nur einmal berechnen und merken.
    val holiday = HolidayUtil.isHoliday(country, now)
    // Each place's opening state is computed once and reused for the filter, the clock line and
    // the rows.
    val stateOf = all.associateWith { OpeningHours.state(it.hours, now, holiday) }

    val entries = all.filter { placeMatchesTarget(it) }
        .filter { placesGroup.isEmpty() || it.group == placesGroup }
        .filter {
            !openOnly || stateOf[it]?.state ==
                    OpeningHours.State.OPEN
        }.map { pl ->
            val d = FloatArray(1)
            if (ce != null) Location.distanceBetween(
                ce[0], ce[1], pl.lat, pl.lon, d
            )
            pl to d[0]
        }.sortedBy { it.second }

    c.addView(
        label(
            t(
                if (entries.size == 1) "🗺️ {0} ORT IM UMKREIS VON {1} KM"
                else "🗺️ {0} ORTE IM UMKREIS VON {1} KM",
                entries.size, placesRadius() / 1000
            ), 13f, p.sub, true
        ), lp(l = 24, t = 10, r = 24, b = if (openOnly) 0 else 6)
    )

    // The clock line is shown only if at least one place has a known opening state, since
    // otherwise the time is not used.
    if (stateOf.values.any { it.state != OpeningHours.State.UNKNOWN }) {
        val zone = placesZone
        val nowText =
            String.format(java.util.Locale.ROOT, "%02d:%02d", now[java.util.Calendar.HOUR_OF_DAY], now[java.util.Calendar.MINUTE])
        // A non-null offset from PlaceTime is labelled as server time, otherwise as the phone
        // clock.
        val clock = if (PlaceTime.offsetMs != null)
            t("Zeitserver") else t("Handyuhr")
        c.addView(
            label(
                "🕒 " + (if (zone != null) t(
                    "Ortszeit {0} ({1}, {2})", nowText,
                    zone.substringAfterLast('/').replace('_', ' '), clock
                )
                else t("Zeit {0} laut Handy-Zeitzone, Zeitzone des Orts unbekannt", nowText)),
                12f, p.sub
            ), lp(l = 24, r = 24, b = 4)
        )
    }

    if (openOnly) c.addView(
        label(
            t(
                "Nur Orte, die laut OpenStreetMap jetzt geöffnet haben. " +
                        "Angaben ohne Gewähr."
            ), 12f, p.sub
        ), lp(l = 24, r = 24, b = 6)
    )

    // The map chip needs a centre, because without one the distances and the view around them mean
    // nothing.
    if (entries.isNotEmpty() && ce != null) {
        val onMap = hbox()
        onMap.setPadding(dp(18), 0, dp(18), dp(8))
        onMap.addView(
            chip(t("🗺️ Alle auf der Karte zeigen"), true) {
                showPlacesMap(entries)
            }, lp(w = LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        c.addView(onMap)
    }

    if (entries.isEmpty()) {
        val target = placesTarget()
        // Hints are tried in order. Open-only comes first. Next, for gay or lesbian, the hint
        // points to queer places when primary places exist. Any other non-empty result, outside
        // "all", can only hold friendly places. Otherwise nothing was found at all.
        val hint = when {
            openOnly ->
                t("Laut OpenStreetMap hat hier gerade kein passender Ort geöffnet. Tippe auf „Jetzt geöffnet“, um alle zu sehen.")
            (target == "gay" || target == "lesbian") && all.any { it.level == "primary" } ->
                if (target == "gay")
                    t("Hier ist kein Ort ausdrücklich als schwul eingetragen. Viele Orte stehen in OpenStreetMap nur allgemein als LGBTQ+-Ort drin, die siehst du unter „Queere Orte“.")
                else
                    t("Hier ist kein Ort ausdrücklich als lesbisch eingetragen. Viele Orte stehen in OpenStreetMap nur allgemein als LGBTQ+-Ort drin, die siehst du unter „Queere Orte“.")

            target != "all" && all.isNotEmpty() ->
                t("Hier sind nur LGBTQ+-freundliche Orte eingetragen. Die siehst du unter „Auch freundliche“.")

            else ->
                t("In OpenStreetMap ist hier nichts eingetragen. Probiere einen größeren Umkreis oder die Apps unten.")
        }
        c.addView(
            label(hint, 14f, p.sub).apply {
                setPadding(
                    dp(24), 0, dp(24), dp(6)
                )
            })
        return
    }

    val card = vbox()
    card.background = round(p.card, 22f)
    card.setPadding(0, dp(4), 0, dp(4))
    entries.forEachIndexed { i, (pl, metres) ->
        if (i > 0) card.addView(
            View(this).apply {
                setBackgroundColor(
                    p.divider
                )
            },
            lp(h = 1, l = 16, r = 14)
        )
        val row = hbox()
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(16), dp(10), dp(12), dp(10))
        row.isClickable = true
        row.setOnClickListener { openMap(pl) }

        val textCol = vbox()
        textCol.addView(label(pl.name, 15f, p.text, true))
        // Example: 1520 m shows as "1.5 km" with the locale's decimal mark, and 840.7 m shows as
        // "840 m" because toInt cuts off the fraction.
        val distanceText = if (metres >= 1000) String.format(
            I18n.locale(), "%.1f km",
            metres / 1000
        )
        else "${metres.toInt()} m"
        // A place marked both gay and lesbian matches neither of the first two cases and is tagged
        // by its level.
        val tag = when {
            pl.gay && !pl.lesbian -> t("⚣ gay")
            pl.lesbian && !pl.gay -> t("⚢ lesbisch")
            pl.level == "primary" -> t("🏳️‍🌈 LGBTQ+-Ort")
            else -> t("🤝 LGBTQ+-freundlich")
        }
        textCol.addView(
            label(
                t(pl.kind) + " · " + distanceText + " · " + tag,
                12f, p.sub
            ),
            lp(t = 2)
        )
        // Offen/Geschlossen auf einen Blick
        stateOf[pl]?.takeIf { it.state != OpeningHours.State.UNKNOWN }
            ?.let { res ->
                val open = res.state == OpeningHours.State.OPEN
                // The opening text is appended only when it is not blank.
                val line = (if (open) t("● Geöffnet") else t("● Geschlossen")) +
                        (if (res.text.isNotBlank()) " · ${res.text}" else "")
                textCol.addView(
                    label(
                        line, 12.5f, if (open) p.ok else p.sub, true
                    ), lp(t = 2)
                )
            }
        if (pl.address.isNotBlank()) textCol.addView(
            label(
                pl.address, 12f, p.sub
            ), lp(t = 1)
        )
        if (pl.hours.isNotBlank()) textCol.addView(
            label("🕒 " + pl.hours, 12f, p.sub).apply {
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            }, lp(t = 1)
        )
        // Width 0 with weight 1 lets the text column take all the space left over by the Web
        // button.
        row.addView(
            textCol,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )

        if (pl.website.isNotBlank()) {
            val web = label("Web", 12f, p.accent, true)
            web.background = round(p.accentSoft, 16f)
            web.setPadding(dp(12), dp(7), dp(12), dp(7))
            web.setOnClickListener {
                val u = if (pl.website.startsWith("http")) pl.website
                else "https://" + pl.website
                try {
                    // Any failure to start the browser ends in a toast instead of a crash.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                } catch (e: Exception) {
                    toast(t("Webseite lässt sich nicht öffnen."))
                }
            }
            row.addView(web)
        }
        card.addView(row)
    }
    c.addView(card, lp(l = 14, r = 14, b = 4))
}

/** Karten-App öffnen, sonst OpenStreetMap im Browser. */
fun MainActivity.openMap(pl: Place) {
    // The geo URI repeats the coordinates in q so that a map app shows a pin labelled with the
    // encoded name.
    val geo =
        "geo:${pl.lat},${pl.lon}?q=${pl.lat},${pl.lon}(${Uri.encode(pl.name)})"
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)))
    } catch (e: ActivityNotFoundException) {
        // Runs only when no app handles the geo URI, and opens the web map at zoom 18 on the same
        // spot.
        openUrl("https://www.openstreetmap.org/?mlat=${pl.lat}&mlon=${pl.lon}#map=18/${pl.lat}/${pl.lon}")
    }
}

/** Mittelpunkt feststellen und Orte holen. */
fun MainActivity.loadPlaces() {
    // useMe is captured so that resolve can tell when the user switched centre mode while the
    // lookup was running.
    placesLoading = true
    val useMe = placesUseMe
    // Standort feststellen oder Stadt nachschlagen. Die Trefferliste haengt
    // am Ergebnis. Bei Fehlschlag bleibt der Grund stehen.
    val resolve: (DoubleArray?, String) -> Unit = { center, problem ->
        main.post {
            if (useMe != placesUseMe) {
                // The centre mode changed while resolving, so this centre is dropped and the
                // next render starts a load for the current mode.
                placesLoading = false
                if (placesMode) show()
            } else if (center == null) {
                placesLoading = false
                placesError = problem
                if (placesMode) show()
            } else {
                placesCenter = center
                queryPlaces(center)
            }
        }
    }
    if (useMe) {
        val granted = checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Without permission no error is set and loading is cleared, so the screen does not show
        // an error while the permission dialog is open.
        if (!granted) {
            // No error is set, so the screen returns to its normal state. The permission request
            // uses REQ_PLACES.
            placesLoading = false
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), MainActivity.REQ_PLACES
            )
            return
        }
        // A missing location service or provider both lead to the same location-off message.
        val manager = getSystemService(LocationManager::class.java)
            ?: return resolve(
                null, t("Standort ist ausgeschaltet.")
            )
        val provider = locProvider(manager) ?: return resolve(
            null,
            t("Standort ist ausgeschaltet.")
        )
        currentLocation(manager, provider) { location ->
            if (location == null) resolve(
                null, t("Standort nicht gefunden.")
            )
            else resolve(
                doubleArrayOf(
                    location.latitude, location.longitude
                ), ""
            )
        }
    } else {
        val city = city
        val country = country
        // Both city and country are needed, because the query adds the country name to the city
        // name.
        if (city == null || country == null) return resolve(
            null,
            t("Bitte eine Stadt wählen oder den Standort nutzen.")
        )
        else if (!Geocoder.isPresent()) return resolve(
            null,
            t("Ortssuche auf diesem Gerät nicht verfügbar.")
        )
        else {
            // An English Geocoder and an English country name keep the query in one language, e.g.
            // "Paris, France".
            val geocoder = Geocoder(this, Locale.ENGLISH)
            // Den englischen Landesnamen anhaengen, damit der Stadtname
            // eindeutig wird.
            val name = city.match.firstOrNull() ?: city.name
            // The country name from the entry is used only when the English name comes out blank.
            val query = name + ", " + java.util.Locale("", country.code)
                .getDisplayCountry(java.util.Locale.ENGLISH).ifBlank { country.name }
            val apply: (Address?) -> Unit = { a ->
                if (a == null || !a.hasLatitude()) resolve(
                    null, t(
                        "{0} wurde nicht gefunden.",
                        city.name
                    )
                )
                else resolve(
                    doubleArrayOf(
                        a.latitude,
                        a.longitude
                    ), ""
                )
            }
            // From API 33 on, the Geocoder answers through a listener; before that the blocking
            // call runs on io, and any exception counts as not found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) geocoder.getFromLocationName(
                query, 1, object : Geocoder.GeocodeListener {
                    // Das Ergebnis geht ueber apply und main.post zurueck
                    override fun onGeocode(addresses: MutableList<Address>) =
                        apply(addresses.firstOrNull())
                    override fun onError(errorMessage: String?) = apply(null)
                })
            else io.execute {
                val a = try {
                    @Suppress("DEPRECATION") geocoder.getFromLocationName(
                        query, 1
                    )?.firstOrNull()
                } catch (e: Exception) {
                    null
                }
                apply(a)
            }
        }
    }
    // The posted show makes the loading text appear. The check is repeated because a resolve
    // posted earlier may already have cleared placesLoading.
    if (placesMode) main.post {
        if (placesLoading && placesMode)
            show()
    }
}

/** Orte im Umkreis abfragen und anzeigen, mit Zwischenspeicher. */
fun MainActivity.queryPlaces(ce: DoubleArray) {
    // With the same key, a stored result and an age under 30 minutes, no query is made and only
    // the loading state is cleared.
    val radius = placesRadius()
    val key = String.format(
        java.util.Locale.ROOT, "%s|%.3f,%.3f|%d",
        if (placesUseMe) "me" else "city", ce[0], ce[1], radius
    )
    if (key == placesKey && placesResult != null
        && System.currentTimeMillis() - placesTime < 30 * 60 * 1000L
    ) {
        placesLoading = false
        if (placesMode) show()
        return
    }
    Thread {
        try {
            // Ortszeit parallel zur Orts-Abfrage holen: Abgleich mit dem
            // Zeitserver und Zeitzone des Landes.
            val useMe = placesUseMe
            // In location mode there is no country code, so the zone comes from the coordinates
            // instead.
            val countryCode = if (useMe) null else country?.code
            var zone: String? = null
            // The time lookup runs in parallel with the places query; as a daemon thread it cannot
            // keep the process alive.
            val timeThread = Thread {
                PlaceTime.sync()
                zone = try { PlaceTime.countryZone(countryCode) } catch (e: Exception) { null }
                // Ohne brauchbaren Landescode die Koordinaten fragen,
                // damit auch der Standort-Modus eine Zeit bekommt.
                if (zone == null) zone = Places.timezone(ce[0], ce[1])
            }.apply { isDaemon = true; start() }
            val result = Places.query(ce[0], ce[1], radius)
            // Waits at most 8 seconds after the query for the time lookup; if it is not done by
            // then, zone may still be null.
            timeThread.join(8000)
            // All results are set in one main-thread post, so the screen never sees a new result
            // with an old key or time.
            main.post {
                placesZone = zone
                placesResult = result
                placesKey = key
                placesTime = System.currentTimeMillis()
                placesLoading = false
                placesError = ""
                if (placesMode) show()
            }
        } catch (e: Exception) {
            main.post {
                placesLoading = false
                // A timeout is reported before a busy state when both flags are set; any other
                // exception gives the generic message.
                val head = when {
                    e is Places.AllFailedException && e.timeout ->
                        t("Die OpenStreetMap-Server haben zu lange gebraucht. " +
                                "Bitte erneut versuchen oder einen kleineren Umkreis wählen.")
                    e is Places.AllFailedException && e.busy ->
                        t("Die OpenStreetMap-Server sind gerade ausgelastet. " +
                                "Bitte in etwa 30 Sekunden erneut versuchen.")
                    else -> t("Kein OpenStreetMap-Server erreichbar.")
                }
                val detail = if (e is Places.AllFailedException)
                    // Gründe je Server auflisten
                    e.reasons.joinToString("\n") { "• $it" }
                else e.message.orEmpty()
                // The head and the detail are joined with a newline; a blank detail leaves only
                // the head.
                placesError = if (detail.isNotBlank()) "$head\n$detail" else head
                if (placesMode) show()
            }
        }
    }.start()
}
