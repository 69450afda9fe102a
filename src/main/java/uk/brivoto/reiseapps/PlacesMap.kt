package uk.brivoto.reiseapps

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Leaflet map of the places list, drawn over OpenStreetMap tiles. */
@SuppressLint("SetJavaScriptEnabled")
fun MainActivity.showPlacesMap(list: List<Pair<Place, Float>>) {
    val a = this
    // Without a centre there is nothing to anchor the map, so no dialog appears.
    val c = a.placesCenter ?: return
    val d = Dialog(a, android.R.style.Theme_DeviceDefault_NoActionBar)
    val root = vbox(a).also { it.setBackgroundColor(a.p.bg) }

    root.addView(hbox(a).also { bar ->
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(a.dp(16), a.dp(10), a.dp(12), a.dp(10))
        // A single place gets the singular wording; any other count, zero included, fills {0}.
        bar.addView(label(a, if (list.size == 1) t("🗺️ 1 Ort auf der Karte") else t("🗺️ {0} Orte auf der Karte", list.size), 16f, a.p.text, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(a.chip(t("Schließen"), true) { d.dismiss() }, lp(a, ViewGroup.LayoutParams.WRAP_CONTENT))
    })
    // What the coloured dots mean
    root.addView(label(a,
        t("●  geöffnet     ●  geschlossen     ●  Zeiten unbekannt     ◉  Mittelpunkt"),
        12f, a.p.sub).also { l ->
        l.setPadding(a.dp(16), 0, a.dp(16), a.dp(8))
        val s = SpannableString(l.text)
        val t = l.text.toString()
        // Inside this block the local t is the label text, hiding the t() translator. Each dot is
        // one UTF-16 char, so from+1 colours exactly that glyph.
        fun dot(from: Int, col: Int) { s.setSpan(ForegroundColorSpan(col), from, from + 1, 0) }
        // The second "●" is found by searching from index 1, skipping the first dot at index 0.
        dot(0, 0xFF1E8E3E.toInt()); dot(t.indexOf("●", 1), 0xFF9AA0A6.toInt())
        dot(t.lastIndexOf("●"), a.p.text); dot(t.indexOf("◉"), 0xFF2563EB.toInt())
        l.text = s
    })

    val web = WebView(a).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.userAgentString = "LocalAppFinder/1.0 (Android; +https://places-app.example)"
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // The index i comes from the page's forEach, so it matches this list's order. A
                // missing or non-numeric i becomes -1, getOrNull returns null, and the tap does
                // nothing.
                if (u.scheme == "laf") {
                    // laf://host?i=N - the pin's button. i indexes back into the list the
                    // caller already built, so nothing has to be re-parsed in here.
                    list.getOrNull(u.getQueryParameter("i")?.toIntOrNull() ?: -1)?.first?.let {
                        when (u.host) {
                            "maps" -> a.openMap(it)
                            "web" -> a.openUrl(if (it.website.startsWith("http")) it.website else "https://${it.website}")
                        }
                    }
                    return true
                }
                // Hand any other link to the OS
                try { a.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
        }
    }
    // Zero height with weight 1 lets the map take all the space left below the bar and legend.
    root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // One row per place; the HTML does the rest.
    // Opening times are worked out here - the map only shows the answer.
    val defs = JSONArray()
    // One timestamp and one holiday flag are shared by every row, so all markers are judged at the
    // same moment.
    val tNow = a.placesNow()
    val holiday = HolidayUtil.isHoliday(a.country, tNow)
    for ((p, meters) in list) {
        val st = OpeningHours.state(p.hours, tNow, holiday)
        // The German locale gives a decimal comma: 1234f becomes "1,2 km". Below 1000, toInt
        // truncates, so 850.7f becomes "850 m".
        val dist = if (meters >= 1000f) "%.1f km".format(Locale.GERMAN, meters / 1000f) else "${meters.toInt()} m"
        defs.put(JSONObject()
            .put("la", p.lat).put("lo", p.lon).put("n", p.name)
            .put("k", "${t(p.kind)} · $dist")
            .put("s", st.state.name).put("t", st.text)
            .put("a", p.address).put("w", p.website.isNotBlank()))
    }
    // Tooltip of the centre marker
    val centerName = if (a.placesUseMe) t("Dein Standort") else a.city?.name ?: t("Mittelpunkt")
    // "</" is escaped so the data cannot close the inline script
    val js = defs.toString().replace("</", "<\\/")

    // JSON string literal for the centre tooltip
    val yr = JSONObject.quote(centerName)

    // Popup labels; the page escapes them with e() before they reach innerHTML
    val T = JSONObject().put("open", t("Geöffnet")).put("closed", t("Geschlossen"))
        .put("maps", t("In Google Maps")).put("web", t("Webseite")).toString().replace("</", "<\\/")

    // The asset base URL lets the relative leaflet.css and leaflet.js load from the app. C is used
    // as [latitude, longitude] and starts the view at zoom 14. When P has rows, fitBounds frames
    // them together with the centre, up to zoom 16.
    web.loadDataWithBaseURL("file:///android_asset/leaflet/",
        "<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n<link rel=\"stylesheet\" href=\"leaflet.css\"><script src=\"leaflet.js\"></script>\n<style>html,body,#m{margin:0;height:100%;font-family:sans-serif}\n.n{font-size:15px;font-weight:700;margin-bottom:2px}.k{color:#6A707B;font-size:12px}\n.o{color:#1E8E3E;font-weight:700;font-size:13px;margin-top:4px}.c{color:#6A707B;font-weight:700;font-size:13px;margin-top:4px}\n.a{color:#6A707B;font-size:12px;margin-top:2px}\n.b{display:inline-block;margin:8px 6px 0 0;padding:7px 12px;border-radius:16px;background:#15181D;color:#fff!important;text-decoration:none;font-weight:600;font-size:13px}\n.b2{background:#ECEEF1;color:#15181D!important}</style></head><body><div id=\"m\"></div><script>\nvar P=$js;\nvar C=[${c[0]},${c[1]}];\nvar T=$T;\nfunction e(s){return String(s).replace(/[&<>\"]/g,function(c){return{\"&\":\"&amp;\",\"<\":\"&lt;\",\">\":\"&gt;\",'\"':\"&quot;\"}[c];});}\nvar map=L.map('m').setView(C,14);\nL.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a>'}).addTo(map);\nmap.attributionControl.setPrefix('<a href=\"https://leafletjs.com\">Leaflet</a>');\nL.circleMarker(C,{radius:7,color:'#fff',weight:3,fillColor:'#2563EB',fillOpacity:1}).addTo(map).bindTooltip(e($yr));\nvar b=[C];\nP.forEach(function(p,i){\n var col=p.s=='OPEN'?'#1E8E3E':(p.s=='CLOSED'?'#9AA0A6':'#15181D');\n var h='<div class=\"n\">'+e(p.n)+'</div><div class=\"k\">'+e(p.k)+'</div>';\n if(p.s=='OPEN')h+='<div class=\"o\">● '+e(T.open)+(p.t?' · '+e(p.t):'')+'</div>';\n else if(p.s=='CLOSED')h+='<div class=\"c\">● '+e(T.closed)+(p.t?' · '+e(p.t):'')+'</div>';\n if(p.a)h+='<div class=\"a\">'+e(p.a)+'</div>';\n h+='<a class=\"b\" href=\"laf://maps?i='+i+'\">'+e(T.maps)+'</a>';\n if(p.w)h+='<a class=\"b b2\" href=\"laf://web?i='+i+'\">'+e(T.web)+'</a>';\n L.circleMarker([p.la,p.lo],{radius:9,color:'#fff',weight:2,fillColor:col,fillOpacity:1}).addTo(map).bindPopup(h);\n b.push([p.la,p.lo]);\n});\nif(P.length)map.fitBounds(b,{padding:[30,30],maxZoom:16});\n</script></body></html>", "text/html", "utf-8", null)

    d.setContentView(root)
    d.window?.setBackgroundDrawable(ColorDrawable(a.p.bg))
    // The window is stretched to full screen, so the dialog covers the whole activity.
    d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // Dismissing destroys the WebView, so it stops working once the dialog closes.
    d.setOnDismissListener { web.destroy() }
    d.show()
}
