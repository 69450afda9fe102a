/*
 * Draws the animated figure inside the Loci button in a 120 by 140 unit space scaled to the view.
 * The animator only invalidates every frame while attached; onDraw derives all motion from the
 * time since construction.
 */
package uk.brivoto.reiseapps

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.sin

/** Loci — animierte Figur für den Loci-Knopf: Körper, winkende Arme,
 *  Regenbogen-Schal, blinzelnde Augen, rosa Bäckchen. */
@SuppressLint("ViewConstructor")
class LociView(ctx: Context, private val dark: Boolean) : View(ctx) {

    /**
     * Teardrop body: a top half circle of radius 42 centred at (60, 52), closed by two curves
     * meeting at (60, 124).
     */
    private val body = Path().apply {
        moveTo(60f, 124f); cubicTo(46f, 104f, 18f, 86f, 18f, 52f)
        arcTo(RectF(18f, 10f, 102f, 94f), 180f, 180f, false)
        cubicTo(102f, 86f, 74f, 104f, 60f, 124f); close()
    }
    private val farbe = if (dark) 0xFF2E323B.toInt() else 0xFF15181D.toInt()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val regenbogen = intArrayOf(0xFFE40303.toInt(), 0xFFFF8C00.toInt(), 0xFFFFED00.toInt(),
        0xFF008026.toInt(), 0xFF004DFF.toInt(), 0xFF750787.toInt())
    private val start = SystemClock.uptimeMillis()
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    /**
     * Starting on attach and cancelling on detach limits redraws to while the view is in a window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val t = (SystemClock.uptimeMillis() - start) / 1000f
        // Example: 104 by 112 px gives k = min(0.839, 0.789) = 0.789 and an x offset of (104 −
        // 120·0.789)/2 ≈ 4.7 px.
        val k = minOf(width / 124f, height / 142f) // SVG-Einheiten → Pixel
        c.save()
        c.translate((width - 120f * k) / 2f, (height - 140f * k) / 2f)
        c.scale(k, k)

        // b swings between −5 and 0 with a 2.6 s period; at −5 the figure rises 5 units and the
        // shadow radius shrinks from 20 to 16.
        val b = sin(2 * t * PI / 2.6) * 2.5 - 2.5            // Atmen
        val bob = b.toFloat(); val r = (20f * (1f + bob / 25f))
        fill.color = 0x28000000; c.drawOval(RectF(60f - r, 128.5f, 60f + r, 137.5f), fill)

        c.translate(0f, bob)
        line.color = farbe; line.strokeWidth = 7f; fill.color = farbe
        // linker Arm, schwingt mit dem Atmen
        c.save(); c.rotate((sin(2 * t * PI / 2.6) * 4).toFloat(), 24f, 72f)
        c.drawLine(24f, 72f, 9f, 86f, line); c.drawCircle(8f, 87f, 5.5f, fill); c.restore()
        // rechter Arm winkt: in den ersten 2.2 s und alle 10 s für 1.6 s
        val winken = if (t < 2.2f || (t % 10f) in 0f..1.6f) (sin(2 * t * PI / 0.64) * 20).toFloat() else 0f
        c.save(); c.rotate(winken, 96f, 72f)
        c.drawLine(96f, 72f, 110f, 58f, line); c.drawCircle(111f, 57f, 5.5f, fill); c.restore()
        // Körper
        c.drawPath(body, fill)
        if (dark) { line.color = 0x73FFFFFF; line.strokeWidth = 2.5f; c.drawPath(body, line) }
        // Schal: sechs Regenbogen-Bögen, auf den Körper beschnitten
        c.save(); c.clipPath(body); line.strokeWidth = 2.8f
        for (i in regenbogen.indices) {
            // i from 0 to 5 gives st 80 to 93; for i = 0 the arc runs from (20, 74) via control
            // (60, 92) to (100, 74).
            val st = 80f + i * 2.6f     // Höhe des Bogens
            path.reset(); path.moveTo(20f, st - 6f); path.quadTo(60f, st + 12f, 100f, st - 6f)
            line.color = regenbogen[i]; c.drawPath(path, line)
        }
        c.restore()
        // Augen mit Blinzeln, rosa Bäckchen, Mund
        val blink = if (t % 4.6f > 4.4f) 0.1f else 1f
        fill.color = 0xFFFFFFFF.toInt()
        c.drawOval(RectF(34f, 47f - 13f * blink, 56f, 47f + 13f * blink), fill)
        c.drawOval(RectF(64f, 47f - 13f * blink, 86f, 47f + 13f * blink), fill)
        if (blink > 0.5f) {
            fill.color = 0xFF15181D.toInt()
            c.drawCircle(46f, 50f, 5.5f, fill); c.drawCircle(76f, 50f, 5.5f, fill)
            fill.color = 0xFFFFFFFF.toInt()
            c.drawCircle(48f, 47f, 1.8f, fill); c.drawCircle(78f, 47f, 1.8f, fill)
        }
        fill.color = 0x8CFF7AA8.toInt()
        c.drawOval(RectF(27f, 59.5f, 39f, 66.5f), fill); c.drawOval(RectF(81f, 59.5f, 93f, 66.5f), fill)
        line.color = 0xFFFFFFFF.toInt(); line.strokeWidth = 3.5f
        path.reset(); path.moveTo(50f, 66f); path.quadTo(60f, 75f, 70f, 66f); c.drawPath(path, line)
        c.restore()
    }

    /**
     * Scratch path reused for scarf and mouth; it is initialised at construction, before any draw.
     */
    private val path = Path()
}
