package uk.brivoto.reiseapps

import android.net.Uri
import android.widget.LinearLayout

// Lesezeichen: Länder und Städte markieren (eine ID je Zeile in "favs", Städte als "Code|Stadt").
fun MainActivity.placeId(co:Country, ci:City?) = ci?.let{cityId(co,it)} ?: co.code
/**
 * split("") yields one blank entry, so filtering blanks turns an unset or empty "favs" into an
 * empty list.
 */
fun MainActivity.favIds() = (prefs.getString("favs","") ?: "").split("\n").filter{it.isNotBlank()}
fun MainActivity.isFav(co:Country, ci:City?) = favIds().contains(placeId(co,ci))
fun MainActivity.toggleFav(co:Country, ci:City?) {
    val id = placeId(co,ci); val l = favIds().toMutableList()
    // remove() returns true if the ID was already present, so a present ID is removed and a new
    // one is appended at the end.
    val added = if (l.remove(id)) false else { l.add(id); true }
    prefs.edit().putString("favs", l.joinToString("\n")).apply()
    toast(if (added) "★ "+t("{0} gemerkt",ci?.name?:co.name) else t("Aus den Favoriten entfernt"))
    show(this)
}
// Favoriten als Orte aufgelöst (Land oder Stadt); unbekannte IDs still übersprungen
fun MainActivity.favPlaces(): List<Pair<Country,City?>> = favIds().mapNotNull { id ->
    val code = id.substringBefore("|")
    val co = data.countries.firstOrNull { it.code == code } ?: return@mapNotNull null
    // Only the first "|" separates code from city name. The name must match exactly, otherwise the
    // entry is dropped like an unknown country.
    if (id.contains("|")) { val cn = id.substringAfter("|"); co.cities.firstOrNull{it.name==cn}?.let{co to it} }
    else co to null
}
// Abschnitt ★ Favoriten – nur wenn vorhanden, Tippen springt zum Ort,
// langer Druck öffnet das Orts-Menü.
fun MainActivity.favSection(c: LinearLayout) {
    // Only favourites that still resolve count, so the section is hidden when none do.
    val fp = favPlaces(); if (fp.isEmpty()) return
    c.addView(section(this,"★ "+t("Favoriten")))
    val box = card(this)
    fp.forEachIndexed { i,(co,ci) ->
        if (i>0) box.addView(divider(this,56))
        val cnt = Catalog.entriesFor(data,co,ci,hiddenCats()).first.size
        val r = listItem(co.flag, ci?.let{"${it.name}  ·  ${co.name}"}?:co.name,
            "$cnt", true, false, false) { setPlace(co,ci,false) }
        r.setOnLongClickListener { placeMenu(co,ci); true }
        box.addView(r)
    }
    c.addView(box, lp(this, l = 14, r = 14, b = 6))
}

// --- Lesbare Web-Links/Texte zum Teilen ---
fun webLink(co: Country, ci: City?) =
    "https://apps.example/app/#/" + Uri.encode(co.code) + (ci?.let{"/"+Uri.encode(it.name)} ?: "")

// App-Link für Teilen/Kopieren. Bei Plattform "ios" gibt es für Android-Downloads ("dl") keinen
// Link; sonst den App-Store-Link oder, ohne iOS-Link, die "url".
fun appLink(a: AppEntry, s: String = "play"): String? = if (a.dl!=null)
        (if (s=="ios") null else a.dl)
    else if (s=="ios") storeWebLink(a,s) ?: a.url
    else if (a.pkg!=null && !a.nostore) storeWebLink(a,s) else a.url
fun MainActivity.shareText(co: Country, ci: City?, s: String = "play"): String {
    val pool = Catalog.entriesFor(data,co,ci,hiddenCats()).first
        .filter{it.first.use!="no" && (s!="ios" || it.first.dl==null)}   // "nie" & – beim iOS-Teilen – Android-only raus
    val imp = pool.filter{Catalog.important(it.first)||it.second}
    // Falls back to the whole pool when nothing is important, then caps at 15. Example: pool 40
    // with none important gives 15 lines.
    val list = (if (imp.isEmpty()) pool else imp).take(15)
    // Klartext mit einer Zeile je App, darunter der Link
    val b = StringBuilder()
    b.append(co.flag).append(" ").append(t("Apps für {0}", ci?.name?:co.name)).append(if (ci!=null){" (${co.name})"}else{""}).append("\n\n")
    list.forEach{ (a,_)->
        b.append("• ").append(a.name); if(a.note.isNotBlank()) b.append(": ").append(a.note.take(80))
        appLink(a,s)?.let{ b.append("\n  ").append(it) }
        b.append("\n")
    }
    // The remainder counts against the pool, not the important subset. Example: pool 20, 5
    // important gives 5 listed and "15 weitere".
    if(pool.size>list.size) b.append("\n").append(t("… und {0} weitere.",pool.size-list.size)).append("\n")
    b.append("\n").append(t("Alle Apps:")).append(" ").append(webLink(co,ci)).append("\n")
    b.append(t("Gefunden mit LocalAppFinder"))
    return b.toString()
}
fun MainActivity.sharePlace(co: Country, ci: City?) {
    askSharePlatform() { plat ->
        val s = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_SUBJECT, t("Apps für {0}", ci?.name?:co.name))
            .putExtra(android.content.Intent.EXTRA_TEXT, shareText(co,ci,plat))
        // The launch is wrapped so a failure only shows a toast instead of crashing.
        try { startActivity(android.content.Intent.createChooser(s, t("Teilen"))) }
        catch (e: Exception) { toast(t("Teilen ist hier nicht möglich")) }
    }
}
