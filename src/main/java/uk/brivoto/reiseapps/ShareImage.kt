/*
 * Turns a place's app list into a tall PNG and offers it through the share sheet. sharePlaceImage
 * collects the entries and lets renderShareImage draw them. It writes the bitmap to a fixed cache
 * file that each share overwrites, then sends a content URI with read permission plus a web link.
 * The renderer computes the bitmap height with the same step sizes the drawing pass later adds to
 * y, so the two loops must be changed together.
 */
package uk.brivoto.reiseapps

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import java.io.File
import java.util.LinkedHashMap

/**
 * Caps the number of entries drawn, and any remaining entries are only counted in a trailing line.
 */
private const val MAX_APPS = 40
private const val SHARE_FILE = "liste.png"

/** Rendert die App-Liste des Orts als PNG in den Cache-Ordner (jedes Mal überschrieben) und teilt es */
internal fun MainActivity.sharePlaceImage(co: Country, ci: City?) {
    val (all, _) = Catalog.entriesFor(data, co, ci, hiddenCats())
    // Entries whose use is "no" are excluded from both the image and its count.
    val list = all.filter { it.first.use != "no" }
    if (list.isEmpty()) { toast(t("Für diesen Ort sind noch keine Apps hinterlegt.")); return }
    // Fehler beim Rendern dürfen die App nicht beenden oder still nichts tun
    val bmp = runCatching { renderShareImage(co, ci, list) }.getOrNull()
    if (bmp == null) { toast(t("Teilen ist hier nicht möglich")); return }
    val dir = File(cacheDir, "teilen").apply { mkdirs() }
    val out = File(dir, SHARE_FILE)
    try { out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    catch (e: Exception) { toast(t("Teilen ist hier nicht möglich")); return }
    // The bitmap is recycled only after the file is written, because compress still needs the
    // pixels.
    bmp.recycle()
    // The timestamp query gives each share a different URI even though the file name never
    // changes.
    val uri = Uri.parse("content://$packageName.teilen/liste.png?t=${System.currentTimeMillis()}")
    val send = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, t("Alle Apps:") + " " + webLink(co, ci))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // URI zusätzlich als ClipData am freigegebenen Intent anhängen.
    send.clipData = ClipData.newRawUri("", uri)
    try { startActivity(Intent.createChooser(send, t("Als Bild teilen")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    catch (e: Exception) { toast(t("Teilen ist hier nicht möglich")) }
}

private fun MainActivity.renderShareImage(co: Country, ci: City?, all: List<Pair<AppEntry, Boolean>>): Bitmap {
    val catOrder = allCats().map { it.id }
    // The sort uses the category's position in allCats() (unknown categories get 999 and sink to
    // the end), then puts essentials first, then orders by name ignoring case.
    val sorted = all.sortedWith(compareBy({ val i = catOrder.indexOf(catOf(it.first)); if (i < 0) 999 else i },
        { if (it.first.ess) 0 else 1 }, { it.first.name.lowercase() }))
    val take = sorted.take(MAX_APPS)
    val groups = LinkedHashMap<String, MutableList<AppEntry>>()
    // LinkedHashMap keeps the sorted order, so categories are drawn in allCats() order.
    for ((e, _) in take) groups.getOrPut(catOf(e)) { mutableListOf() }.add(e)

    val W = 1080
    val padX = 64f
    val pMax = W - padX * 2
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 64f; typeface = Typeface.DEFAULT_BOLD; color = Color.WHITE }
    val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f; color = 0xE6FFFFFF.toInt() }
    val headPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f; typeface = Typeface.DEFAULT_BOLD; color = 0xFF5B6470.toInt() }
    val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 38f; typeface = Typeface.DEFAULT_BOLD; color = 0xFF14171C.toInt() }
    val notePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f; color = 0xFF5B6470.toInt() }
    val footPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f; color = 0xFF5B6470.toInt() }

    // Gesamthöhe im Voraus berechnen
    var total = 290f                                // Banner + Abstand
    // Each group adds 50+20 for its heading, 46+12 per entry plus 30+4 for a note, and 18 after
    // the group. The base of 290 equals heroH (250) plus the 40 by which drawing starts below it.
    // One group of two entries, one with a note, gives 290+70+58+92+18+110 = 638 px.
    for ((_, vals) in groups) {
        total += 50f + 20f
        for (e in vals) total += 46f + 12f + (if (e.note.isNotBlank()) 30f + 4f else 0f)
        total += 18f
    }
    // Reserves 60 px for the overflow line, which is drawn 50 px below the last group.
    if (sorted.size > take.size) total += 60f
    total += 110f                                   // Textfuss
    val bmp = Bitmap.createBitmap(W, total.toInt(), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFFFFFFFF.toInt())
    val heroH = 250f

    val hero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(0f, 0f, W.toFloat(), heroH, p.heroA, p.heroB, Shader.TileMode.CLAMP)
    }
    c.drawRect(0f, 0f, W.toFloat(), heroH, hero)
    // Regenbogenlinie unten im Banner (farbenfroh)
    val rainbowColors = intArrayOf(0xFFFF6B6B.toInt(), 0xFFFFA94D.toInt(), 0xFFFFE066.toInt(), 0xFF69DB7C.toInt(),
        0xFF4DABF7.toInt(), 0xFFB197FC.toInt())
    val rainbowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(0f, 0f, W.toFloat(), 0f, rainbowColors, null, Shader.TileMode.CLAMP)
    }
    c.drawRect(0f, heroH - 8, W.toFloat(), heroH, rainbowPaint)

    val where = ci?.name ?: co.name
    c.drawText(ell("${co.flag}  " + t("Apps für {0}", where), titlePaint, pMax), padX, 120f, titlePaint)
    // The count uses all.size, not the capped list. With 55 entries the banner shows 55 while 40
    // are drawn, and the last line reports 15 more.
    val countLine = (if (ci != null) co.name + " · " else "") + t("{0} Apps", all.size)
    c.drawText(ell(countLine, subPaint, pMax), padX, 180f, subPaint)

    var y = heroH + 40f
    for ((cid, vals) in groups) {
        val cat = allCats().firstOrNull { it.id == cid }
        y += 50f
        // Falls back to the raw category id and a default icon when the id is not in allCats(),
        // and uppercases using the app's locale.
        c.drawText(ell("${cat?.icon ?: "📱"}  ${cat?.name ?: cid}".uppercase(I18n.locale()), headPaint, pMax), padX, y, headPaint)
        y += 20f
        for (e in vals) {
            y += 46f
            val star = if (e.ess) "  ★" else ""
            c.drawText(ell("•  ${e.name}$star", namePaint, pMax), padX, y, namePaint)
            y += 12f
            if (e.note.isNotBlank()) {
                y += 30f
                // Notes are indented by 40 px, and their ellipsis width shrinks by the same 40 px
                // so they stay inside the right margin.
                c.drawText(ell(e.note, notePaint, pMax - 40f), padX + 40f, y, notePaint)
                y += 4f
            }
        }
        y += 18f
    }
    if (sorted.size > take.size) { y += 50f; c.drawText(t("… und {0} weitere.", sorted.size - take.size), padX, y, notePaint) }

    val rule = Paint().apply { color = 0xFFE3E6EA.toInt() }
    // The footer is placed from the precomputed total rather than from y, with a 2 px rule 100 px
    // above the bottom and the text baseline 50 px above the bottom.
    c.drawRect(RectF(padX, total - 100f, W - padX, total - 98f), rule)
    c.drawText(ell(t("Gefunden mit LocalAppFinder") + " · reiseliste.example", footPaint, pMax), padX, total - 50f, footPaint)
    return bmp
}

/**
 * Shortens the text to fit max pixels in the given paint, ending it with an ellipsis.
 */
private fun ell(s: String, tp: TextPaint, max: Float): String =
    TextUtils.ellipsize(s, tp, max, TextUtils.TruncateAt.END).toString()
