package uk.brivoto.reiseapps

import android.annotation.SuppressLint
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.widget.Toast
import java.util.Locale

// Device-location helpers. The target country and city come from reverse-geocoding
// the current position.

fun MainActivity.detectLocation(silent: Boolean) {
    val lm = getSystemService(LocationManager::class.java) ?: return
    val provider = locProvider(lm)
    if (provider == null) { if (!silent) toast(t("Standort ist ausgeschaltet.")); return }
    if (!silent) toast(t("Ermittle Standort …"))
    currentLocation(lm, provider) { loc ->
        if (loc == null) { if (!silent) toast(t("Standort nicht gefunden.")); return@currentLocation }
        geocode(loc, silent)
    }
}

// Prefers the fused provider on Android 12+, then network, then gps on Android 12+.
fun MainActivity.locProvider(lm: LocationManager): String? = when {
    Build.VERSION.SDK_INT >= 31 && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
    Build.VERSION.SDK_INT >= 31 && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
    else -> null
}

// Falls back to the last known location when no current fix is delivered.
@SuppressLint("MissingPermission")
fun MainActivity.currentLocation(lm: LocationManager, provider: String, cb: (Location?) -> Unit) {
    // A missing location permission surfaces as SecurityException and is reported as "no
    // location".
    try {
        lm.getCurrentLocation(provider, null, mainExecutor) { loc ->
            cb(loc ?: try { lm.getLastKnownLocation(provider) } catch (e: SecurityException) { null })
        }
    } catch (e: SecurityException) { cb(null) }
}

// Reverse-geocodes a coordinate in the given locale. The result is posted to the
// main thread; below API 33 the blocking lookup runs on the io executor.
fun MainActivity.reverse(l: Location, locale: Locale, cb: (Address?) -> Unit) {
    val gc = Geocoder(this, locale)
    // Both paths deliver on other threads (the listener or the io executor), so the result is
    // always handed to cb on the main thread.
    val done: (Address?) -> Unit = { a -> main.post { cb(a) } }
    if (Build.VERSION.SDK_INT >= 33) {
        gc.getFromLocation(l.latitude, l.longitude, 1, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) { done(addresses.firstOrNull()) }
            override fun onError(errorMessage: String?) { done(null) }
        })
    } else {
        io.execute {
            // The blocking lookup can throw, for example when the service is unreachable. Any
            // failure becomes null.
            val a = try { @Suppress("DEPRECATION") gc.getFromLocation(l.latitude, l.longitude, 1)?.firstOrNull() } catch (e: Exception) { null }
            done(a)
        }
    }
}

fun MainActivity.geocode(l: Location, silent: Boolean) {
    if (!Geocoder.isPresent()) { if (!silent) toast(t("Ortsbestimmung auf diesem Gerät nicht verfügbar.")); return }
    // The lookup runs in English. The English town name is what localizeHere later searches for
    // and replaces.
    reverse(l, Locale.ENGLISH) { a -> applyAddress(a, silent, l) }
}

// The first non-blank of locality and sub-admin area.
fun MainActivity.townOf(a: Address?): String? =
    listOf(a?.locality, a?.subAdminArea).firstOrNull { !it.isNullOrBlank() }

// Looks up the town name in the UI language and replaces the English name wherever
// it is still shown. Skipped when the UI language is English.
fun MainActivity.localizeHere(l: Location, englishName: String) {
    if (Locale.getDefault().language == "en") return
    reverse(l, Locale.getDefault()) { a ->
        val name = townOf(a) ?: return@reverse
        if (name == englishName) return@reverse
        var changed = false
        // Replace only where the English name is still shown. A name set in the meantime is left
        // alone.
        if (hereName == englishName) {
            hereName = name; changed = true
            prefs.edit().putString("here", name).apply()
        }
        suggestion?.let { if (it.third == englishName) { suggestion = Triple(it.first, it.second, name); changed = true } }
        located?.let { if (it.third == englishName) { located = Triple(it.first, it.second, name); changed = true } }
        if (changed && detail == null) show()
    }
}

private fun MainActivity.overviewVisible(): Boolean =
    tab == MainActivity.Tab.HOME && !inList && !placesMode && detail == null

// Matches the address against the dataset: the country by code, then the first city
// whose match terms appear in one of the address parts. Without a matching city the
// geocoded town name is kept as station.
fun MainActivity.applyAddress(addr: Address?, silent: Boolean, l: Location) {
    val cc = addr?.countryCode
    if (cc == null) { if (!silent) toast(t("Land konnte nicht bestimmt werden.")); return }
    // Country codes are compared case-insensitively.
    val c = data.countries.firstOrNull { it.code.equals(cc, true) }
    if (c == null) { if (!silent) toast(t("Für {0} gibt es noch keine Daten.", addr.countryName ?: cc)); return }
    val cands = listOfNotNull(addr.locality, addr.subAdminArea, addr.adminArea, addr.subLocality)
        .map { it.lowercase() }
    val city: City? = c.cities.firstOrNull { city_ ->
        city_.match.any { m ->
            val term = m.lowercase()
            // Terms and address parts are both lowercased, and a term only needs to be contained
            // in a part. The first city in dataset order that matches wins, so a short term can
            // claim a longer town name.
            cands.any { cand -> cand == term || cand.contains(term) }
        }
    }
    // The geocoded town is kept only when no dataset city matched.
    val station = if (city != null) null else townOf(addr)
    // The cities are compared by name, so "no city" on both sides also counts as unchanged.
    val selectionUnchanged =
        country?.code == c.code && this.city?.name == city?.name
    val matchedPlace = Triple(c, city, station)
    if (silent) {
        val sameLocated = located == matchedPlace
        located = matchedPlace
        // No suggestion is offered when the current selection already matches the detected place.
        val newSuggestion = if (selectionUnchanged) null else matchedPlace
        val sameSuggestion = newSuggestion == suggestion
        suggestion = newSuggestion
        // When the selection already matches, keep the label in sync.
        if (selectionUnchanged && auto && hereName != station) {
            hereName = station
            prefs.edit().putString("here", hereName).apply()
        }
        // Redraw only when located or suggestion actually changed, and only while the overview is
        // on screen.
        if ((!sameLocated || !sameSuggestion) && overviewVisible()) show()
        if (station != null) localizeHere(l, station)
    } else {
        located = matchedPlace
        setPlace(c, city, true, station)
        val shown = city?.name ?: station ?: c.name
        toast(t("Standort: {0}", shown))
        if (station != null) localizeHere(l, station)
    }
}

fun MainActivity.toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
