/*
 * Adds a floating button that opens Loci, a full-screen dialog with a local web page, and builds
 * the JSON that page reads. openLoci shows the dialog at once, builds the data on io with
 * lociDaten, and only then loads the page, so the page's daten() call through the LafLoci bridge
 * sees the finished data. Through the bridge the page can also open https links, open an app from
 * the current entries, and close the dialog.
 */
package uk.brivoto.reiseapps

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Loci-Knopf unten rechts bei Land und Stadt; nicht bei "ALL" und "WW".
fun MainActivity.addLociButton(co: Country, ci: City?) {
    // "ALL" and "WW" get no button, so Loci only opens for a real country, optionally narrowed to
    // a city.
    if (co.code == "ALL" || co.code == "WW") return
    val d = 56
    val btn = FrameLayout(this)
    btn.background = round(this, p.card, 40f, p.divider)
    btn.elevation = dp(this, 6).toFloat()
    btn.setPadding(dp(this, 6), dp(this, 5), dp(this, 6), dp(this, 3))
    // The 52 by d (56) dp figure plus the 6/5/6/3 padding gives a 64 by 64 dp button.
    btn.addView(LociView(this, darkNow), FrameLayout.LayoutParams(dp(this, 52), dp(this, d)))
    btn.contentDescription = t("Frag Loci")
    btn.isClickable = true
    btn.setOnClickListener { openLoci(co, ci) }
    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.END)
    lp.setMargins(0, 0, dp(this, 16), dp(this, 16))
    container.addView(btn, lp)
}

@SuppressLint("SetJavaScriptEnabled")
fun MainActivity.openLoci(co: Country, ci: City?) {
    val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar)
    val wrap = LinearLayout(this)
    wrap.orientation = LinearLayout.VERTICAL
    wrap.setBackgroundColor(p.bg)
    val wv = WebView(this)
    wv.settings.javaScriptEnabled = true
    wv.settings.domStorageEnabled = false
    wv.settings.allowFileAccess = true
    wv.setBackgroundColor(p.bg)
    // die App-Liste: Loci nennt nur Paket oder Namen, wir öffnen die App hier
    val alle = currentEntries().map { it.first }
    var daten = "{}"
    // Bridge methods run on a WebView thread, not the UI thread, so each one that opens something
    // or dismisses goes through runOnUiThread.
    wv.addJavascriptInterface(object {
        // Returns "{}" until the io task assigns the built JSON; the page is only loaded after
        // that assignment.
        @JavascriptInterface fun daten(): String = daten
        @JavascriptInterface fun url(u: String) {
            if (u.startsWith("https://")) runOnUiThread { openUrl(u) }
        }
        @JavascriptInterface fun app(pkg: String, name: String) {
            runOnUiThread {
                // A non-empty package must match; otherwise the name must match exactly. With no
                // match the call does nothing, e.g. app("", "Maps") takes the first entry named
                // Maps.
                val e = alle.firstOrNull { (pkg.isNotEmpty() && it.pkg == pkg) || it.name == name }
                    ?: return@runOnUiThread
                if (webFirst(e)) e.url?.let { openUrl(it) } else openStore(e)
            }
        }
        @JavascriptInterface fun zu() { runOnUiThread { dialog.dismiss() } }
    }, "LafLoci")
    wv.webViewClient = object : WebViewClient() {
        // Nur https nach außen öffnen.
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            // Returning true for every request keeps the WebView on the asset page: https goes to
            // openUrl, any other scheme is dropped.
            val u = req.url.scheme == "https"
            if (u) openUrl(req.url.toString())
            return true // alles andere ignorieren wir
        }
    }
    wrap.addView(wv, LinearLayout.LayoutParams(-1, 0, 1f))
    dialog.setContentView(wrap)
    dialog.window?.let { win ->
        win.setLayout(-1, -1)
        win.setBackgroundDrawable(ColorDrawable(p.bg))
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Without this the window fits the system bars itself and the inset listener below gets
        // nothing to pad.
        @Suppress("DEPRECATION") win.setDecorFitsSystemWindows(false)
        wrap.setOnApplyWindowInsetsListener { v, ins ->
            val b = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                or WindowInsets.Type.displayCutout())
            // Padding by bars, keyboard and cutout keeps the page clear of them; CONSUMED stops
            // the insets being applied again further down.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsets.CONSUMED
        }
    }
    // The WebView is destroyed on dismiss, which is why the io callback checks isShowing before
    // loading.
    dialog.setOnDismissListener { wv.destroy() }
    dialog.show()
    // Daten im Hintergrund bauen, dann die Seite laden, falls der Dialog noch offen ist.
    io.execute {
        // Any failure while reading or parsing falls back to an empty object, so the page still
        // loads.
        val json = try { lociDaten(co, ci) } catch (e: Exception) { "{}" }
        daten = json
        main.post { if (dialog.isShowing) wv.loadUrl("file:///android_asset/loci/index.html") }
    }
}

/**
 * Drops the alpha byte: 0xFF2E323B becomes "#2E323B".
 */
private fun hex(c: Int) = "#%06X".format(c and 0xFFFFFF)

/** Baut alle Daten für die Loci-Seite als JSON. */
private fun MainActivity.lociDaten(co: Country, ci: City?): String {
    val lang = I18n.lang()
    // data.json aus filesDir, sonst aus den Assets
    val f = File(filesDir, "data.json")
    // A data.json in filesDir takes precedence over the asset copy.
    val text = if (f.exists()) f.readText() else assets.open("data.json").bufferedReader().use { it.readText() }
    val root = JSONObject(text)
    var landObj: JSONObject? = null
    run { val a = root.getJSONArray("countries")
        for (i in 0 until a.length()) { val o = a.getJSONObject(i); if (o.optString("code") == co.code) { landObj = o; break } } }
    // Without a country whose code matches, the page gets "{}" as on an error.
    val land = landObj ?: return "{}"
    val cityObj: JSONObject? = ci?.let { c ->
        val a = land.optJSONArray("cities") ?: JSONArray()
        (0 until a.length()).asSequence().map { a.getJSONObject(it) }.firstOrNull { it.optString("name") == c.name }
    }
    val i18nLoci = try {
        assets.open("loci/i18n/$lang.json").bufferedReader().use { it.readText() }
    } catch (e: Exception) { "{}" }
    // kunde-Texte in die UI-Sprache
    val kunde = JSONObject()
    (ci?.kunde.orEmpty() + co.info?.kunde.orEmpty()).forEach { k ->
        kunde.put(k.text, KundeTexte.tr(this, k.text))
    }
    val daten = JSONObject()
    co.info?.tip?.takeIf { it.isNotBlank() }?.let { daten.put(it, I18n.data(it)) }
    val kats = JSONObject()
    data.categories.forEach { kats.put(it.id, I18n.cat(it.id, it.name)) }
    // Daten der anderen Länder: Notrufe, Währung, Steckdosen, Vorwahl.
    val alle = JSONArray()
    data.countries.forEach { d ->
        val di = d.info ?: return@forEach
        // Countries without info, the current country and "WW" are skipped, so alle holds only
        // other countries' data.
        if (d.code == co.code || d.code == "WW") return@forEach
        alle.put(JSONObject()
            .put("emergency", JSONArray(di.emergency))
            .put("currency", JSONArray(di.currency.map { JSONObject().put("code", it.first).put("name", it.second) }))
            .put("plugs", JSONArray(di.plugs)).put("calling", JSONArray(di.calling)))
    }
    // Fakten anderer Länder, gemischt, höchstens 40.
    val fremd = JSONArray()
    // Only entries of art "fakt" from other countries are pooled; each call shuffles anew and
    // keeps at most 40.
    data.countries.flatMap { d -> (d.info?.takeIf { d.code != co.code && d.code != "WW" }?.kunde ?: emptyList())
        .filter { it.art == "fakt" }.map { (d.name to it.text) } }.shuffled().take(40).forEach { (land, s) ->
        fremd.put(JSONObject().put("text", KundeTexte.tr(this, s)).put("land", land))
    }
    // stadt is JSON null when no city was given or none with that name exists in the country's
    // entry.
    val j = JSONObject()
        .put("lang", lang)
        .put("dunkel", darkNow)
        .put("farben", JSONObject()
            .put("bg", hex(p.bg)).put("karte", hex(p.card)).put("text", hex(p.text))
            .put("blass", hex(p.sub)).put("rand", hex(p.divider))
            .put("primaer", hex(p.accent)).put("primaer-text", hex(p.onAccent)))
        .put("i18n", JSONObject(i18nLoci))
        .put("land", land)
        .put("stadt", cityObj ?: JSONObject.NULL)
        .put("name", ci?.name ?: co.name).put("landName", co.name)
        .put("kunde", kunde).put("daten", daten).put("kats", kats).put("alle", alle).put("fremd", fremd)
    return j.toString()
}
