/*
 * Shows a full-screen dialog with a Leaflet map, running in a WebView, of every event that has
 * coordinates, fed with a JSON array built from those events. A header with the count and a close
 * chip, a colour legend and the WebView are stacked vertically. Each event's position in the
 * filtered list becomes its index in the page. Popup links carry that index back through a laf
 * scheme, which the WebViewClient turns into opening the website or the chat.
 */
package uk.brivoto.reiseapps

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

// Karte mit allen Terminen (Leaflet in einer WebView, OSM-Kacheln).
// Ein Tipp auf eine Nadel öffnet eine Info-Karte (Name, Wann, Webseite, Chat);
// laufende Termine bekommen einen grünen Ring.
fun MainActivity.showEventsMap(
    all: List<Pride>,
    center: DoubleArray?,
    chats: (Pride) -> Int
) {
    val activity = this
    val p = activity.p
    // nur Termine mit bekanntem Ort
    val ev = all.filter { it.lat != 0.0 || it.lon != 0.0 }
    val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
    val web = WebView(activity)
    dialog.setContentView(vbox(activity).also { root ->
        root.setBackgroundColor(p.bg)
        root.addView(hbox(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 12), dp(activity, 10))
            val count = if (ev.size == 1) t("🗺️ 1 Termin auf der Karte")
            else t("🗺️ {0} Termine auf der Karte", ev.size)
            addView(label(activity, count, 16f, p.text, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(activity.chip(t("Schließen"), true, { dialog.dismiss() }), lp(activity, -2))
        })
        // Farbschlüssel – die Farbe der Nadel verrät die Art.
        val leg = intArrayOf(
            0xFF7C3AED.toInt(), 0xFFF59E0B.toInt(), 0xFFDC2626.toInt(),
            0xFF2563EB.toInt(), 0xFFDB2777.toInt()
        )
        val legend = label(
            activity,
            "●  Pride & CSD     ●  " + t("Festival") + "     ●  " + t("Weihnachtsmarkt")
                + "     ●  " + t("Silvester") + "     ●  " + t("Karneval"),
            12f, p.sub
        ).apply { setPadding(dp(activity, 16), 0, dp(activity, 16), dp(activity, 8)) }
        // Colours the bullets in order of appearance: the n-th '●' gets leg[n]. The legend text
        // order, the leg array and the catI values below must therefore stay aligned.
        run { val sp = android.text.SpannableString(legend.text)
            var at = 0; val txt = legend.text.toString()
            for (col in leg) { val i = txt.indexOf('●', at); if (i < 0) break
                sp.setSpan(android.text.style.ForegroundColorSpan(col), i, i + 1, 0); at = i + 1 }
            legend.text = sp }
        root.addView(legend)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = false
        web.settings.userAgentString = "LocalAppFinder/1.0 (Android; +https://eventapp.example)"
        web.webViewClient = object : WebViewClient() {
            // Every navigation is intercepted and true is returned, so the WebView never leaves
            // the generated page.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                if (u.scheme == "laf") {
                    val i = u.getQueryParameter("i")?.toIntOrNull()
                    val pr = i?.let { ev.getOrNull(it) } ?: return true
                    when (u.host) {
                        "web" -> activity.openUrl(pr.url)
                        "chat" -> { dialog.dismiss(); activity.openChat(pr) }
                    }
                    return true
                }
                // Other links, such as the attribution links, go to an external app; if none can
                // handle them, the exception is swallowed.
                try { activity.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
        }
        root.addView(web, LinearLayout.LayoutParams(-1, 0, 1f)) // füllt den Rest

        val today = PrideUtil.day(0)
        val arr = JSONArray()
        for (pr in ev) {
            // Markerfarbe je nach Art.
            val catI = when {
                // Events for which isFest is false take colour 0 whatever their cat; fest events
                // with an unlisted cat fall back to 1.
                !PrideUtil.isFest(pr) -> 0
                pr.cat == "xmas" -> 2
                pr.cat == "nye" -> 3
                pr.cat == "carn" -> 4
                else -> 1
            }
            val chatN = chats(pr)
            // Drops the alpha byte to get a CSS colour, so 0xFF2563EB becomes "#2563EB".
            arr.put(JSONObject()
                .put("la", pr.lat).put("lo", pr.lon).put("n", pr.name)
                .put("k", (if (PrideUtil.isFest(pr)) PrideUtil.festLabel(pr) + " · " else "") + pr.city)
                .put("w", PrideUtil.whenLabel(pr))
                .put("b", PrideUtil.badge(pr))
                .put("h", pr.url.startsWith("http"))
                .put("c", if (chatN > 0) t("💬 Chat ({0})", chatN) else t("💬 Chat"))
                .put("on", PrideUtil.occurs(pr, today))
                .put("f", String.format("#%06X", leg[catI] and 0xFFFFFF)))
        }
        // A literal null makes ME falsy in the script, so no own-position marker is drawn and it
        // adds nothing to the bounds.
        val mid = if (center == null) "null" else "[${center[0]},${center[1]}]"
        // Escaping "</" stops a name containing "</script>" from ending the inline script early;
        // JSON still reads "<\/" as "</".
        val prideArr = arr.toString().replace("</", "<\\/")
        val labels = JSONObject().put("web", t("Webseite")).toString().replace("</", "<\\/")
        // The asset base URL lets the relative leaflet.css and leaflet.js resolve. In the script,
        // e() HTML-escapes every popup text, and the website button appears only when h is true.
        // The view fits all points when there are two or more, zooms to 11 on a single point, and
        // otherwise stays at the initial view.
        web.loadDataWithBaseURL(
            "file:///android_asset/leaflet/",
            """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<link rel="stylesheet" href="leaflet.css"><script src="leaflet.js"></script>
<style>html,body,#m{margin:0;height:100%;font-family:sans-serif}
.n{font-size:15px;font-weight:700;margin-bottom:2px}.k{color:#6A707B;font-size:12px}.w{font-size:13px;margin-top:3px}
.g{color:#1E8E3E;font-weight:700;font-size:12px;margin-bottom:2px}
.b{display:inline-block;margin:8px 6px 0 0;padding:7px 12px;border-radius:16px;background:#15181D;color:#fff!important;text-decoration:none;font-weight:600;font-size:13px}
.b2{background:#ECEEF1;color:#15181D!important}</style></head><body><div id="m"></div><script>
var P=$prideArr;
var ME=$mid;
var T=$labels;
function e(s){return String(s).replace(/[&<>"]/g,function(c){return{"&":"&amp;","<":"&lt;",">":"&gt;",'"':"&quot;"}[c];});}
var map=L.map('m',{worldCopyJump:true}).setView([50,10],4);
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a>'}).addTo(map);
map.attributionControl.setPrefix('<a href="https://leafletjs.com">Leaflet</a>');
var b=[];
if(ME){L.circleMarker(ME,{radius:7,color:'#fff',weight:3,fillColor:'#2563EB',fillOpacity:1}).addTo(map);b.push(ME);}
P.forEach(function(p,i){
 var h=(p.b?'<div class="g">'+e(p.b)+'</div>':'')+'<div class="n">'+e(p.n)+'</div><div class="k">'+e(p.k)+'</div><div class="w">📅 '+e(p.w)+'</div>';
 if(p.h)h+='<a class="b" href="laf://web?i='+i+'">'+e(T.web)+'</a>';
 h+='<a class="b b2" href="laf://chat?i='+i+'">'+e(p.c)+'</a>';
 if(p.on)L.circleMarker([p.la,p.lo],{radius:14,color:'#1E8E3E',weight:3,fill:false}).addTo(map);
 L.circleMarker([p.la,p.lo],{radius:9,color:'#fff',weight:2,fillColor:p.f,fillOpacity:1}).addTo(map).bindPopup(h);
 b.push([p.la,p.lo]);
});
if(b.length>1)map.fitBounds(b,{padding:[30,30],maxZoom:12});else if(b.length)map.setView(b[0],11);
</script></body></html>""",
            "text/html", "utf-8", null
        )
    })
    dialog.window?.setBackgroundDrawable(ColorDrawable(p.bg))
    dialog.window?.setLayout(-1, -1)
    // Releases the WebView however the dialog closes: close chip, back, or the chat link.
    dialog.setOnDismissListener { web.destroy() }
    dialog.show()
}
